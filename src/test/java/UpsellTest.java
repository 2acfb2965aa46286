/*
 * With ms-upSell at 1, text 88 opens a dialog whose lines together name the configured URL. With
 * ms-skPos at 1, the left soft-key icon is drawn on the other side of the screen.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class UpsellTest extends Phone {

  @BeforeClass
  public static void startGame() throws Exception {
    startAtMainMenu("ms-upSell: 1", "ms-upSellUrl: http://localhost/games", "ms-skPos: 1");
  }

  @Test
  public void moreGamesOpensDialogNamingTheUrl() throws Exception {
    choose(88);
    Menu dialog = CrossPixCanvas.currentMenu;
    assertSame(CrossPixCanvas.upsellMenu, dialog);
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < dialog.count(); i++) text.append(dialog.items[i]);
    assertTrue(text.toString(), text.toString().contains("http://localhost/games"));
    press(BACK);
    waitFor(() -> CrossPixCanvas.currentMenu == CrossPixCanvas.mainMenu);
  }

  @Test
  public void softKeyIconsAreMirrored() throws Exception {
    // Near the right edge the left soft-key icon leaves white, while the middle of the bottom row
    // stays 0xc0c0c0.
    assertEquals(0xffffff, softKeyPixel(BaseCanvas.screenWidth - 3));
    assertEquals(0xc0c0c0, softKeyPixel(BaseCanvas.screenWidth / 2));
  }
}
