import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame of a PNG image. draw clips to the frame, so the caller resets the clip afterwards.
 */
public final class Sprite {

  public short width;
  public short height;
  private Image image;
  private int frameX;
  private int frameY;

  public Sprite(byte png[]) {
    image = Image.createImage(png, 0, png.length);
    width = (short)image.getWidth();
    height = (short)image.getHeight();
  }

  private Sprite(Image image, int frameX, int frameY, int width, int height) {
    this.image = image;
    this.frameX = frameX;
    this.frameY = frameY;
    this.width = (short)width;
    this.height = (short)height;
  }

  public void draw(Graphics g, int x, int y) {
    g.setClip(x, y, width, height);
    // The whole image is drawn shifted by the frame's offset, and the clip shows only the frame.
    g.drawImage(image, x - frameX, y - frameY, Graphics.TOP | Graphics.LEFT);
  }

  /** Cuts the image into count frames side by side. */
  public Sprite[] split(int count) {
    // Each frame takes width / count pixels, and leftover pixels on the right are dropped.
    return resize(width / count, height);
  }

  /** Cuts the image into frames of frameWidth x frameHeight, row by row. */
  public Sprite[] resize(int frameWidth, int frameHeight) {
    int columns = width / frameWidth;
    Sprite frames[] = new Sprite[columns * (height / frameHeight)];
    for (int i = 0; i < frames.length; i++)
      frames[i] = new Sprite(image, frameX + i % columns * frameWidth, frameY + i / columns * frameHeight, frameWidth, frameHeight);
    return frames;
  }
}
