/*
 * Tests the bomb, power-up and enemy rules on a level emptied before each test, driving
 * Level.updateActors, Agent.update and PathFinder.chooseMove by hand. The game and phone are
 * shared by every test, so each test resets the game's level, pieces, score, player and solver.
 * RandomSource.seed is set before each random choice so that loops over seeds repeat exactly.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game rests on, worked on a cleared level while the game thread rests. */
public class RulesTest {
  private static Phone phone;
  private static Main game;
  private Level level;
  private Agent player;

  @BeforeClass
  public static void start() throws Exception {
    phone = new Phone().toMainMenu();
    phone.stop();
    game = phone.game;
  }

  @AfterClass
  public static void stop() {
    phone.stop();
  }

  @Before
  public void clearLevel() {
    level = new Level(0);
    for (int i = 0; i < level.cells.length; i++)
      if (level.cells[i] < 0xd0)
        level.cells[i] = level.hiddenItems[i] = 0;
    game.level = level;
    game.pieces = new Vector();
    game.score = 0;
    // The player is made before the PathFinder because the PathFinder is built around it.
    player = agent(true, 1, 1);
    game.player = player;
    game.solver = new PathFinder(level, player);
  }

  private Agent agent(boolean human, int x, int y) {
    Agent agent = new Agent(game, human);
    agent.setTile(x, y);
    game.pieces.addElement(agent);
    return agent;
  }

  /**
   * Row-major index, x + y · columns.
   */
  private int cell(int x, int y) {
    return x + y * level.columns;
  }

  /**
   * Lays a bomb on the owner's tile and takes it as the last actor, which relies on spawnMonster
   * appending.
   */
  private Monster bomb(Agent owner) {
    level.spawnMonster(owner, game);
    return (Monster) level.actors.lastElement();
  }

  /**
   * Zeroes the fuse and runs two updates of 1, after which the tests expect the blast to have
   * struck. Clearing it takes a later update once blastTime has been cut by 600.
   */
  private void blast(Monster bomb) {
    bomb.fuse = 0;
    level.updateActors(1);
    level.updateActors(1);
  }

  @Test
  public void aBlastReachesItsRangeStopsAtWallsAndBreaksTheFirstBlock() {
    player.blastRange = 2;
    level.cells[cell(1, 3)] = 0xc0;
    level.hiddenItems[cell(1, 3)] = 0xe2;
    level.cells[cell(1, 4)] = 0xc0;
    Monster bomb = bomb(player);
    // Laying a bomb marks its own cell 0xa0, and reach reaches two cells right, to (3,1) but not
    // (4,1).
    assertEquals(0xa0, level.cells[cell(1, 1)]);
    assertTrue(level.blastReach[cell(3, 1)] > 0);
    assertEquals(0, level.blastReach[cell(4, 1)]);
    blast(bomb);
    // down, right, up, left
    assertArrayEquals(new int[] { 2, 2, 0, 0 }, bomb.pathCounts);
    // The first block breaks to show its hidden 0xe2, the one behind it stays, and breaking scores
    // 10. The player, standing on its own bomb, dies.
    assertEquals(0xe2, level.cells[cell(1, 3)]);
    assertEquals(0xc0, level.cells[cell(1, 4)]);
    assertEquals(10, game.score);
    assertTrue(player.dying);
  }

  @Test
  public void aBlastSetsOffTheBombsInItsReach() {
    Agent enemy = agent(false, 3, 1);
    player.blastRange = 2;
    Monster first = bomb(player);
    Monster second = bomb(enemy);
    blast(first);
    // The chained bomb has its blastTime set while its fuse is still long, so the first blast lit
    // it without waiting for the fuse.
    assertTrue(second.blastTime != 0);
    assertTrue(second.fuse > 2000);
    first.blastTime -= 600;
    second.blastTime -= 600;
    level.updateActors(1);
    assertEquals(0, level.actors.size());
    // the wall above the first and the second's cell, where the first's arms ended
    assertEquals(0, level.blastReach[cell(1, 0)]);
    assertEquals(0, level.blastReach[cell(3, 1)]);
  }

  @Test
  public void anAgentPlacedByIndexStandsOnThatCellOfANarrowLevel() {
    String[] shown = Level.levels[0];
    // A 5-column map is swapped in and restored in finally, so that other tests still build the
    // normal level 0.
    Level.levels[0] = new String[] { "XXXXX", "X   X", "X   X", "X   X", "X   X", "X   X", "XXXXX" };
    try {
      level = new Level(0);
    } finally {
      Level.levels[0] = shown;
    }
    game.level = level;
    Agent enemy = new Agent(game, false);
    // cell(2,4) = 2 + 4 · 5 = 22, which placeAtIndex must divide back by this level's 5 columns.
    enemy.placeAtIndex(cell(2, 4));
    assertEquals(2, enemy.tileX);
    assertEquals(4, enemy.tileY);
  }

