/*
 * Parses a page text into one or more laid-out Page objects and paints them for the menu canvas.
 * The url constructor reads the text line by line and sends each key to the page being filled. It
 * commits that page when a new section starts and again at the end. commit turns the collected
 * rows into the items, targets and layout arrays that paint, setChecked and callers read. Toggle
 * and input rows keep their state in the static values table, which every page and the {name}
 * substitution share; selectedLink is likewise one index shared by all pages.
 */
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A menu page for PageCanvas. Page text is UTF-8, one key=value a line; other lines are skipped.
 *   section=name       the rest of the file is the section #name, until the next section
 *   title=text         titleimage=path
 *   background=rrggbb  foreground=rrggbb    image=mode|path (mode '0' top-left, '1' centred, else tiled)
 *   timeout=ms|link    skip=1 (fire skips the timeout)    back=link (followed instead of "::c")
 *   text=text          link=text|target     toggle=text|name     input=name|length|mode (0 any, 1 digits, 2 url)
 * In text, {name} shows the value of name.
 */
public class Page
{
  public static Font fonts[] = { Font.getDefaultFont(), Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM) };
  /**
   * Index into items of the row drawn highlighted; -1 highlights none.
   */
  public static int selectedLink = -1;
  public static Image icons[];
  /**
   * Static, so a value set on one page shows on every page and survives loading the next one.
   */
  private static Hashtable values = new Hashtable();

  /**
   * Maps section names to their pages; all sections of one file share this one table.
   */
  public Hashtable anchors = new Hashtable();
  public Object items[], targets[];
  // six shorts an item: x, y, width, height, flags, text indent
  public short layout[];
  /**
   * height is the sum of all row heights after commit; paint skips rows lying wholly outside clipY
   * to clipY + clipHeight.
   */
  public int height, clipY, clipHeight;

  public String title, timeoutLink, backLink;
  public Image titleImage, backgroundImage;
  public int background = 0xffffffff, foreground = 0, backgroundMode = '0', timeout;
  public boolean skipOnKey;

  private int width;
  private Vector rows = new Vector();

  public Page(int width)
  {
    this.width = width;
  }

  public Page(int width, String url) throws IOException
  {
    this(width);
    // A null result means the page could not be fetched, and is turned into an IOException naming
    // the url.
    byte data[] = GameMidlet.fetchBytes(url, null);
    if (data == null)
      throw new IOException(url);
    String lines[] = GameMidlet.splitString(new String(data, "UTF-8"), '\n');
    // page is the section being filled; it starts as this and is replaced at each section line, so
    // keys before the first section line go to this page.
    Page page = this;
    for (int i = 0; i < lines.length; i++) {
      int eq = lines[i].indexOf('=');
      if (eq < 0)
	continue;
      // Only the first '=' splits the line, so a value may itself hold '='.
      String key = lines[i].substring(0, eq).trim(), v = lines[i].substring(eq + 1).trim();
      // rest is everything after the first '|', or all of v when there is none; for
      // link=Start|#play, parts[0] is "Start" and rest is "#play".
      String parts[] = GameMidlet.splitString(v, '|'), rest = v.substring(v.indexOf('|') + 1);
      if (key.equals("section")) {
	// The section being left is laid out here, as nothing commits it later.
	page.commit();
	page = new Page(width);
	page.anchors = anchors;
	anchors.put(v, page);
      }
      else if (key.equals("title"))
	page.title = v;
      else if (key.equals("titleimage"))
	page.titleImage = ImageLoader.loadImage(v);
      else if (key.equals("background"))
	page.background = 0xff000000 | Integer.parseInt(v, 16);
      else if (key.equals("foreground"))
	page.foreground = Integer.parseInt(v, 16);
      else if (key.equals("image")) {
	// The mode is the first character of the value and the path its second field, so
	// image=1|/bg.png centres /bg.png.
	page.backgroundMode = v.charAt(0);
	page.backgroundImage = ImageLoader.loadImage(parts[1]);
      }
      else if (key.equals("timeout")) {
	// timeout=500|#next waits 500 ms and then follows #next.
	page.timeout = Integer.parseInt(parts[0]);
	page.timeoutLink = rest;
      }
      else if (key.equals("skip"))
	page.skipOnKey = true;
      else if (key.equals("back"))
	page.backLink = v;
      else if (key.equals("text"))
	page.addRow(page.rowCount(), v, null);
      else if (key.equals("link"))
	page.addRow(page.rowCount(), parts[0], rest);
      else if (key.equals("toggle"))
	page.add(parts[0], parts[1], 0x200);
      else if (key.equals("input"))
	page.add("", parts[0], 0x100 | Integer.parseInt(parts[2]) << 14 | Integer.parseInt(parts[1]));
    }
    // The last section has no section line after it, so it is laid out here.
    page.commit();
  }

  public static String normalizeUrl(String url)
  {
    // "pages/a.txt" becomes "/pages/a.txt"; paths already starting with '/' and http: urls stay as
    // they are.
    url = url.trim();
    if (!url.startsWith("/") && !url.startsWith("http:"))
      url = "/" + url;
    return url;
  }

  public static String getValue(String name, String dflt)
  {
    String v = (String)values.get(name);
    return v == null ? dflt : v;
  }

  public static void setValue(String name, String value)
  {
    values.put(name, value);
  }

  public int rowCount()
  {
    return rows.size();
  }

  public void addRow(int index, String text, String target)
  {
    // Text rows and links carry flags 0, so commit lays them out as wrapped text; target is null
    // for plain text.
    rows.insertElementAt(new Object[] { text, target, new Integer(0) }, index);
  }

  /**
   * Appends at the end with the row kind in the flags: 0x200 marks a toggle, 0x100 an input whose
   * length sits in the low bits and whose mode starts at bit 14, so input=navn|10|1 gives 0x100 |
   * 1 << 14 | 10 = 0x410a.
   */
  private void add(String text, String target, int flags)
  {
    rows.addElement(new Object[] { text, target, new Integer(flags) });
  }

  // lay the rows out one under another, text wrapped to the width
  public void commit()
  {
    int n = rows.size(), y = 0, lineHeight = fonts[0].getHeight();
    // The arrays are rebuilt from rows on each call, so rows added after a commit show only after
    // the next commit.
    items = new Object[n];
    targets = new Object[n];
    layout = new short[n * 6];
    for (int i = 0; i < n; i++) {
      Object row[] = (Object[])rows.elementAt(i);
      int flags = ((Integer)row[2]).intValue(), indent = 0, h;
      targets[i] = row[1];
      // Input rows get one line plus four pixels for the box and leave items[i] null, as paint
      // draws their value instead of text.
      if ((flags & 0xf00) == 0x100)
	h = lineHeight + 4;
      else {
	if ((flags & 0xf00) == 0x200) {
	  // Toggles indent their text 15 pixels for the icon and are at least 13 pixels tall, even for
	  // empty text.
	  indent = 15;
	  // The checked bit 0x8000 is read from the stored value at commit time; setChecked keeps it
	  // current afterwards.
	  if (isChecked((String)row[1]))
	    flags |= 0x8000;
	}
	// Placeholders are filled before wrapping, so a changed value shows only after the next
	// commit.
	String lines[] = wrap(fill((String)row[0]), width - indent);
	items[i] = lines;
	h = Math.max(lines.length * lineHeight, indent > 0 ? 13 : 0);
      }
      // The x short at i * 6 is never written and stays 0.
      layout[i * 6 + 1] = (short)y;
      layout[i * 6 + 2] = (short)width;
      layout[i * 6 + 3] = (short)h;
      // Flags with 0x8000 set become a negative short; masking with 0xf00 or 0x8000 after sign
      // extension still reads the same bits.
      layout[i * 6 + 4] = (short)flags;
      layout[i * 6 + 5] = (short)indent;
      y += h;
    }
    height = y;
  }

  // replace each {name} with its value
  private static String fill(String text)
  {
    int a = 0, b;
    // An opening brace with no closing brace after it ends the loop and stays in the text.
    while ((a = text.indexOf('{', a)) >= 0 && (b = text.indexOf('}', a)) > 0) {
      String v = getValue(text.substring(a + 1, b), "");
      text = text.substring(0, a) + v + text.substring(b + 1);
      // The search goes on after the inserted value, so braces inside a value are not replaced
      // again; "Rekord: {HIS}" with HIS set to 120 becomes "Rekord: 120".
      a += v.length();
    }
    return text;
  }

  // break text into lines at spaces so each fits the width; a longer word stands alone
  private static String[] wrap(String text, int width)
  {
    Vector lines = new Vector();
    int start = 0, lastSpace = -1;
    for (int i = 0; i <= text.length(); i++) {
      if (i == text.length() || text.charAt(i) == ' ') {
	// Measures from start up to this space or the end: with width 50, if "aa bb" measures 45 and
	// "aa bb cc" 70, the check at the end cuts "aa bb" and the next line starts at "cc". A cut
	// needs lastSpace > start, so a single overlong word stays whole.
	if (fonts[0].substringWidth(text, start, i - start) > width && lastSpace > start) {
	  lines.addElement(text.substring(start, lastSpace));
	  start = lastSpace + 1;
	}
	lastSpace = i;
      }
    }
    // The remainder always becomes the last line, so empty text gives one empty line.
    lines.addElement(text.substring(start));
    String result[] = new String[lines.size()];
    lines.copyInto(result);
    return result;
  }

  public boolean isChecked(String name)
  {
    // Only the exact value "1" counts as checked; unset names read as "0".
    return getValue(name, "0").equals("1");
  }

  public void setChecked(String name, boolean checked)
  {
    setValue(name, checked ? "1" : "0");
    // Updates the checked bit of every toggle row with this name in place, so the page shows the
    // new state without a new commit.
    for (int i = 0; i < targets.length; i++)
      if (name.equals(targets[i]) && (layout[i * 6 + 4] & 0xf00) == 0x200)
	layout[i * 6 + 4] = (short)((layout[i * 6 + 4] & 0x7fff) | (checked ? 0x8000 : 0));
  }

  public String nextLink(String link)
  {
    // "::c" is replaced by the back link when the page has one; every other link is returned as
    // given.
    return "::c".equals(link) && backLink != null ? backLink : link;
  }

  public void paint(Graphics g, int x, int y)
  {
    int lineHeight = fonts[0].getHeight();
    g.setFont(fonts[0]);
    for (int i = 0; i < items.length; i++) {
      int top = y + layout[i * 6 + 1], left = x + layout[i * 6], w = layout[i * 6 + 2], h = layout[i * 6 + 3];
      int flags = layout[i * 6 + 4];
      // Rows wholly above clipY, or at or below clipY + clipHeight, are not drawn.
      if (top + h <= clipY || top >= clipY + clipHeight)
	continue;
      // the selected link is drawn inverted
      if (i == selectedLink) {
	g.setColor(0x1d8a);
	g.fillRect(left, top, w, h);
	g.setColor(0xffffff);
      }
      else
	g.setColor(foreground);
      // Input rows draw a box holding the stored value of their target name and skip the text
      // drawing below.
      if ((flags & 0xf00) == 0x100) {
	g.drawRect(left, top, w - 1, h - 1);
	g.drawString(getValue((String)targets[i], ""), left + 2, top + 2, Graphics.LEFT|Graphics.TOP);
	continue;
      }
      // icons[1] is drawn for a checked toggle and icons[0] otherwise; with icons unset only the
      // text shows.
      if ((flags & 0xf00) == 0x200 && icons != null)
	g.drawImage(icons[(flags & 0x8000) != 0 ? 1 : 0], left, top, Graphics.LEFT|Graphics.TOP);
      String lines[] = (String[])items[i];
      for (int j = 0; j < lines.length; j++)
	g.drawString(lines[j], left + layout[i * 6 + 5], top + j * lineHeight, Graphics.LEFT|Graphics.TOP);
    }
  }
}
