package com.siemens.mp.game;

/**
 * Stand-in for the phone maker's Siemens game API. The emulator has no vibrator, so the call
 * writes one line naming itself and its argument.
 */
public class Vibrator {
	public static void triggerVibrator(int duration) {
		System.out.println("Vibrator.triggerVibrator(" + duration + ")");
	}
}
