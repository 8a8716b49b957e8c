import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The menu: pages shown by the MIDlet's PageCanvas, stepped here while the game thread rests. */
public class PageTest {
  private static Phone phone;
  private static PageCanvas menu;

  @BeforeClass
  public static void start() throws Exception {
    phone = new Phone().toMainMenu();
    // Stopping right after reaching the menu leaves the canvas to the tests' own update calls.
    phone.stop();
    menu = phone.game.menuCanvas;
  }

  @AfterClass
  public static void stop() {
    phone.stop();
  }

  private Page show(String url) {
    Page page = menu.loadPage(url);
    menu.setPage(page);
    menu.update();
    return page;
  }

  /** Presses the key and lets the menu settle, as presses made while it scrolls are dropped. */
  private void press(int gameAction) throws InterruptedException {
    phone.press(gameAction);
    run(250);
  }

  private void key(int keyCode) {
    phone.key(keyCode);
    menu.update();
  }

  private void run(int millis) throws InterruptedException {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
      // Updates and paints every 20 ms, which the stopped game thread no longer does.
      menu.update();
      paint();
    }
  }

  private int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // The alpha byte is masked off so colours compare as rrggbb.
    return rgb[0] & 0xffffff;
  }

  private Image paint() {
    // Paints into an off-screen image of the canvas size so single pixels can be read.
    Image image = Image.createImage(menu.canvasWidth, menu.canvasHeight);
    menu.paint(image.getGraphics());
    return image;
  }

  @Test
  public void upAndDownMoveTheSelectionAndScrollALongPage() throws Exception {
    Page page = show("/pages/long.txt");
    // The first link is selected when a page is shown, and UP at the top keeps it.
    assertEquals(0, Page.selectedLink);
    press(Canvas.UP);
    assertEquals(0, Page.selectedLink);
    press(Canvas.DOWN);
    press(Canvas.DOWN);
    assertEquals(2, Page.selectedLink);
    // held, down scrolls over the text to the links at the end
    int keyCode = menu.getKeyCode(Canvas.DOWN);
    // Held by calling keyPressed directly, then released after three seconds of updates.
    menu.keyPressed(keyCode);
    run(3000);
    menu.keyReleased(keyCode);
    // Holding down reaches row 24, and a further DOWN keeps it there.
    assertEquals(24, Page.selectedLink);
    Image image = paint();
    // scrollOffset keeps ten fraction bits, so shifting right by 10 gives pixels; fully scrolled,
    // it equals the page height less the area below the header.
    assertEquals(page.height - (menu.canvasHeight - menu.headerHeight), menu.scrollOffset >> 10);
    // the scrollbar's thumb has reached the bottom of its track
    assertEquals(0x1d8a, pixel(image, menu.canvasWidth - menu.scrollbarWidth / 2, menu.canvasHeight - 3));
    press(Canvas.DOWN);
    assertEquals(24, Page.selectedLink);
    // A page of 65 links built on init's empty page is accepted by setPage.
    page = menu.init();
    for (int i = 0; i < 65; i++)
      page.addRow(page.rowCount(), "Lenke " + i, "#x");
    page.commit();
    menu.setPage(page);
    assertSame(page, menu.currentPage);
  }

  @Test
  public void fireFollowsLinksAndCloseFollowsThePagesBackLink() throws Exception {
    show("/pages/links.txt");
    // Fire follows the first link, to the page titled "Del".
    press(Canvas.FIRE);
    assertEquals("Del", phone.title());
    phone.command("Lukk");
    menu.update();
    // After "Lukk" the link "::c" is pending.
    assertEquals("::c", menu.pendingLink);
    show("/pages/links.txt");
    // On links.txt "Lukk" takes the page's back link, which leads to "Del" after two updates.
    phone.command("Lukk");
    menu.update();
    menu.update();
    assertEquals("Del", phone.title());
    show("/pages/links.txt");
    press(Canvas.DOWN);
    // "Velg" follows the selected second link, as fire does.
    phone.command("Velg");
    menu.update();
    menu.update();
    assertEquals("Annen", phone.title());
  }

  @Test
  public void aMissingPageOrSectionIsReportedAndNotFollowed() throws Exception {
    assertNull(menu.loadPage("/pages/none.txt"));
    Page page = show("/pages/links.txt");
    press(Canvas.DOWN);
    press(Canvas.DOWN);
    press(Canvas.FIRE);
    menu.update();
    // A link to an absent section names it in statusMessage, and the current page stays.
    assertEquals("#mangler", menu.statusMessage);
    assertSame(page, menu.currentPage);
    press(Canvas.DOWN);
    press(Canvas.FIRE);
    menu.update();
    // A link into a missing file reports the file and section together.
    assertEquals("none.txt#del", menu.statusMessage);
    assertSame(page, menu.currentPage);
  }

  @Test
  public void aPageSetsItsTitleImageColoursAndBackgroundImage() throws Exception {
    Page page = show("/pages/looks.txt");
    // The title image makes the header 24 pixels tall.
    assertEquals(24, menu.headerHeight);
    assertEquals(0x00ff00, page.foreground);
    Image image = paint();
    assertEquals(0xffffff, pixel(image, menu.canvasWidth / 2, 2));
    assertEquals(0xff0000, pixel(image, 2, menu.canvasHeight - 2));
    assertEquals(0xc2d5ff, pixel(image, menu.canvasWidth / 2, menu.canvasHeight / 2 + menu.headerHeight));
    // The section "flis" is reached through the shared anchors; it shows at the bottom-left corner
    // the colour seen in the first page's centre.
    menu.setPage((Page) page.anchors.get("flis"));
    assertEquals(0xc2d5ff, pixel(paint(), 2, menu.canvasHeight - 2));
  }

  @Test
  public void aTimeoutFollowsItsLinkAndFireCanSkipIt() throws Exception {
    show("/pages/timeout.txt");
    // After 150 ms the timeout has not fired; by 450 ms it has followed its link to "Neste".
    run(150);
    assertEquals("Vent", phone.title());
    run(300);
    assertEquals("Neste", phone.title());
    // Fire on "Neste" moves on to "Neste 2" without waiting for its timeout.
    press(Canvas.FIRE);
    menu.update();
    assertEquals("Neste 2", phone.title());
  }

  @Test
  public void fireFlipsAToggleDrawnWithTheMenuIcons() throws Exception {
    Page page = show("/pages/form.txt");
    press(Canvas.FIRE);
    // The toggle stores "1" under "lyd", and row 0's flags gain the checked bit.
    assertEquals("1", Page.getValue("lyd", null));
    assertTrue((page.layout[4] & 0x8000) != 0);
    // The pixel inside the icon tells the checked icon from the unchecked one.
    assertEquals(0x00aa00, pixel(paint(), 2, menu.headerHeight + 2));
    press(Canvas.FIRE);
    menu.update();
    assertEquals("0", Page.getValue("lyd", null));
    assertEquals(0, page.layout[4] & 0x8000);
    assertEquals(0xaaaaaa, pixel(paint(), 2, menu.headerHeight + 2));
  }

  @Test
  public void aTextInputEditsInlineAndInTheTextBox() throws Exception {
    show("/pages/form.txt");
    press(Canvas.DOWN);
    press(Canvas.FIRE);
    assertTrue(menu.editor.active);
    // These six keys produce "bD" through the editor's key handling.
    key('2');
    key('2');
    key('#');
    key('3');
    key('4');
    key('*');
    assertEquals("bD", menu.editor.getText());
    // Moving off the row ends inline editing and stores the text under "navn".
    press(Canvas.DOWN);
    assertFalse(menu.editor.active);
    assertEquals("bD", Page.getValue("navn", null));
    menu.update();
    press(Canvas.FIRE);
    // "Rediger" opens a TextBox holding the current text; "OK" stores the new text and "Avbryt"
    // keeps the stored one.
    phone.command("Rediger");
    TextBox box = (TextBox) phone.shown();
    assertEquals("bD", box.getString());
    box.setString("Kari");
    phone.command("OK");
    assertEquals("Kari", Page.getValue("navn", null));
    menu.update();
    press(Canvas.FIRE);
    phone.command("Rediger");
    box = (TextBox) phone.shown();
    box.setString("Per");
    phone.command("Avbryt");
    assertEquals("Kari", Page.getValue("navn", null));
  }

  @Test
  public void aNumericInputTakesDigitsOnly() throws Exception {
    show("/pages/form.txt");
    press(Canvas.DOWN);
    press(Canvas.DOWN);
    press(Canvas.FIRE);
    key('2');
    key('2');
    assertEquals("22", menu.editor.getText());
    phone.command("Rediger");
    TextBox box = (TextBox) phone.shown();
    // The third row's length 4 and digit mode become the TextBox's maximum size and NUMERIC
    // constraint.
    assertEquals(TextField.NUMERIC, box.getConstraints());
    assertEquals(4, box.getMaxSize());
    phone.command("Avbryt");
  }

  @Test
  public void textWrapsToTheWidthAndRowsStack() throws Exception {
    Page page = menu.init();
    // Rows are inserted at index 0, so "Kort" ends up first and the long text second.
    page.addRow(0, "Dette er en lang tekst som ikke får plass på en linje", null);
    page.addRow(0, "Kort", "#x");
    page.commit();
    int line = Page.fonts[0].getHeight();
    String[] lines = (String[]) page.items[1];
    assertTrue(lines.length > 1);
    for (int i = 0; i < lines.length; i++)
      assertTrue(lines[i], Page.fonts[0].stringWidth(lines[i]) <= menu.canvasWidth - menu.scrollbarWidth);
    assertEquals("#x", page.targets[0]);
    // Row 1 starts one line height down, below the one-line "Kort".
    assertEquals(line, page.layout[6 + 1]);
    assertEquals(line * (1 + lines.length), page.height);
    Page form = show("/pages/form.txt");
    // The form's second row is an input, one line plus 4 pixels tall, and the third row starts
    // right below it.
    assertEquals(line + 4, form.layout[6 + 3]);
    assertEquals(form.layout[6 + 1] + line + 4, form.layout[12 + 1]);
  }

  @Test
  public void aPageAtAnHttpUrlLoadsAndAFormIsPosted() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    String[] posted = new String[1];
    server.createContext("/", exchange -> {
      posted[0] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
      String path = exchange.getRequestURI().getPath();
      // Every path gets the same two-line page, whose title names the path.
      byte[] body = ("title=Fra nett " + path + "\nlink=Videre|#x\n").getBytes("UTF-8");
      // /kort declares more than it sends
      exchange.sendResponseHeaders(200, path.equals("/lengde") ? 0 : body.length + (path.equals("/kort") ? 5 : 0));
      OutputStream out = exchange.getResponseBody();
      out.write(body);
      out.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort();
      show(url + "/side.txt");
      assertEquals("Fra nett /side.txt", phone.title());
      assertEquals("#x", menu.currentPage.targets[0]);
      // The chunked body is read to its end.
      assertEquals("title=Fra nett /lengde\nlink=Videre|#x\n", GameMidlet.fetchString(url + "/lengde", null));
      // A body shorter than its declared length gives null.
      assertNull(GameMidlet.fetchString(url + "/kort", null));
      Hashtable form = new Hashtable();
      form.put("navn", "Kari Ås");
      assertEquals("title=Fra nett /skjema\nlink=Videre|#x\n", new String(GameMidlet.postForm(url + "/skjema", form, null, null)));
      // The space is sent as %20 and Å as the single byte %c5.
      assertEquals("navn=Kari%20%c5s", posted[0]);
    } finally {
      server.stop(0);
    }
  }
}
