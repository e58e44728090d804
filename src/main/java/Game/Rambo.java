/*
 * MIDlet entry point. startApp makes the GameScreen only once, then shows and starts the static
 * canvas on every call. quit stops the loop and ends the MIDlet.
 */
package Game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Rambo extends MIDlet {
  private GameScreen game;
  
  protected void startApp() {
    // spillet laves kun første gang, derefter vises det igen
    if ( game == null ) game = new GameScreen( this );
    Display.getDisplay( this ).setCurrent( BaseCanvas.canvas );
    BaseCanvas.canvas.start();
  }
  
  protected void pauseApp() {
  }
  
  protected void destroyApp( boolean unconditional ) {
    BaseCanvas.canvas.stop();
  }
  
  public void quit() {
    destroyApp( true );
    notifyDestroyed();
  }
}
