/*
 * Checks the PNG encoder by decoding its bytes through MIDP's Image and comparing pixels, and
 * checks the scaler by reading pixels of its output. Each 4-bit channel comes back widened to 8
 * bits by repeating its nibble, so 0xf123 reads as 0xff112233.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Main.encodePng and scaleImage, which turn the sprite sheet's 4-bit ARGB pixels into frames. */
public class PngTest {
  /**
   * Nibbles are alpha, red, green, blue, so CLEAR has alpha 0 and the others are opaque.
   */
  private static final short CLEAR = 0, RED = (short) 0xff00, GREEN = (short) 0xf0f0, BLUE = (short) 0xf00f;
  private static Phone phone;

  @BeforeClass
  public static void start() throws Exception {
    // the encoder keeps its checksums in static fields: let the game finish its own frames first
    phone = new Phone().toMainMenu();
    phone.stop();
  }

  @AfterClass
  public static void stop() {
    phone.stop();
  }

  /**
   * Encodes from offset 0 with `transparent` as the colour key, decodes through Image, checks the
   * size and returns the ARGB ints row by row.
   */
  private static int[] decode(short[] pixels, int width, int height, int transparent) {
    byte[] png = Main.encodePng(pixels, 0, width, height, (short) transparent, null);
    Image image = Image.createImage(png, 0, png.length);
    assertEquals(width, image.getWidth());
    assertEquals(height, image.getHeight());
    int[] argb = new int[width * height];
    image.getRGB(argb, 0, width, 0, 0, width, height);
    return argb;
  }

  @Test
  public void aSmallFrameKeepsItsOwnColoursAndItsTransparentPixels() {
    int[] argb = decode(new short[] { RED, CLEAR, GREEN, (short) 0xf123 }, 2, 2, 0);
    assertEquals(0, argb[1] >>> 24);
    // The colour bits of a transparent pixel aren't checked, so they are zeroed before the whole
    // frame is compared.
    argb[1] = 0;
    assertArrayEquals(new int[] { 0xffff0000, 0, 0xff00ff00, 0xff112233 }, argb);
  }

  @Test
  public void aFrameOfMoreThan255PixelsTakesTheThreeThreeTwoPalette() {
    // 256 pixels, repeating clear, red, blue and 0xf001 in turn.
    short[] pixels = new short[16 * 16];
    for (int i = 0; i < pixels.length; i++)
      pixels[i] = i % 4 == 0 ? CLEAR : i % 4 == 1 ? RED : i % 4 == 2 ? BLUE : (short) 0xf001;
    int[] argb = decode(pixels, 16, 16, 0);
    assertEquals(0, argb[0] >>> 24);
    assertEquals(0xffff0000, argb[1]);
    assertEquals(0xff0000ff, argb[2]);
    // a colour that falls on palette index 0, the transparent one, takes index 4
    assertEquals(0xff002400, argb[3]);
  }

  @Test
  public void aFrameWithoutTransparencyIsRgb() {
    // The key 0x1000 matches no pixel, so CLEAR comes out as opaque black.
    int[] argb = decode(new short[] { RED, CLEAR, BLUE }, 3, 1, 0x1000);
    assertArrayEquals(new int[] { 0xffff0000, 0xff000000, 0xff0000ff }, argb);
  }

  @Test
  public void scalingEnlargesByBlendingAndShrinksByAveraging() {
    short[] pixels = new short[16];
    pixels[0] = RED;
    pixels[1] = BLUE;
    // Only the first two shorts form the 2x1 source, and the result is 4x2. 0xfa05 is two thirds
    // red and one third blue: red 15·2/3 = 10, blue 15/3 = 5. The second row repeats the first.
    pixels = phone.game.scaleImage(pixels, 2, 1, 4, 2);
    assertEquals(RED, pixels[0]);
    assertEquals(BLUE, pixels[3]);
    assertEquals((short) 0xfa05, pixels[1]);
    assertEquals(RED, pixels[4]);
    short[] square = { RED, RED, BLUE, BLUE, RED, RED, BLUE, BLUE, GREEN, GREEN, CLEAR, CLEAR, GREEN, GREEN, CLEAR, CLEAR };
    // Each 2x2 quadrant holds one colour, so averaging keeps it, and the encoder must still treat
    // the shrunk clear pixel as transparent.
    square = phone.game.scaleImage(square, 4, 4, 2, 2);
    assertEquals(RED, square[0]);
    assertEquals(BLUE, square[1]);
    assertEquals(GREEN, square[2]);
    assertEquals(CLEAR, square[3]);
    assertEquals(0, decode(square, 2, 2, 0)[3] >>> 24);
  }
}
