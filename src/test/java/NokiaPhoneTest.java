/*
 * Runs on GameCanvas and checks the soft keys and the device calls made when the player dies,
 * counted from standard output. Output is installed before the phone starts, so the lights call
 * made at splash time is captured. Soft keys -5 and -7 open the main and in-game menus.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** With the Nokia stand-ins on the class path the game runs on GameCanvas. */
public class NokiaPhoneTest {
  @Test
  public void softKeysOpenTheMenuAndADeathVibratesAndSounds() throws Exception {
    Output out = new Output();
    Phone phone = new Phone();
    Main game = phone.game;
    assertTrue(GameMidlet.platform instanceof GameCanvas);
    phone.waitForSplash();
    assertEquals(1, out.count("DeviceControl.setLights(0, 100)"));
    phone.key(-5);
    phone.waitFor("the main menu", () -> "Hovedmeny".equals(phone.title()));
    phone.play();
    phone.key(-7);
    phone.waitFor("the in-game menu", () -> "Pause".equals(phone.title()));
    phone.choose("Fortsett");
    phone.waitFor("play again", () -> !game.inMenu && game.running);
    phone.blastThePlayer();
    assertEquals(1, out.count("DeviceControl.startVibra(200, 50)"));
    assertEquals(1, out.count("Sound(5, 500).play(1)"));
    // With vibration and sound off, the second death adds no call, so each count stays at 1.
    GameMidlet.vibrationEnabled = GameMidlet.soundEnabled = false;
    phone.waitFor("the next life", () -> game.state == 3 && game.stateTime > 500);
    phone.key(-5);
    phone.waitFor("play", () -> game.state == 1 && game.tickCount > 1);
    phone.blastThePlayer();
    assertEquals(1, out.count("DeviceControl.startVibra"));
    assertEquals(1, out.count(".play("));
    phone.stop();
  }
}
