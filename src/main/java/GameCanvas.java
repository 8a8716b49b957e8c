/*
 * Nokia full-screen canvas used as the Hardware backend: paint, visibility changes and key events
 * go to the GameMidlet given by setGame, which must be set before the canvas is shown. Vibration,
 * tones and lights go to Nokia device APIs, and images load through the MIDP Image class. Commands
 * are not shown as menus; the last one added is kept and fired by the soft keys.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Hardware, CommandListener {
	private GameMidlet game;
	private Command softKey;

	public void vibrate(int frequency, long duration) {
		// Vibration runs only while GameMidlet.vibrationEnabled is set; device errors are ignored.
		if (GameMidlet.vibrationEnabled)
			try {
				DeviceControl.startVibra(frequency, duration);
			} catch (Exception localException) {
			}
	}

	public void playSound(int frequency, int duration) {
		if (GameMidlet.soundEnabled) {
			Sound snd = new Sound(frequency, duration);
			// Plays the tone once, and only while GameMidlet.soundEnabled is set.
			snd.play(1);
		}
	}

	/**
	 * Returns null when the resource cannot be loaded, so callers must check.
	 */
	public Image loadImage(String resourcePath) {
		try {
			return Image.createImage(resourcePath);
		} catch (Exception ex) {
		}
		return null;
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
		// Key codes -6 and -7 both fire the stored command, or null after removeCommand.
		if ((key == -6) || (key == -7)) {
			this.game.commandAction(this.softKey, null);
		} else if (key == -5) {
			// The centre key is sent as the key code for Canvas.FIRE.
			this.game.handleKeyPress(this.game.canvas.getKeyCode(FIRE));
		} else {
			this.game.handleKeyPress(key);
		}
	}

	public void keyReleased(int key) {
		this.game.handleKeyRelease(key);
	}

	public void setCommandListener(CommandListener listener) {
	}

	public void addCommand(Command cmd) {
		this.softKey = cmd;
	}

	/**
	 * Clears the stored command whatever the argument is.
	 */
	public void removeCommand(Command cmd) {
		this.softKey = null;
	}

	public void setLights(int bank, int level) {
		DeviceControl.setLights(bank, level);
	}

	public void commandAction(Command c, Displayable d) {
	}
}
