/*
 * Platform services the game calls for sound, vibration, images, lights and game binding.
 */
import javax.microedition.lcdui.Image;

public interface Hardware {

    public void playSound(int frequency, int duration);
    public void vibrate(int frequency, long duration);
    public Image loadImage(String fileName);
    public void setGame(GameMidlet game);
    public void setLights(int mode, int misc);
}
