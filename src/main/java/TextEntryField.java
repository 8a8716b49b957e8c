/*
 * Multi-tap text entry for phone keypads. Committed characters fill buffer up to length, and while
 * a digit key is being tapped, its candidate character sits at buffer[length] and counts toward
 * getText. Repeating a digit within 1500 ms cycles through that key's characters in the current
 * table. Another key, a timeout in update, or stop commits the character. '#' switches among three
 * tables, and '*' or LEFT deletes, repeating while held. Input, timers and painting share this
 * state through synchronized methods, and start must be called first because they do nothing while
 * inactive.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextEntryField {

    public Font font = Page.fonts[0];
    public int color = 0xFFFFFF;
    public int width, height, maxLength;

    /**
     * The number of committed characters; the pending tap character is stored just past them.
     */
    private int length;
    private char[] buffer;
    /**
     * Rebuilt by getText when it is null or textDirty is set.
     */
    private String cachedText;
    private boolean textDirty;
    private String allowedChars;

    /**
     * Three tables of ten strings, indexed by [tableIndex][digit].
     */
    private String[][] keyTable;
    private int tableIndex = 0;     // Current table
    private int lastKey = 0;        // Last key pressed
    private String keyChars;        // "abc" of pressing a key
    private long lastKeyTime;       // Time of last key press
    private int tapCount;           // Number of taps on last key
    private long lastUpdateTime;    // Time of last "update" call
    private int cursorBlinkTimer;   // Cursor blink countdown
    private boolean cursorVisible;
    protected boolean active = false;
    private int deleteRepeatTimer;  // Backspace repeat countdown
    
    /**
     * Holds UP or DOWN so the owner can act on it; start resets it to 0.
     */
    public int pendingAction; // Unhandled UP or DOWN game action

    private String lastDisplayedKey;
    /**
     * Running pixel widths of lastDisplayedKey. Entry c is the x offset of character c, and the
     * last entry is the total width.
     */
    private int[] charOffsets;

    public TextEntryField(int maxLength, int width) {
        // Height is the font height plus a 2-pixel inset above and below, matching paint's layout.
        setSize(width, 4 + font.getHeight());
        ensureCapacity(maxLength);
        // The second string has 30 '|'-separated segments, ten for each table, and characters
        // missing from the first string are dropped.
        setKeyTable("0123456789 abcdefghijklmnopqrstuvwxyz.,?!'-@/:;_()\u00e6\u00f8\u00e5ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c6\u00d8\u00c5",
                " 0|.,?!'1-@/:;_()|abc2\u00e6\u00e5\u00e4\u00e0\u00e1\u00e2\u00e3|def3\u00e9\u00e8\u00eb\u00ea|ghi4\u00ee\u00ef\u00ec\u00ed|jkl5\u00a3|mno6\u00f8\u00f6\u00f4\u00f2\u00f3\u00f5\u00f1|pqrs7$|tuv8\u00fc\u00f9\u00fb\u00fa|wxyz9\u00fd| 0|.,?!'1-@/:;_()|ABC2\u00c6\u00c5\u00c4\u00c0\u00c1\u00c2\u00c3|DEF3\u00c9\u00c8\u00cb\u00ca|GHI4\u00ce\u00cf\u00cc\u00cd|JKL5\u00a3|MNO6\u00d8\u00d6\u00d4\u00d2\u00d3\u00d5\u00d1|PQRS7$|TUV8\u00dc\u00d9\u00db\u00da|WXYZ9\u00dd|0|1|2|3|4|5|6|7|8|9");
        setText("");
    }

    private void updateCharOffsets() {
        // lastKey holds a character code from '0' to '9', so subtracting '0' gives the key index.
        if (lastKey <= 0) {
            return;
        }

        String keyString = keyTable[tableIndex][lastKey - '0'];

        // Identity comparison works because the strings come straight from keyTable, so the
        // offsets are still valid.
        if (keyString == lastDisplayedKey) {
            return;
        }

        lastDisplayedKey = keyString;

        // The array only grows and is reused when it is already long enough.
        if (charOffsets == null || charOffsets.length < keyString.length() + 1) {
            charOffsets = new int[keyString.length() + 1];
        }

        int xOffset = 0;
        charOffsets[0] = xOffset;

        for (int c = 0; c < keyString.length(); c++) {
            xOffset += font.charWidth(keyString.charAt(c));
            charOffsets[1 + c] = xOffset;
        }
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Resets tap state and both timestamps so the first delta in update and keyPressed is small.
     */
    public synchronized void start() {
        active = true;
        lastKey = 0;
        tableIndex = 0;
        lastUpdateTime = lastKeyTime = System.currentTimeMillis();
        pendingAction = 0;
    }

    /**
     * Keeps a character still being tapped.
     */
    public synchronized void stop() {
        active = false;
        commitPendingKey();
    }

    public synchronized String getText() {
        if (cachedText == null || textDirty) {
            // Counts the pending character. Example: with "ab" committed and 'c' being tapped,
            // this returns "abc".
            cachedText = new String(buffer, 0, length + (tapCount == 0 ? 0 : 1));
        }

        return cachedText;
    }

    /**
     * Growing copies the old characters into a larger buffer. Shrinking keeps the buffer and only
     * trims length. The constructor relies on maxLength starting at 0 and buffer at null.
     */
    public void ensureCapacity(int maxLength) {
        if (maxLength > this.maxLength) {
            char[] newBuffer = new char[maxLength];
            if (buffer == null) {
                buffer = newBuffer;
            } else {
                System.arraycopy(buffer, 0, newBuffer, 0, this.maxLength);
                buffer = newBuffer;
            }
        } else if (maxLength < length) {
            length = maxLength;
            textDirty = true;
        }

        this.maxLength = maxLength;
    }

    /**
     * Any pending character is committed before being overwritten. Text is cut to maxLength, so
     * with maxLength 5, "abcdefg" becomes "abcde".
     */
    public void setText(String text) {
        commitPendingKey();
        if (text == null) {
            text = "";
        }
        if (text.length() > maxLength) {
            text = text.substring(0, maxLength);
        }

        text.getChars(0, text.length(), buffer, 0);
        length = text.length();
        textDirty = true;
    }
    

    public void setKeyTable(String allowedChars, String keyTable) {
        this.allowedChars = allowedChars;

        if (this.keyTable == null) {
            this.keyTable = new String[3][];
        }

        int i = 0;
        // Segment number t*10+k fills key k of table t, in order.
        for (int t = 0; t < 3; t++) {
            if (this.keyTable[t] == null) {
                this.keyTable[t] = new String[10];
            }

            for (int k = 0; k < 10; k++) {
                int nextSeparator = keyTable.indexOf('|', i);
                if (nextSeparator < 0) {
                    // With no more separators, the rest of the string becomes the segment.
                    nextSeparator = keyTable.length();
                }
                
                String raw = keyTable.substring(i, nextSeparator);
                i = nextSeparator + 1;

                StringBuffer filtered = new StringBuffer(raw.length());
                
                for (int ch = 0; ch < raw.length(); ch++) {
                    if (this.allowedChars.indexOf(raw.charAt(ch)) >= 0) {
                        filtered.append(raw.charAt(ch));
                    }
                }

                this.keyTable[t][k] = filtered.toString();
            }
        }
    }

    /**
     * The pending character is kept by extending length only if there is room; otherwise it is
     * dropped. Either way the tap state resets, and the cursor shows solid for 750 ms.
     */
    public void commitPendingKey() {
        if (lastKey != 0 && tapCount > 0) {
            if (length < maxLength && keyChars != null) {
                length++;
                cursorBlinkTimer = 750;
                cursorVisible = true;
            }
        }

        tapCount = 0;
        lastKey = 0;
    }

    public synchronized void keyPressed(int keyCode, int gameAction) {
        if (!active) {
            return;
        }

        long now = System.currentTimeMillis();
        // Time since the last key of any kind, used below to tell a repeated tap from a new press.
        int delta = (int)(now - lastKeyTime);
        lastKeyTime = now;

        if (keyCode >= '0' && keyCode <= '9') {
            // A repeat within 1500 ms cycles through the key's characters. Example: with "abc2",
            // the fourth tap gives '2' and the fifth wraps to 'a'. keyCode is set to 0 to skip the
            // new-key block below.
            if (keyCode == lastKey) {
                if (delta >= 1500) {
                    commitPendingKey();
                } else {
                    tapCount++;
                    buffer[length] = keyChars.charAt((tapCount - 1) % keyChars.length());
                    textDirty = true;
                    keyCode = 0;
                }
            } else {
                // A different digit commits the previous key's character first.
                commitPendingKey();
                tapCount = 0;
            }

            // length must be below maxLength because the pending character is written at
            // buffer[length].
            if (keyCode != 0 && length < maxLength) {
                keyChars = keyTable[tableIndex][keyCode - '0'];
                // A key with no allowed characters starts no pending character.
                if (keyChars == null || keyChars.length() == 0) {
                    lastKey = 0;
                    return;
                }
                lastKey = keyCode;

                tapCount = 1;
                buffer[length] = keyChars.charAt((tapCount - 1) % keyChars.length());
                textDirty = true;
                // Single-character keys, such as each entry of the third table, are committed at
                // once.
                if (keyChars.length() == 1) {
                    commitPendingKey();
                }
                
                updateCharOffsets();
            }
        } else if (keyCode == '#') {
            commitPendingKey();
            // Cycles through the tables 0, 1, 2 and back to 0.
            tableIndex = (tableIndex + 1) % keyTable.length;
            return;
        } else if (keyCode == '*' || gameAction == Canvas.LEFT) {
            // A pending character is committed first, so the delete then removes it.
            commitPendingKey();

            if (length > 0) {
                length--;
                textDirty = true;

                // The first repeat comes after 700 ms, and update then deletes every 80 ms while
                // the key stays held.
                if (deleteRepeatTimer <= 0) {
                    deleteRepeatTimer = 700;
                }
            }
            return;
        } else if (gameAction == Canvas.RIGHT) {
            commitPendingKey();
            return;
        } else if (gameAction == Canvas.UP
                || gameAction == Canvas.DOWN){
            // UP and DOWN are left for the owner to handle, and any pending tap keeps going.
            this.pendingAction = gameAction;
        }
    }

    public synchronized void keyReleased(int keyCode, int gameAction) {
        // Releasing the delete key stops the repeat.
        if (keyCode == '*' || gameAction == Canvas.LEFT) {
            deleteRepeatTimer = 0;
            return;
        }
    }

    public synchronized void update() {
        if (!active) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        int delta = (int)(currentTime - lastUpdateTime);
        lastUpdateTime = currentTime;

        // Cursor blink
        cursorBlinkTimer -= delta;
        if (cursorBlinkTimer <= 0) {
            cursorBlinkTimer = 500;
            cursorVisible = !cursorVisible;
        }

        // Backspace repeat while held
        if (deleteRepeatTimer > 0 && length > 0) {
            deleteRepeatTimer -= delta;
            
            if (deleteRepeatTimer <= 0) {
                length--;
                textDirty = true;
                deleteRepeatTimer = 80;
            }
        }

        // Auto-commit key
        if (tapCount != 0 && currentTime - lastKeyTime >= 1500) {
            commitPendingKey();
        }
    }

    public synchronized void paint(Graphics g, int x, int y) {
        if (!active) {
            return;
        }

        // Refreshes cachedText, which the drawing below uses.
        getText();

        g.setFont(font);
        g.setColor(0x000000);
        g.fillRect(x, y, width, height);
        g.setColor(0xFFEE99);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);

        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();

        int insX = x + 2;
        int insY = y + 2;
        
        int insW = width - 4;
        int insH = height - 4;

        // Drawing is clipped to the inner box plus a 1-pixel margin, and the old clip is restored
        // afterwards.
        g.setClip(insX - 1, insY - 1, insW + 2, insH + 2);
        g.setColor(0x000000);
       
        int cursorX;

        // Text fits when the 4-pixel inset plus 2 pixels for the cursor leaves room.
        if (4 + font.stringWidth(cachedText) + 2 <= width) {
            int cursorGap = 1;
            g.drawString(cachedText, insX, insY, Graphics.TOP | Graphics.LEFT);
            cursorX = insX + font.stringWidth(cachedText) + cursorGap;
        } else {
            // Too wide: right-align so the end of the text stays visible
            g.drawString(cachedText, x + width - 4, y + 2, Graphics.TOP | Graphics.RIGHT);
            cursorX = x + width - 3;
        }

        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        // The cursor is hidden while a character is being tapped, because the popup shows it
        // instead.
        if (cursorVisible && tapCount == 0) {
            g.fillRect(cursorX, insY, 1, font.getHeight());
        }

        // A popup above the field lists the key's characters and highlights the current one.
        // Example: with "abc2" and tapCount 2, the index is 1, so 'b' is drawn inverted from
        // charOffsets[1] to charOffsets[2].
        if (lastDisplayedKey != null && tapCount > 0) {
            int w = charOffsets[lastDisplayedKey.length()];
            int pad = 2;
            int h = font.getHeight();

            g.setColor(0x000000);
            g.fillRect(x, y - (h + pad), w + pad * 2, h + pad);

            g.setColor(0xC2D5FF);
            g.fillRect(x + 1, y - (h + pad) + 1, w + pad * 2 - 2, h + pad - 1);

            g.setColor(0x001D8A);
            g.drawString(lastDisplayedKey, x + pad, y - (h + pad) + pad, Graphics.TOP | Graphics.LEFT);

            int tapX = charOffsets[(tapCount - 1) % keyChars.length()];
            int tapW = charOffsets[(tapCount - 1) % keyChars.length() + 1] - tapX;

            g.fillRect(x + tapX, y - (h + pad) + pad, tapW + 2, h);
            g.setColor(0xC2D5FF);
            g.drawSubstring(lastDisplayedKey, (tapCount - 1) % keyChars.length(), 1, x + tapX + 1, y - (h + pad) + pad, Graphics.TOP | Graphics.LEFT);
        }
    }
}
