import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Level
{
  public static final String[][] levels =
  {
    {
      "XXXXXXXXXXXXXXX",
      "X             X",
      "X X X X X X X X",
      "X             X",
      "X X X X X X X X",
      "X             X",
      "X X X X X X X X",
      "X             X",
      "X X X X X X X X",
      "X             X",
      "X X X X X X X X",
      "X             X",
      "X X X X X X X X",
      "X             X",
      "XXXXXXXXXXXXXXX"
    }
  };

  public int columns, rows;
  public int pixelWidth, pixelHeight;
  public int levelIndex;
  public int cells[];
  public  int hiddenItems[];
  public  int blastReach[];

  public Image buffer;
  public Graphics bufferGraphics;

  public static int cellWidth, cellHeight;

  public Vector actors;
  public RandomSource rng;

  public Level(int levelIndex)
  {
    this.levelIndex = levelIndex;
    actors = new Vector();

    String lines[] = levels[levelIndex % levels.length];
    columns = lines[0].length();
    rows = lines.length;

    cells = new int[columns * rows];
    hiddenItems = new int[cells.length];
    blastReach = new int[cells.length];

    for (int i=0; i < cells.length; i++)
      hiddenItems[i] = 0;

    int k = 0, paths = 0;
    for (int i=0; i < rows; i++)
      for (int j=0; j < columns; j++) {
	int type;
	if (lines[i].charAt(j) == ' ') {
	  paths++;
	  type = 0;
	}
	else {
	  // The high nibble picks the sprite row and the low nibble picks the variant, so 0xd3 draws
	  // sprites[13][3].
	  type = (0xd<<4) + levelIndex%Main.sprites[0xd].length;
	}
	cells[k++] = type;
      }

    // The shown map has 133 open cells, giving 44 blocks and then 11, 7 and 11 power-ups.
    placeBlocks(levelIndex, paths /= 3);
    placePowerUps(paths/4, paths/6, paths/4);

    // cellWidth and cellHeight are static and must be set before any Level is built.
    pixelWidth = columns * cellWidth;
    pixelHeight = rows * cellHeight;

    buffer = Image.createImage(pixelWidth, pixelHeight);
    bufferGraphics = buffer.getGraphics();
    bufferGraphics.setColor(0);
    bufferGraphics.fillRect(0, 0, pixelWidth, pixelHeight);
    for (int i=0; i < cells.length; i++)
      drawCell(i);
  }

  // hide the three kinds of power-up under blocks
  protected void placePowerUps(int rangeCount, int slowCount, int bombCount)
  {
    for (int i=0; i < rangeCount; i++)
      hidePowerUp(0xe0);
    for (int i=0; i < slowCount; i++)
      hidePowerUp(0xe1);
    for (int i=0; i < bombCount; i++)
      hidePowerUp(0xe2);
  }

  // place breakable blocks
  protected void placeBlocks(int levelIndex, int count)
  {
    rng = new RandomSource();
    rng.seed = levelIndex; // random and constant
    for (int i=0; i < count; i++)
      placeBlock();
  }

  // hide the given power-up under a random block that hides none yet
  protected void hidePowerUp(int type)
  {
    rng.seed = (int)System.currentTimeMillis(); // not so random
    int k;
    while (cells[(k = Math.abs(rng.next()) % cells.length)] != 0xc0 || hiddenItems[k] != 0);

    hiddenItems[k] = type;
  }

  // fill a random empty cell outside the start area
  protected void placeBlock()
  {
    int k;
    while (true) {
      k = Math.abs(rng.next()) % cells.length;
      // Cells up to columns+4, and column 1 of rows 2 and 3, are kept free. They are redirected to
      // cell 0, which must be non-empty so the loop retries.
      if (k <= columns + 4 || k == columns * 2 + 1 || k == columns * 3 + 1)
	k = 0;
      if (cells[k] == 0)
	break;
    }
    cells[k] = 0xc0;
  }

  // spawn a monster on the agent's grid location if it is free
  public void spawnMonster(Agent agent, Main main)
  {
    if (agent.bombsLaid >= agent.bombLimit)
      return;
    int k = agent.tileX + agent.tileY * columns;
    if (cells[k] != 0) {
	return;
    }
    ++agent.bombsLaid;
    cells[k] = 0xa0;
    drawCell(k);

    // a cell is free
    Monster monster = new Monster(agent, main);
    actors.addElement(monster);
    main.addEntity(monster);
    monster.setFrameRate(8);
  }

  public boolean isFree(int j, int i)
  {
    int k = j + i * columns;
    if (cells[k] == 0 || cells[k] == 0xe2 || cells[k] == 0xe0 || cells[k] == 0xe1)
      return true;
    return false;
  }

  public void updateActors(int dt)
  {
    long now;

    now = System.currentTimeMillis();

    // set off monsters whose fuse has burnt down, and remove their blasts after 500 ms
    for (int i = actors.size() - 1; i >= 0; --i) {
      Monster monster = (Monster)actors.elementAt(i);

      monster.fuse -= dt;
      // A zero blastTime means the monster has not blasted yet. It explodes once its fuse goes
      // below zero.
      if (monster.blastTime == 0) {
	if (monster.fuse < 0)
	  monster.explode(this);
      }
      else {
	if (now - monster.blastTime > 500) {
	  actors.removeElementAt(i);
	  monster.burnOut();
	}
	else {
	  monster.render();
	}
      }
    }
  }

  public void drawCellAt(int j, int i)
  {
    drawCell(j + i*columns);
  }

  public void drawCell(int k)
  {
    int type = cells[k];
    int j = k % columns;
    int i = k/columns;
    if (type == 0) {
      bufferGraphics.setColor(0);
      bufferGraphics.fillRect(j * cellWidth, i * cellHeight, cellWidth, cellHeight);
    }
    else
      bufferGraphics.drawImage(Main.sprites[type>>4&0xf][type&0xf],
			       j * cellWidth, i * cellHeight, Graphics.LEFT|Graphics.TOP);
  }
}
