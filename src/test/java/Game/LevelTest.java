/*
 * Drives level play on the emulated phone. Each test starts at level 0 through Phone.playLevel,
 * then sends keys or sets GameScreen and LevelScreen fields directly. Changes made between
 * Phone.hold and Phone.resume sit in try/finally, so the game thread resumes even when an
 * assertion fails. Private fields such as screenState are read and written by name through Phone,
 * and waitFor polls a Condition until it holds.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {
  private static LevelScreen level() {
    return GameScreen.levelScreen;
  }

  /**
   * Values used below: 0 playing, 1 firing, 3 level complete, 4 life lost, 5 game over, 6 the
   * rage, and -1 the get ready and go opening.
   */
  private static int screenState() throws Exception {
    return Phone.intValue(level(), "screenState");
  }

  @Before
  public void play() throws Exception {
    Phone.playLevel(0);
  }

  @Test
  public void aNewGameStartsAfterItsStoryWithGetReadyThenGo() throws Exception {
    // the main menu with no game to continue: new game comes first
    GameScreen.continueState = -1;
    // Forces the main menu with no save, so row 0 is new game. Five starts it, state 5 is the
    // story, and five is pressed until state 4 leaves it.
    GameScreen.nextScreen = 3;
    GameScreen.targetState = 2;
    Phone.waitForState(2);
    Phone.press(Phone.KEY_FIVE);
    Phone.waitForState(5);
    assertEquals(0, GameScreen.levelIndex);
    Phone.pressUntil(Phone.KEY_FIVE, new Phone.Condition() {
      public boolean holds() throws Exception {
        return Phone.state() == 4;
      }
    });
    final boolean[] seen = new boolean[2];
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() throws Exception {
        // Marks screenState -1 seen with stateTimer at most 20 (get ready) and above 20 (go),
        // until the level's script starts.
        if (level() != null && screenState() == -1) seen[Phone.intValue(level(), "stateTimer") > 20 ? 1 : 0] = true;
        return level() != null && level().scriptId != -1;
      }
    });
    assertTrue(seen[0]);
    assertTrue(seen[1]);
    assertEquals(0, screenState());
  }

  @Test
  public void theSightMovesWithTheDirectionKeysAndFiveStartsAndStopsFiring() throws Exception {
    final int x = Phone.intValue(level(), "sightX");
    final int y = Phone.intValue(level(), "sightY");
    // Pressed without release, so the sight keeps moving each frame until it is more than 10
    // pixels right and 10 up (smaller y).
    BaseCanvas.canvas.keyPressed(Phone.KEY_RIGHT);
    BaseCanvas.canvas.keyPressed(Phone.KEY_UP);
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() throws Exception {
        return Phone.intValue(level(), "sightX") > x + 10 && Phone.intValue(level(), "sightY") < y - 10;
      }
    });
    BaseCanvas.canvas.keyReleased(Phone.KEY_RIGHT);
    BaseCanvas.canvas.keyReleased(Phone.KEY_UP);
    // Five toggles firing: screenState 1 after one press and back to 0 after the next.
    Phone.pressUntil(Phone.KEY_FIVE, new Phone.Condition() {
      public boolean holds() throws Exception {
        return screenState() == 1;
      }
    });
    Phone.pressUntil(Phone.KEY_FIVE, new Phone.Condition() {
      public boolean holds() throws Exception {
        return screenState() == 0;
      }
    });
  }

  @Test
  public void soldiersEnterAsTheScriptSaysAndTheirAttackDrainsEnergy() throws Exception {
    // level 1 opens with one soldier from the left
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameScreen.energy < 100;
      }
    });
    // Energy below 100 means an attack landed; the first actor of type 6 is the soldier.
    assertEquals(6, ((Actor) Phone.actors(6).firstElement()).type);
    assertTrue(level().activeActorCount > 0);
    assertTrue(GameScreen.pickupsTotal > 0);
  }

  @Test
  public void aShotSoldierDiesAndTheScoreAndCountsGoUp() throws Exception {
    final int count = level().activeActorCount;
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() throws Exception {
        // the sight on a soldier, firing
        if (!Phone.actors(6).isEmpty()) {
          Actor soldier = (Actor) Phone.actors(6).firstElement();
          // Positions are 8.8 fixed point, so >> 8 gives pixels. Subtracting the view offset gives
          // screen coordinates, and the sight sits 14 pixels above the soldier's position.
          Phone.set(level(), "sightX", (soldier.posX >> 8) - level().offsetX);
          Phone.set(level(), "sightY", (soldier.posY >> 8) - 14 - level().offsetY);
          // Presses only while not firing, so the press starts fire instead of stopping it.
          if (screenState() == 0) Phone.press(Phone.KEY_FIVE);
        }
        return GameScreen.score > 0;
      }
    });
    // One kill gives 10 points and one pickup done.
    assertEquals(10, GameScreen.score);
    assertEquals(1, GameScreen.pickupsDone);
    assertTrue(GameScreen.bonus > 0);
    assertTrue(level().activeActorCount <= count);
  }

  @Test
  public void aDroppedItemEntersAtTheMiddleOfTheViewWhileTheScrollIsStopped() throws Exception {
    Phone.hold();
    try {
      // pattern 17 (placement 3) once the view has scrolled on to 300
      level().scrolling = false;
      // Also fixed point: with width 176 this is (300 + 88) << 8 = 99328. offsetX 300 is the
      // view's left edge.
      Phone.set(level(), "scrollX", (300 + (GameScreen.screenWidth >> 1)) << 8);
      level().offsetX = 300;
      // Runs script pattern 17 from its first step with no wait.
      level().scriptId = 17;
      level().scriptPos = 0;
      level().spawnTimer = 0;
      level().scriptActive = true;
    } finally {
      Phone.resume();
    }
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return !Phone.actors(3).isEmpty();
      }
    });
    // The dropped item, type 3, enters at the middle of the view, 300 + half the width.
    assertEquals(300 + (GameScreen.screenWidth >> 1), ((Actor) Phone.actors(3).firstElement()).posX >> 8);
  }

  @Test
  public void zeroThrowsAGrenadeCallsAnAirstrikeOrStartsTheRage() throws Exception {
    // Zero throws a grenade while no airstrike is left; one is pressed until 3 remain, which
    // leaves a type 14 actor.
    Phone.pressUntil(Phone.KEY_ZERO, new Phone.Condition() {
      public boolean holds() {
        return GameScreen.grenades == 3;
      }
    });
    assertFalse(Phone.actors(14).isEmpty());
    // With one airstrike available, zero uses it, and the grenades stay at 3.
    GameScreen.airstrikes = 1;
    Phone.pressUntil(Phone.KEY_ZERO, new Phone.Condition() {
      public boolean holds() {
        return GameScreen.airstrikes == 0;
      }
    });
    assertEquals(3, GameScreen.grenades);
    // Bonus 200 and energy 20 make rageReady true. Zero then starts the rage, screenState 6,
    // without using a grenade.
    GameScreen.bonus = 200;
    GameScreen.energy = 20;
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() throws Exception {
        return Phone.field(level(), "rageReady").getBoolean(level());
      }
    });
    Phone.pressUntil(Phone.KEY_ZERO, new Phone.Condition() {
      public boolean holds() throws Exception {
        return screenState() == 6;
      }
    });
    assertEquals(3, GameScreen.grenades);
  }

  @Test
  public void shotItemsRefillEnergyOrAddGrenadesUpToNine() throws Exception {
    Phone.hold();
    try {
      GameScreen.energy = 40;
      // Type 3 with variant 0 refills energy and variant 1 adds a grenade. State -1 and one damage
      // collect it: 40 energy becomes 100, and 8 grenades become 9.
      Actor medkit = new Actor(3);
      medkit.setState(-1);
      medkit.takeDamage(1);
      assertEquals(100, GameScreen.energy);
      GameScreen.grenades = 8;
      Actor crate = new Actor(3);
      crate.variant = 1;
      crate.setState(-1);
      crate.takeDamage(1);
      assertEquals(9, GameScreen.grenades);
    } finally {
      Phone.resume();
    }
  }

  @Test
  public void whenTheScriptIsDoneTheLevelIsCompleteWithItsBonusThenTheNextStory() throws Exception {
    Phone.hold();
    try {
      // the last pattern is spent and every target done
      level().scriptIndex = ((int[][]) Phone.field(level(), "scriptTable").get(level()))[0].length - 1;
      level().scriptActive = false;
      level().activeActorCount = 0;
      LevelScreen.actorHead.next = LevelScreen.actorHead.prev = LevelScreen.actorHead;
      // All targets are done as well, so the level reaches screenState 3 and then state 6.
      GameScreen.pickupsDone = GameScreen.pickupsTotal;
      GameScreen.hitsDone = GameScreen.hitsTotal;
    } finally {
      Phone.resume();
    }
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() throws Exception {
        return screenState() == 3;
      }
    });
    Phone.waitForState(6);
    // After level 1: 3 airstrikes, level index 1, and a resume point at state 5 of level 1, so
    // continue opens the next story.
    assertEquals(3, GameScreen.airstrikes);
    assertEquals(1, GameScreen.levelIndex);
    assertEquals(5, GameScreen.continueState);
    assertEquals(1, GameScreen.continueLevel);
    Phone.press(Phone.KEY_FIVE);
    Phone.waitForState(5);
    assertEquals(1, GameScreen.levelIndex);
  }

  @Test
  public void theBonusOfLevelsThreeSixAndNineIsAnExtraLife() throws Exception {
    // Index 2 is level three, and with the cheat the right soft key completes it. Its bonus raises
    // lives from 3 to 4 and adds no airstrike.
    Phone.playLevel(2);
    GameScreen.lives = 3;
    GameScreen.cheatUnlocked = true;
    Phone.hold();
    GameScreen.pickupsDone = GameScreen.pickupsTotal;
    GameScreen.hitsDone = GameScreen.hitsTotal;
    Phone.resume();
    Phone.press(Phone.SOFT_RIGHT);
    Phone.waitForState(6);
    GameScreen.cheatUnlocked = false;
    assertEquals(4, GameScreen.lives);
    assertEquals(0, GameScreen.airstrikes);
  }

  @Test
  public void withNoLivesLeftTheGameIsOverAndTheMenuComesBack() throws Exception {
    Phone.hold();
    try {
      // With no lives left, a 100-point hit during play ends the game. Either the level screen is
      // gone or screenState is 5, and then the menu shows in state 4.
      GameScreen.lives = 0;
      Phone.set(level(), "screenState", 0);
      Phone.set(level(), "pauseTimer", 0);
      level().takeHit(100);
    } finally {
      Phone.resume();
    }
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() throws Exception {
        return GameScreen.levelScreen == null || screenState() == 5;
      }
    });
    Phone.waitForState(2);
    assertEquals(4, MenuScreen.state);
  }

  @Test
  public void energyNeverGoesBelowZeroAndALifeIsLostAtZero() throws Exception {
    Phone.hold();
    try {
      GameScreen.lives = 3;
      GameScreen.energy = 10;
      Phone.set(level(), "screenState", 0);
      Phone.set(level(), "pauseTimer", 0);
      // 25 damage on 10 energy clamps to 0 and sets screenState 4. Once the lost life is handled,
      // lives are 2 and energy is back at 100.
      level().takeHit(25);
      assertEquals(0, GameScreen.energy);
      assertEquals(4, screenState());
    } finally {
      Phone.resume();
    }
    Phone.waitFor(new Phone.Condition() {
      public boolean holds() {
        return GameScreen.lives == 2;
      }
    });
    assertEquals(100, GameScreen.energy);
  }

  @Test
  public void aCountedActorLeavingTheViewLowersTheCountWithoutScore() throws Exception {
    Phone.hold();
    try {
      Actor soldier = new Actor(6);
      soldier.setPosition(-200, 100);
      soldier.setState(-1);
      // At x -200 the actor is out of view. One update removes it from the ring and lowers the
      // count, adding no score and no pickup.
      soldier.flags |= 0x200 | 0x100; // counted, and was in view
      LevelScreen.actorHead.insertBefore(soldier);
      level().activeActorCount++;
      int count = level().activeActorCount;
      int score = GameScreen.score;
      int done = GameScreen.pickupsDone;
      soldier.update();
      assertEquals(count - 1, level().activeActorCount);
      assertEquals(score, GameScreen.score);
      assertEquals(done, GameScreen.pickupsDone);
      assertFalse(Phone.actors(6).contains(soldier));
    } finally {
      Phone.resume();
    }
  }
}
