/*
 * Abstract game canvas that runs a fixed-rate loop on its own thread and passes the platform's
 * paint, key, hide and resize callbacks to abstract hooks. The constructor stores itself and the
 * MIDlet in statics, so the most recently constructed canvas is the one reached through canvas.
 * Each loop pass calls updateGame, then repaints, waits for paintGame through serviceRepaints, and
 * sleeps out the rest of the frame.
 */
package Game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public abstract class BaseCanvas extends Canvas implements Runnable {
  // spillets lærred
  public static BaseCanvas canvas;
  private static Rambo owner;
  
  // spil løkke, 15 billeder i sekundet
  private static final int FRAME_TIME = 66;
  /**
   * volatile so that a stop call from another thread is seen by the loop thread's while check.
   */
  private volatile boolean running;
  private Thread loop;
  
  public BaseCanvas( Rambo m ) {
    canvas = this;
    owner = m;
  }
  
  public abstract void updateGame();
  
  public abstract void paintGame( Graphics g );
  
  public abstract void onKeyPressed( int keyCode );
  
  public abstract void onKeyReleased( int keyCode );
  
  public abstract void onHideNotify();
  
  public abstract void setSize( int w, int h );
  
  public final void start() {
    // A start while a loop thread is already set does nothing.
    if ( loop != null ) return;
    running = true;
    loop = new Thread( this );
    loop.start();
  }
  
  public final void stop() {
    running = false;
    // The loop thread finishes its current pass and exits at the next running check.
    loop = null;
  }
  
  public final void run() {
    while ( running ) {
      long start = System.currentTimeMillis();
      updateGame();
      repaint();
      serviceRepaints();
      // Example: a pass that takes 50 ms sleeps 16 ms. A pass that takes 80 ms gives -14, so it
      // sleeps 1 ms and the rate drops below 15 frames a second.
      long wait = FRAME_TIME - ( System.currentTimeMillis() - start );
      try {
        Thread.sleep( wait > 0 ? wait : 1 );
      } catch ( InterruptedException ex ) {
        // videre
      }
    }
  }
  
  protected final void paint( Graphics g ) {
    paintGame( g );
  }
  
  protected final void keyPressed( int keyCode ) {
    onKeyPressed( keyCode );
  }
  
  protected final void keyReleased( int keyCode ) {
    onKeyReleased( keyCode );
  }
  
  protected final void hideNotify() {
    onHideNotify();
  }
  
  protected final void sizeChanged( int w, int h ) {
    setSize( w, h );
  }
  
  // vibration, duration i ms
  public static void startEffect( int duration, int count ) {
    // Vibrates once for duration times count ms, so 100 and 3 give 300 ms. stopEffect's vibrate(0)
    // ends it.
    Display.getDisplay( owner ).vibrate( duration * count );
  }
  
  public static void stopEffect() {
    Display.getDisplay( owner ).vibrate( 0 );
  }
}