  @Test
  public void aBlastKillsTheAgentsOnItsArmsOnce() {
    Agent enemy = agent(false, 2, 1);
    Agent away = agent(false, 3, 3);
    // The enemy at (2,1) is on the right arm, and (3,3) is on no arm. Five more updates must leave
    // the score at 200, so a kill counts once.
    blast(bomb(player));
    for (int i = 0; i < 5; i++)
      level.updateActors(1);
    assertTrue(enemy.dying && player.dying);
    assertFalse(away.dying);
    assertEquals(200, game.score);
  }

  @Test
  public void powerUpsWidenTheBlastAddBombsAndSlowTheAgent() {
    level.cells[cell(2, 1)] = 0xe0;
    level.cells[cell(3, 1)] = 0xe2;
    level.cells[cell(4, 1)] = 0xe1;
    Move right = new Move();
    right.pressedRight = true;
    // Walking right over the three items picks each one up. The score of 60 is 20 for each.
    while (player.tileX < 4)
      player.update(20, right);
    assertEquals(2, player.blastRange);
    assertEquals(2, player.bombLimit);
    assertTrue(player.slowTimer > 11000);
    assertEquals(60, game.score);
    assertEquals(0, level.cells[cell(2, 1)] | level.cells[cell(3, 1)] | level.cells[cell(4, 1)]);
    int x = player.x;
    player.update(100, right);
    // While slowed, 100 ms moves the player by 100 · (speed / 2), with the halving rounded down
    // before the product.
    assertEquals(100 * (player.speed / 2), player.x - x);
  }

  @Test
  public void anAgentLaysNoMoreBombsThanItsCountUntilOneHasBlasted() {
    Monster first = bomb(player);
    player.setTile(3, 1);
    // With the default limit of one, this second bomb is refused.
    level.spawnMonster(player, game);
    assertEquals(1, level.actors.size());
    blast(first);
    first.blastTime -= 600;
    level.updateActors(1);
    // Once the bomb has cleared, the count laid drops back and its reach is wiped, so the raised
    // limit of 2 allows two bombs.
    assertEquals(0, player.bombsLaid);
    assertEquals(0, level.blastReach[cell(2, 1)]);
    player.bombLimit = 2;
    bomb(player);
    player.setTile(5, 1);
    bomb(player);
    assertEquals(2, level.actors.size());
  }

  @Test
  public void anEnemyStepsOutOfABlastsReachByTheOpenWay() {
    player.setTile(13, 13);
    Agent enemy = agent(false, 1, 1);
    level.cells[cell(1, 3)] = 0xc0;
    bomb(enemy);
    Move move = new Move();
    game.solver.chooseMove(enemy, move);
    // down ends at the block, so right, out of reach at (3, 1)
    assertTrue(move.pressedRight);
    assertFalse(move.pressedDown || move.pressedLeft || move.pressedUp || move.pressedFire);
  }

  @Test
  public void anEnemyLaysABombInLineWithThePlayerOrByABlock() {
    // At (2,1) the enemy is in line with the player at (1,1) and fires. At (4,3) it must never
    // fire, and with a block at (5,3) beside it, it fires on more than 20 of the 100 seeds.
    Agent enemy = agent(false, 2, 1);
    Move move = new Move();
    game.solver.chooseMove(enemy, move);
    assertTrue(move.pressedFire);
    enemy.setTile(4, 3);
    int fired = 0;
    for (int seed = 0; seed < 100; seed++) {
      RandomSource.seed = seed;
      game.solver.chooseMove(enemy, move);
      fired += move.pressedFire ? 1 : 0;
    }
    assertEquals(0, fired);
    level.cells[cell(5, 3)] = 0xc0;
    for (int seed = 0; seed < 100; seed++) {
      RandomSource.seed = seed;
      game.solver.chooseMove(enemy, move);
      fired += move.pressedFire ? 1 : 0;
    }
    assertTrue(fired > 20);
  }

  @Test
  public void anEnemyMostlyHeadsForThePlayer() {
    // The player is straight up at (1,1), so going up must be chosen more than twice as often as
    // going down.
    Agent enemy = agent(false, 1, 7);
    Move move = new Move();
    int toward = 0, away = 0;
    for (int seed = 0; seed < 100; seed++) {
      RandomSource.seed = seed;
      game.solver.chooseMove(enemy, move);
      toward += move.pressedUp ? 1 : 0;
      away += move.pressedDown ? 1 : 0;
    }
    assertTrue(toward + " up, " + away + " down", toward > 2 * away);
  }
}
