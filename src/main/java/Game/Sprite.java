package Game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Copies share image and tables but keep their own animation, frame and tick.
 */
public final class Sprite {
  // sprite data, shorts:
  // antal animationer, og for hver: antal billeder, og for hvert billede FRAME_SIZE værdier
  // (kilde x, y, bredde, højde, forskydning x, y, ramme venstre, top, højre, bund,
  //  sigte venstre, top, højre, bund, fastgørelse x, y, varighed i tik);
  // antal regioner, og for hver: kilde x, y, bredde, højde, forskydning x, y
  private static final int FRAME_SIZE = 17;
  
  private Image image;
  private short[][] frames;
  private short[] regions;
  private int base; // aktuelle billede i frames[ animation ]
  private int tick;
  private int regionSourceX;
  private int regionSourceY;
  
  public int animation;
  public int frame;
  public int frameCount;
  public boolean looping = true;
  public int transform;
  
  // aktuelle billede
  public int frameWidth;
  public int frameHeight;
  public int boundsX;
  public int boundsY;
  public int attachX;
  public int attachY;
  
  // aktuelle region
  public int regionX;
  public int regionY;
  public int regionWidth;
  public int regionHeight;
  
  public Sprite( int imageId, int dataId ) {
    image = GameScreen.loadImage( imageId );
    try {
      DataInputStream in = GameScreen.openStreamById( dataId );
      // Shorts are read in the order given above. A short file throws EOFException, reported as a
      // RuntimeException.
      frames = new short[ in.readShort() ][];
      for ( int a = 0; a < frames.length; a++ ) {
        frames[ a ] = new short[ in.readShort() * FRAME_SIZE ];
        for ( int i = 0; i < frames[ a ].length; i++ ) frames[ a ][ i ] = in.readShort();
      }
      // Each region is 6 shorts.
      regions = new short[ in.readShort() * 6 ];
      for ( int i = 0; i < regions.length; i++ ) regions[ i ] = in.readShort();
      in.close();
    } catch ( Exception ex ) {
      throw new RuntimeException( "Unable to load: " + ex );
    }
    setAnimation( 0 );
    // With no regions, the region fields stay 0 and selectRegion must not be called.
    if ( regions.length > 0 ) selectRegion( 0 );
  }
  
  private Sprite( Sprite other ) {
    image = other.image;
    frames = other.frames;
    regions = other.regions;
    // The copy starts at animation 0, frame 0, looping and untransformed. Region fields are not
    // taken over, so selectRegion is needed on the copy.
    setAnimation( 0 );
  }
  
  public Sprite copy() {
    return new Sprite( this );
  }
  
  public void setAnimation( int a ) {
    animation = a;
    // Frame count is the array length / 17.
    frameCount = frames[ a ].length / FRAME_SIZE;
    setFrame( 0 );
  }
  
  public void setFrame( int f ) {
    frame = f;
    // Tick restarts, so a new frame shows for its full duration.
    tick = 0;
    // Frame f starts at f * 17: frame 2 starts at 34, and its duration sits at 50.
    base = f * FRAME_SIZE;
    short[] data = frames[ animation ];
    frameWidth = data[ base + 2 ];
    frameHeight = data[ base + 3 ];
    boundsX = data[ base + 4 ];
    boundsY = data[ base + 5 ];
    attachX = data[ base + 14 ];
    attachY = data[ base + 15 ];
  }
  
  // et tik frem, true når animationen er slut
  public boolean animate() {
    // A duration of 3 moves to the next frame on the third call. A duration of 0 or 1 moves on
    // every call.
    if ( ++tick < frames[ animation ][ base + 16 ] ) return false;
    if ( frame + 1 < frameCount ) {
      setFrame( frame + 1 );
      return false;
    }
    if ( looping ) {
      setFrame( 0 );
    } else {
      // Without looping, the sprite stays on the last frame. Tick goes back one, so every further
      // call returns true again.
      tick--;
    }
    return true;
  }
  
  /**
   * Offsets 6-9 are the hit box and 10-13 the aim box, both relative to the position.
   */
  public int hitLeft() {
    return frames[ animation ][ base + 6 ];
  }
  
  public int hitTop() {
    return frames[ animation ][ base + 7 ];
  }
  
  public int hitRight() {
    return frames[ animation ][ base + 8 ];
  }
  
  public int hitBottom() {
    return frames[ animation ][ base + 9 ];
  }
  
  public int boxLeft() {
    return frames[ animation ][ base + 10 ];
  }
  
  public int boxTop() {
    return frames[ animation ][ base + 11 ];
  }
  
  public int boxRight() {
    return frames[ animation ][ base + 12 ];
  }
  
  public int boxBottom() {
    return frames[ animation ][ base + 13 ];
  }
  
  // tegner billedet forskudt fra x, y; spejlet når transform er 2
  public void draw( Graphics g, int x, int y ) {
    short[] data = frames[ animation ];
    if ( transform == 2 ) {
      // The sprite is mirrored about column x: x 100, boundsX 5, width 20 draws at 76-95 instead
      // of 105-124.
      x = x - boundsX - frameWidth + 1;
    } else {
      x += boundsX;
    }
    // Anchor 0 acts as TOP | LEFT.
    ImageBlitter.drawRegion( g, image, data[ base ], data[ base + 1 ], frameWidth, frameHeight, transform, x, y + boundsY, 0 );
  }
  
  public void selectRegion( int r ) {
    // Region r starts at r * 6.
    r *= 6;
    regionSourceX = regions[ r ];
    regionSourceY = regions[ r + 1 ];
    regionWidth = regions[ r + 2 ];
    regionHeight = regions[ r + 3 ];
    regionX = regions[ r + 4 ];
    regionY = regions[ r + 5 ];
  }
  
  public void drawRegion( Graphics g, int x, int y ) {
    // Drawn unmirrored at x, y. regionX and regionY are not applied here.
    ImageBlitter.drawRegion( g, image, regionSourceX, regionSourceY, regionWidth, regionHeight, 0, x, y, 0 );
  }
}
