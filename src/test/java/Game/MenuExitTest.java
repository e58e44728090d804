/*
 * Starts in English, wraps up from new game to exit and selects it. It waits until the current
 * MIDlet is no longer a Rambo, then expects game state 8.
 */
package Game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuExitTest {
  @Test
  public void exitEndsTheMidlet() throws Exception {
    Phone.startInEnglish();
    Phone.press(Phone.KEY_UP); // from new game up to exit, the last item
    BaseCanvas.canvas.keyPressed(Phone.KEY_FIVE);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof Rambo);
      }
    });
    assertEquals(8, Phone.state());
  }
}
