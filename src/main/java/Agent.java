/*
 * Moves a human- or computer-controlled figure across the level grid and picks up items from the
 * cells it enters. Position is kept in x and y as fixed point with 12 fraction bits, while tileX
 * and tileY hold the grid cell. Each update applies any slowdown, then calls move with the
 * distance for the elapsed time. move advances along the current direction, and each time a cell
 * is reached it calls consumeTile. consumeTile collects any item in that cell and, for computer
 * agents, asks game.solver for input. It then calls chooseDirection, which sets the next
 * direction, or stops the agent if the next cell is blocked.
 */
import javax.microedition.lcdui.Image;

public class Agent extends Animation {

    /**
     * Direction codes 1 to 4 match the cases in move's switch, and 0 means standing still.
     */
    protected final int dirRight = 1;
    protected final int dirDown = 2;
    protected final int dirLeft = 3;
    protected final int dirUp = 4;
    
    /**
     * Gives access to the level, the shared piece list, the score and the solver.
     */
    protected Main game;
    /**
     * Five frame arrays, filled by reset from Main.sprites; index 4 is the death animation.
     */
    protected Image[][] frames2;
    protected Pair position;



    public boolean isHuman;
    /**
     * Set by die; update then waits for the animation to become invisible before setting dead.
     */
    public boolean dying;
    
    /**
     * These change only when a cell boundary is reached, unlike the fixed-point x and y.
     */
    public int tileX, tileY;
    public int direction = 0;

    /**
     * Monster.burnOut decrements this count.
     */
    public int bombsLaid;
    public int bombLimit;
    public int blastRange;
    public int speed;
    protected int slowTimer; // Milliseconds of half speed and blinking
    /**
     * Filled by game.solver for computer agents and passed on as their keys.
     */
    protected Move aiState;

    public boolean dead;

    protected Level level;

    public Agent(Main game, boolean isHuman) {
        this.game = game;
        this.level = game.level;
        this.frames2 = new Image[5][];
        this.isHuman = isHuman;
        
        // 90 is the human speed, and computer agents are capped at the same value.
        speed = 90;

        if (!isHuman) {
            // Computer-controlled agent
            // Computer speed grows with game.levelNumber up to the human's 90, e.g. level number 3
            // gives 45 + 27 = 72.
            speed = speed / 2 + game.levelNumber * speed / 10;
            if (speed > 90) {
                speed = 90;
            }
        }
        
        // Scale speed by the cell width
        speed = speed * Level.cellWidth / 10;

        // reset also fills frames2, so it must run before the agent is drawn or moved.
        reset();
    }

    /**
     * frames2 holds left, right, up, down and death frames.
     */
    public void reset() {
        // Human agents restart at tile (1,1); computer agents keep whatever tile they had.
        if (isHuman) {
            frames2[0] = Main.sprites[0];
            frames2[1] = Main.sprites[1];
            frames2[2] = Main.sprites[2];
            frames2[3] = Main.sprites[3];
            frames2[4] = Main.sprites[4];

            setTile(1, 1);
        } else {
            frames2[0] = Main.sprites[5];
            frames2[1] = Main.sprites[6];
            frames2[2] = Main.sprites[7];
            frames2[3] = Main.sprites[8];
            frames2[4] = Main.sprites[9];
            
            // Each reset gives a computer agent a fresh input state for the solver.
            this.aiState = new Move();
        }

        this.setFrames(frames2[1]);

        // Bomb limit and blast range return to 1, dropping any pickups collected earlier.
        bombsLaid = 0;
        bombLimit = 1;
        blastRange = 1;
        position = new Pair(0, 0);
    }

