/*
 * Passes a region draw straight to Graphics.drawRegion, with the source rectangle, transform,
 * target point and anchor unchanged.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBlitter {
  // tegner en del af billedet
  public static void drawRegion( Graphics g, Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor ) {
    g.drawRegion( image, sx, sy, w, h, transform, x, y, anchor );
  }
}
