import javax.microedition.lcdui.Graphics;

/**
 * One square of the splash wipe. Kind 3, the only kind, is a black square of side size centred on
 * x, y: it waits while delay counts down by speed each update, then shrinks a pixel an update and
 * leaves state 1 at size 0.
 */
public final class Particle {

  public int state;
  private int x;
  private int y;
  private int size;
  private int speed;
  private int delay;

  public void spawn(int x, int y, byte kind, int size, int speed, int delay) {
    this.x = x;
    this.y = y;
    this.size = size;
    this.speed = speed;
    this.delay = delay;
    state = 1;
  }

  public void update() {
    if (state != 1) return;
    // Delay 10 at speed 3 waits four updates (7, 4, 1, -2) before the square starts to shrink one
    // pixel an update.
    if (delay > 0) delay -= speed;
    else if (--size <= 0) state = 0;
  }

  public void draw(Graphics g) {
    if (state != 1) return;
    g.setColor(0);
    // size >> 1 keeps the square centred on x, y.
    g.fillRect(x - (size >> 1), y - (size >> 1), size, size);
  }
}
