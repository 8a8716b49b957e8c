import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Main extends GameMidlet {
  public Image topImage;
  public Image bottomImage;
  private int highScore;
  public static Image[][] sprites;
  public Agent player;
  public Level level;
  public Vector pieces;
  private int fadeTimer;
  private boolean newHighScore;
  public int timeBonus;
  public PathFinder solver;
  protected int timeLeft;
  protected long lastTick;
  private int imageWidth;
  private int imageHeight;
  private short transparentIndex;

  public void initGame() {
    setProgress(15);
    Level.cellHeight = Level.cellWidth = ((this.screenWidth - 1) / 30) * 2 + 1;
    sprites = new Image[15][];

    InputStream in = null;

    try {
      in = getClass().getResourceAsStream("/images/sprites.bin");

      int count = in.read();
      for (int i = 0; i++ < count; ) {
        int idByte = in.read();
        int id = idByte & 127;

        short[] pixels = readPixels(in);

        switch (id) {
          case 127:
            Page.icons = createFrames(pixels, this.transparentIndex, 13);
            break;
          default:
            Image[] image = createFrames(pixels, this.transparentIndex, Level.cellWidth);

            if (image != null) {
              if ((idByte & 128) != 0)
                image = mirrorFrames(image);

              sprites[id] = image;
            }
            break;
        }
        setProgress(15 + 80 * i / count);
      }
    }
    catch (Throwable t) {}
    finally {
      try {
        if (in != null) {
          in.close();
        }
      }
      catch (Throwable i) {}
    }

    setProgress(95);
    String record = loadString("hiscore", null);

    if (record != null) {
      try {
        this.highScore = Integer.parseInt(splitString(record, '|')[0]);
      }
      catch (Exception e) {}
    }

    Page.setValue("HIS", "" + this.highScore);
    this.score = -1;
    setProgress(100);
  }

  private void saveHighScore() {
    StringBuffer buffer = new StringBuffer();
    buffer.setLength(0);
    buffer.append(this.highScore);
    saveString("hiscore", buffer.toString());
  }

  protected void updateMenu() {
    this.topImage = null;
    this.bottomImage = null;

    if (this.menuCanvas.statusMessage != null)
      showScreen(false);
  }

  protected void update() {
    if (this.tickCount == 0) {
      switch (this.state) {
        case 0:
          enterMenu();
          break;
        case 1:
          initLevel();
          break;
        case 2:
          doNothing();
          break;
        case 3:
          beginWait();
          break;
        case 4:
          addTimeBonus();
          break;
      }
    }

    switch (this.state) {
      case 0:
        tickFade();
        break;
      case 1:
        updateGame();
        break;
      case 2:
        nextState();
        break;
      case 3:
        waitDone();
        break;
      case 4:
        checkBonusTimeout();
        break;
    }
  }

  protected void paintGame(Graphics g) {
    switch (this.state) {
      case 0:
        drawFade(g);
        break;
      case 1:
        drawGame(g);
        break;
      case 2:
        drawNothing(g);
        break;
      case 3:
        drawLevelIntro(g);
        break;
      case 4:
        drawLevelCleared(g);
        break;
    }
  }

  private void showScreen(boolean start) {
    switchScreen(this.menuCanvas.loadPage("/menu.txt"), true);

    repaintScreen();

    if (start) {
      this.topImage = ImageLoader.loadImage("/images/splash1.png");
      this.bottomImage = ImageLoader.loadImage("/images/splash2.png");

      this.fadeTimer = 5000;
      this.currentScreen = this.menuCanvas.loadPage("/menu.txt");
      switchScreen(null, false);
    } else {
      this.currentScreen = this.menuCanvas.loadPage("/menu.txt");
      switchScreen((Page) this.currentScreen.anchors.get("meny"), true);

      this.fadeTimer = 0;
    }
  }

  public void enterMenu() {
    this.backgroundColor = 6513663;
    clearBackground();
    this.skipEnabled = false;
    this.newHighScore = (this.score > this.highScore);

    Page.setValue("SCORE", "" + this.score);

    if (this.newHighScore) {
      this.highScore = this.score;

      Page.setValue("HIS", "" + this.highScore);
      saveHighScore();
    }

    if (this.score >= 0) {
      Page screen = this.menuCanvas.loadPage("/score.txt");

      if (this.newHighScore) {
        screen = (Page) screen.anchors.get("rekord");
      }

      switchScreen(screen, true);
    } else {
      showScreen(true);
    }
  }

  public void tickFade() {
    if (this.inputState.fireCount > 0) {
      this.fadeTimer = 0;
    }

    if (this.fadeTimer > 0) {
      this.fadeTimer -= this.elapsed;
    }

    if (this.fadeTimer <= 0 && !this.inMenu)
      showScreen(false);
  }

  public void drawFade(Graphics g) {
    g.setColor(this.backgroundColor);
    g.fillRect(0, 0, this.screenWidth, this.screenHeight);

    if (this.fadeTimer > 0 && this.topImage != null) {
      int height = this.topImage.getHeight() + this.bottomImage.getHeight();

      g.drawImage(this.topImage, this.screenWidth / 2, (this.screenHeight - height) / 2, Graphics.TOP | Graphics.HCENTER);

      g.drawImage(this.bottomImage, this.screenWidth / 2, (this.screenHeight - height) / 2 + this.topImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
    }
  }

  public void beginWait() {
    this.backgroundColor = 6513663;
    this.lastTick = System.currentTimeMillis();
  }

  public void waitDone() {
    if (System.currentTimeMillis() - this.lastTick > 3000L)
      updateState();
  }

  public void drawLevelIntro(Graphics g) {
    clearBackground();

    paint(g);

    g.setColor(16777215);

    g.drawString(new StringBuffer("Niv\u00e5 ").append(this.levelNumber + 1).toString(), this.screenWidth / 2, this.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);

    g.drawString(new StringBuffer("Liv igjen: ").append(this.lives).toString(), this.screenWidth / 2, this.screenHeight / 2 + 16, Graphics.BOTTOM | Graphics.HCENTER);

    drawScore(g);
  }

  public void addTimeBonus() {
    this.backgroundColor = 6513663;
    clearBackground();

    this.timeBonus = (this.timeLeft * 2 / 1000);
    this.score += this.timeBonus;
    this.lastTick = System.currentTimeMillis();
  }

  public void checkBonusTimeout() {
    if (System.currentTimeMillis() - this.lastTick > 5000L)
      updateState();
  }

  public void drawLevelCleared(Graphics g) {
    paint(g);

    g.setColor(16777215);

    g.drawString("Niv\u00e5 klarert!", this.screenWidth / 2, this.screenHeight / 2, Graphics.BOTTOM | Graphics.HCENTER);

    g.drawString(new StringBuffer("Tidsbonus: ").append(this.timeBonus).toString(), this.screenWidth / 2, this.screenHeight / 2 + 16, Graphics.BOTTOM | Graphics.HCENTER);

    drawScore(g);
  }

  public void doNothing() {
  }

  public void nextState() {
    updateState();
  }

  public void drawNothing(Graphics g) {
  }

  protected void drawScore(Graphics g) {
    g.setColor(6513663);

    int height = g.getFont().getHeight();

    g.fillRect(0, this.screenHeight - height, this.screenWidth, height);

    g.setColor(16777215);
    g.drawString(new StringBuffer("Poengsum: ").append(this.score).toString(), this.screenWidth / 2, this.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
  }

  public void startLevel() {
    this.currentScreen = ((Page) this.currentScreen.anchors.get("spill"));

    this.skipEnabled = true;

    this.lives = 3;
    this.backgroundColor = 6513663;
    this.score = 0;
  }

  public void initLevel() {
    this.backgroundColor = 0;

    this.level = new Level(this.levelNumber);
    setBackground(this.level.buffer);

    this.player = new Agent(this, true);
    this.pieces = new Vector();
    this.pieces.addElement(this.player);
    addEntity(this.player);
    RandomSource.seed = this.levelNumber;
    int pieces = 1 + this.levelNumber / 2;

    if (pieces > 3) {
      pieces = 3;
    }

    for (int i = 0; i < pieces; ++i) {
      addPiece();
    }

    this.solver = new PathFinder(this.level, this.player);
    this.timeLeft = 150000;
  }

  protected void addPiece() {
    int x;
    int y;
    do {
      x = RandomSource.next();

      if (x < 0) {
        x = -x;
      }

      y = x % (this.level.cells.length / 2) + this.level.cells.length / 2;

      if (y == this.level.levelIndex + 1) {
        y = 0;
      }
    }
    while ((this.level.cells[y] != 0) || (this.level.cells[(y + 1)] != 0) || (this.level.cells[(y - 1)] != 0));

    Agent piece = new Agent(this, false);
    piece.placeAtIndex(y);
    this.pieces.addElement(piece);
    addEntity(piece);
  }

  public void updateGame() {
    for (int i = this.pieces.size() - 1; i >= 0; --i) {
      ((Agent)this.pieces.elementAt(i)).update(this.elapsed, this.inputState);
    }

    this.timeLeft -= this.elapsed;

    if (this.timeLeft < 0) {
      loseLife();
      return;
    }

    this.level.updateActors(this.elapsed);

    if (this.player.dead) {
      loseLife();
      return;
    }

    if (this.pieces.size() == 1)
      updateState();
  }

  public void drawGame(Graphics g) {
    paintAtEntity(g, this.player);
    paintEntities(g);

    if (this.timeLeft >= 0 && (this.timeLeft > 37500 || System.currentTimeMillis() % 500L > 250L))
    {
      g.setColor(0);

      int height = this.screenHeight;

      int barHeight = this.timeLeft * height / 150000;

      int barX = -g.getTranslateX();
      int barY = height - barHeight - g.getTranslateY();

      if (barX < 0) {
        barX = 0;
      }
      if (barY < 0) {
        barY = 0;
      }

      g.fillRect(barX, barY, 5, barHeight);

      g.setColor(16773120);
      g.fillRect(barX + 1, barY, 3, barHeight);

      if (this.timeLeft < 2500)
        drawOutlinedText(g, "Tiden er ute!");
    }
  }

  protected void drawOutlinedText(Graphics graphics, String text)
  {
    graphics.setColor(6513663);

    int x = -graphics.getTranslateX() + this.screenWidth / 2;
    int y = -graphics.getTranslateY() + this.screenHeight / 2;

    graphics.drawString(text, x - 1, y, Graphics.BOTTOM | Graphics.HCENTER);
    graphics.drawString(text, x + 1, y, Graphics.BOTTOM | Graphics.HCENTER);
    graphics.drawString(text, x, y - 1, Graphics.BOTTOM | Graphics.HCENTER);
    graphics.drawString(text, x, y + 1, Graphics.BOTTOM | Graphics.HCENTER);

    graphics.setColor(16777215);

    graphics.drawString(text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
  }

  public short[] readPixels(InputStream x)
  {
    short[] pixels = null;
    try
    {
      byte[] y = new byte[((x.read() & 0xFF) << 8) + (x.read() & 0xFF)];

      // read until the buffer is full or the stream ends
      int z = 0;
      for (int read = 0; (read >= 0) && (z < y.length); read = x.read(y, z, y.length - z), z += read) {
      }

      int t = 0;
      int flags = y[(t++)] & 255;
      int transparentIndex = y[(t++)] & 255;
      this.imageWidth = ((y[(t++)] & 255) | (y[(t++)] & 255) << 8);
      this.imageHeight = ((y[(t++)] & 255) | (y[(t++)] & 255) << 8);
      int count = 1 + (y[(t++)] & 255);
      short[] p = new short[count];

      // palette entries are packed into 4-bit ARGB with full alpha
      for (int c = 0; c < count; ++c) {
        p[c] = (short)((y[(t++)] & 240) << 4 | y[(t++)] & 240 | (y[(t++)] & 240) >> 4 | 61440);
      }

      if ((flags & 0x1) == 0)
        this.transparentIndex = 4096;
      else {
        this.transparentIndex = 0;
        p[transparentIndex] = this.transparentIndex;
      }
      pixels = new short[this.imageHeight * this.imageWidth];

      for (int c = 0; c < this.imageHeight * this.imageWidth; ++c)
        pixels[c] = p[(y[(t++)] & 255)];
    }
    catch (Throwable t) {
    }
    return pixels;
  }

  public short[] scaleImage(short[] t, int w, int h, int n, int m) {
    int o = n * h > n * m ? n * h : n * m;
    if (t.length < o) {
      int p = w * h;

      short[] q = new short[o];
      System.arraycopy(t, 0, q, 0, p);
      t = q;
      System.gc();
    }

    // horizontal pass: interpolate when enlarging, box-filter when shrinking
    if (n > w) {
      int u = n * h - 1;
      int v = (w - 1 << 8);
      int s = n - 1;
      for (int y = h - 1; y >= 0; --y) {
        int x = y * w;
        for (int z = n - 1; z >= 0; --z) {
          int i = z * v / s;
          int q = x + (i >> 8);
          if ((i & 0xFF) == 0)
            t[(u--)] = t[q];
          else
            t[(u--)] = blendPixel(t[q], t[(q + 1)], i & 0xFF);
        }
      }
    }
    else {
      int u = (w << 12) / n;
      int v = 0;
      int y = 0;
      for (int x = 0; x < h; ++x) {
        int z = 0;
        int c_a = 0;
        int c_r = 0;
        int c_g = 0;
        int c_b = 0;
        for (int q = 0; q < w; ++q) {
          z += 4096;
          short px = t[(v++)];
          int a = 4096 - (z > u ? z - u : 0);
          c_a += a * (px >> 12 & 0xF);
          c_r += a * (px >> 8 & 0xF);
          c_g += a * (px >> 4 & 0xF);
          c_b += a * (px & 0xF);
          if ((z >= u) || (q == w - 1)) {
            if (c_a > 0) c_a = 15 * u;
            t[(y++)] = (short)(c_a / u << 12 | c_r / u << 8 | c_g / u << 4 | c_b / u);
            z = 4096 - a;
            c_a = z * (px >> 12 & 0xF);
            c_r = z * (px >> 8 & 0xF);
            c_g = z * (px >> 4 & 0xF);
            c_b = z * (px & 0xF);
          }
        }
      }
    }

    // vertical pass
    if (m > h) {
      int y = (h - 1 << 8);
      int u = m - 1;
      for (int v = n - 1; v >= 0; --v) {
        int x = (m - 1) * n + v;
        for (int s = m - 1; s >= 0; --s) {
          int z = s * y / u;
          int q = (z >> 8) * n + v;
          if ((z & 0xFF) == 0)
            t[x] = t[q];
          else
            t[x] = blendPixel(t[q], t[(q + n)], z & 0xFF);
          x -= n;
        }
      }
      return t;
    }

    int y = (h << 12) / m;
    for (int v = 0; v < n; ++v) {
      int s = v;
      int x = v;
      int z = 0;
      int c_a = 0;
      int c_r = 0;
      int c_g = 0;
      int c_b = 0;
      for (int r = 0; r < h; ++r) {
        z += 4096;
        short px = t[s];
        s += n;
        int a = 4096 - (z > y ? z - y : 0);
        c_a += a * (px >> 12 & 0xF);
        c_r += a * (px >> 8 & 0xF);
        c_g += a * (px >> 4 & 0xF);
        c_b += a * (px & 0xF);
        if ((z >= y) || (r == h - 1)) {
          if (c_a > 0) c_a = 15 * y;
          t[x] = (short)(c_a / y << 12 | c_r / y << 8 | c_g / y << 4 | c_b / y);
          x += n;
          z = 4096 - a;
          c_a = z * (px >> 12 & 0xF);
          c_r = z * (px >> 8 & 0xF);
          c_g = z * (px >> 4 & 0xF);
          c_b = z * (px & 0xF);
        }
      }
    }
    return t;
  }

  private short blendPixel(short a, short b, int i) {
    int lerped = (((a >> 8 & 0xF) * (255 - i) + (b >> 8 & 0xF) * i) / 255 << 8 | ((a >> 4 & 0xF) * (255 - i) + (b >> 4 & 0xF) * i) / 255 << 4 | ((a & 0xF) * (255 - i) + (b & 0xF) * i) / 255);

    if ((a & 0xF000) != 0 || (b & 0xF000) != 0) {
      lerped |= 61440;
    }

    return (short)lerped;
  }

  private Image[] createFrames(short[] buffer, short transparent, int scale)
  {
    if (buffer == null) {
      return null;
    }

    int n = max(imageHeight * imageHeight, scale * scale);

    int srcW = imageHeight;
    int srcH = scale;

    short[] scaled = new short[n];
    byte[] image = null;

    // the strip holds square frames side by side
    Image[] images = new Image[imageWidth / srcW];

    for (int offset = 0; offset < images.length; offset++) {
      for (int i = imageHeight - 1; i >= 0; i--) {
        System.arraycopy(buffer, i * imageWidth + offset * srcW, scaled, i * srcW, srcW);
      }

      if (this.imageHeight != scale) {
        scaleImage(scaled, srcW, this.imageHeight, srcH, scale);
      }

      image = encodePng(scaled, 0, srcH, scale, transparent, image);

      images[offset] = Image.createImage(image, 0, image.length);
    }

    scaled = null;
    buffer = null;
    image = null;
    System.gc();

    return images;
  }

  private Image[] mirrorFrames(Image[] imgs) {
    Image[] mirrored = new Image[imgs.length * 2 - 1];
    for (int n = 0; n < imgs.length; ++n) {
      mirrored[n] = (mirrored[(mirrored.length - 1 - n)] = imgs[n]);
    }

    return mirrored;
  }

  private static final int max(int a, int b) {
    return a > b ? a : b;
  }

  // builds an uncompressed (stored deflate blocks) PNG from 4-bit ARGB pixels
  public static byte[] encodePng(short[] pixels, int offset, int width, int height, short transparent, byte[] buf)
  {
    int n = width * height;
    int type = 2;
    int depth = 3;

    if ((transparent & 0xF000) == 0) {
      type = 3;
      depth = 1;
    } else if ((transparent & 0xF000) == 8192) {
      type = 6;
      depth = 4;
    }

    int scan = width * depth + 1;
    int scanPerBlock = 49062 / scan;
    int blocks = height / scanPerBlock;
    int n_block = scanPerBlock * scan;
    int n_data = blocks * (n_block + 5);
    int n_last = n_block;

    if (height % scanPerBlock != 0) {
      blocks++;
      n_last = height % scanPerBlock * scan;
      n_data += n_last + 5;
    }

    int n_IDAT = 18 + n_data;
    int n_IEND = 12;
    int n_PLTE = 0;

    int n_IHDR = 33 + n_IDAT + n_IEND;

    if (depth == 1) {
      n_PLTE = (n < 255 ? n + 1 : 256) * 3 + 25;
      n_IHDR += n_PLTE;
    }

    if ((buf == null) || (buf.length < n_IHDR)) {
      buf = new byte[n_IHDR];
    }

    int z = 0;

    z = writeString("\u0089PNG\r\n\u001a\n", buf, z);
    z = writeInt(13, buf, z);
    z = writeString("IHDR", buf, z);
    z = writeInt(width, buf, z);
    z = writeInt(height, buf, z);
    buf[(z++)] = 8;
    buf[(z++)] = (byte)type;

    buf[(z++)] = 0;
    buf[(z++)] = 0;
    buf[(z++)] = 0;
    resetCrc();
    updateCrc(buf, z - 17, 17);
    writeCrc(buf, z);
    z += 4;

    if (depth == 1) {
      resetCrc();

      if (n > 255) {
        z = writeInt(768, buf, z);
        z = writeString("PLTE", buf, z);

        int c = 0;
        for (; c < 256; c++) {
          buf[(z++)] = (byte)((c >> 5 & 0x7) * 255 / 7);

          buf[(z++)] = (byte)((c >> 2 & 0x7) * 255 / 7);

          buf[(z++)] = (byte)((c & 0x3) * 255 / 3);
        }

        updateCrc(buf, z - 772, 772);
      }
      else {
        z = writeInt((n + 1) * 3, buf, z);
        z = writeString("PLTE", buf, z);

        buf[(z++)] = -1;
        buf[(z++)] = -1;
        buf[(z++)] = -1;

        int c = offset; for (; c < offset + n; c++) {
          buf[(z++)] = (byte)((pixels[c] >> 8 & 0xF) * 255 / 15);

          buf[(z++)] = (byte)((pixels[c] >> 4 & 0xF) * 255 / 15);

          buf[(z++)] = (byte)((pixels[c] & 0xF) * 255 / 15);
        }

        updateCrc(buf, z - (7 + n * 3), 7 + n * 3);
      }

      writeCrc(buf, z);
      z += 4;
    }

    if (depth == 1) {
      z = writeString("\u0000\u0000\u0000\u0001tRNS\u0000\u0040\u00e6\u00d8\u0066", buf, z);
    }

    int tmp = z;
    z = writeInt(n_IDAT - 12, buf, z);
    z = writeString("IDAT", buf, z);

    buf[(z++)] = 120;
    buf[(z++)] = -38;

    int tmp2 = z;
    for (int n0 = blocks - 1; n0 >= 0; n0--) {
      int n1 = n0 == 0 ? n_last : n_block;
      buf[(z++)] = (byte)(n0 == 0 ? 1 : 0);
      buf[(z++)] = (byte)(n1 & 0xFF);
      buf[(z++)] = (byte)(n1 >> 8 & 0xFF);

      buf[(z++)] = (byte)((n1 & 0xFF ^ 0xFFFFFFFF));
      buf[(z++)] = (byte)((n1 >> 8 & 0xFF ^ 0xFFFFFFFF));

      z += n1;
    }

    z = writeString("IEND", buf, writeInt(0, buf, z + 8));
    resetCrc();
    updateCrc(buf, z - 4, 4);
    writeCrc(buf, z);

    resetAdler();

    if (depth == 1) {
      for (int y = 0; y < height; y++) {
        int i = y * width + offset;
        int s = tmp2 + 5 + y / scanPerBlock * (n_block + 5) + y % scanPerBlock * scan;

        int x = s + 1;
        int k = width;
        while (k-- > 0) {
          if ((pixels[(i++)] & 0xFFF) == transparent) {
            buf[(x++)] = 0;
            continue;
          }
          if (n > 255) {
            short t = pixels[(i - 1)];
            buf[(x++)] = (byte)((t >> 4 & 0xE0) | (t >> 3 & 0x1C) | (t >> 2 & 0x3));

            if (buf[(x - 1)] == 0) {
              buf[(x - 1)] = 4;
            }
            continue;
          }
          buf[(x++)] = (byte)(i - offset);
        }

        buf[x] = 0;
        updateAdler(buf, s, scan);
      }
    } else {
      for (int y = 0; y < height; y++) {
        int i = y * width + offset;
        int s = tmp2 + 5 + y / scanPerBlock * (n_block + 5) + y % scanPerBlock * scan;
        int x = s + 1;
        int k = width;
        for (; k-- > 0; ) {
          buf[(x++)] = (byte)((pixels[i] >> 8 & 0xF) * 255 / 15);

          buf[(x++)] = (byte)((pixels[i] >> 4 & 0xF) * 255 / 15);

          buf[(x++)] = (byte)((pixels[i] & 0xF) * 255 / 15);

          if (depth == 4) {
            buf[(x++)] = (byte)((pixels[i] >> 12 & 0xF) * 255 / 15);
          }
          i++;
        }
        buf[x] = 0;
        updateAdler(buf, s, scan);
      }
    }

    writeAdler(buf, tmp2 + n_data);

    resetCrc();
    updateCrc(buf, tmp + 4, n_data + 10);
    writeCrc(buf, tmp + 14 + n_data);

    return buf;
  }
}
