/*
 * Starts the game with the multi-language property set and checks that the language list comes
 * first. It then checks that a second start, in a class loader of its own, reads back the saved
 * answers and opens the main menu straight away.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MultiLangTest extends Phone {

  @BeforeClass
  public static void startGame() throws Exception {
    start("ms-multiLang: 1");
  }

  @Test
  public void languageMenuComesFirstAndTheNextStartRemembersIt() throws Exception {
    Menu languages = CrossPixCanvas.currentMenu;
    assertEquals(" ", languages.title);
    assertEquals("English", languages.items[0]);
    // Choosing item 0 leads on to the sound question, where SELECT answers No.
    press(SELECT);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.startMenu);
    press(SELECT);
    waitFor(() -> CrossPixCanvas.state == 2);
    // Started again, the game skips the language menu and the sound question and keeps No.
    ClassLoader second = restart("ms-multiLang: 1");
    assertSame(get(second, "CrossPixCanvas", "mainMenu"), get(second, "CrossPixCanvas", "currentMenu"));
    assertEquals(false, get(second, "CrossPixCanvas", "sfxEnabled"));
  }
}
