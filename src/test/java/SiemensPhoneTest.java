/*
 * Boots the game with the Siemens stubs and counts through Output the lines they print: the light
 * goes on once by the splash screen, and one death of the player gives one vibration and one tone.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Run with the Siemens stand-ins but not the Nokia ones (pom.xml): the game runs on DisplayCanvas. */
public class SiemensPhoneTest {
  @Test
  public void theGameRunsOnDisplayCanvasAndADeathVibratesAndSounds() throws Exception {
    Output out = new Output();
    Phone phone = new Phone();
    assertTrue(GameMidlet.platform instanceof DisplayCanvas);
    phone.waitForSplash();
    assertEquals(1, out.count("Light.setLightOn()"));
    phone.toMainMenu().play();
    phone.blastThePlayer();
    assertEquals(1, out.count("Vibrator.triggerVibrator(50)"));
    assertEquals(1, out.count("Sound.playTone(5, 500)"));
    phone.stop();
  }
}
