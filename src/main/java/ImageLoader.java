/*
 * Static helper that loads an image through GameMidlet.platform.
 */
import javax.microedition.lcdui.Image;

public class ImageLoader {
	public static final Image loadImage(String resourcePath) {
		return GameMidlet.platform.loadImage(resourcePath);
	}
}
