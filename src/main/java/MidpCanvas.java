/*
 * Plain MIDP canvas variant of the Hardware backend: paint, visibility changes and key codes go
 * unchanged to the GameMidlet set by setGame, images load through Image.createImage, and
 * vibration, sound and lights do nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MidpCanvas extends Canvas implements Hardware {
	private GameMidlet game;

	public void vibrate(int frequency, long duration) {
	}

	public void playSound(int frequency, int duration) {
	}

	/**
	 * Returns null instead of throwing when loading fails.
	 */
	public Image loadImage(String resourcePath) {
		try {
			return Image.createImage(resourcePath);
		} catch (Exception ex) {
		}
		return null;
	}

	public void setLights(int bank, int level) {
	}

	public void setGame(GameMidlet game) {
		this.game = game;
	}

	public void paint(Graphics g) {
		this.game.paintFrame(g);
	}

	protected void showNotify() {
		this.game.resume();
	}

	protected void hideNotify() {
		this.game.suspend();
	}

	public void keyPressed(int key) {
		this.game.handleKeyPress(key);
	}

	public void keyReleased(int key) {
		this.game.handleKeyRelease(key);
	}
}
