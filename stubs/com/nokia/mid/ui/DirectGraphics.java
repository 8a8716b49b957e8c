package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's Nokia UI API. The game only looks this type up by name to tell
 * a Nokia phone.
 */
public interface DirectGraphics {
}
