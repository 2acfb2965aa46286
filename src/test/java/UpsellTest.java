import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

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
    Image screen = Image.createImage(BaseCanvas.screenWidth, BaseCanvas.screenHeight);
    CrossPixCanvas.drawSoftKeys(screen.getGraphics(), 1);
    int pixel[] = new int[1];
    screen.getRGB(pixel, 0, 1, BaseCanvas.screenWidth - 3, BaseCanvas.screenHeight - 3, 1, 1);
    assertNotEquals(0xc0c0c0, pixel[0] & 0xffffff);
    screen.getRGB(pixel, 0, 1, BaseCanvas.screenWidth / 2, BaseCanvas.screenHeight - 3, 1, 1);
    assertEquals(0xc0c0c0, pixel[0] & 0xffffff);
  }
}
