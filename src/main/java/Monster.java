import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Blast from its owner's tile along the four directions, up to scanRange cells each. It kills
 * agents whose centre lies on an arm.
 */
public class Monster extends Animation {
    
    public Agent owner;
    
    public int tileX, tileY;
    public int scanRange; // Number of cells to scan in each direction

    public long blastTime;
    public int fuse = 3000;

    protected Main game;
    protected Level level;
    protected int[] pathCounts; // one for each direction
    protected int[] markCounts; // cells markDirection counted, one for each direction
    
    // Redundant with baseline data, but pre-packed for quicker collisions
    public int rowTop;
    public int rowBottom;
    public int rowLeft;
    public int rowRight;
    public int columnLeft;
    public int columnRight;
    public int columnTop;
    public int columnBottom;

    /**
     * Index 0 is down, 1 right, 2 up, 3 left, with y growing downward. pathCounts uses the same
     * order.
     */
    protected static final int[] DIRS_X = new int[] {0, 1, 0, -1};
    protected static final int[] DIRS_Y = new int[] {1, 0, -1, 0};

    public Monster(Agent owner, Main game) {
        this.owner = owner;
        this.level = game.level;
        this.tileX = owner.tileX;
        this.tileY = owner.tileY;
        // Positions are fixed point with 12 fractional bits.
        this.x = tileX * Level.cellWidth << 12;
        this.y = tileY * Level.cellHeight << 12;
        this.frames = Main.sprites[10];
        this.scanRange = owner.blastRange;
        this.game = game;

        // Counts each cell in reach in blastReach, including the first blocking cell. The origin is
        // counted below.
        markCounts = new int[4];
        for (int dir = 3; dir >= 0; dir--) {
            markCounts[dir] = markDirection(DIRS_X[dir], DIRS_Y[dir]);
        }

        level.blastReach[tileX + tileY * level.columns]++;
    }

    public void explode(Level level) {
        // A non-zero blastTime marks this monster as blasted, so probeDirection sets it off
        // only once in a chain.
        blastTime = System.currentTimeMillis();
        level.cells[tileX + tileY * level.columns] = 0;
        game.removeEntity(this);

        pathCounts = new int[4];

        for (int dir = 3; dir >= 0; dir--) {
            pathCounts[dir] = probeDirection(DIRS_X[dir], DIRS_Y[dir]);
        }

        // The pixel bounds of the horizontal arm's row and of the vertical arm's column.
        rowTop = tileY * Level.cellHeight;
        rowBottom = rowTop + Level.cellHeight;
        rowLeft = (tileX - pathCounts[3]) * Level.cellWidth;
        rowRight = (tileX + pathCounts[1] + 1) * Level.cellWidth;
        
        columnLeft = tileX * Level.cellWidth;
        columnRight = columnLeft + Level.cellWidth;
        columnTop = (tileY - pathCounts[2]) * Level.cellHeight;
        columnBottom = (tileY + pathCounts[0] + 1) * Level.cellHeight;
    }

    protected void checkPlayerCollisions() {
        for (int p = game.pieces.size() - 1; p >= 0; p--) {
            Agent agent = (Agent)game.pieces.elementAt(p);
            // Tests the agent's centre in pixels.
            int px = (agent.x >> 12) + Level.cellWidth / 2;
            int py = (agent.y >> 12) + Level.cellHeight / 2;

            // Check the horizontal and the vertical range
            boolean death = (px > rowLeft && px < rowRight && py >= rowTop && py <= rowBottom)
                    || (py > columnTop && py < columnBottom && px >= columnLeft && px <= columnRight);

            if (death && !agent.dying) {
                agent.die();

                if (agent == game.player) {
                    game.vibrate(200, 50L);
                    game.playSound(5, 500);
                } else {
                    game.score += 200;
                }
            }
        }
    }

    protected int markDirection(int dirX, int dirY) {
        int cx = tileX;
        int cy = tileY;

        for (int i = 1; i <= this.scanRange; i++) {
            cx += dirX;
            cy += dirY;

            int index = cx + cy * level.columns;
            int type = level.cells[index];
            level.blastReach[index]++;
            // Stop at the first non-empty cell
            if (type != 0) {
                return i;
            }
        }

        return scanRange;
    }

    /**
     * Returns how many cells the arm covers. Power-ups and blocks are consumed and included. Any
     * other non-empty cell stops the arm just before it, and a waiting monster there is set off
     * first.
     */
    protected int probeDirection(int dirX, int dirY) {
        int cx = tileX;
        int cy = tileY;

        for (int i = 1; i <= this.scanRange; i++) {
            cx += dirX;
            cy += dirY;

            int index = cx + cy * level.columns;
            int type = level.cells[index];
            // Stop at the first non-empty cell
            if (type != 0) {
                if (type == 0xA0) {
                    // Trigger any waiting monster on this cell
                    for (int k = level.actors.size() - 1; k >= 0; k--) {
                        Monster m = (Monster)level.actors.elementAt(k);
                        if (m.blastTime == 0 && m.tileX == cx && m.tileY == cy) {
                            m.explode(level);
                        }
                    }
                } else if (type == 0xC0) {
                    // Restore the cell's underlying value and stop at it
                    level.cells[index] = level.hiddenItems[index];
                    if (owner.isHuman) {
                        game.score += 10;
                    }
                    return i;
                } else if (type == 0xE2 || type == 0xE0 || type == 0xE1) {
                    // Clear the power-up and stop at it
                    level.cells[index] = 0;
                    if (owner.isHuman && type == 0xE1) {
                        game.score += 20;
                    }
                    return i;
                }
                
                return i - 1;
            }
        }

        // Nothing blocked within range.
        return scanRange;
    }

    /**
     * Undoes the blastReach counts and redraws the covered cells. The counts are those made when the
     * monster was laid, as the arms may have ended elsewhere since.
     */
    public void burnOut() {
        owner.bombsLaid--;
        
        for (int dir = 3; dir >= 0; dir--) {
            for (int i = pathCounts[dir]; i >= 1; i--) {
                int cellIndex = tileX + DIRS_X[dir] * i + (tileY + DIRS_Y[dir] * i) * level.columns;
                level.drawCell(cellIndex);
            }
            for (int i = markCounts[dir]; i >= 1; i--) {
                level.blastReach[tileX + DIRS_X[dir] * i + (tileY + DIRS_Y[dir] * i) * level.columns]--;
            }
        }

        level.drawCellAt(tileX, tileY);
        level.blastReach[tileX + tileY * level.columns]--;
    }

    public void render() {
        checkPlayerCollisions();
        
        Graphics g = level.bufferGraphics;
        long currentTime = System.currentTimeMillis();

        Image[] anim = Main.sprites[11];
        // Frame index from time since start over 500 ms, e.g. 5 frames at 250 ms gives 5 * 250 /
        // 500 = 2. Multiplying first keeps integer precision, and the last frame holds after that.
        int i = anim.length * (int)(currentTime - blastTime) / 500;
        if (i >= anim.length) {
            i = anim.length - 1;
        }

        for (int dir = 3; dir >= 0; dir--) {
            for (int length = pathCounts[dir]; length >= 1; length--) {
                int cx = tileX + DIRS_X[dir] * length;
                int cy = tileY + DIRS_Y[dir] * length;
                g.drawImage(Main.sprites[11][i], cx * Level.cellWidth, cy * Level.cellHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        g.drawImage(Main.sprites[11][i], tileX * Level.cellWidth, tileY * Level.cellHeight, Graphics.TOP | Graphics.LEFT);
    }
}
