package com.nokia.mid.ui;

/**
 * Stand-in for the phone maker's Nokia UI API. The emulator has no vibrator or lights, so each
 * call writes one line naming itself and its arguments.
 */
public class DeviceControl {
	public static void startVibra(int frequency, long duration) {
		System.out.println("DeviceControl.startVibra(" + frequency + ", " + duration + ")");
	}

	public static void setLights(int num, int level) {
		System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
	}
}
