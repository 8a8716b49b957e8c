/*
 * Starts the Main MIDlet in MicroEmulator's headless phone and drives it as a user would. Key
 * presses and commands go through the display's DisplayAccess. sync then waits until the event
 * thread has run everything queued before it. waitFor polls a condition every 20 ms and fails
 * after 15 seconds. The helpers build on each other: toMainMenu waits for the splash and skips it,
 * play starts a game from that menu, and choose steps the selection to a row before firing.
 */
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the game the way MicroEmulator starts it, in its headless phone with record stores in
 * memory, and works the phone's keys through the canvas it shows.
 */
public class Phone {
  public final Main game;

  public Phone() {
    // Cleared so that the MIDlet started below sets the platform afresh.
    GameMidlet.platform = null;
    Headless.main(new String[] { "--appclassloader", "system", "Main" });
    game = (Main) MIDletBridge.getCurrentMIDlet();
  }

  public Displayable shown() {
    return Display.getDisplay(game).getCurrent();
  }

  private DisplayAccess display() {
    return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
  }

  public void key(int keyCode) {
    // Press and release are sent back to back, then sync waits until both are handled.
    display().keyPressed(keyCode);
    display().keyReleased(keyCode);
    sync();
  }

  /** Waits until the phone has handed on the events sent so far. */
  public void sync() {
    CountDownLatch done = new CountDownLatch(1);
    // callSerially runs after the events already queued, so the countdown marks that they are
    // done; the wait gives up after five seconds.
    Display.getDisplay(game).callSerially(done::countDown);
    try {
      done.await(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  public void press(int gameAction) {
    // Maps the game action to the shown canvas's key code, so the shown screen must be a Canvas.
    key(((Canvas) shown()).getKeyCode(gameAction));
  }

  public void hold(int gameAction, long millis) throws InterruptedException {
    int keyCode = ((Canvas) shown()).getKeyCode(gameAction);
    display().keyPressed(keyCode);
    // No sync follows, so the caller waits for the effect itself.
    Thread.sleep(millis);
    display().keyReleased(keyCode);
  }

  /** Fires the command with this label on the shown screen, as its soft key does. */
  public void command(String label) {
    Vector commands = display().getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); i++) {
      Command command = ((CommandUI) commands.elementAt(i)).getCommand();
      if (command.getLabel().equals(label)) {
        // The command is dispatched to the shown displayable, as its soft key would.
        display().commandAction(command, shown());
        sync();
        return;
      }
    }
    throw new AssertionError("no command " + label);
  }

  public interface Condition {
    boolean holds();
  }

  public void waitFor(String what, Condition condition) throws InterruptedException {
    for (long end = System.currentTimeMillis() + 15000; !condition.holds(); Thread.sleep(20))
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what);
  }

  public void waitForSplash() throws InterruptedException {
    waitFor("the splash", () -> game.initialized && game.topImage != null && shown() == game.canvas);
  }

  /** Lays a bomb where the player stands and waits for its blast to kill the player. */
  public void blastThePlayer() throws InterruptedException {
    hold(Canvas.FIRE, 100);
    waitFor("the player's death", () -> game.player.dead);
  }

  /** Skips the splash with fire and waits for the main menu. */
  public Phone toMainMenu() throws InterruptedException {
    waitForSplash();
    press(Canvas.FIRE);
    waitFor("the main menu", () -> game.inMenu && "Hovedmeny".equals(title()));
    return this;
  }

  /** Starts a game from the main menu and skips the level intro with fire. */
  public Phone play() throws InterruptedException {
    choose("Start spill");
    waitFor("the level intro", () -> game.state == 3 && !game.inMenu && game.stateTime > 500);
    press(Canvas.FIRE);
    waitFor("play", () -> game.state == 1 && game.tickCount > 1);
    return this;
  }

  public String title() {
    Page page = game.menuCanvas.currentPage;
    return page == null ? null : page.title;
  }

  /** Follows the link that the menu page shows under this text. */
  public void choose(String text) throws InterruptedException {
    Page page = game.menuCanvas.currentPage;
    int item = -1;
    for (int i = 0; i < page.items.length; i++)
      if (page.items[i] != null && text.equals(((String[]) page.items[i])[0]))
        item = i;
    if (item < 0)
      throw new AssertionError("no " + text + " on " + page.title);
    while (Page.selectedLink != item) {
      // Steps one row at a time, pausing 300 ms because presses made while the menu scrolls are
      // dropped.
      press(Page.selectedLink < item ? Canvas.DOWN : Canvas.UP);
      Thread.sleep(300);
    }
    press(Canvas.FIRE);
  }

  /** Lets the game thread rest so a test can work on the game's parts alone. */
  public void stop() {
    // Both flags are cleared, so the game thread drives neither play nor the menu any further.
    game.running = false;
    game.inMenu = false;
  }
}
