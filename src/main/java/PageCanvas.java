/*
 * Shows a Page on a canvas with a title bar, a scrollbar and a link selection that follows
 * vertical scrolling. Key events and commands are counted into pendingKeys under its lock, and
 * update() copies them into heldKeys before resolving a pending link, counting down page timeouts,
 * driving the inline editor, scrolling, moving the selection and acting on the fire key by link
 * type. Scroll position is fixed point, 1024 units per pixel, and paint() clamps it to the page
 * before drawing. setPage rebuilds the y-sorted link index each time a different page is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class PageCanvas extends Canvas implements CommandListener
{
  public Page currentPage;

  // link index sorted by y position index
  private short linkOrder[];
  // num of links in link index
  private int linkCount;

  // selected link
  public int selectedIndex;

  /**
   * pendingLink is a link waiting for the next update to resolve it, and while it is set paint
   * draws only a loading message; statusMessage holds a link that failed to resolve.
   */
  public String pendingLink, statusMessage;
  /**
   * scrollOffset is in 1/1024 pixel units, so every use shifts it right by 10.
   */
  public int canvasWidth, canvasHeight, scrollOffset;
  /**
   * scrollMomentum counts fixed-point progress through the current line, with -1 meaning scrolling
   * is blocked until the arrow and fire keys are released; inertia counts queued up/down presses,
   * clamped to ±4.
   */
  private int scrollMomentum, scrollDirection, inertia;
  /**
   * pendingKeys is filled by key callbacks and commands; heldKeys is the snapshot each update
   * works from.
   */
  private Move heldKeys = new Move(), pendingKeys = new Move();

  public Command selectCommand, closeCommand;
  private boolean exitRequested = false;
  public int headerHeight, scrollbarWidth;
  public TextEntryField editor;
  private Command editOkCommand, editCancelCommand;
  private TextBox textBox;
  private Command boxOkCommand, boxCancelCommand;
  private Command editCommand;

  private GameMidlet midlet;

  public PageCanvas(GameMidlet midlet)
  {
    int w = getWidth(), h = getHeight();

    setCommandListener(this);
    selectCommand = new Command("Velg", Command.OK, 0);
    addCommand(selectCommand);
    closeCommand = new Command("Lukk", Command.CANCEL, 10);
    addCommand(closeCommand);

    editOkCommand = new Command("OK", Command.OK, 0);
    editCancelCommand = new Command("Avbryt", Command.CANCEL, 1);
    boxOkCommand = new Command("OK", Command.OK, 0);
    boxCancelCommand = new Command("Avbryt", Command.CANCEL, 1);
    editCommand = new Command("Rediger", Command.SCREEN, 2);

    this.midlet = midlet;
    // Sized for up to 64 links per page; setPage grows it for a page with more.
    linkOrder = new short[64];
    editor = new TextEntryField(30, w);
    canvasHeight = h;
    // The scrollbar takes a twentieth of the width, at least 4 pixels; for example, 176 pixels
    // wide gives 8.
    scrollbarWidth = w / 20;
    if (scrollbarWidth < 4) scrollbarWidth = 4;
    canvasWidth = w;
  }

  public void commandAction(Command command, Displayable d)
  {
    // Counted as a fire press, so update() handles it like the fire key.
    if (command == selectCommand) {
      synchronized (pendingKeys) { pendingKeys.fireCount++; }
      return;
    }
    if (command == closeCommand) {
      // Turned into the "::c" link by the next update.
      exitRequested = true;
      return;
    }
    if (command == editCancelCommand) {
      finishEdit(false);
      return;
    }
    if (command == editOkCommand) {
      finishEdit(true);
      return;
    }
    if (command == boxOkCommand) {
      finishEdit(true);
      return;
    }
    if (command == boxCancelCommand) {
      finishEdit(false);
      return;
    }
    if (command == editCommand) {
      // Moves editing to a full-screen TextBox seeded with the inline editor's current text.
      textBox.setString(editor.getText());
      Display.getDisplay(midlet).setCurrent(textBox);
      return;
    }
  }

  protected void showNotify() {
    // Restarting the clock keeps the time spent hidden out of the next dt.
    lastUpdateTime = System.currentTimeMillis();
  }

  protected void hideNotify() {
    // Release events may not arrive while the canvas is hidden, so held keys are dropped to avoid
    // stuck scrolling.
    synchronized (pendingKeys) { pendingKeys.clearHeld(); }
  }

  // load and init page
  public Page loadPage(String url)
  {
    url = Page.normalizeUrl(url);
    try {
      // The page is laid out to the width left of the scrollbar; any failure gives null, which
      // update() reports by putting the link in statusMessage.
      return new Page((short)(canvasWidth - scrollbarWidth), url);
    }
    catch (Exception err) {
      return null;
    }
  }

  public Page init()
  {
    return new Page((short)(canvasWidth - scrollbarWidth));
  }

  public void setPage(Page page)
  {
    // Keys, inertia and any open edit are discarded so nothing carries over to the new page.
    heldKeys.clearHeld();
    pendingKeys.clearHeld();
    inertia = 0;
    int i, j, k; finishEdit(false);
    if (currentPage != page && page != null) {
      // Header height comes from the title image, else from the title font plus one pixel, else
      // zero.
      if (page.titleImage != null)
        headerHeight = page.titleImage.getHeight();
      else if (page.title != null && !page.title.equals(""))
        headerHeight = Page.fonts[1].getHeight() + 1;
      else
        headerHeight = 0;

      // some links need to be updated
      linkCount = 0;
      if (page.items.length > linkOrder.length)
	linkOrder = new short[page.items.length];
      for (i = 0; i < page.items.length; i++) {
	if (page.targets[i] == null)
	  continue;

	// insert link into ordered index
	k = linkCount++;
	// Insertion sort on the y coordinate at layout offset 1; only items with a target count as
	// links, and the strict comparison keeps links on the same row in item order.
	while (k > 0 && page.layout[linkOrder[k-1] * 6 + 1] > page.layout[i * 6 + 1]) {
	  linkOrder[k] = linkOrder[k-1];
	  --k;
	}
	linkOrder[k] = (short)i;
      }

      for (i = 0; i < linkCount; i++) {
	j = linkOrder[i];
	// Offset 4 holds the item flags: bits 0xf00 give the type and bit 0x8000 the checked state of
	// a toggle.
	k = page.layout[j * 6 + 4];
	// update the state of toggles, etc
	if ((k & 0xf00) == 0x200)
	  page.layout[j * 6 + 4] = (short)((k & 0x7fff)|((page.isChecked((String)page.targets[j]) ? 0x8000 : 0)));
      }
    }
    currentPage = page;
    pendingLink = null;
    // A selectedIndex of -1 means nothing is selected, so the first downward step picks
    // linkOrder[0].
    scrollOffset = selectedIndex = Page.selectedLink = -1;
    scrollOffset = 0;
    statusMessage = null;
    scrollMomentum = 0;
  }

  /////////////////////// game loop /////////////////////////


  private long lastUpdateTime;

  public void finishEdit(boolean save)
  {
    removeCommand(editOkCommand);
    removeCommand(editCancelCommand);
    removeCommand(editCommand);
    addCommand(selectCommand);
    addCommand(closeCommand);
    // When the TextBox is on screen, its string is the value saved under the selected link's
    // target; otherwise the inline editor's text is used.
    if (textBox != null && textBox.isShown()) {
      Display.getDisplay(midlet).setCurrent(this);
      if (save)
	Page.setValue((String)currentPage.targets[Page.selectedLink], textBox.getString());
      textBox = null;
      editor.stop();
      return;
    }
    if (editor.active) {
      editor.stop();
      if (save)
	Page.setValue((String)currentPage.targets[Page.selectedLink], editor.getText());
      textBox = null;
    }
  }

  // make sure the selected item is within the page's current viewport
  public boolean isLinkVisible(int i)
  {
    // A link counts as visible only if its whole height, from offsets 1 and 3, lies between the
    // viewport top and the viewport bottom below the header; an index below zero is never visible.
    if (i < 0 || (currentPage.layout[i * 6+1] < scrollOffset>>10)
	|| ((currentPage.layout[i * 6+1] + currentPage.layout[i * 6+3] > (scrollOffset>>10)+(canvasHeight-headerHeight))))
      return false;
    return true;
  }

  private boolean moveSelection(int dir)
  {
    int i;
    // do not move link below last or above first
    if (!((dir==1 && selectedIndex+1 < linkCount) || (dir!=1 && selectedIndex > 0)))
      return false;

    // make sure link is inside current viewport
    i = linkOrder[selectedIndex + dir];
    // The selection moves only onto a fully visible link, so it follows the scrolling instead of
    // jumping the view; at either end of the list this returns false.
    if (isLinkVisible(i)) {
      Page.selectedLink = i;
      selectedIndex += dir;
      return true;
    }
    return false;
  }

  // one step in game cycle
  public void update()
  {
    long time;
    int i, dt;

    // calc elapsed game time since last update
    time = System.currentTimeMillis();
    // The first call gives a dt of zero.
    if (lastUpdateTime == 0) lastUpdateTime = time;
    dt = (int)(time - lastUpdateTime);
    lastUpdateTime = time;
    // Capping dt at 200 ms stops a long pause from producing one large scroll jump.
    if (dt > 200) dt = 200;

    // key input
    synchronized (pendingKeys) {
      // Presses counted since the last step are taken in one go; the counts are cleared but held
      // state is kept.
      heldKeys.copyFrom(pendingKeys);
      pendingKeys.clearCounts();
    }

    if (pendingLink != null) {
      // A '#' at position 0 names an anchor in the current page; otherwise the part before '#' is
      // loaded and the anchor is looked up in that page's anchors.
      i = pendingLink.indexOf('#');
      if (i >= 0) {
	// local link
	Page p = i != 0 ? loadPage(pendingLink.substring(0, i)) : currentPage;
	if (p != null)
	  p = (Page)p.anchors.get(pendingLink.substring(i+1));
	if (p != null)
	  setPage(p);
	else
	  statusMessage = pendingLink;
      }
      else if (pendingLink.charAt(0) != ':') {
	// url
	Page p;
	// Links starting with ':' are not loaded here.
	if ((p = loadPage(pendingLink)) == null)
	  statusMessage = pendingLink;
	else
	  setPage(p);
      }
      // Cleared in every case, so a ':' link set in an earlier step is dropped, while one set
      // later in this step reaches nextLink at the end.
      pendingLink = null;
    }

    // might not be initialized yet
    if (currentPage == null)
      return;

    // check timeout
    if (currentPage.timeout > 0) {
      currentPage.timeout -= dt;
      // An expired timeout, or a fire press on a page that allows skipping, queues timeoutLink and
      // ends the step; the next update resolves it.
      if (currentPage.timeout <= 0 || (currentPage.skipOnKey && heldKeys.fireCount>0)) {
	pendingLink = currentPage.timeoutLink;
	return;
      }
    }

    if (editor.active) {
      editor.update();
      // While the editor is open it takes the whole step, so scrolling and fire wait; a nonzero
      // pendingAction commits the text.
      if (editor.pendingAction == 0)
	return;

      finishEdit(true);
    }

    // One line height is the unit of scrolling.
    int linkHeight = Page.fonts[0].getHeight();

    // ignore keypresses while scrolling to next item
    if (!heldKeys.pressedUp && !heldKeys.pressedDown && scrollMomentum == 0)
      inertia += heldKeys.downCount - heldKeys.upCount;

    // directions requested by held keys or remaining inertia
    boolean upWanted = !heldKeys.pressedUp && inertia >= 0 ? false : true;
    // A direction is wanted while its arrow is held or inertia points that way.
    boolean downWanted = !heldKeys.pressedDown && inertia <= 0 ? false : true;

    if (inertia > 4) inertia = 4;
    else if (inertia < -4) inertia = -4;

    // skipScrolling marks a step that moved the selection or finished a line, which later uses up
    // one unit of inertia.
    boolean skipScrolling = false;
    // scroll to next item?
    if (scrollMomentum == 0) {
      // move selecter up and down when there's no scrolling
      // select the first link or move selection down
      if ((linkCount > 0 && selectedIndex < 0 && !upWanted) || downWanted)
	scrollDirection = 1;
      // or move selection up
      else
	scrollDirection = -1;

      // only skip scrolling if we can move in that direction
      if (scrollDirection==1||upWanted) {
	// Moving the selection sets momentum to -1, so a held arrow moves it only once; the branch
	// below resets it only after the keys are released.
	if (moveSelection(scrollDirection)) {
	  // immediately destroy momentum
	  scrollMomentum = -1;
	  skipScrolling = true;
	}
      }
    }

    // scroll?
    if (scrollMomentum >= 0) {
      // moving is true while part of a line has been scrolled but not the whole line.
      boolean moving = scrollMomentum > 0 && scrollMomentum < linkHeight<<10;

      // any reason to scroll?
      if (downWanted || upWanted || moving) {
	// Each millisecond adds 6*linkHeight units, about six lines per 1024 ms; with linkHeight 12
	// and dt 50 that is 3600 units, roughly 3.5 pixels, against a full line of 12288.
	scrollOffset += scrollDirection * (dt *6*linkHeight);
	scrollMomentum += dt *6*linkHeight;
	if (scrollMomentum >= linkHeight<<10)
	  skipScrolling = true;

	// stop on a full line once the arrows are released
	if (moving && !heldKeys.pressedUp && !heldKeys.pressedDown && scrollMomentum >= linkHeight<<10) {
	  // The overshoot past a full line is taken back; with linkHeight 12 and momentum 13000, the
	  // offset moves back 712 units.
	  scrollOffset -= scrollDirection * (scrollMomentum - (linkHeight<<10));
	  scrollMomentum = 0;
	}

	// have we scrolled past the next link?
	while (moveSelection(scrollDirection));
      }
      else
	scrollMomentum = 0;
    }
    // allow dpad to take over after scroll killed
    else if (!heldKeys.pressedDown && !heldKeys.pressedUp && !heldKeys.pressedFire)
      scrollMomentum = 0;

    if (exitRequested) {
      exitRequested = false;
      // Set after the pending link was cleared, so it is passed to nextLink at the end of this
      // step.
      pendingLink = "::c";
    }

    // push button
    if (heldKeys.fireCount > 0 && scrollMomentum == 0 && pendingLink == null && selectedIndex >= 0) {
      // stop if busy
      scrollMomentum = -1;
      // In the selected item's flags, the low 8 bits are the maximum length, bits 0xc000 the input
      // mode and bits 0xf00 the type.
      int j = Page.selectedLink * 6+4;
      int e = currentPage.layout[j];
      String v = (String)currentPage.targets[Page.selectedLink];

      // Type 0 follows the target, 0x100 opens a text field on the value stored under the target,
      // and 0x200 flips a toggle; other types only block scrolling.
      switch (e & 0xf00) {
      case 0:
	pendingLink = v;
	break;
      case 0x100: {
	// how to filter/parse input
	String mode = "0123456789 abcdefghijklmnopqrstuvwxyz.,?!'-@/:;_()æøåABCDEFGHIJKLMNOPQRSTUVWXYZÆØÅ";
	// Mode bits 0x4000 allow digits only and 0x8000 a narrower set without spaces; any other value
	// allows the full set.
	if ((e & 0xc000) == 0x4000)
	  mode = "0123456789";
	else if ((e & 0xc000) == 0x8000)
	  mode = "0123456789abcdefghijklmnopqrstuvwxyz.,?-@/:_ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	// max length, allowed chars and key map (lowercase, uppercase, digits)
	editor.ensureCapacity((e & 0xff));
	editor.setKeyTable(mode, " 0|.,?!'1-@/:;_()|abc2æåäàáâã|def3éèëê|ghi4îïìí|jkl5£|mno6øöôòóõñ|pqrs7$|tuv8üùûú|wxyz9ý"
		 + "| 0|.,?!'1-@/:;_()|ABC2ÆÅÄÀÁÂÃ|DEF3ÉÈËÊ|GHI4ÎÏÌÍ|JKL5£|MNO6ØÖÔÒÓÕÑ|PQRS7$|TUV8ÜÙÛÚ|WXYZ9Ý"
		 + "|0|1|2|3|4|5|6|7|8|9");
	editor.setText(Page.getValue(v, ""));
	editor.start();
	// The canvas switches to the edit commands until finishEdit restores Select and Close.
	removeCommand(selectCommand);
	removeCommand(closeCommand);
	addCommand(editOkCommand);
	addCommand(editCancelCommand);
	addCommand(editCommand);
	// The TextBox is prepared here but shown only through the edit command, and its size limit is
	// then set to the field's maximum length.
	textBox = new TextBox("Tast inn verdi", Page.getValue(v, ""), Page.getValue(v, "").length()+1, 0);
	textBox.setMaxSize(e & 0xff);
	// how to filter/parse input
	if ((e & 0xc000) == 0x4000)
	  textBox.setConstraints(TextField.NUMERIC);
	else if ((e & 0xc000) == 0x8000)
	  textBox.setConstraints(TextField.URL);
	textBox.addCommand(boxOkCommand);
	textBox.addCommand(boxCancelCommand);
	textBox.setCommandListener(this);
	break;
      }
      case 0x200:
	// Toggle state is stored in the page, and setPage copies it into the 0x8000 flag bit.
	currentPage.setChecked(v, !currentPage.isChecked(v));
	break;
      }
    }

    if (skipScrolling) {
      // Inertia moves one step toward zero.
      if (inertia > 0)
        --inertia;
      else if (inertia < 0)
        ++inertia;
    }

    // the page may replace the pending link
    pendingLink = currentPage.nextLink(pendingLink);
  }

  /////////////////////// rendering /////////////////////////

  protected void paint(Graphics g)
  {
    int i, j;

    if (pendingLink != null) {
      // display message about pending page download
      g.setColor(0xffffff);
      g.fillRect(0, 0, canvasWidth, canvasHeight);
      g.setFont(Page.fonts[1]);
      g.setColor(0x000000);
      g.drawString("Leser...", canvasWidth >> 1, canvasHeight >> 1, Graphics.BOTTOM|Graphics.HCENTER);
      return;
    }

    // might not be initialized yet
    if (currentPage == null)
      return;

    // prevent scrolling past last link
    if (scrollOffset>>10 > currentPage.height - (canvasHeight - headerHeight)) {
      // The bottom is clamped first and the top second, so a page shorter than the viewport ends
      // at offset 0; hitting either end also stops momentum and inertia.
      scrollOffset = (currentPage.height - (canvasHeight - headerHeight))<<10;
      if (scrollMomentum > 0)
	scrollMomentum = inertia = 0;
    }
    // prevent scrolling past first link
    if (scrollOffset < 0) {
      scrollOffset = 0;
      if (scrollMomentum > 0)
	scrollMomentum = inertia = 0;
    }

    // scroll by changing clip
    currentPage.clipY = 0;
    currentPage.clipHeight = canvasHeight;

    // paint background
    if (currentPage.background < 0) {
      // Only a negative background value is filled here.
      g.setColor(currentPage.background);
      g.fillRect(0, 0, canvasWidth, canvasHeight);
    }

    // background image
    if (currentPage.backgroundImage != null) {
      switch (currentPage.backgroundMode) {
      // Mode 48 draws the image at the top left, mode 49 centres it in the area below the header,
      // and any other mode tiles it over the canvas.
      case 48:
	g.drawImage(currentPage.backgroundImage, 0, 0, Graphics.LEFT|Graphics.TOP);
	break;
      case 49:
	g.drawImage(currentPage.backgroundImage, canvasWidth >> 1, (canvasHeight>>1) + headerHeight,
		    Graphics.HCENTER|Graphics.VCENTER);
	break;
      default:
	for (j=0; j < canvasHeight; j += currentPage.backgroundImage.getHeight()) {
	  for (i=0; i < canvasWidth; i += currentPage.backgroundImage.getWidth()) {
	    g.drawImage(currentPage.backgroundImage, i, j, Graphics.LEFT|Graphics.TOP);
	  }
	}
      }
    }

    // The page is painted shifted up by the scroll offset in pixels and down by the header.
    g.setColor(currentPage.foreground);

    // paint page
    currentPage.paint(g, 0, -(scrollOffset>>10) + headerHeight);

    // paint scrollbar
    drawScrollbar(g, canvasWidth - scrollbarWidth, headerHeight);

    // paint title on top to make it opaque
    if (currentPage.titleImage != null) {
      // The title is drawn after the page, so it covers content scrolled beneath it.
      g.setColor(0x1d8a);
      g.fillRect(0, 0, canvasWidth, headerHeight);
      g.drawImage(currentPage.titleImage, canvasWidth / 2, 0, Graphics.HCENTER|Graphics.TOP);
    }
    else if (currentPage.title != null) {
      g.setColor(0x1d8a);
      g.fillRect(0, 0, canvasWidth, headerHeight);
      g.setColor(0xc2d5ff);
      g.setFont(Page.fonts[1]);
      g.drawString(currentPage.title, canvasWidth / 2, 0, Graphics.HCENTER|Graphics.TOP);
    }

    // cursor
    if (editor.active) {
      // limit width to the right edge of the clip
      j = currentPage.layout[Page.selectedLink*6+0];
      // The editor box takes the selected item's x, y, width and height from layout offsets 0 to
      // 3, with the width trimmed so the box ends at the clip's right edge.
      i = currentPage.layout[Page.selectedLink*6+2];
      if (j + i > g.getClipX()+g.getClipWidth())
	i = g.getClipX()+g.getClipWidth()-j;
      // size and paint the editor
      editor.setSize(i, currentPage.layout[Page.selectedLink*6+3]);
      editor.paint(g, j, currentPage.layout[Page.selectedLink*6+1] - (scrollOffset>>10) + headerHeight);
    }
  }

  private void drawScrollbar(Graphics g, int x, int y)
  {
    int h, by;

    // There is no scrollbar when the page fits below the header.
    if (currentPage == null || currentPage.height <= canvasHeight - headerHeight) return;
    // Thumb height is the visible share of the track, at least 6; 200 visible pixels on an
    // 800-pixel page give a 50-pixel thumb, placed at (200-50)*offset/600.
    h = (canvasHeight - headerHeight)*(canvasHeight - headerHeight) / currentPage.height;
    if (h < 6) h = 6;
    by = (canvasHeight - headerHeight - h) * (scrollOffset>>10) / (currentPage.height - (canvasHeight - headerHeight));

    g.setColor(0xc2d5ff);
    g.fillRect(x, y, scrollbarWidth, canvasHeight-headerHeight);

    g.setColor(0x1d8a);
    g.fillRect(x+1, y + by + 1, scrollbarWidth - 2, h - 2);
  }


  public void keyPressed(int j)
  {
    int i = getGameAction(j);
    // The lock keeps these calls from interleaving with update's copyFrom and clearCounts.
    synchronized (pendingKeys) {
      // Both the game action and the raw key code go to pendingKeys and to the editor.
      pendingKeys.press(i, j);
      editor.keyPressed(j, i);
    }
  }

  public void keyReleased(int j)
  {
    int i = getGameAction(j);
    synchronized (pendingKeys) {
      pendingKeys.release(i, j);
      editor.keyReleased(j, i);
    }
  }
}
