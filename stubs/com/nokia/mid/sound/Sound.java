package com.nokia.mid.sound;

/**
 * Stand-in for the phone maker's Nokia sound API. The emulator has no tone generator, so playing
 * writes one line naming the call and its arguments.
 */
public class Sound {
	private int freq;
	private long duration;

	public Sound(int freq, long duration) {
		this.freq = freq;
		this.duration = duration;
	}

	public void play(int loop) {
		System.out.println("Sound(" + freq + ", " + duration + ").play(" + loop + ")");
	}
}
