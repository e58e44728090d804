/*
 * Checks what Phone.start leaves behind: the game states it recorded up to the menu, and the pause
 * screen shown while the game is hidden. The phone is started once, and each test reads or drives
 * it from there.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
  private static final int RED = 0xff0000;

  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Test
  public void introLeadsToTheMenuOnFive() throws Exception {
    // Only two states were seen: 1 during the intro, then 2, the menu reached by Phone.start's
    // press of 5.
    assertEquals(2, Phone.startStates.size());
    assertEquals(1, ((Integer) Phone.startStates.firstElement()).intValue());
    assertEquals(2, ((Integer) Phone.startStates.lastElement()).intValue());
    assertEquals(2, MenuScreen.state);
  }

  @Test
  public void hiddenGamePaintsThePauseScreenAndGoesOnOnlyOnFive() throws Exception {
    // The top of two font lines centred in the screen height; the pixel just above it at x 1 is
    // red in play and 0 on the pause screen.
    int barY = GameScreen.screenHeight - GameScreen.font.lineHeight * 2 >> 1;
    assertEquals(RED, Phone.pixel(Phone.screen(), 1, barY - 1));
    Phone.hold();
    assertEquals(0, Phone.pixel(Phone.screen(), 1, barY - 1));
    // Up reaches the game as key 1 but leaves it paused; only 5, sent through resume, ends the
    // pause.
    BaseCanvas.canvas.keyPressed(Phone.KEY_UP);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameScreen.keyPressed == 1;
      }
    });
    assertTrue(Phone.paused());
    Phone.resume();
    assertFalse(Phone.paused());
    assertEquals(RED, Phone.pixel(Phone.screen(), 1, barY - 1));
  }
}
