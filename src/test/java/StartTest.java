import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest extends Phone {

  @BeforeClass
  public static void startGame() throws Exception {
    start();
  }

  @Test
  public void startAsksForSoundShowsSplashAndWipesIntoMainMenu() throws Exception {
    assertSame(CrossPixCanvas.startMenu, CrossPixCanvas.currentMenu);
    // Item 1 is preselected, so SELECT answers No.
    assertEquals(1, CrossPixCanvas.startMenu.selected);
    press(SELECT);
    waitFor(() -> CrossPixCanvas.state == 2);
    // The answer No is stored in slot 2.
    CrossPixCanvas.sfxEnabled = true;
    // Setting the flag to true first shows that the false comes from slot 2.
    CrossPixCanvas.loadSaveData(2);
    assertFalse(CrossPixCanvas.sfxEnabled);
    // Two seconds later the splash wipes into the main menu.
    waitFor(() -> CrossPixCanvas.state == 10);
    assertTrue(CrossPixCanvas.particlesActive);
    String texts[] = CrossPixCanvas.texts;
    assertArrayEquals(new String[] { texts[4], texts[12], texts[6], texts[7], texts[9] }, CrossPixCanvas.mainMenu.items);
    waitFor(() -> !CrossPixCanvas.particlesActive);
  }

  @Test
  public void thenExitEndsTheGameAndANewStartKeepsVibrationAndCountsTheLaunch() throws Exception {
    choose(6);
    // DOWN and SELECT in the options turn vibration off, which the restart below reads back as
    // false.
    press(DOWN, SELECT, BACK);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.mainMenu);
    // The launch count is read before exiting, and the restart must add exactly one to it.
    final int launches = (Integer)get("CrossPixCanvas", "launchCount");
    while (CrossPixCanvas.mainMenu.items[CrossPixCanvas.mainMenu.selected] != CrossPixCanvas.texts[9]) press(DOWN);
    // The loop ends, so no frame follows: the phone's launcher takes the MIDlet's place.
    CrossPixCanvas.instance.keyPressed(SELECT);
    poll(() -> MIDletBridge.getCurrentMIDlet() != CrossPixCanvas.midlet);
    assertFalse(CrossPixCanvas.running);
    ClassLoader second = restart();
    assertEquals(false, get(second, "CrossPixCanvas", "vibrationEnabled"));
    assertEquals(launches + 1, get(second, "CrossPixCanvas", "launchCount"));
  }
}
