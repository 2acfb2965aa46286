/*
 * Builds six fonts from the lcdui system fonts and draws or measures text with them, each font in
 * a fixed colour.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's six fonts, each with its own colour: 0 large bold, 1 medium for menus and dialogs,
 * 2 to 5 small and its variants.
 */
public final class TextDrawer {

  public static int heights[] = new int[6];
  private static Font fonts[] = new Font[6];
  /**
   * For each font: its style, its size and its RGB colour.
   */
  private static final int faces[][] = {
    { Font.STYLE_BOLD, Font.SIZE_LARGE, 0xffffff },
    { Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 0xffffff },
    { Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xffffff },
    { Font.STYLE_BOLD, Font.SIZE_SMALL, 0xffd000 },
    { Font.STYLE_PLAIN, Font.SIZE_SMALL, 0xa0a0a0 },
    { Font.STYLE_BOLD, Font.SIZE_SMALL, 0x000000 }
  };

  /**
   * Must run before any use of drawText, measure or heights, because the fonts start out empty.
   */
  public static void init() {
    for (int i = 0; i < fonts.length; i++)
      loadFont(i);
  }

  public static void loadFont(int font) {
    fonts[font] = Font.getFont(Font.FACE_PROPORTIONAL, faces[font][0], faces[font][1]);
    // Line height in pixels, which callers use to space lines.
    heights[font] = fonts[font].getHeight();
  }

  public static void drawText(int font, Graphics g, String text, int x, int y, int anchor) {
    g.setFont(fonts[font]);
    // The colour is set on every call, so no earlier colour carries over.
    g.setColor(faces[font][2]);
    g.drawString(text, x, y, anchor);
  }

  public static int measure(int font, String text) {
    return fonts[font].stringWidth(text);
  }
}
