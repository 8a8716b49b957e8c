/*
 * Without the device-specific classes the platform is MidpCanvas, so the pause menu opens through
 * the "Meny" command, and "Fortsett" returns to play in state 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Run with neither the Nokia nor the Siemens stand-ins (pom.xml): the game runs on MidpCanvas. */
public class MidpPhoneTest {
  @Test
  public void theGameRunsOnMidpCanvasAndTheMenuCommandPausesIt() throws Exception {
    Phone phone = new Phone();
    Main game = phone.game;
    assertTrue(GameMidlet.platform instanceof MidpCanvas);
    phone.toMainMenu().play();
    phone.command("Meny");
    phone.waitFor("the in-game menu", () -> game.inMenu && "Pause".equals(phone.title()));
    phone.choose("Fortsett");
    phone.waitFor("play again", () -> !game.inMenu && game.running && game.state == 1);
    phone.stop();
  }
}
