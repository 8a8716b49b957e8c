package com.siemens.mp.game;

/**
 * Stand-in for the phone maker's Siemens game API. The emulator has no tone generator, so the
 * call writes one line naming itself and its arguments.
 */
public class Sound {
	public static void playTone(int freq, int time) {
		System.out.println("Sound.playTone(" + freq + ", " + time + ")");
	}
}
