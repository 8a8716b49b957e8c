/*
 * A base for a MIDP game. The constructor sets up the platform canvas, the menu canvas, an
 * optional back buffer and the configuration, and startApp starts a thread that runs run(). Each
 * frame of run() copies queued key input under a lock, moves the numbered state machine from
 * nextState to state, calls the subclass update() and repaints. While the menu is shown, run()
 * drives the menu canvas instead and acts on its links, including purchase links that start with
 * '$'. Static helpers cover record stores, HTTP or resource loading, config parsing, URL encoding,
 * and Adler-32 and CRC-32 checksums kept in static state that must be reset, updated and then
 * written, in that order.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameMidlet extends MIDlet implements Runnable, CommandListener {
  protected Thread gameThread;
  protected boolean running;
  /**
   * Target frame length in ms: 1000/30 is 33 in integer division, about 30 frames per second.
   */
  protected int frameDelay = 1000/30;
  /**
   * Margins that centre content narrower or shorter than the screen. setContentSize sets them and
   * never lets them go below zero.
   */
  protected int offsetX;
  protected int offsetY;
  public int contentWidth;
  public int contentHeight;
  private int translateX;
  private int translateY;
  /**
   * Set by setContentSize and beginFrame. paintCentered reads it to decide whether the whole
   * screen must be cleared.
   */
  public boolean needsRedraw;
  public int screenWidth;
  public int screenHeight;
  public static boolean vibrationEnabled = true;
  public static boolean soundEnabled = true;
  public Page currentScreen;
  public boolean menuEnabled = true;
  public PageCanvas menuCanvas;
  /**
   * True while menuCanvas is the current Displayable. run() takes a separate branch while it is
   * set.
   */
  public boolean inMenu = false;
  public Command menuCommand;
  /**
   * Written by the key handlers under its own monitor. run() copies it into inputState once per
   * frame.
   */
  protected Move inputQueue;
  protected boolean initialized;
  /**
   * Set by handleKeyPress for an accepted FIRE press and cleared by run() after it has been
   * handled.
   */
  private boolean keyPending;
  protected boolean gameStarted;
  /**
   * State numbers 0 to 4 follow the transitions in updateState and loseLife. resetState sets -1
   * here and 0 in nextState, so the next running frame enters state 0.
   */
  protected int state;
  protected int nextState;
  public boolean skipEnabled = true;
  public int levelNumber;
  public boolean waiting;
  public int lives;
  public int score;
  /**
   * Milliseconds since the last setState. handleKeyPress accepts FIRE as a skip only once this
   * passes 500.
   */
  public int stateTime;
  public Canvas canvas;
  public boolean colorDisplay;
  public Image backgroundImage;
  public int backgroundColor;
  public Move inputState;
  /**
   * Length of the last frame in ms, capped at 200 before update() sees it.
   */
  public int elapsed;
  public int tickCount;
  /**
   * Created only when the canvas is not double-buffered. paintFrame draws into it and then copies
   * it to the screen.
   */
  private Image backBuffer;
  private Graphics backGraphics;
  protected Vector entities;
  /**
   * Loading percentage. The constructor sets 2, 5 and 10, and setProgress maps 0..100 onto
   * 10..100. The loading screen passes it as endPos to paintFractalBackground.
   */
  protected int loadProgress;
  /**
   * Static, so later loading-screen paints can resume from the last row drawn instead of redrawing
   * the pattern.
   */
  private static boolean backgroundCached;
  private static int fractalOffsetStatic;
  protected int baseX;
  protected int baseY;
  /**
   * Set when a game-canvas repaint is requested and cleared in paintFrame, so at most one request
   * is pending.
   */
  private boolean repainting;
  private String decryptKey = "";
  public Hashtable config;
  public Hashtable items;
  public static String mailLogUrl = "http://mobile.example/dev/maillog.php";
  /**
   * The single platform canvas. createPlatform returns it once it is set.
   */
  public static Hardware platform = null;
  /**
   * Order matters: the platform canvas must exist before the screen size is read, and screenWidth
   * and screenHeight must be set before setContentSize centres the content.
   */
  public GameMidlet() {
    super();
    running = true;
    inputState = new Move();
    platform = createPlatform();
    platform.setGame(this);
    canvas = (Canvas) platform;
    screenWidth = canvas.getWidth();
    screenHeight = canvas.getHeight();
    menuCanvas = new PageCanvas(this);
    Display.getDisplay(this).setCurrent(canvas);
    // Without hardware double buffering, frames are drawn off-screen and copied in one call to
    // avoid flicker.
    if (!canvas.isDoubleBuffered()) {
      backBuffer = Image.createImage(screenWidth, screenHeight);
      backGraphics = backBuffer.getGraphics();
    }
    // Colour is treated as available only when the display has at least 255 colours.
    colorDisplay = Display.getDisplay(this).isColor() && Display.getDisplay(this).numColors() >= 255;
    loadProgress = 2;
    entities = new Vector();
    inputQueue = new Move();
    setContentSize(screenWidth, screenHeight);
    menuCommand = new Command("Meny", Command.SCREEN, 0);
    canvas.setCommandListener(this);
    loadProgress = 5;
    String savedData = loadString("", null);
    if (savedData != null) {
      String[] parts = splitString(savedData, '|');
      int count = 0;
      count++;
    }
    loadConfig();
    loadProgress = 10;
  }
  /**
   * running starts true in the constructor, so the first call resets state and starts the game
   * thread. After pauseApp, running is false and the call only sets the flag again, and the
   * still-running thread resumes game frames.
   */
  public void startApp() {
    if (!running) {
      running = true;
    } else {
      resetState();
      if (gameThread == null) {
        gameThread = new Thread(this);
        gameThread.start();
      }
    }
  }
  public void vibrate(int frequency, long duration) {
    platform.vibrate(frequency,duration);
  }
  public void playSound(int frequency, int duration) {
    platform.playSound(frequency,duration);
  }
  public void pauseApp() {
    running = false;
  }
  public void destroyApp(boolean unconditional) {
    // Ends the loop in run().
    gameThread = null;
  }
  public void clearBackground() {
    setBackground(null);
  }
  /**
   * The content size follows the image, or the screen when there is none. The entity list is also
   * emptied, so callers must add entities again after this call.
   */
  public void setBackground(Image bg) {
    backgroundImage = bg;
    if (bg == null) {
      setContentSize(screenWidth,screenHeight);
    } else {
      setContentSize(bg.getWidth(),bg.getHeight());
    }
    clearEntities();
  }
  /**
   * The page is always set, but the Display changes only when the menu flag flips. Repeated calls
   * with the same flag just swap pages.
   */
  public void switchScreen(Page scr, boolean first) {
    menuCanvas.setPage(scr);
    if (first != inMenu) {
      inMenu = first;
      Display.getDisplay(this).setCurrent(first ? menuCanvas : canvas);
    }
  }
  /**
   * The menu command opens currentScreen only when the menu is enabled and a screen has been set.
   */
  public void commandAction(Command cmd, Displayable g) {
    if (cmd == menuCommand && menuEnabled && currentScreen != null) {
      switchScreen(currentScreen,true);
    }
  }
  /**
   * Uses the platform default encoding, the same one loadString uses to decode.
   */
  public static boolean saveString(String recordStore, String data) {
    return saveRecord(recordStore,data.getBytes());
  }
  /**
   * The store is deleted and re-created, so it holds exactly one record with id 1, the id
   * loadRecord reads. If the open fails, rs is still null; the resulting exception on close is
   * caught, and the method returns false.
   */
  public static boolean saveRecord(String recordStore, byte[] data) {
    System.gc();
    try {
      RecordStore.deleteRecordStore(recordStore);
    } catch(Exception e) {
      // Record store might not have existed
    }
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore(recordStore,true);
      rs.addRecord(data,0,data.length);
      rs.closeRecordStore();
      return true;
    } catch(Exception e) {
      try {
        rs.closeRecordStore();
      } catch(Exception e2) {
        // Ignore
      }
      return false;
    }
  }
  public static String loadString(String recordStore, String defaultValue) {
    byte[] rec = loadRecord(recordStore,null);
    if (rec != null) {
      return new String(rec);
    }
    return defaultValue;
  }
  /**
   * Any Exception, such as a missing store, returns defaultValue. An Error, such as running out of
   * memory, is rethrown after the store is closed.
   */
  public static byte[] loadRecord(String recordStore, byte[] defaultValue) {
    RecordStore rs = null;
    byte[] record;
    try {
      rs = RecordStore.openRecordStore(recordStore,false);
      record = rs.getRecord(1);
    } catch(Exception e) {
      try {
        rs.closeRecordStore();
      } catch(Exception e2) {
        // Ignore
      }
      return defaultValue;
    } catch(Error e) {
      try {
        rs.closeRecordStore();
      } catch(Exception e2) {
        // Ignore
      }
      throw e;
    }
    try {
      rs.closeRecordStore();
    } catch(Exception e) {
      // Ignore
    }
    return record;
  }
  public void paint(Graphics gr) {
    paintCentered(gr,0,0);
  }
  /**
   * Entity coordinates carry 12 fractional bits, so shifting right by 12 gives pixels; for example
   * 0x5000 becomes 5.
   */
  public void paintAtEntity(Graphics gr, Animation en) {
    paintCentered(gr,en.x >> 12,en.y >> 12);
  }
  /**
   * Moves the view so (cx, cy) is centred, without scrolling past the content edges. With a
   * 176-pixel screen and 400-pixel content, cx=50 gives 88-50=38, which is clamped to 0. cx=380
   * gives -292, which is clamped to -224, so the right edge lines up. Content narrower than the
   * screen always gets 0 here and is centred by offsetX. fast must be computed before beginFrame,
   * because beginFrame sets needsRedraw to true.
   */
  public void paintCentered(Graphics gr, int cx, int cy) {
    boolean fast = needsRedraw && (backgroundImage == null || contentWidth < screenWidth || contentHeight < screenHeight);
    beginFrame(gr);
    needsRedraw = false;
    gr.setColor(backgroundColor);
    if (fast) {
      gr.fillRect(0,0,screenWidth,screenHeight);
    }
    translateX = baseX + offsetX + (Math.min(Math.max(screenWidth/2 - cx,-contentWidth + screenWidth),0));
    translateY = baseY + offsetY + (Math.min(Math.max(screenHeight/2 - cy,-contentHeight + screenHeight),0));
    gr.translate(translateX,translateY);
    if (backgroundImage != null) {
      gr.drawImage(backgroundImage,0,0,Graphics.TOP | Graphics.LEFT);
    } else if (!fast) {
      gr.fillRect(0,0,contentWidth,contentHeight);
    }
    // Leaves the Graphics translated and clipped to the content area for the game's own drawing.
    clipToViewport(gr);
  }
  /**
   * Graphics.translate is relative, so subtracting the current translation returns to the screen
   * origin before the full-screen clip is set.
   */
  public void beginFrame(Graphics gr) {
    gr.translate(-gr.getTranslateX(),-gr.getTranslateY());
    gr.setClip(0,0,screenWidth,screenHeight);
    needsRedraw = true;
  }
  /**
   * Sets the translation to translateX/translateY in absolute terms. The clip is given in
   * translated coordinates, so offsetX minus the translation lands at screen x = offsetX.
   */
  public void clipToViewport(Graphics gr) {
    gr.translate(translateX - gr.getTranslateX(),translateY - gr.getTranslateY());
    gr.setClip(offsetX - gr.getTranslateX(),offsetY - gr.getTranslateY(),contentWidth,contentHeight);
  }
  /**
   * Centres the content. A 128x128 area on a 176x208 screen gives offsetX 24 and offsetY 40.
   * Larger content gets 0, so it is not pushed off screen.
   */
  private void setContentSize(int w,int h) {
    contentWidth = w;
    contentHeight = h;
    offsetY = (screenHeight - contentHeight)/2;
    offsetX = (screenWidth - contentWidth)/2;
    if (offsetX < 0) {
      offsetX = 0;
    }
    if (offsetY < 0) {
      offsetY = 0;
    }
    needsRedraw = true;
  }
  /**
   * Entities are drawn in insertion order, so those added later are painted over earlier ones.
   * Invisible ones are skipped.
   */
  public void paintEntities(Graphics gr) {
    int max = entities.size();
    for (int i=0;i<max;i++) {
      Animation en = (Animation) entities.elementAt(i);
      if (en.visible) {
        en.draw(gr);
      }
    }
  }
  public void addEntity(Animation en) {
    entities.addElement(en);
  }
  public void removeEntity(Animation en) {
    entities.removeElement(en);
  }
  public void clearEntities() {
    entities.removeAllElements();
  }
  /**
   * state -1 differs from nextState 0, so the next running frame calls setState(0). Clearing
   * gameStarted makes the next entry into state 3 reset the score and start a new level.
   */
  protected void resetState() {
    levelNumber = 0;
    lives = 0;
    nextState = 0;
    state = -1;
    waiting = false;
    gameStarted = false;
    clearEntities();
    System.gc();
  }
  /**
   * With lives 1, the decrement reaches 0 and nextState becomes 2. With lives 3, it reaches 2, and
   * the game waits in state 3.
   */
  public void loseLife() {
    if (--lives <= 0) {
      nextState = 2;
    } else {
      nextState = 3;
      waiting = true;
    }
  }
  /**
   * Gives the state that follows the current one: 0 to 3, 3 to 1, 1 to 4, 4 to 3 with the next
   * level (or to 2 when no lives are left), and 2 resets everything. run() calls it only for an
   * accepted FIRE press in states 0, 2, 3 or 4.
   */
  public void updateState() {
    if (state != 3) {
      waiting = false;
    }
    switch (state) {
      case 0:
      nextState = 3;
      break;
      case 1:
      nextState = 4;
      break;
      case 2:
      resetState();
      break;
      case 3:
      nextState = 1;
      break;
      case 4:
      if (lives <= 0) {
        nextState = 2;
      } else {
        levelNumber++;
        nextState = 3;
      }
      break;
    }
  }
  /**
   * Each switch restarts stateTime and tickCount and drops held keys, so a key held across the
   * switch does not carry into the new state.
   */
  protected void setState(int mode) {
    stateTime = 0;
    inputQueue.clearHeld();
    tickCount = 0;
    switch (mode) {
      case 3:
      if (!gameStarted) {
        score = 0;
        startLevel();
        gameStarted = true;
      }
      break;
    }
    state = mode;
  }
  /**
   * Maps 0..100 onto the 10..100 left after the constructor's steps; 50 gives 10 + 45 = 55. The
   * screen is repainted at once.
   */
  public void setProgress(int progress) {
    loadProgress = 10 + ((progress * 90) / 100);
    repaintScreen();
  }
  /**
   * Initialisation runs on the game thread, so the loading screen can repaint while initGame works
   * and setProgress is called.
   */
  public void run() {
    platform.setLights(0,100);
    if (!initialized) {
      initGame();
      setProgress(100);
      addCommand(menuCommand);
      initialized = true;
    }
    long targetTime = 0;
    long loopTime = 0;
    long timer = System.currentTimeMillis();
    while (gameThread != null) {
      long curTime = System.currentTimeMillis();
      // Sleeps until targetTime when at least 15 ms remain, and otherwise only yields. With a 33
      // ms frame that started 10 ms ago, it sleeps 23 ms. On the first pass targetTime is 0, so it
      // yields.
      if (targetTime < curTime + 15) {
        Thread.yield();
      } else {
        try {
          Thread.sleep(targetTime - curTime);
        } catch (Exception e) {
          // ignored exception
        }
      }
      loopTime = System.currentTimeMillis();
      targetTime = loopTime + frameDelay;
      // A FIRE press advances the state even while paused or in the menu, but state 1 is left to
      // the game itself.
      if (keyPending) {
        switch (state) {
          case 0:
          case 2:
          case 3:
          case 4:
          updateState();
          break;
        }
        keyPending = false;
      }
      if (running && !inMenu) {
        tickCount++;
        // After a state change the timer restarts, so the first frame's elapsed is measured from
        // the switch.
        if (nextState != state) {
          setState(nextState);
          timer = loopTime = System.currentTimeMillis();
        }
        // timer holds the previous loop start, so elapsed is the time since then. stateTime gets
        // the full value, and only the copy passed to update() is capped.
        elapsed = (int) (System.currentTimeMillis() - timer);
        stateTime += elapsed;
        if (elapsed > 200) {
          elapsed = 200;
        }
        // The copy and clear happen under the same lock the key handlers use, so a key event
        // cannot fall between them.
        synchronized (inputQueue) {
          inputState.copyFrom(inputQueue);
          inputQueue.clearCounts();
        }
        update();
        repaintScreen();
      } else if (inMenu) {
        inputState.clearHeld();
        menuCanvas.update();
        // A link shaped like $|item|flag|target needs an entry for item in items. A flag of "*"
        // skips the purchase prompt, and "1" passes singular=true. On success pendingLink becomes
        // target, so the checks below act on it.
        if (menuCanvas.pendingLink != null && menuCanvas.pendingLink.charAt(0) == '$') {
          Page previousScreen = menuCanvas.currentPage;
          String[] parts = splitString(menuCanvas.pendingLink,'|');
          if (items.get(parts[1]) == null) {
            showStatusAndWait("Du har ikke tilgang til dette elementet.",1,true);
            switchScreen(previousScreen,true);
          } else {
            if ("*".equals(parts[2]) || confirmPurchase(parts[1],"Dette koster %1. Fortsette?","1".equals(parts[2]),false)) {
              switchScreen(previousScreen,true);
              menuCanvas.pendingLink = parts[3];
            } else {
              switchScreen(previousScreen,true);
            }
          }
        }
        // The subclass hook runs after purchase links are resolved and before the built-in links
        // are handled.
        updateMenu();
        if (menuCanvas.statusMessage != null) {
          switchScreen(null,false);
        } else if (menuCanvas.pendingLink != null) {
          // "::c" returns to the game. "::q" quits in state 0 and otherwise resets to state 0.
          // "::s" returns to the game and requests state 3.
          if (menuCanvas.pendingLink.equals("::c")) {
            switchScreen(null,false);
          } else if (menuCanvas.pendingLink.equals("::q")) {
            switchScreen(null,false);
            if (state == 0) {
              destroyApp(true);
              notifyDestroyed();
            } else {
              repaintScreen();
              resetState();
            }
          } else if ("::s".equals(menuCanvas.pendingLink)) {
            switchScreen(null,false);
            nextState = 3;
          }
        }
        repaintScreen();
      }
      timer = loopTime;
    }
  }
  /**
   * The menu is repainted on every call. The game canvas is repainted only if the last request has
   * been painted, and serviceRepaints makes the paint happen before returning.
   */
  public void repaintScreen() {
    if (inMenu) {
      menuCanvas.repaint();
      menuCanvas.serviceRepaints();
    } else if (!repainting) {
      repainting = true;
      canvas.repaint();
      canvas.serviceRepaints();
    }
  }
  protected abstract void update();
  protected abstract void updateMenu();
  protected abstract void paintGame(Graphics gr);
  public abstract void initGame();
  public abstract void startLevel();
  /**
   * Game frames stop only if the canvas is not on screen.
   */
  public void suspend() {
    System.gc();
    if (!canvas.isShown()) {
      running = false;
    }
  }
  public void resume() {
    // Forces the next paintCentered to clear the whole screen.
    needsRedraw = true;
    running = true;
  }
  /**
   * Samples the pattern over a square in 8-bit fixed point, where 256 units are one pixel, testing
   * four points half a pixel apart. The hit count 0..4 indexes palette, so palette needs five
   * entries. endPos is a percentage of the height: on a 176x208 screen, thresh is 35<<8 = 8960,
   * and endPos 50 gives yEnd 0, so the top half is drawn. A step of 256 draws every pixel row, and
   * 512 every second row.
   */
  public void paintFractalBackground(Graphics gr, int endPos, int[] palette, int step) {
    int scanWidth = (screenWidth < screenHeight) ? screenWidth : screenHeight;
    int scanHeight = scanWidth / 5;
    int thresh = scanHeight << 8;
    int yEnd = -thresh + ((thresh * 2 * endPos) / 100);
    int yStart = -thresh;
    // Once the static flag is set and a positive resume point is stored, drawing starts below the
    // rows already drawn, and the end of this call is stored as the next start.
    if (fractalOffsetStatic > 0 && backgroundCached) {
      yStart = fractalOffsetStatic;
    }
    if (backgroundCached) {
      fractalOffsetStatic = yEnd + 1;
    }
    int xOffset = screenWidth/2;
    int yOffset = screenHeight/2;
    for (int y=yStart;y<yEnd;y+=step) {
      for (int x=-thresh;x<thresh;x+=256) {
        int level = 0;
        if (isInsideFractal(x,y,scanHeight)) {
          level++;
        }
        if (isInsideFractal(x+128,y,scanHeight)) {
          level++;
        }
        if (isInsideFractal(x,y + 128,scanHeight)) {
          level++;
        }
        if (isInsideFractal(x+128,y + 128,scanHeight)) {
          level++;
        }
        if (level > 0) {
          gr.setColor(palette[level]);
          gr.fillRect((x >> 8) + xOffset,(y >> 8) + yOffset,1,1);
        }
      }
    }
  }
  // hit test of a fixed-point (8 fractional bits) point against the ring-shaped loading pattern
  private final static boolean isInsideFractal(int x, int y, int radius) {
    // Radius and point are halved together until the radius is at most 32, which keeps the ratios
    // and the squares small; a radius of 35 becomes 17.
    while (radius > 32) {
      radius >>= 1;
      x >>= 1;
      y >>= 1;
    }
    // Both sides carry 8 fractional bits: radius squared is shifted up by 8, and the point's
    // 16-bit-fraction square is shifted down by 8.
    int yy = (radius * radius) << 8;
    int r = (x * x + y * y) >> 8;
    if (r > yy) {
      return false;
    }
    // 225/10000, 625/10000 and 8100/10000 are 0.15, 0.25 and 0.9 squared. Points inside 0.15 of
    // the radius are rejected.
    if (r < ((yy * 225) / 10000)) {
      return false;
    }
    // Between 0.25 and 0.9 of the radius, a point is kept only above the centre with |x/y| over
    // 0.5, or below it with |x/y| at most 0.5. When y is 0 neither test passes and nothing is
    // divided, so the point is rejected.
    if (r > ((yy * 625) / 10000) && r < ((yy * 8100) / 10000) &&
      !((y < 0 && Math.abs((x << 8)/y) > 128) || (y > 0 && Math.abs((x << 8)/y) <= 128))) return false;
    return true;
  }
  /**
   * Before initialisation this paints the loading screen: a grey pattern once, which sets the
   * static flag, then the yellow pattern up to loadProgress, plus two text lines. After
   * initialisation it calls paintGame.
   */
  public void paintFrame(Graphics gr) {
    repainting = false;
    Graphics stage = backGraphics != null ? backGraphics : gr;
    if (!initialized) {
      if (!backgroundCached) {
        stage.setColor(backgroundColor);
        stage.fillRect(0,0,screenWidth,screenHeight);
        int[] pal1 = new int[] { 0,blendColor(0,0xff708070,64),blendColor(0,0xff708070,128),
            blendColor(0,0xff708070,192),0xff708070 };
        paintFractalBackground(stage,100,pal1,512);
        backgroundCached = true;
      }
      int segments = loadProgress;
      int[] pal2 = new int[] { 0,blendColor(0,0xffffff00,64),blendColor(0,0xffffff00,128),
          blendColor(0,0xffffff00,192),0xffffff00 };
      paintFractalBackground(stage,segments,pal2,256);
      stage.setColor(0xffffffff);
      stage.drawString("Atomic Man",screenWidth /2,4,Graphics.TOP | Graphics.HCENTER);
      Font oldFont = stage.getFont();
      stage.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      stage.drawString("\u00A9 Example Games",screenWidth /2,screenHeight - 4,Graphics.BOTTOM | Graphics.HCENTER);
      stage.setFont(oldFont);
    } else {
      try {
        paintGame(stage);
      } catch (Throwable t) {
        // painting errors are ignored
      }
    }
    // Only the back buffer path needs this copy; otherwise stage was the screen Graphics itself.
    if (backBuffer != null) {
      gr.drawImage(backBuffer,0,0,Graphics.TOP | Graphics.LEFT);
    }
  }
  /**
   * Mixes each channel linearly: factor 0 gives col1, and factor 255 gives col2. The alpha byte is
   * dropped. For example, blendColor(0, 0xff708070, 128) gives 0x384038.
   */
  public static int blendColor(int col1,int col2,int factor) {
    if (factor > 255) {
      factor = 255;
    }
    int red = ((((col1 >> 16) & 0xff) * (255 - factor)) + (((col2 >> 16) & 0xff) * factor)) / 255;
    int green = ((((col1 >> 8) & 0xff) * (255 - factor)) + (((col2 >> 8) & 0xff) * factor)) / 255;
    int blue = ((((col1 & 0xff) * (255 - factor)) + ((col2 & 0xff) * factor))) / 255;
    return red << 16 | green << 8 | blue;
  }
  /**
   * Key codes are mapped to game actions. Presses are ignored while paused. A FIRE press within
   * the first 500 ms of a state, or with skipping disabled, is queued as input but does not
   * advance the state.
   */
  public void handleKeyPress(int keyCode) {
    if (!running) {
      return;
    }
    int gameCode = canvas.getGameAction(keyCode);
    if (gameCode ==
      Canvas.FIRE && stateTime > 500 && skipEnabled) {
      keyPending = true;
    }
    synchronized (inputQueue) {
      inputQueue.press(gameCode,keyCode);
    }
  }
  /**
   * Releases are handled even while paused, so keys do not stay held after resuming.
   */
  public void handleKeyRelease(int keyCode) {
    synchronized (inputQueue) {
      int gameCode = canvas.getGameAction(keyCode);
      inputQueue.release(gameCode,keyCode);
    }
  }
  public static String fetchString(String url, String defaultValue) {
    byte[] data = fetchBytes(url,null);
    if (data == null) {
      return defaultValue;
    }
    return new String(data);
  }
  public static byte[] fetchBytes(String url, byte[] defaultValue) {
    return fetchUrl(url,null,false,defaultValue);
  }
  /**
   * Keys come in the order of the order vector, or in the Hashtable's own order when it is null.
   * Only values are encoded, and a missing value gives "key=". For example, a="x y" becomes
   * "a=x%20y".
   */
  public static byte[] postForm(String url, Hashtable varis, Vector order, byte[] defaultValue) {
    StringBuffer buf = new StringBuffer();
    Enumeration enu = order == null ? varis.keys() : order.elements();
    while (enu.hasMoreElements()) {
      Object key = enu.nextElement();
      String value = (String) varis.get(key);
      buf.append(key).append('=');
      if (value != null) {
        buf.append(GameMidlet.urlEncode(value));
      }
      if (enu.hasMoreElements()) {
        buf.append('&');
      }
    }
    return fetchUrl(url,buf.toString().getBytes(),false,defaultValue);
  }
  /**
   * URLs starting with "http:" use HttpConnection, with POST when postData is given. Any other URL
   * is loaded as a class resource. A known length is read exactly, and an unknown one is read to
   * end of stream. A failure or short read returns defaultValue, and all streams are closed in
   * finally.
   */
  public static byte[] fetchUrl(String url, byte[] postData, boolean binaryPost, byte[] defaultValue) {
    InputStream is = null;
    HttpConnection httpConn = null;
    OutputStream os = null;
    try {
      int length = -1;
      if (url.startsWith("http:")) {
        if (postData == null) {
          httpConn = (HttpConnection) Connector.open(url);
        } else {
          httpConn = (HttpConnection) Connector.open(url,Connector.READ_WRITE);
          httpConn.setRequestMethod("POST");
          httpConn.setRequestProperty("Content-Type", binaryPost ? "x-application/octet-stream" : "application/x-www-form-urlencoded");
          os = ((OutputConnection) httpConn).openDataOutputStream();
          os.write(postData);
        }
        is = ((InputConnection) httpConn).openInputStream();
        length = (int) ((ContentConnection) httpConn).getLength();
        // For a 100 response, the body is read to end of stream. '\n' does not reset the counter,
        // so "\r\n\r\n" stops at the second '\r', and one more byte, the last '\n', is then
        // consumed.
        if (httpConn.getResponseCode() == 100) {
          // skip the interim header block up to the blank line
          length = -1;
          int crCount = 0;
          boolean sawLineFeed = false;
          int ch;
          while (crCount < 2 && (ch = is.read()) >= 0) {
            if (ch == '\r') {
              crCount++;
            } else if (ch == '\n') {
              sawLineFeed = true;
            } else {
              crCount = 0;
            }
          }
          if (sawLineFeed) {
            is.read();
          }
        }
      } else {
        is = platform.getClass().getResourceAsStream(url);
      }
      if (is != null) {
        byte[] sz = null;
        if (length >= 0) {
          sz = new byte[length];
          int pos = 0;
          while (length > 0 && pos >= 0) {
            pos = is.read(sz,sz.length - length,length);
            length -= pos;
          }
          // A read of -1 means the stream ended before length bytes arrived, so the partial buffer
          // is discarded.
          if (pos < 0) {
            sz = defaultValue;
          }
        } else {
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          int value = 0;
          while ((value = is.read()) >= 0) {
            bytes.write(value);
          }
          sz = bytes.toByteArray();
        }
        return sz;
      }
    } catch(Exception e) {
      // could not read file
    } finally {
      GameMidlet.closeQuietly(httpConn,is,os);
    }
    return defaultValue;
  }
  /**
   * Each byte is XORed with the low byte of the repeating key character minus its index. For key
   * "AB" at index 2, that is 65-2 = 63. Applying it twice restores the input.
   */
  public static byte[] xorDecrypt(byte[] buffer, String key) {
    byte[] out = new byte[buffer.length];
    for (int i=0;i<buffer.length;i++) {
      byte b = (byte) (buffer[i] ^ ((((int)key.charAt(i % key.length())) & 0xff) - i) & 0xff);
      out[i] = (byte) (b & 0xff);
    }
    return out;
  }
  /**
   * A line ending in ':' sets a section, and the keys after it are stored as section.key. A line
   * without '=' after its first character is ignored. In values, \n becomes a newline and a
   * backslash before any other character is dropped. The loop steps past the replaced character,
   * so a doubled backslash leaves one.
   */
  public static Hashtable parseConfig(String configString) {
    Hashtable config = new Hashtable();
    String section = "";
    String[] lines = splitString(configString,'\n');
    for (int i=0;i<lines.length;i++) {
      String line = lines[i].trim();
      if (line.endsWith(":")) {
        section = line.substring(0,line.length() - 1);
      } else {
        int eq = line.indexOf('=');
        if (eq > 0) {
          String value = line.substring(eq + 1).trim();
          line = line.substring(0,eq).trim();
          for (int pos = 0;(pos = value.indexOf('\\',pos)) != -1;pos++) {
            if (pos < value.length() - 1) {
              char ch = value.charAt(pos + 1);
              if (ch == 'n') {
                ch = '\n';
              }
              value = value.substring(0,pos) + ch + value.substring(pos + 2);
            }
          }
          config.put(section.equals("") ? line : section + "." + line,value);
        }
      }
    }
    return config;
  }
  /**
   * Empty pieces are kept: "a||b" gives ["a","","b"], and a trailing separator gives a trailing
   * empty piece.
   */
  public static String[] splitString(String s, char sep) {
    Vector v = new Vector();
    int start = 0;
    int index = s.indexOf(sep);
    while (index >= 0) {
      v.addElement(s.substring(start,index));
      start = index + 1;
      index = s.indexOf(sep,start);
    }
    v.addElement(s.substring(start,s.length()));
    String[] result = new String[v.size()];
    for (start=0;start<result.length;start++) {
      result[start] = (String) v.elementAt(start);
    }
    return result;
  }
  public static void sleepFor(long ms) {
    try {
      Thread.sleep(ms);
    } catch (Exception e) {
      // Ignored
    }
  }
  /**
   * The first parameter gets '?' unless the URL already has one, and the rest get '&'. "u" with
   * ["a=1","b=2"] gives "u?a=1&b=2".
   */
  public static String appendParams(String url, String[] vars) {
    if (vars != null) {
      for (int i=0;i<vars.length;i++) {
        url += (url.indexOf("?") != -1 ? "&" : "?") + vars[i];
      }
    }
    return url;
  }
  /**
   * Parses "id:price|id:price" into a table. Each entry is split at its first colon, and entries
   * without one are skipped.
   */
  private Hashtable parseItems(String itemStr) {
    Hashtable config = new Hashtable();
    if (itemStr != null) {
      String[] itemStrings = splitString(itemStr,'|');
      for (int i=0;i<itemStrings.length;i++) {
        int pos = itemStrings[i].indexOf(':');
        if (pos != -1) {
          config.put(itemStrings[i].substring(0,pos),itemStrings[i].substring(pos + 1));
        }
      }
    }
    return config;
  }
  /**
   * An item already unlocked returns true without a prompt. Only a "::$" answer (status 1) starts
   * the purchase. Select and close are removed during the network call so the page cannot be left
   * halfway, then added back.
   */
  public boolean confirmPurchase(String itemNo, String message, boolean singular, boolean menuOnly) {
    if (isUnlocked(itemNo)) {
      return true;
    }
    boolean bought = false;
    int res = showStatusAndWait(formatPrice(itemNo,message),2,true);
    if (res == 1) {
      showStatusAndWait("Kontakter serveren, vent litt...",0,false);
      ((Displayable) menuCanvas).removeCommand(menuCanvas.closeCommand);
      ((Displayable) menuCanvas).removeCommand(menuCanvas.selectCommand);
      repaintScreen();
      bought = buyItem(itemNo,singular);
      ((Displayable) menuCanvas).addCommand(menuCanvas.selectCommand);
      ((Displayable) menuCanvas).addCommand(menuCanvas.closeCommand);
      if (!bought) {
        showStatusAndWait("Kj\u00f8pet kunne ikke gjennomf\u00f8res. Du har ikke blitt belastet.",1,true);
      }
    }
    if (menuOnly) {
      switchScreen(null,false);
    }
    return bought;
  }
  /**
   * Shows msg on a fresh menu page. When wait is set, it polls the menu on the calling thread
   * every frameDelay until a link appears. It returns 1 for "::$", 2 for any other link, and 0
   * without waiting.
   */
  private int showStatusAndWait(String msg, int type, boolean wait) {
    Page screen = menuCanvas.init();
    screen.addRow(screen.rowCount(),msg,null);
    if (type > 0) {
      screen.addRow(screen.rowCount(),type == 1 ? "" : "",null);
    }
    screen.commit();
    switchScreen(screen,true);
    int status = 0;
    while (wait) {
      GameMidlet.sleepFor(frameDelay);
      menuCanvas.update();
      if ("::$".equals(menuCanvas.pendingLink)) {
        status = 1;
      } else if (menuCanvas.pendingLink != null) {
        status = 2;
      }
      repaintScreen();
      wait = status == 0;
    }
    return status;
  }
  public void addCommand(Command cmd) {
    canvas.addCommand(cmd);
  }
  /**
   * An item counts as unlocked when its record, named "xppi_" plus the id, holds "1".
   */
  public boolean isUnlocked(String itemNo) {
    if (loadString("xppi_" + itemNo,"0").equals("1")) {
      return true;
    }
    return false;
  }
  /**
   * Replaces the first "%1" with the price and, if configured, the currency: "Costs %1." with
   * price 10 and currency EUR gives "Costs 10 EUR.". Without a price, the text is returned
   * unchanged.
   */
  public String formatPrice(String itemNo, String format) {
    String price = (String) items.get(itemNo);
    String currency = (String) config.get("xl_currency");
    if (format != null && price != null) {
      int idx = -1;
      if ((idx = format.indexOf("%1")) != -1) {
        format = format.substring(0,idx) + price + (currency != null ? " " + currency : "") + format.substring(idx + 2);
      }
    }
    return format;
  }
  /**
   * Makes up to three requests and stops at the first response. The xl_time parameter makes each
   * URL distinct. Without a purchase URL there is no request, and the result is false. With
   * persist, a success is saved so isUnlocked reports it later.
   */
  public boolean buyItem(String itemNo, boolean persist) {
    if (persist && isUnlocked(itemNo)) {
      return true;
    }
    String purchaseUrl = (String) config.get("xl_purchase_url");
    int max = 3;
    String response = null;
    while (purchaseUrl != null && response == null && max-- > 0) {
      response = fetchString(appendParams(purchaseUrl,new String[] { "" + itemNo,"xl_time=" + System.currentTimeMillis() }),null);
    }
    boolean bought = response != null && response.trim().equals("");
    if (persist && bought) {
      saveString("xppi_" + itemNo,"1");
    }
    return bought;
  }
  /**
   * Without the resource, both tables are empty, so lookups return null rather than failing on a
   * null table.
   */
  private void loadConfig() {
    byte[] data = fetchBytes("/images/p.raw",null);
    if (data != null) {
      byte[] config = GameMidlet.xorDecrypt(data,decryptKey);
      this.config = GameMidlet.parseConfig(new String(config));
      items = parseItems((String) this.config.get("xl_items"));
    } else {
      this.config = new Hashtable();
      items = new Hashtable();
    }
  }
  /**
   * Closes the input, then the output, then the connection, skipping nulls and ignoring each
   * IOException.
   */
  public static void closeQuietly(HttpConnection c, InputStream i, OutputStream o) {
    if (i != null) {
      try {
        i.close();
      } catch(IOException e) {
        // ignored
      }
    }
    if (o != null) {
      try {
        o.close();
      } catch(IOException e) {
        // ignored
      }
    }
    if (c != null) {
      try {
        c.close();
      } catch(IOException e) {
        // ignored
      }
    }
  }
  /**
   * Keeps A-Z, a-z, 0-9 and '_' and writes every other char as '%' plus lowercase hex. A space
   * becomes %20, a newline %0a, and chars above 0xff produce more than two hex digits.
   */
  public static String urlEncode(String text) {
    if (text == null) {
      return null;
    }
    StringBuffer cur = new StringBuffer(text.length() * 2);
    for (int i=0;i<text.length();i++) {
      char ch = text.charAt(i);
      if (!((ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z') || (ch >= '1' && ch <= '9') || (ch == '0') || (ch == '_'))) {
        cur.append('%');
        String hex = Integer.toHexString(ch);
        if (hex.length() < 2) {
          cur.append('0');
        }
        cur.append(hex);
      } else {
        cur.append(ch);
      }
    }
    return new String(cur);
  }
  /**
   * Big-endian; returns the position after the four bytes written.
   */
  public static int writeInt(int num, byte[] dest, int pos) {
    dest[pos++] = (byte) ((num >> 24) & 0xff);
    dest[pos++] = (byte) ((num >> 16) & 0xff);
    dest[pos++] = (byte) ((num >> 8) & 0xff);
    dest[pos++] = (byte) (num & 0xff);
    return pos;
  }
  /**
   * Writes only the low 8 bits of each char; returns the position after the last byte.
   */
  public static int writeString(String s, byte[] dest, int pos) {
    for (int i=0;i<s.length();i++) {
      dest[pos++] = (byte) s.charAt(i);
    }
    return pos;
  }
  /**
   * Running Adler-32 shared by all callers, so only one checksum can be built at a time.
   */
  private static long adler;
  public static void resetAdler() {
    adler = 1;
  }
  public static byte[] writeAdler(byte[] dest, int offset) {
    dest[offset++] = (byte) (adler >>> 24);
    dest[offset++] = (byte) (adler >>> 16);
    dest[offset++] = (byte) (adler >>> 8);
    dest[offset] = (byte) adler;
    return dest;
  }
  /**
   * Sums bytes into s1 and the running s1 into s2. Reducing modulo 65521 after every 5552 bytes
   * keeps both sums bounded.
   */
  public static void updateAdler(byte[] data, int off, int len) {
    final long BASE = 65521;
    final int NMAX = 5552;
    long s1 = adler & 0xffff;
    long s2 = (adler >> 16) & 0xffff;
    int chunk = 0;
    while (len > 0) {
      chunk = (len < NMAX) ? len : NMAX;
      len -= chunk;
      while (chunk-- != 0) {
        s1 += data[off++] & 0xff;
        s2 += s1;
      }
      s1 %= BASE;
      s2 %= BASE;
    }
    adler = (s2<<16)|s1;
  }
  /**
   * Running CRC-32 using the reflected polynomial 0xedb88320 and a 256-entry table built once at
   * class load.
   */
  private static long crc;
  private static final long[] crcTable = new long[256];
  static {
    for (int i=0;i<256;i++) {
      long c = i;
      for (int k=0;k<8;k++) {
        if ((c & 1) == 1) {
          c = (0xedb88320L) ^ (c >> 1);
        } else {
          c = (c >> 1);
        }
      }
      crcTable[i] = c;
    }
  }
  public static void resetCrc() {
    // Starts from all ones; writeCrc writes the complement, big-endian.
    crc = 0xffffffffL;
  }
  public static byte[] writeCrc(byte[] buffer, int pos) {
    long val = ~crc;
    buffer[pos++] = (byte) ((val >> 24) & 0xff);
    buffer[pos++] = (byte) ((val >> 16) & 0xff);
    buffer[pos++] = (byte) ((val >> 8) & 0xff);
    buffer[pos] = (byte) (val & 0xff);
    return buffer;
  }
  public static void updateCrc(byte[] buffer, int offset, int length) {
    for (int n=offset;n<offset + length;n++) {
      crc = (crcTable[(int) ((crc ^ (buffer[n] & 0xff)) & 0xff)]) ^ (crc >> 8);
    }
  }
  // picks a vendor-specific implementation when that vendor's API is present
  public static Hardware createPlatform() {
    // Class.forName fails when a vendor class is absent. Any exception in a branch, including a
    // failed instantiation, moves to the next check, and the plain MIDP canvas is the last
    // fallback.
    if (platform != null) {
      return platform;
    }
    try {
      Class.forName("com.nokia.mid.ui.DirectGraphics");
      platform = (Hardware) Class.forName("GameCanvas").newInstance();
    } catch (Exception e) {
      try {
        Class.forName("com.siemens.mp.ui.Image");
        platform = (Hardware) Class.forName("DisplayCanvas").newInstance();
      } catch (Exception e2) {
        platform = new MidpCanvas();
      }
    }
    return platform;
  }
}
