package com.siemens.mp.ui;

import java.io.IOException;

/**
 * Stand-in for the phone maker's Siemens UI API: loads the image unscaled through MIDP.
 */
public class Image {
	public static javax.microedition.lcdui.Image createImageWithoutScaling(String name) throws IOException {
		return javax.microedition.lcdui.Image.createImage(name);
	}
}
