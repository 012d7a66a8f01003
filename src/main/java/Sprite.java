import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One frame of a sprite set: a region of a shared image. The ten values from the frame table are
 * the draw offset x and y, the region x, y, width and height in the image, and a box x, y, width
 * and height around the frame.
 */
public class Sprite
{
  private Image image;
  private short[] data = new short[10];
  public int frameHeight;
  
  public Sprite(Image image)
  {
    this.image = image;
  }
  
  /**
   * Copies the ten values, since the caller reuses its array for every frame.
   */
  public void setData(short[] values)
  {
    System.arraycopy(values, 0, this.data, 0, 10);
    // Field 5, the region height.
    this.frameHeight = this.data[5];
  }
  
  /**
   * Draws the region with its top left corner at (x, y) plus the offset; flags is a MIDP sprite
   * transform.
   */
  public void draw(Graphics g, int x, int y, int flags)
  {
    // A frame with no width or no height draws nothing.
    if ((this.data[4] > 0) && (this.data[5] > 0)) {
      // Anchor 20 is TOP | LEFT, at the offset from (x, y).
      g.drawRegion(this.image, this.data[2], this.data[3], this.data[4], this.data[5], flags, x + this.data[0], y + this.data[1], 20);
    }
  }
  
}
