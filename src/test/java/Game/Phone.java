package Game;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// starts the real MIDlet once in this JVM on MicroEmulator's headless device, and drives it by keys
final class Phone {
  /**
   * Key codes as the canvas gets them, the digits' and #'s character codes: KEY_RIGHT and KEY_SIX
   * are both 54, the code of '6'.
   */
  static final int KEY_UP = 50, KEY_LEFT = 52, KEY_FIVE = 53, KEY_RIGHT = 54, KEY_DOWN = 56, KEY_ZERO = 48;
  static final int KEY_SIX = 54, KEY_NINE = 57, KEY_HASH = 35;
  static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
  // the states GameScreen went through from the start until the menu (but -1, between two)
  static final Vector startStates = new Vector();

  interface Condition {
    boolean holds() throws Exception;
  }

  // starts Rambo, waits through the intro and presses 5 at its last picture
  static synchronized void start() throws Exception {
    // The MIDlet starts once per JVM: a later test class finds the canvas set and goes on from
    // wherever the game is.
    if (BaseCanvas.canvas != null) return;
    // With record stores kept in memory, every run begins as a first start with nothing saved.
    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Game.Rambo"});
    waitFor(new Condition() {
      public boolean holds() throws Exception {
        Integer now = new Integer(state());
        // A state seen on many polls is kept once, and -1 is never kept.
        if (state() != -1 && (startStates.isEmpty() || !startStates.lastElement().equals(now))) startStates.addElement(now);
        // The intro is over when state is 1 and introDelay is -1: its last picture waits for a
        // key.
        return state() == 1 && intValue(GameScreen.canvas, "introDelay") == -1;
      }
    });
    press(KEY_FIVE);
    waitForState(2);
    // State 2 is added by hand, since the poll above no longer runs once the wait is done.
    startStates.addElement(new Integer(2));
  }

  // first start: the first text set on page 2, on to the main menu
  static void startInEnglish() throws Exception {
    start();
    // Only while page 2 of the first start shows; otherwise the game is left where it is.
    if (state() != 2 || MenuScreen.state != 2) return;
    press(KEY_FIVE);
    waitFor(new Condition() {
      public boolean holds() {
        return MenuScreen.state == 3;
      }
    });
  }

  // the main menu, from wherever the game is
  static void toMenu() throws Exception {
    startInEnglish();
    if (state() != 2) {
      // These are set from outside the game loop, and the loop carries out targetState.
      GameScreen.nextScreen = 4; // as the game comes back from a level
      GameScreen.targetState = 2;
      waitForState(2);
    }
  }

  // a new game at the given level, played from the menu until its first actors are in
  static void playLevel(int level) throws Exception {
    toMenu();
    GameScreen.resetGame();
    GameScreen.levelIndex = level;
    GameScreen.targetState = 4;
    waitForState(4);
    waitFor(new Condition() {
      public boolean holds() throws Exception {
        LevelScreen level = GameScreen.levelScreen;
        // At least one actor and screenState 0: the level is playing, not still coming in.
        return level != null && level.activeActorCount > 0 && intValue(level, "screenState") == 0;
      }
    });
  }

  // presses the key until what it should do is done (a level ignores keys for a moment while the player is hit)
  static void pressUntil(int keyCode, Condition done) throws Exception {
    // After 50 presses without the condition holding, the test fails.
    for (int i = 0; i < 50 && !done.holds(); i++) press(keyCode);
    if (!done.holds()) throw new AssertionError("the key did not do it");
  }

  // the level's actors of the type, first to last
  static Vector actors(int type) {
    Vector found = new Vector();
    // actorHead heads a circular list: the walk starts past it and stops on coming back to it.
    for (Actor a = LevelScreen.actorHead.next; a != LevelScreen.actorHead; a = a.next) {
      if (a.type == type) found.addElement(a);
    }
    return found;
  }

  static int state() throws Exception {
    return intValue(null, "state");
  }

  static void waitForState(final int state) throws Exception {
    waitFor(new Condition() {
      public boolean holds() throws Exception {
        // Both the state and the target must agree, or the change is still under way.
        return state() == state && GameScreen.targetState == state;
      }
    });
    // a key no state uses, seen and let go: the change of state is over
    press(KEY_HASH);
  }

  static int intValue(Object target, String name) throws Exception {
    return ((Integer) field(target, name).get(target)).intValue();
  }

  static void set(Object target, String name, int value) throws Exception {
    field(target, name).setInt(target, value);
  }

  static Field field(Object target, String name) throws Exception {
    // A null target reads a static field of GameScreen; the first match up the class chain wins.
    for (Class c = target == null ? GameScreen.class : target.getClass(); ; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException ex) {
        // Thrown only after the topmost class has been searched too.
        if (c.getSuperclass() == null) throw ex;
      }
    }
  }

  static void waitFor(Condition c) throws Exception {
    // Each wait gets 60 seconds, polled every millisecond.
    long end = System.currentTimeMillis() + 60000;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(1);
    }
  }

  // a key pressed, seen by the game's next frame, and let go
  // (a key pressed while the game changes state is cleared with the change: then it is pressed again)
  static void press(int keyCode) throws Exception {
    boolean seen;
    do {
      BaseCanvas.canvas.keyPressed(keyCode);
      waitFor(new Condition() {
        public boolean holds() throws Exception {
          // pendingKeys is 0 once the game's frame has taken the key in.
          return intValue(null, "pendingKeys") == 0;
        }
      });
      // keyState still 0 after that frame means a change of state cleared the key.
      seen = GameScreen.keyState != 0;
      BaseCanvas.canvas.keyReleased(keyCode);
    } while (!seen);
  }

  // the game paused as when the phone hides it: the loop then only waits for 5, and a test may step the level
  static void hold() throws Exception {
    BaseCanvas.canvas.hideNotify();
    do {
      BaseCanvas.canvas.keyPressed(KEY_HASH);
      long end = System.currentTimeMillis() + 1000;
      while (GameScreen.keyPressed != 256 && System.currentTimeMillis() < end) Thread.sleep(1);
    } while (GameScreen.keyPressed != 256);
  }

  static boolean paused() throws Exception {
    return ((Boolean) field(null, "paused").get(null)).booleanValue();
  }

  static void resume() throws Exception {
    BaseCanvas.canvas.keyPressed(KEY_FIVE);
    waitFor(new Condition() {
      public boolean holds() throws Exception {
        return !paused();
      }
    });
  }

  // what the game paints now, as the screen would show it
  static Image screen() {
    Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
    ((GameScreen) GameScreen.canvas).paintGame(image.getGraphics());
    return image;
  }

  static int pixel(Image image, int x, int y) {
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // The alpha byte is masked off, so colours compare as 0xRRGGBB.
    return rgb[0] & 0xffffff;
  }
}
