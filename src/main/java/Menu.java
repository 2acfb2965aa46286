/**
 * A menu, or with style 2 a text dialog whose selected is its top line. Style 0 is a top-level
 * menu and style 1 one with a back target.
 */
public final class Menu {

  public static int originX;
  public static int originY;
  public String title;
  public String items[];
  /**
   * Holds the numbers 0 to 2, not the digits '0' to '2'.
   */
  public char style;
  public int selected;
  public Menu parent;
  public Menu altMenu;
  public int font = 1;
  public boolean boxed = true;
  public boolean showLogo = true;
  public boolean compact;
  public boolean centered;
  public String descLines[];
  public int action = -1;

  public Menu(String title, String items[], char style) {
    this.title = title;
    this.items = items;
    this.style = style;
  }

  public int count() {
    return items.length;
  }

  public void setLabel(String label) {
    // Writes into items itself, so the array the menu was built with changes too.
    items[selected] = label;
  }
}
