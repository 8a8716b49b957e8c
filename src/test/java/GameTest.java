/*
 * Plays the Main MIDlet through the Phone helper; each test starts a fresh headless phone and
 * stops the game thread afterwards. Tests steer the game with key presses and by setting public
 * fields such as lives, score and timeLeft directly. They then poll game state with waitFor until
 * the expected screen appears. State 3 is awaited as the level intro, state 1 as play, state 4 as
 * a cleared level and state 0 with inMenu as the score page.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** What the game does, played through the running MIDlet. */
public class GameTest {
  private final Phone phone = new Phone();
  private final Main game = phone.game;

  @After
  public void stop() {
    phone.stop();
  }

  @Test
  public void startShowsLoadingThenSplashThenMainMenu() throws Exception {
    phone.waitFor("loading", () -> game.initialized);
    assertEquals(100, game.loadProgress);
    // The menu icons are loaded during startup, the first one 13 pixels wide.
    assertEquals(13, Page.icons[0].getWidth());
    for (int id = 0; id < 15; id++)
      assertEquals(Level.cellWidth, Main.sprites[id][0].getWidth());
    assertEquals(3, Main.sprites[14].length);
    phone.waitForSplash();
    // Three seconds after the splash appears, the game is still not in the menu.
    Thread.sleep(3000);
    assertFalse(game.inMenu);
    phone.waitFor("the main menu", () -> game.inMenu && "Hovedmeny".equals(phone.title()));
    // items holds the wrapped lines of each row; the fourth row's first line shows a record of 0,
    // as the record store starts empty.
    assertEquals("Rekord: 0", ((String[]) game.menuCanvas.currentPage.items[3])[0]);
  }

  @Test
  public void arrowsMoveThePlayerAndFireLaysABombThatBlastsAfterThreeSeconds() throws Exception {
    phone.toMainMenu().play();
    Agent player = game.player;
    phone.hold(Canvas.RIGHT, 100);
    phone.waitFor("a step right", () -> player.tileX == 2 && player.direction == 0);
    phone.hold(Canvas.FIRE, 100);
    Level level = game.level;
    // cells is indexed row by row, so 2 + columns is column 2 of row 1, which holds 0xa0 once the
    // bomb is laid.
    assertEquals(0xa0, level.cells[2 + level.columns]);
    Monster bomb = (Monster) level.actors.elementAt(0);
    long laid = System.currentTimeMillis();
    phone.waitFor("the blast", () -> bomb.blastTime != 0);
    // 2800 ms leaves some slack below the three seconds the bomb waits.
    assertTrue(System.currentTimeMillis() - laid > 2800);
    assertArrayEquals(new int[] { 0, 1, 0, 1 }, bomb.pathCounts);
    phone.waitFor("the player's death", () -> player.dead);
    phone.waitFor("the intro of the next life", () -> game.state == 3);
    // The death cost one life, and the intro of the next life follows.
    assertEquals(2, game.lives);
  }

  @Test
  public void losingTheLastLifeShowsTheScorePageAndKeepsTheRecord() throws Exception {
    phone.toMainMenu().play();
    // With one life and little time set, the game ends without input, and score 120 beats the
    // empty record.
    game.lives = 1;
    game.score = 120;
    game.timeLeft = 10;
    phone.waitFor("the score page", () -> game.inMenu && game.state == 0);
    assertEquals("Ny rekord!", phone.title());
    assertEquals("Gratulerer! Ny rekord: 120", ((String[]) game.menuCanvas.currentPage.items[0])[0]);
    // The record is kept in the record store under "hiscore".
    assertEquals("120", GameMidlet.loadString("hiscore", null));
    // initGame reads the stored record back over the 0 set here.
    Page.setValue("HIS", "0");
    game.initGame();
    assertEquals("120", Page.getValue("HIS", null));
    phone.choose("OK");
    phone.waitFor("the main menu", () -> "Hovedmeny".equals(phone.title()));
    // A second game ends with score 0, which does not beat 120, so the page carries the other
    // title.
    phone.play();
    game.lives = 1;
    game.timeLeft = 10;
    phone.waitFor("the score page", () -> game.inMenu && game.state == 0);
    assertEquals("Spillet er over", phone.title());
  }

  @Test
  public void clearingTheLevelGivesTheTimeBonusThenAFasterLevel() throws Exception {
    phone.toMainMenu().play();
    Agent enemy = (Agent) game.pieces.elementAt(1);
    int speed = enemy.speed;
    // Killing this piece clears the level, and the bonus for the remaining time becomes the whole
    // score.
    enemy.die();
    phone.waitFor("the level cleared", () -> game.state == 4);
    assertTrue(game.timeBonus > 290);
    assertEquals(game.timeBonus, game.score);
    // Fire is pressed only after 500 ms in the intro state, as Phone.play also waits.
    phone.waitFor("the intro to take keys", () -> game.stateTime > 500);
    phone.press(Canvas.FIRE);
    phone.waitFor("the next level's intro", () -> game.state == 3 && game.stateTime > 500);
    assertEquals(1, game.levelNumber);
    phone.press(Canvas.FIRE);
    phone.waitFor("play", () -> game.state == 1 && game.tickCount > 1);
    // The same enemy moves faster on the next level than on level 0.
    assertTrue(((Agent) game.pieces.elementAt(1)).speed > speed);
  }

  @Test
  public void theMenuSoftKeyPausesContinuesAndQuitsTheGame() throws Exception {
    phone.toMainMenu().play();
    phone.key(-6);
    phone.waitFor("the in-game menu", () -> game.inMenu && "Pause".equals(phone.title()));
    phone.choose("Fortsett");
    phone.waitFor("play again", () -> !game.inMenu && game.running);
    assertEquals(1, game.state);
    phone.key(-6);
    phone.waitFor("the in-game menu", () -> game.inMenu && "Pause".equals(phone.title()));
    phone.choose("Avslutt spillet");
    phone.waitFor("the score page", () -> "Spillet er over".equals(phone.title()));
  }

  @Test
  public void aLateHideOfTheCanvasDoesNotStopTheGameItShows() throws Exception {
    phone.toMainMenu().play();
    // Blocks the event thread for 300 ms so both screen switches below are queued before either is
    // handled.
    Display.getDisplay(game).callSerially(() -> GameMidlet.sleepFor(300));
    game.switchScreen(game.currentScreen, true);
    game.switchScreen(null, false);
    phone.sync(); // both setCurrent calls, which queue a hide each
    phone.sync(); // the queued hides
    // The late hide leaves the game canvas shown and the game running.
    assertSame(game.canvas, phone.shown());
    assertTrue(game.running);
  }

  @Test
  public void quitInTheMainMenuEndsTheMidlet() throws Exception {
    phone.toMainMenu().choose("Avslutt");
    // The MIDlet context disappears once the MIDlet has ended.
    phone.waitFor("the end", () -> MIDletBridge.getMIDletContext(game) == null);
  }

  @Test
  public void aPaidEntryWithoutConfigurationIsRefused() throws Exception {
    phone.toMainMenu().choose("Ekstrabrett");
    // The refusal page has two rows, the first holding the message.
    phone.waitFor("the refusal", () -> game.menuCanvas.currentPage.items.length == 2);
    assertEquals("Du har ikke tilgang til dette", ((String[]) game.menuCanvas.currentPage.items[0])[0]);
    phone.command("Lukk");
    phone.waitFor("the main menu", () -> "Hovedmeny".equals(phone.title()));
    // The game state stays 0, as no game was started.
    assertEquals(0, game.state);
  }
}
