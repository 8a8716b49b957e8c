package com.siemens.mp.game;

/**
 * Stand-in for the phone maker's Siemens game API. The emulator has no display light, so each
 * call writes one line naming itself.
 */
public class Light {
	public static void setLightOn() {
		System.out.println("Light.setLightOn()");
	}

	public static void setLightOff() {
		System.out.println("Light.setLightOff()");
	}
}
