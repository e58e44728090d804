package Game;
import org.junit.Test;
public class TmpTest {
  @Test
  public void t() throws Exception {
    for (int l = 0; l < 9; l++) {
      Phone.playLevel(l);
      long end = System.currentTimeMillis() + 25000;
      int n = 0;
      while (System.currentTimeMillis() < end && Phone.state() == 4) {
        GameScreen.energy = 100;
        GameScreen.lives = 3;
        LevelScreen ls = GameScreen.levelScreen;
        if (ls == null) break;
        Actor target = null;
        for (Actor a = LevelScreen.actorHead.next; a != LevelScreen.actorHead; a = a.next) if (a.type != 9 && a.type != 10 && a.type != 11) { target = a; if (n % 3 == 0) break; }
        if (target != null) {
          Phone.set(ls, "cameraX", Math.max(0, Math.min(175, (target.posX >> 8) - ls.offsetX)));
          Phone.set(ls, "cameraY", Math.max(0, Math.min(219, (target.posY >> 8) - 5 - ls.offsetY)));
        }
        if (Phone.intValue(ls, "screenState") == 0) Phone.press(Phone.KEY_FIVE);
        if (n % 40 == 0) Phone.press(Phone.KEY_ZERO);
        n++;
        Thread.sleep(100);
      }
      Phone.press(Phone.KEY_HASH);
      System.out.println("LEVEL " + l + " state " + Phone.state() + " score " + GameScreen.score + " script " + (GameScreen.levelScreen == null ? -9 : GameScreen.levelScreen.scriptIndex) + " done " + GameScreen.pickupsDone + "/" + GameScreen.pickupsTotal + " " + GameScreen.hitsDone + "/" + GameScreen.hitsTotal);
    }
  }
}
