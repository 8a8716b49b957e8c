import javax.microedition.lcdui.Canvas;

/**
 * Key state for one agent: held flags plus press counts since the last clear.
 */
public class Move {

    // Direction keys
    public boolean pressedDown, pressedLeft, pressedUp, pressedRight;
    public boolean pressedFire;
    
    // Press counts for each key
    public byte downCount, leftCount, upCount, rightCount;
    public byte fireCount;


    public void clearHeld() {
        pressedDown = pressedLeft = pressedUp = pressedRight = pressedFire = false;
        clearCounts();
    }

    /**
     * Leaves the held flags, unlike clearHeld.
     */
    public void clearCounts() {
        downCount = leftCount = upCount = rightCount = fireCount = 0;
    }

    public void copyFrom(Move other) {
        pressedDown = other.pressedDown;
        pressedLeft = other.pressedLeft;
        pressedUp = other.pressedUp;
        pressedRight = other.pressedRight;
        pressedFire = other.pressedFire;
        downCount = other.downCount;
        leftCount = other.leftCount;
        upCount = other.upCount;
        rightCount = other.rightCount;
        fireCount = other.fireCount;
    }

    /**
     * The flags are not named after the actions: LEFT sets pressedDown, RIGHT pressedLeft, DOWN
     * pressedRight. Agent.chooseDirection maps them back, so both must change together. Each press
     * clears the opposite direction's flag, and the byte counts wrap after 127.
     */
    public void press(int gameAction, int keyCode) {
        switch (gameAction) {
            case Canvas.FIRE:
                pressedFire = true;
                fireCount++;
                break;
            case Canvas.UP:
                pressedUp = true;
                pressedRight = false;
                upCount++;
                break;
            case Canvas.LEFT:
                pressedDown = true;
                pressedLeft = false;
                downCount++;
                break;
            case Canvas.RIGHT:
                pressedLeft = true;
                pressedDown = false;
                leftCount++;
                break;
            case Canvas.DOWN:
                pressedRight = true;
                pressedUp = false;
                rightCount++;
                break;
            default:
                break;
        }
    }

    /**
     * Clears only the held flag; counts stay until cleared.
     */
    public void release(int gameAction, int keyCode) {
        switch (gameAction) {
            case Canvas.FIRE:
                pressedFire = false;
                break;
            case Canvas.UP:
                pressedUp = false;
                break;
            case Canvas.LEFT:
                pressedDown = false;
                break;
            case Canvas.RIGHT:
                pressedLeft = false;
                break;
            case Canvas.DOWN:
                pressedRight = false;
                break;
            default:
                break;
        }
    }
}
