/*
 * Drives the running game through the Phone helpers, pressing keys and waiting for state changes.
 * It checks options, dialogs, list scrolling, pause and text wrapping against the game's static
 * fields. All tests share one game, started once.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Each test starts and ends at the main menu. */
public class MenusTest extends Phone {

  @BeforeClass
  public static void startGame() throws Exception {
    startAtMainMenu();
  }

  @Test
  public void optionsToggleSoundAndVibrationAndSaveSoundOnLeaving() throws Exception {
    choose(6);
    Menu options = CrossPixCanvas.optionsMenu;
    String texts[] = CrossPixCanvas.texts;
    assertSame(texts[49], options.items[0]);
    // Select on the first item flips its label from text 49 to 48, turns sound on and queues sound
    // 7, the chime that plays once.
    press(SELECT);
    assertSame(texts[48], options.items[0]);
    assertTrue(CrossPixCanvas.sfxEnabled);
    assertEquals(7, CrossPixCanvas.queuedSoundId);
    press(DOWN, SELECT);
    assertSame(texts[51], options.items[1]);
    assertFalse(CrossPixCanvas.vibrationEnabled);
    press(SELECT);
    assertTrue(CrossPixCanvas.vibrationEnabled);
    press(BACK);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.mainMenu);
    // Clearing the flag in memory and then reloading slot 2 shows that leaving the options wrote
    // the sound setting.
    CrossPixCanvas.sfxEnabled = false;
    CrossPixCanvas.loadSaveData(2);
    assertTrue(CrossPixCanvas.sfxEnabled);
  }

  @Test
  public void optionsLanguageAndResetProgress() throws Exception {
    choose(6);
    choose(54);
    assertEquals(" ", CrossPixCanvas.currentMenu.title);
    press(SELECT);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.optionsMenu);
    choose(52);
    assertSame(CrossPixCanvas.resetMenu, CrossPixCanvas.currentMenu);
    // The reset menu opens on its second item, and selecting that item returns to the options.
    assertEquals(1, CrossPixCanvas.resetMenu.selected);
    press(SELECT);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.optionsMenu);
    choose(52);
    // UP moves to the first item, whose choice lands on the main menu with statusText, read by
    // reflection, set to text 39.
    press(UP, SELECT);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.mainMenu);
    assertSame(CrossPixCanvas.texts[39], get("CrossPixCanvas", "statusText"));
  }

  @Test
  public void hintsOpenDialogsThatScroll() throws Exception {
    choose(7);
    choose(105);
    Menu dialog = CrossPixCanvas.currentMenu;
    assertEquals(2, dialog.style);
    // This text is longer than 11 lines, so it scrolls one line a key press; the shorter one below
    // does not move.
    assertTrue(dialog.count() > 11);
    press(DOWN, DOWN);
    assertEquals(2, dialog.selected);
    press(UP);
    assertEquals(1, dialog.selected);
    press(BACK);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.hintMenu);
    // A text shorter than a page does not scroll.
    choose(106);
    Menu shortDialog = CrossPixCanvas.currentMenu;
    assertTrue(shortDialog.count() < 11);
    press(DOWN);
    assertEquals(0, shortDialog.selected);
    press(BACK, BACK);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.mainMenu);
  }

  @Test
  public void menusWrapAndLongListsScroll() throws Exception {
    press(UP);
    // The main menu wraps: UP from item 0 goes to item 4, the last of five, and DOWN goes back to
    // 0.
    assertEquals(4, CrossPixCanvas.mainMenu.selected);
    press(DOWN);
    assertEquals(0, CrossPixCanvas.mainMenu.selected);
    choose(4);
    waitFor(() -> CrossPixCanvas.state == 15);
    press(SELECT);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.levelSelectMenu);
    // Six of the 17 pictures show, the selected one in the middle where it can be.
    assertEquals(6, get("CrossPixCanvas", "lastVisible"));
    press(DOWN, DOWN, DOWN, DOWN);
    assertEquals(1, get("CrossPixCanvas", "firstVisible"));
    // Five UPs from row 4 reach row 0 and wrap to row 16. The window then covers rows 11 to 16,
    // with lastVisible one past the last row shown.
    press(UP, UP, UP, UP, UP);
    assertEquals(16, CrossPixCanvas.levelSelectMenu.selected);
    assertEquals(11, get("CrossPixCanvas", "firstVisible"));
    assertEquals(17, get("CrossPixCanvas", "lastVisible"));
    press(BACK);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.mainMenu);
  }

  @Test
  public void softKeyIconsShowAtTheirPlaces() throws Exception {
    assertEquals(0xc0c0c0, softKeyPixel(BaseCanvas.screenWidth - 3));
  }

  @Test
  public void pauseShowsPauseScreenAndAnyKeyResumes() throws Exception {
    pause();
    waitFor(() -> CrossPixCanvas.state == 4);
    // Any key leaves the pause screen (state 4) for the main menu (state 10).
    press(LEFT);
    waitFor(() -> CrossPixCanvas.state == 10);
    assertSame(CrossPixCanvas.mainMenu, CrossPixCanvas.currentMenu);
  }

  @Test
  public void wrapTextBreaksAtSpacesAndNewlinesAndCutsLongWords() throws Exception {
    // The width fits "aaaa bbbb" exactly, so "cc" starts a new line and the newline puts "dd" on a
    // line of its own.
    int width = TextDrawer.measure(1, "aaaa bbbb");
    assertArrayEquals(new String[] { "aaaa bbbb", "cc", "dd" }, CrossPixCanvas.wrapText("aaaa bbbb cc\ndd", width, 1));
    String lines[] = CrossPixCanvas.wrapText("abcdefghijklmnopqrstuvwxyz", width, 1);
    assertTrue(lines.length > 1);
    assertTrue(TextDrawer.measure(1, lines[0]) <= width);
    // A word too long for a line is cut into pieces, each within the width, that join back into
    // the word; the check allows up to three pieces.
    assertEquals("abcdefghijklmnopqrstuvwxyz", lines[0] + lines[1] + (lines.length > 2 ? lines[2] : ""));
  }
}