    /**
     * The distance passed to move is delta times speed, in units of 1/4096 pixel to match the 12
     * fraction bits of x and y.
     */
    public void update(int delta, Move input) {
        if (dead) {
            return;
        }

        if (dying) {
            // After die, the agent stays dying until the animation sets super.visible to false; it
            // is then removed from game.pieces once, and later calls return at the first check.
            dead = !(super.visible);
            // Dead!
            if (dead) {
                game.pieces.removeElement(this);
            }
            return;
        }

        int spd = speed;

        // Slowed agents move at half speed and blink, hidden for 256 of every 512 ms.
        if (slowTimer > 0) {
            slowTimer -= delta;
            spd /= 2;
            
            super.visible = (slowTimer & 0x1FF) < 256;
        }

        // Clamps the countdown and shows the agent again once the slowdown has run out.
        if (slowTimer < 0) {
            slowTimer = 0;
            super.visible = true;
        }

        move(delta * spd, input);
    }

    public void die() {
        dying = true;
        // Plays the death frames, frames2[4].
        super.start(frames2[4], 4);
    }

    protected void move(int delta, Move keys) {
        // Stops the recursion below once all of this step's distance has been used.
        if (delta <= 0) {
            return;
        }

        int cx = super.x;
        int cy = super.y;

        switch (direction) {
            case 0: // NONE
                // A standing agent first picks a direction from the current cell; if it gets one,
                // the same distance is spent in that direction.
                keys = consumeTile(keys);
                if (direction == 0) {
                    return;
                }
                move(delta, keys);
                return;
            case 1: // RIGHT
                cx += delta;
                break;
            case 2: // DOWN
                cy += delta;
                break;
            case 3: // LEFT
                cx -= delta;
                break;
            case 4: // UP
                cy -= delta;
                break;
        }

        // Work out which tile the new position falls on
        int newTileX = tileX;
        int newTileY = tileY;

        if (direction != 0) {
            // The tile only changes once the next cell is fully reached
            if (direction == dirRight || direction == dirDown) {
                // Right and down round down, while left and up round up, so the tile changes only
                // on full arrival. Example with cellWidth 16: moving left from x=48, pixel 40
                // gives (40+15)/16 = 3, so the tile stays 3, and pixel 32 gives 2.
                newTileX = (cx >> 12) / Level.cellWidth;
                newTileY = (cy >> 12) / Level.cellHeight;
            } else {
                newTileX = ((cx >> 12) + Level.cellWidth - 1) / Level.cellWidth;
                newTileY = ((cy >> 12) + Level.cellHeight - 1) / Level.cellHeight;
            }
        }

        int dx = newTileX - tileX;

        // A jump of more than one tile means the step overshot. Example with cellWidth 16: from
        // tileX 2 at pixel 32, a step of 40 reaches pixel 72 and newTileX 4. tileX becomes 3 and x
        // snaps to 48, and the remaining 24 pixels are moved after consumeTile runs for tile 3.
        if (dx > 1 || dx < -1) {
            if (dx > 0) {
                tileX++;
            } else {
                tileX--;
            }

            int size = tileX * Level.cellWidth << 12;

            // Subtract the distance used to reach the tile
            int dd = size - super.x;
            if (dd < 0) {
                dd = -dd;
            }

            super.x = size;

            // consumeTile runs for the cell just reached before the leftover distance is spent, so
            // items are collected and turns can happen at each cell passed.
            move(delta - dd, consumeTile(keys));
        } else if (dx != 0) {
            // We're still on track
            tileX = newTileX;
            // Did the direction change on the new cell?
            int oldDirection = direction;
            // Entering a new cell collects its item and may change or clear the direction.
            consumeTile(keys);

            // Snap to the cell when turning
            if (direction != oldDirection) {
                // Turning snaps to the cell's corner, and the rest of this step's distance is
                // dropped.
                setTile(tileX, tileY);
            } else {
                super.x = cx;
            }
        } else {
            // The vertical axis is handled the same way as the horizontal one above.
            int dy = newTileY - tileY;

            if (dy > 1 || dy < -1) {
                if (dy > 0) {
                    tileY++;
                } else {
                    tileY--;
                }

                int size = tileY * Level.cellHeight << 12;
                int dd = size - super.y;

                if (dd < 0) {
                    dd = -dd;
                }

                super.y = size;
                move(delta - dd, consumeTile(keys));
            } else if (dy != 0) {
                tileY = newTileY;
                int oldDirection = direction;
                consumeTile(keys);
                
                if (direction != oldDirection) {
                    setTile(tileX, tileY);
                } else {
                    super.y = cy;
                }
            } else {
                // We're still on this tile
                super.x = cx;
                super.y = cy;
                tileX = newTileX;
                tileY = newTileY;
            }
        }
    }

