/*
 * Checks the in-game menu opened with the left soft key. Five resumes play, and the sound item
 * toggles sound. The main menu and exit items each ask a question first: no returns to the item,
 * and yes goes to the main menu or ends the MIDlet.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class InGameMenuTest {
  private static int selection() throws Exception {
    // Reads the level screen's private menuSelection by name through Phone.
    return Phone.intValue(GameScreen.levelScreen, "menuSelection");
  }

  @Test
  public void resumeSoundMainMenuAndExitEachAfterItsQuestion() throws Exception {
    Phone.playLevel(0);
    Phone.press(Phone.SOFT_LEFT);
    assertTrue(GameScreen.levelScreen.inMenu);
    Phone.press(Phone.KEY_FIVE); // resume
    assertFalse(GameScreen.levelScreen.inMenu);
    assertEquals(2, GameScreen.leftArrowId);

    Phone.press(Phone.SOFT_LEFT);
    Phone.press(Phone.KEY_DOWN);
    boolean sound = GameScreen.soundOn;
    Phone.press(Phone.KEY_FIVE);
    assertEquals(!sound, GameScreen.soundOn);

    Phone.press(Phone.KEY_DOWN);
    Phone.press(Phone.KEY_FIVE); // main menu: its question
    // While a question is shown, the selection holds 80 for main menu and 81 for exit. No puts
    // back the item's row, 2 or 3.
    assertEquals(80, selection());
    Phone.press(Phone.SOFT_RIGHT); // no
    assertEquals(2, selection());
    Phone.press(Phone.KEY_DOWN);
    Phone.press(Phone.KEY_FIVE); // exit: its question
    assertEquals(81, selection());
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(3, selection());
    Phone.press(Phone.KEY_UP);
    Phone.press(Phone.KEY_FIVE);
    Phone.press(Phone.KEY_FIVE); // yes: the main menu
    Phone.waitForState(2);
    assertEquals(4, MenuScreen.state);

    Phone.playLevel(0);
    Phone.press(Phone.SOFT_LEFT);
    // Up from the first row wraps to exit, the last row.
    Phone.press(Phone.KEY_UP); // from resume up to exit
    Phone.press(Phone.KEY_FIVE);
    assertEquals(81, selection());
    // Sent straight to the canvas. The test then waits until the current MIDlet is no longer a
    // Rambo and checks that the canvas flag running is false.
    BaseCanvas.canvas.keyPressed(Phone.KEY_FIVE); // yes: the MIDlet ends
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return !(MIDletBridge.getCurrentMIDlet() instanceof Rambo);
      }
    });
    assertFalse(Phone.field(BaseCanvas.canvas, "running").getBoolean(BaseCanvas.canvas));
  }
}
