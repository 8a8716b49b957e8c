/*
 * Time-based sprite animation: while running, draw works out the frame from the milliseconds since
 * the last start and frameRate. Past the last frame it either wraps the index when looping, or
 * hides itself and skips drawing. While paused, draw shows the stored frameIndex. frames must be
 * set through start or setFrames before the first draw, since draw indexes it without a check.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions are fixed point with 12 fraction bits; frameRate is in frames per second.
 */
public class Animation {
	public int x;
	public int y;
	public Image[] frames;
	public int frameIndex;
	public boolean visible;
	public int frameRate = 10;
	protected long startTime;
	protected long pauseStart;
	protected boolean looping;
	protected boolean paused;

	public Animation() {
		init();
	}

	/**
	 * Starts paused, so draw shows frame 0 until start, restart or startLooping runs.
	 */
	protected void init() {
		this.paused = true;
		this.visible = true;
	}

	public void draw(Graphics g) {
		if (!this.paused) {
			// With frameRate 10, 500 ms elapsed gives frame 5.
			this.frameIndex = ((int) (System.currentTimeMillis() - this.startTime) * this.frameRate / 1000);
			if (this.frameIndex >= this.frames.length) {
				if (this.looping) {
					this.frameIndex %= this.frames.length;
				} else {
					this.visible = false;
					return;
				}
			}
		}
		// 0x5000 >> 12 draws at pixel 5.
		g.drawImage(this.frames[this.frameIndex], this.x >> 12, this.y >> 12, Graphics.TOP | Graphics.LEFT);
	}

	public void setFrames(Image[] frames) {
		this.frameIndex = 0;
		this.frames = frames;
	}

	public void pause() {
		if (this.paused)
			return;
		this.pauseStart = System.currentTimeMillis();
		this.paused = true;
	}

	public void start(Image[] frames, int frameRate) {
		this.frames = frames;
		this.frameRate = frameRate;
		restart();
	}

	public void restart() {
		this.startTime = System.currentTimeMillis();
		this.frameIndex = 0;
		this.visible = true;
		this.looping = false;
		this.paused = false;
	}

	/**
	 * Changing the rate also restarts from frame 0 in looping mode.
	 */
	public void setFrameRate(int frameRate) {
		this.frameRate = frameRate;
		startLooping();
	}

	public void startLooping() {
		this.startTime = System.currentTimeMillis();
		this.frameIndex = 0;
		this.visible = true;
		this.looping = true;
		this.paused = false;
	}
}