    /**
     * Fire drops a blast at this tile. A blocked next cell stops the agent.
     */
    protected void chooseDirection(Move keys) {
        // When several keys are held, the order of precedence is down, left, right, up.
        if (keys == null) {
            direction = 0;
        } else if (keys.pressedDown) {
            direction = dirDown;
        } else if (keys.pressedLeft) {
            direction = dirLeft;
        } else if (keys.pressedRight) {
            direction = dirRight;
        } else if (keys.pressedUp) {
            direction = dirUp;
        } else {
            direction = 0;
        }

        if (keys != null && keys.pressedFire) {
            level.spawnMonster(this, game);
        }

        // Each direction shows its own walking frames, even when the way is blocked, so the agent
        // faces the key that was pressed.
        switch (direction) {
            case 0:
                super.pause();
                return;
            case dirRight:
                this.setFrames(frames2[1]);
                super.startLooping();
                // A blocked next cell sets direction back to 0, so move returns after its next
                // consumeTile.
                if (!level.isFree(tileX + 1, tileY)) {
                    super.pause();
                    direction = 0;
                    return;
                }
                break;
            case dirDown:
                this.setFrames(frames2[3]);
                super.startLooping();
                if (!level.isFree(tileX, tileY + 1)) {
                    super.pause();
                    direction = 0;
                    return;
                }
                break;
            case dirLeft:
                this.setFrames(frames2[0]);
                super.startLooping();
                if (!level.isFree(tileX - 1, tileY)) {
                    super.pause();
                    direction = 0;
                    return;
                }
                break;
            case dirUp:
                this.setFrames(frames2[2]);
                super.startLooping();
                if (!level.isFree(tileX, tileY - 1)) {
                    super.pause();
                    direction = 0;
                    return;
                }
                break;
        }
    }

    /**
     * Cells are numbered row by row. Example with 15 columns: index 32 gives tile (2,2).
     */
    public void placeAtIndex(int index) {
        setTile(index % level.columns, index / level.columns);
    }

    public void setTile(int tx, int ty) {
        tileX = tx;
        tileY = ty;
        // Converts the cell's pixel corner into the 12-bit fixed-point position.
        x = (tx * Level.cellWidth) << 12;
        y = (ty * Level.cellHeight) << 12;
    }

    public Move consumeTile(Move keys) {
        int cellIndex = tileX + tileY * level.columns;
        switch (level.cells[cellIndex]) {
            // Each item value in this switch is cleared from the cell and redrawn. Value 0xE1
            // starts 12 seconds of slowdown, 0xE0 raises blastRange and 0xE2 raises bombLimit;
            // humans also score 30 for the last two.
            case 0xE1:
                slowTimer = 12000;
                level.cells[cellIndex] = 0;
                level.drawCell(cellIndex);
                break;
            case 0xE0:
                if (isHuman) {
                    game.score += 30;
                }

                blastRange++;
                level.cells[cellIndex] = 0;
                level.drawCell(cellIndex);
                break;
            case 0xE2:
                if (isHuman) {
                    game.score += 30;
                }

                bombLimit++;
                level.cells[cellIndex] = 0;
                level.drawCell(cellIndex);
                break;
        }

        // Use built in AI if necessary
        if (!isHuman) {
            // Computer agents ignore the keys passed in and use the solver's choice instead.
            game.solver.chooseMove(this, aiState);
            keys = aiState;
        }
        
        chooseDirection(keys);
        // Returned so that move's recursive calls pass the same input on to later cells.
        return keys;
    }
}
