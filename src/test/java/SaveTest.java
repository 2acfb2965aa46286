/*
 * Saves, continues and clears games by keys on one game started at the main menu, reading the
 * board and flags from GameState. A saved game is continued both in this game and in a second
 * start in its own class loader, which pressIn and reflection drive. Also covers the two cheat
 * codes, the paged help and the pause menu over it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends at the main menu. */
public class SaveTest extends Phone {

  @BeforeClass
  public static void startGame() throws Exception {
    startAtMainMenu();
  }

  static short[] board(ClassLoader loader) throws Exception {
    return (short[])get(loader, "GameState", "board");
  }

  /** Saves the puzzle being played with two cells filled, and returns its board. */
  static short[] fillTwoCellsAndSave() throws Exception {
    press(SELECT);
    moveTo(2, 1);
    press(SELECT);
    // Playing for more than 300 ms lets the caller check that the saved play time is at least 300.
    poll(() -> System.currentTimeMillis() - GameState.untimedStart > 300);
    press(BACK);
    choose(35);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.mainMenu);
    // After saving, the main menu shows status text 38 and its first item turns from text 4 into
    // text 14, which the tests choose to continue.
    assertSame(CrossPixCanvas.texts[38], get("CrossPixCanvas", "statusText"));
    assertSame(CrossPixCanvas.texts[14], CrossPixCanvas.mainMenu.items[0]);
    // The clone keeps the saved board apart from the live array that later play changes.
    return board(Phone.class.getClassLoader()).clone();
  }

  static void quitPuzzle() throws Exception {
    press(BACK);
    choose(40);
    press(UP, SELECT);
    toMainMenuFromHub();
  }

  @Test
  public void saveAndQuitThenContinueTheSameGame() throws Exception {
    openPuzzle(2, false);
    short saved[] = fillTwoCellsAndSave();
    int played = GameState.playTime;
    assertTrue(played >= 300);
    GameState.markX = GameState.markY = new short[0];
    choose(14);
    assertEquals(2, GameState.screen);
    assertEquals(1, GameState.currentLevel);
    assertArrayEquals(saved, board(Phone.class.getClassLoader()));
    // Continuing sets untimedStart back by the saved play time, so the clock goes on from where it
    // stopped.
    assertTrue(System.currentTimeMillis() - GameState.untimedStart >= played);
    // Loading slot 3 again shows that continuing has used up the save.
    CrossPixCanvas.loadSaveData(3);
    assertFalse(GameState.hasSavedGame);
    quitPuzzle();
    // Once the puzzle is quit, the first item is text 4 again.
    assertSame(CrossPixCanvas.texts[4], CrossPixCanvas.mainMenu.items[0]);
  }

  static void pressIn(ClassLoader loader, int keyCode) throws Exception {
    Object canvas = get(loader, "CrossPixCanvas", "instance");
    canvas.getClass().getMethod("keyPressed", int.class).invoke(canvas, keyCode);
    canvas.getClass().getMethod("keyReleased", int.class).invoke(canvas, keyCode);
    // This waits until all of the second game's pressedKeys are zero, not for one key's bit and a
    // frame as press does.
    poll(() -> (Integer)get(loader, "CrossPixCanvas", "pressedKeys") == 0);
  }

  @Test
  public void aSavedGameContinuesAfterARestart() throws Exception {
    openPuzzle(10, true);
    short saved[] = fillTwoCellsAndSave();
    ClassLoader second = restart();
    // These are the same steps as startAtMainMenu, followed by SELECT on the first item, which is
    // text 14.
    pressIn(second, SELECT);
    poll(() -> (Integer)get(second, "CrossPixCanvas", "state") == 2);
    pressIn(second, SELECT);
    poll(() -> get(second, "CrossPixCanvas", "currentMenu") == get(second, "CrossPixCanvas", "mainMenu"));
    pressIn(second, SELECT);
    poll(() -> (Integer)get(second, "GameState", "screen") == 7);
    assertEquals(7, get(second, "GameState", "currentLevel"));
    assertEquals(1, get(second, "GameState", "mode"));
    assertArrayEquals(saved, board(second));
    // The second start has taken the saved game, so Continue here opens the hub.
    choose(14);
    toMainMenuFromHub();
  }

  @Test
  public void cheatCodesWinThePuzzleOrSolveAllPictures() throws Exception {
    openPuzzle(3, false);
    GameState.hasSavedGame = true;
    // A saved game is stored in slot 3 first, so the win can be seen clearing it.
    CrossPixCanvas.saveData(3);
    // type passes each digit's char value, such as 52 for '4', as the key code.
    type("47853");
    waitFor(() -> GameState.hasWon);
    assertArrayEquals(GameState.clues, board(Phone.class.getClassLoader()));
    // A win clears the saved game.
    CrossPixCanvas.loadSaveData(3);
    assertFalse(GameState.hasSavedGame);
    press(SELECT);
    toMainMenuFromHub();
    openPuzzle(4, false);
    type("47823");
    // Zeroing levelState in memory and then reloading slot 5 shows that the second code wrote all
    // 17 solved pictures to the store.
    java.util.Arrays.fill(GameState.levelState, (short)0);
    CrossPixCanvas.loadSaveData(5);
    for (int level = 0; level < 17; level++) assertTrue(GameState.isSolved(level));
    quitPuzzle();
  }

  @Test
  public void mainMenuHelpPagesThenPauseMenuResumesRestartsOrLeaves() throws Exception {
    choose(12);
    Menu panel = GameState.pendingDialog;
    assertSame(CrossPixCanvas.texts[12], panel.title);
    int pages = 0;
    while (GameState.pendingDialog != null) {
      // Each SELECT turns a page of five items, so the panel's selected index goes 0, 5, 10 and so
      // on.
      assertEquals(5 * pages++, panel.selected);
      press(SELECT);
    }
    // The page count is the item count rounded up to fives, so 12 items take 3 pages.
    assertEquals((panel.count() + 4) / 5, pages);
    assertSame(CrossPixCanvas.mainMenu, CrossPixCanvas.currentMenu);
    assertFalse(GameState.panelOpen);
    choose(12);
    press(SELECT, BACK);
    assertSame(CrossPixCanvas.pauseMenu, CrossPixCanvas.currentMenu);
    choose(33);
    // SELECT turned one page before BACK, so text 33 resumes at item 5, while text 34 starts again
    // at item 0.
    assertEquals(5, GameState.pendingDialog.selected);
    press(BACK);
    choose(34);
    assertEquals(0, GameState.pendingDialog.selected);
    press(BACK);
    choose(2);
    assertNull(GameState.pendingDialog);
    assertFalse(GameState.panelOpen);
    assertSame(CrossPixCanvas.mainMenu, CrossPixCanvas.currentMenu);
  }

  @Test
  public void helpDuringAPuzzleReturnsToIt() throws Exception {
    openPuzzle(0, false);
    press(BACK);
    choose(34);
    assertNotNull(GameState.pendingDialog);
    // Help stops the puzzle's clock, and passing the last page starts it again.
    assertFalse(GameState.timing);
    while (GameState.pendingDialog != null) press(SELECT);
    assertEquals(100, CrossPixCanvas.state);
    assertTrue(GameState.timing);
    press(SELECT);
    // The next SELECT lands on the board and makes one move.
    assertEquals(1, GameState.moveIndex);
    quitPuzzle();
  }
}
