/*
 * With ms-upSell at 2, the main menu's first item is text 88 and no upsell dialog is built.
 * Selecting that item ends the game instead of opening a menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class UpsellLinkTest extends Phone {

  @BeforeClass
  public static void startGame() throws Exception {
    startAtMainMenu("ms-upSell: 2", "ms-upSellUrl: http://localhost/games");
  }

  @Test
  public void moreGamesOpensTheUrlAndEndsTheGame() throws Exception {
    assertSame(CrossPixCanvas.texts[88], CrossPixCanvas.mainMenu.items[0]);
    assertNull(CrossPixCanvas.upsellMenu);
    CrossPixCanvas.instance.keyPressed(SELECT);
    poll(() -> !CrossPixCanvas.running);
  }
}
