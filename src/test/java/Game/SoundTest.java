/*
 * Checks the tune player held in Sound.player as the game moves between the menu, a hidden pause,
 * a level with its in-game menu, and the sound switch. The class turns sound on, starts the shared
 * phone through Phone.startInEnglish, and notes the player's state at the menu before any test
 * runs. All tests share one running game, so each first brings it to a known screen with Phone's
 * helpers and then drives it only by keys.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

public class SoundTest {
  private static int atTheMenu;

  @BeforeClass
  public static void start() throws Exception {
    GameScreen.soundOn = true; // as saved by a game before
    Phone.startInEnglish();
    // Read once here, because later tests replace and pause the player.
    atTheMenu = Sound.player.getState();
  }

  private static int playing() {
    return Sound.player.getState();
  }

  @Test
  public void theMenuTunePlaysFromTheEndOfTheIntroAndPausesWhileHidden() throws Exception {
    assertEquals(Player.STARTED, atTheMenu);
    Phone.toMenu();
    assertEquals(Player.STARTED, playing());
    Phone.hold();
    assertEquals(Player.PREFETCHED, playing());
    Phone.resume();
    assertEquals(Player.STARTED, playing());
  }

  @Test
  public void aLevelPlaysItsTuneThatPausesForTheInGameMenu() throws Exception {
    Player menuTune = Sound.player;
    Phone.playLevel(0);
    // Starting a level gives a new player, and the menu's player is closed.
    assertNotSame(menuTune, Sound.player);
    assertEquals(Player.CLOSED, menuTune.getState());
    assertEquals(Player.STARTED, playing());
    Phone.press(Phone.SOFT_LEFT);
    assertTrue(GameScreen.levelScreen.inMenu);
    assertEquals(Player.PREFETCHED, playing());
    Phone.press(Phone.KEY_FIVE);
    assertFalse(GameScreen.levelScreen.inMenu);
    assertEquals(Player.STARTED, playing());
  }

  @Test
  public void soundOffSilencesTheTuneAndIsKeptAndSoundOnStartsItAgain() throws Exception {
    Phone.toMenu();
    // With a game to continue (continueState not -1), two presses of down reach the entry that 5
    // toggles; otherwise one press does.
    for (int i = GameScreen.continueState != -1 ? 0 : 1; i < 2; i++) Phone.press(Phone.KEY_DOWN);
    Phone.press(Phone.KEY_FIVE);
    assertFalse(GameScreen.soundOn);
    assertEquals(Player.PREFETCHED, playing());
    GameScreen.soundOn = true;
    // Reading the save back must bring the off setting over the true set just above.
    GameScreen.loadGame();
    assertFalse(GameScreen.soundOn);
    Phone.press(Phone.KEY_FIVE);
    assertTrue(GameScreen.soundOn);
    assertEquals(Player.STARTED, playing());
  }
}
