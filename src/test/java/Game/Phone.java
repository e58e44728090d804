package Game;

import java.lang.reflect.Field;
import java.util.Vector;

import org.microemu.app.Headless;

// starts the real MIDlet once in this JVM on MicroEmulator's headless device, and drives it by keys
final class Phone {
  static final int KEY_UP = 50, KEY_LEFT = 52, KEY_FIVE = 53, KEY_RIGHT = 54, KEY_DOWN = 56, KEY_ZERO = 48;
  static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
  // the states GameScreen went through from the start until the menu
  static final Vector startStates = new Vector();

  interface Condition {
    boolean holds() throws Exception;
  }

  static synchronized void start() throws Exception {
    if (BaseCanvas.canvas != null) return;
    Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "Game.Rambo"});
    waitFor(new Condition() {
      public boolean holds() throws Exception {
        if (startStates.isEmpty() || !startStates.lastElement().equals(new Integer(state()))) {
          startStates.addElement(new Integer(state()));
        }
        return state() == 1 && ((Integer) get(GameScreen.canvas, "introDelay")).intValue() == -1;
      }
    });
    press(KEY_FIVE);
    waitFor(new Condition() {
      public boolean holds() throws Exception {
        return state() == 2;
      }
    });
    startStates.addElement(new Integer(2));
  }

  static int state() throws Exception {
    return ((Integer) get(null, "state")).intValue();
  }

  static Object get(Object target, String name) throws Exception {
    Field f = GameScreen.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(target);
  }

  static void waitFor(Condition c) throws Exception {
    long end = System.currentTimeMillis() + 60000;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      Thread.sleep(1);
    }
  }

  // a key pressed and let go, seen by the game on its next frame
  static void press(int keyCode) throws Exception {
    BaseCanvas.canvas.keyPressed(keyCode);
    BaseCanvas.canvas.keyReleased(keyCode);
    waitFor(new Condition() {
      public boolean holds() {
        return GameScreen.keyPressed != 0;
      }
    });
    waitFor(new Condition() {
      public boolean holds() {
        return GameScreen.keyPressed == 0;
      }
    });
  }
}
