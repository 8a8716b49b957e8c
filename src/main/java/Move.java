/*
 * Records the state of the five game actions, both whether each is held and how often it was
 * pressed. press and release update it from Canvas game actions. Agent reads the pressed flags to
 * choose a direction, and game.solver fills one of these for each computer agent.
 */
import javax.microedition.lcdui.Canvas;

public class Move {

    // Direction keys
    public boolean pressedLeft, pressedRight, pressedUp, pressedDown;
    /**
     * Agent's chooseDirection spawns on this flag whenever it is set at a cell.
     */
    public boolean pressedFire;
    
    // Press counts for each key
    public byte leftCount, rightCount, upCount, downCount;
    public byte fireCount;


    /**
     * Clears the counts as well as the held flags.
     */
    public void clearHeld() {
        pressedLeft = pressedRight = pressedUp = pressedDown = pressedFire = false;
        clearCounts();
    }

    /**
     * Leaves the held flags untouched.
     */
    public void clearCounts() {
        leftCount = rightCount = upCount = downCount = fireCount = 0;
    }

    /**
     * Copies every flag and count from other, which must not be null.
     */
    public void copyFrom(Move other) {
        pressedLeft = other.pressedLeft;
        pressedRight = other.pressedRight;
        pressedUp = other.pressedUp;
        pressedDown = other.pressedDown;
        pressedFire = other.pressedFire;
        leftCount = other.leftCount;
        rightCount = other.rightCount;
        upCount = other.upCount;
        downCount = other.downCount;
        fireCount = other.fireCount;
    }

    /**
     * Each press clears the opposite direction's flag, and the byte counts wrap after 127.
     */
    public void press(int gameAction, int keyCode) {
        // Only gameAction is examined; keyCode is unused.
        switch (gameAction) {
            case Canvas.FIRE:
                pressedFire = true;
                fireCount++;
                break;
            case Canvas.UP:
                pressedUp = true;
                pressedDown = false;
                upCount++;
                break;
            case Canvas.LEFT:
                pressedLeft = true;
                pressedRight = false;
                leftCount++;
                break;
            case Canvas.RIGHT:
                pressedRight = true;
                pressedLeft = false;
                rightCount++;
                break;
            case Canvas.DOWN:
                pressedDown = true;
                pressedUp = false;
                downCount++;
                break;
            default:
                break;
        }
    }

    /**
     * Only the released key's flag is cleared, and the counts are kept. A flag cleared by an
     * opposite press is not restored: hold left, press right, then release right, and neither is
     * set.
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
                pressedLeft = false;
                break;
            case Canvas.RIGHT:
                pressedRight = false;
                break;
            case Canvas.DOWN:
                pressedDown = false;
                break;
            default:
                break;
        }
    }
}
