package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the phone maker's Nokia UI API, so the game runs as on a Nokia phone in the
 * emulator: a plain full-screen Canvas.
 */
public abstract class FullCanvas extends Canvas {
}
