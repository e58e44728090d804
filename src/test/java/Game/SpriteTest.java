/*
 * Tests sprite animation, the flipping of a frame's rectangles when an actor is mirrored, and the
 * energy bar's width, in a level that Phone.playLevel(0) starts once. Tests that touch the level
 * first pause the game with Phone.hold, so the game loop neither moves actors nor repaints while a
 * test steps them. They resume it in finally, so later tests find the game running.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
  private static final int GREEN = 0x00c000;

  @BeforeClass
  public static void start() throws Exception {
    Phone.playLevel(0);
  }

  @Test
  public void animateEndsANonLoopingAnimationOnItsLastFrameAndWrapsALoopingOne() {
    Sprite once = ActorTypes.templates[5].copy();
    once.looping = false;
    once.setAnimation(0);
    int ticks = 0;
    while (!once.animate()) ticks++;
    assertTrue(ticks > once.frameCount);
    assertEquals(once.frameCount - 1, once.frame);
    // An ended animation keeps returning true and stays on its last frame.
    assertTrue(once.animate());
    assertEquals(once.frameCount - 1, once.frame);

    Sprite looping = ActorTypes.templates[5].copy();
    looping.setAnimation(0);
    // The looping copy runs the same number of ticks without ending, then wraps to frame 0 on the
    // tick that ended the other.
    for (int i = 0; i < ticks; i++) assertFalse(looping.animate());
    assertTrue(looping.animate());
    assertEquals(0, looping.frame);
  }

  @Test
  public void aMirroredFramesRectanglesFlip() throws Exception {
    Phone.hold();
    try {
      // a soldier at 100 reaches from 92 to 107 facing right, from 94 to 109 facing left
      Actor soldier = new Actor(5);
      soldier.setPosition(100, 100);
      soldier.setState(-1);
      // Linked into the level's actor ring so that the explosion's update can find it.
      LevelScreen.actorHead.insertBefore(soldier);
      // an explosion whose left edge is at 109 damages what it touches
      Actor explosion = new Actor(10);
      explosion.setPosition(121, 100);
      explosion.update();
      assertEquals(-1, soldier.state);
      // Facing right, the soldier reaches only to 107 and the first update misses. With flag 1 it
      // is mirrored and reaches 109, so the second update hits it and sets state 3.
      soldier.flags |= 1;
      explosion.update();
      assertEquals(3, soldier.state);
    } finally {
      Phone.resume();
    }
  }

  @Test
  public void theEnergyBarIsCutToTheEnergysShare() throws Exception {
    Phone.hold();
    try {
      // the bar is 50 pixels wide at 100, 210
      Image image = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
      // At energy 50 the green stops short of x 130, and at 100 it reaches past it; x 110 is
      // inside the part both fill.
      GameScreen.energy = 50;
      GameScreen.levelScreen.paint(image.getGraphics());
      assertEquals(GREEN, Phone.pixel(image, 110, 212));
      assertTrue(Phone.pixel(image, 130, 212) != GREEN);
      GameScreen.energy = 100;
      GameScreen.levelScreen.paint(image.getGraphics());
      assertEquals(GREEN, Phone.pixel(image, 130, 212));
    } finally {
      Phone.resume();
    }
  }
}
