/*
 * Connects the device canvas to the game: paint, show, hide and key events go to the GameMidlet
 * given to setGame, which must be called first, while the Hardware calls drive vibration, tones
 * and backlight, with vibration and sound skipped when GameMidlet's static flags are off.
 */
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Sound;
import com.siemens.mp.game.Vibrator;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DisplayCanvas extends Canvas
  implements Hardware
{
  private GameMidlet game;

  /**
   * Frequency is ignored; duration is cast to int for the vibrator.
   */
  public void vibrate(int frequency, long duration)
  {
    if (GameMidlet.vibrationEnabled)
      Vibrator.triggerVibrator((int)duration);
  }

  public void playSound(int frequency, int duration)
  {
    if (GameMidlet.soundEnabled)
      Sound.playTone(frequency, duration);
  }

  public Image loadImage(String filePath)
  {
    try {
      return com.siemens.mp.ui.Image.createImageWithoutScaling(filePath);
    }
    catch (IOException exception) {
    }
    // A read failure yields null, so callers must check.
    return null;
  }

  public void setLights(int arg, int intensity)
  {
    // Any positive intensity switches the light fully on.
    if (intensity > 0)
      Light.setLightOn();
    else
      Light.setLightOff();
  }

  public void setGame(GameMidlet game)
  {
    this.game = game;
  }

  public void paint(Graphics graphics)
  {
    this.game.paintFrame(graphics);
  }

  protected void showNotify()
  {
    this.game.resume();
  }

  protected void hideNotify()
  {
    this.game.suspend();
  }

  public void keyPressed(int key)
  {
    this.game.handleKeyPress(key);
  }

  public void keyReleased(int key)
  {
    this.game.handleKeyRelease(key);
  }
}
