import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Run with the Siemens stand-ins but not the Nokia ones (pom.xml): the game runs on DisplayCanvas. */
public class SiemensPhoneTest {
  @Test
  public void theGameRunsOnDisplayCanvasAndADeathVibratesAndSounds() throws Exception {
    Output out = new Output();
    Phone phone = new Phone();
    Main game = phone.game;
    assertTrue(GameMidlet.platform instanceof DisplayCanvas);
    phone.waitFor("the splash", () -> game.topImage != null && phone.shown() == game.canvas);
    assertEquals(1, out.count("Light.setLightOn()"));
    phone.toMainMenu().play();
    phone.hold(Canvas.FIRE, 100);
    phone.waitFor("the player's death", () -> game.player.dead);
    assertEquals(1, out.count("Vibrator.triggerVibrator(50)"));
    assertEquals(1, out.count("Sound.playTone(5, 500)"));
    phone.stop();
  }
}
