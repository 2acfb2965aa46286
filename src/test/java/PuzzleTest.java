/*
 * Plays puzzles by keys on one game started at the main menu, covering the hub and its picture
 * list, the intro, untimed and timed solves with their stars and saved marks, the hub and puzzle
 * menus, resetting progress, and the pure clue and time helpers. All tests share one running game
 * and its static state, so each test returns to the main menu for the next. The untimed test also
 * restarts the game in a second class loader to read the record store back.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends at the main menu. */
public class PuzzleTest extends Phone {

  @BeforeClass
  public static void startGame() throws Exception {
    startAtMainMenu();
  }

  @Test
  public void playOpensHubAndItsListOfSeventeenPictures() throws Exception {
    choose(4);
    // The hub slides in from the left.
    assertTrue(Platform.selectionOffset < 0);
    // Waiting for the offset to reach zero lets the slide finish before SELECT opens the picture
    // list.
    waitFor(() -> Platform.selectionOffset == 0);
    press(SELECT);
    assertSame(CrossPixCanvas.levelSelectMenu, CrossPixCanvas.currentMenu);
    assertEquals(17, CrossPixCanvas.currentMenu.count());
    press(BACK);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.mainMenu);
  }

  @Test
  public void introGoesBackToHubOrAsksForTimedGame() throws Exception {
    choose(4);
    // press returns only after each key's frame has ended, so the screen can be checked straight
    // after it without waitFor.
    press(SELECT, DOWN, SELECT);
    assertEquals(14, GameState.screen);
    assertEquals(2, GameState.currentLevel);
    assertEquals(10, GameState.clues.length);
    press(BACK);
    assertEquals(15, CrossPixCanvas.state);
    // From the hub, three SELECTs go through the list and the intro to the timed-game question.
    press(SELECT, SELECT, SELECT);
    assertSame(CrossPixCanvas.modeMenu, CrossPixCanvas.currentMenu);
    press(BACK);
    assertEquals(15, CrossPixCanvas.state);
    toMainMenuFromHub();
  }

  @Test
  public void untimedSolveWinsAndIsKeptAfterRestart() throws Exception {
    // A high best time means any real solve is a new best, which is then checked as under 9999.
    GameState.bestTimes[16] = 9999;
    openPuzzle(15, false);
    assertEquals(9, GameState.clues.length);
    // Held, the arrow repeats.
    CrossPixCanvas.instance.keyPressed(RIGHT);
    waitFor(() -> (Integer)get("GameState", "cursorX") >= 3);
    CrossPixCanvas.instance.keyReleased(RIGHT);
    // One cell too many is not the picture; emptying it again wins.
    moveTo(0, 0);
    press(SELECT);
    solve();
    // Screen 2 is the untimed board that openPuzzle waits for, so the extra cell has kept the
    // board from being taken as the picture.
    assertEquals(2, GameState.screen);
    moveTo(0, 0);
    press(SELECT);
    assertTrue(GameState.hasWon);
    assertEquals(6, GameState.screen);
    // An untimed win stores 1022 in the level's state and gives one star, while the timed test
    // below expects 2046 and two stars.
    assertEquals(1022, GameState.levelState[16]);
    assertEquals(1, GameState.bestStars[16]);
    int best = GameState.bestTimes[16];
    assertTrue(best > 0 && best < 9999);
    press(SELECT);
    assertEquals(15, CrossPixCanvas.state);
    press(SELECT);
    // A solved picture's list entry ends with " *".
    assertTrue(CrossPixCanvas.levelSelectMenu.items[15].endsWith(" *"));
    press(BACK);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.mainMenu);
    // The second start has fresh static fields, so only the record-store files carry the level
    // state and best time over, and initSession is invoked before they are read.
    ClassLoader second = restart();
    second.loadClass("Platform").getMethod("initSession").invoke(null);
    assertEquals((short)1022, ((short[])get(second, "GameState", "levelState"))[16]);
    assertEquals(best, ((int[])get(second, "GameState", "bestTimes"))[16]);
  }

  @Test
  public void timedGameCountsDownGivesTwoStarsAndIsLostAtZero() throws Exception {
    // A best time of 1 cannot be beaten, so after the win it must still be 1 while the stars rise
    // to 2.
    GameState.bestTimes[7] = 1;
    openPuzzle(10, true);
    assertEquals(1, GameState.mode);
    // Time in the puzzle's menu does not count.
    press(BACK);
    long start = GameState.gameStart;
    // After more than 300 ms in the menu, resuming must move gameStart forward by at least that
    // much, which keeps paused time out of the clock.
    poll(() -> System.currentTimeMillis() - GameState.pauseStart > 300);
    choose(33);
    assertTrue(GameState.gameStart - start >= 300);
    solve();
    assertTrue(GameState.hasWon);
    assertEquals(2046, GameState.levelState[7]);
    assertEquals(2, GameState.bestStars[7]);
    assertEquals(1, GameState.bestTimes[7]);
    press(SELECT);
    press(SELECT);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.levelSelectMenu);
    press(BACK);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.mainMenu);
    openPuzzle(1, true);
    // Moving gameStart back by the whole limit runs the clock out at once, so the following frames
    // should end the game as lost on screen 6.
    GameState.gameStart -= GameState.TIME_LIMIT;
    waitFor(() -> GameState.screen == 6);
    assertTrue(GameState.hasLost);
    press(SELECT);
    toMainMenuFromHub();
  }

  @Test
  public void hubMenuResumesOrLeadsToOptionsHintsAndMainMenu() throws Exception {
    choose(4);
    press(BACK);
    assertSame(CrossPixCanvas.hubMenu, CrossPixCanvas.currentMenu);
    choose(33);
    assertEquals(15, CrossPixCanvas.state);
    press(BACK);
    choose(6);
    press(BACK);
    assertSame(CrossPixCanvas.hubMenu, CrossPixCanvas.currentMenu);
    choose(7);
    press(BACK);
    assertSame(CrossPixCanvas.hubMenu, CrossPixCanvas.currentMenu);
    choose(2);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.mainMenu);
  }

  @Test
  public void puzzleMenuResumesLeavesTimeOutAndAsksBeforeQuitting() throws Exception {
    openPuzzle(2, false);
    press(BACK);
    assertSame(CrossPixCanvas.levelMenu, CrossPixCanvas.currentMenu);
    long start = GameState.untimedStart;
    poll(() -> System.currentTimeMillis() - GameState.pauseStart > 300);
    choose(33);
    // untimedStart moves forward by the paused time, as gameStart does in a timed game, and timing
    // is on again after resuming.
    assertTrue(GameState.untimedStart - start >= 300);
    assertTrue(GameState.timing);
    press(BACK);
    choose(6);
    press(BACK);
    choose(40);
    assertSame(CrossPixCanvas.quitMenu, CrossPixCanvas.currentMenu);
    // SELECT on the quit question's default item goes back to the puzzle menu, while UP then
    // SELECT below leaves for the hub.
    press(SELECT);
    assertSame(CrossPixCanvas.levelMenu, CrossPixCanvas.currentMenu);
    choose(40);
    press(UP, SELECT);
    waitFor(() -> CrossPixCanvas.state == 15);
    toMainMenuFromHub();
  }

  @Test
  public void resetProgressClearsMarksBestTimesAndStars() throws Exception {
    // Marks set straight into GameState make picture 0 look solved, and the reset must clear all
    // of them, so their sum must be zero.
    GameState.levelState[0] = 1022;
    GameState.bestTimes[0] = 42;
    GameState.bestStars[0] = 2;
    choose(6);
    choose(52);
    // UP then SELECT confirms the reset question, as it does the quit question.
    press(UP, SELECT);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.mainMenu);
    assertEquals(0, GameState.levelState[0] + GameState.bestTimes[0] + GameState.bestStars[0]);
    choose(4);
    press(SELECT);
    assertFalse(CrossPixCanvas.levelSelectMenu.items[0].endsWith(" *"));
    press(BACK);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.mainMenu);
  }

  @Test
  public void clueRunsAndTimeFormat() {
    // Bit c of a row is column c.
    short rows[] = { 0x1B, 0x00, 0x19, 0x1F, 0x01 };
    // Row 0 is 0x1B, with bits 0, 1, 3 and 4 set, so it gives runs of 2 and 2. Column 0 has bits
    // 1, 0, 1, 1, 1 down the rows, so it gives runs of 1 and 3.
    assertArrayEquals(new int[] { 2, 2 }, GameState.clueRuns(rows, 0, false));
    assertArrayEquals(new int[0], GameState.clueRuns(rows, 1, false));
    assertArrayEquals(new int[] { 1, 3 }, GameState.clueRuns(rows, 0, true));
    assertArrayEquals(new int[] { 1 }, GameState.clueRuns(rows, 2, true));
    // 65999 ms makes 65 whole seconds, the fraction dropped, shown as 1 minute with two-digit
    // seconds.
    assertEquals("1:05", GameState.formatTime(65999));
  }
}
