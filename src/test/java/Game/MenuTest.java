/*
 * Tests the main menu reached through Phone.toMenu: continuing a saved game, the help popup and
 * the about page. select moves down from the first row, which is continue only when a save exists,
 * so item numbers match MenuScreen's constants.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
  @Before
  public void menu() throws Exception {
    Phone.toMenu();
  }

  // moves the selection down to the main menu's item
  private static void select(int item) throws Exception {
    int first = GameScreen.continueState != -1 ? 0 : 1; // continue is there only with a saved game
    for (int i = first; i < item; i++) Phone.press(Phone.KEY_DOWN);
  }

  @Test
  public void continueAfterLevelOneResumesAtLevelTwosStoryWithWhatWasSaved() throws Exception {
    Phone.playLevel(0);
    GameScreen.lives = 3;
    GameScreen.score = 120;
    GameScreen.grenades = 7;
    GameScreen.cheatUnlocked = true;
    // With the cheat on, the right soft key completes level 1. The second press returns to the
    // main menu, page 4.
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForState(6);
    GameScreen.cheatUnlocked = false;
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForState(2);
    assertEquals(4, MenuScreen.state);
    // what a restart reads back
    GameScreen.continueState = -1;
    GameScreen.loadGame();
    assertEquals(5, GameScreen.continueState);
    GameScreen.lives = 1;
    GameScreen.score = 0;
    GameScreen.grenades = 0;
    GameScreen.levelIndex = 0;
    // Row 0 is continue, since a save now exists.
    Phone.press(Phone.KEY_FIVE);
    Phone.waitForState(5);
    assertEquals(1, GameScreen.levelIndex);
    assertEquals(3, GameScreen.lives);
    assertEquals(120, GameScreen.score);
    assertEquals(7, GameScreen.grenades);
  }

  @Test
  public void helpOpensAPopupThatScrollsAndClosesOnAKey() throws Exception {
    select(3);
    Phone.press(Phone.KEY_FIVE);
    assertTrue(GameScreen.popupOpen);
    Phone.press(Phone.KEY_DOWN);
    // Read with no target object. Down scrolls one step and up goes back to 0.
    assertEquals(1, Phone.intValue(null, "popupScroll"));
    Phone.press(Phone.KEY_UP);
    assertEquals(0, Phone.intValue(null, "popupScroll"));
    Phone.press(Phone.KEY_FIVE);
    assertFalse(GameScreen.popupOpen);
  }

  @Test
  public void aboutTakesTheCheatCodeAndThenTheRightSoftKeyCompletesALevel() throws Exception {
    select(4);
    Phone.press(Phone.KEY_FIVE);
    assertEquals(8, MenuScreen.state);
    // On the about page, 666999 unlocks the cheat, and the right soft key leaves for page 3.
    int[] code = {Phone.KEY_SIX, Phone.KEY_SIX, Phone.KEY_SIX, Phone.KEY_NINE, Phone.KEY_NINE, Phone.KEY_NINE};
    for (int i = 0; i < code.length; i++) Phone.press(code[i]);
    assertTrue(GameScreen.cheatUnlocked);
    Phone.press(Phone.SOFT_RIGHT);
    assertEquals(3, MenuScreen.state);
    Phone.playLevel(0);
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForState(6);
    GameScreen.cheatUnlocked = false;
  }
}
