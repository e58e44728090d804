/*
 * Tests the text sets offered on the first start, the reloading of a released image group, and
 * BitmapFont's line wrapping. The phone is started once with Phone.start, which leaves the menu on
 * page 2, the list of text sets. The set chosen there is saved and is read back by
 * GameScreen.loadGame. Resources.selectTexts swaps the current texts in either direction. The
 * wrapping tests use a width that fits exactly the words "aaaa bbbb", and check where each line
 * breaks against it.
 */
package Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest {
  @BeforeClass
  public static void start() throws Exception {
    Phone.start();
  }

  @Test
  public void theChosenTextSetIsUsedAndKeptAndSelectTextsSwitches() throws Exception {
    // first start: page 2 lists the text sets by their names
    assertEquals(2, MenuScreen.state);
    assertEquals("English", Resources.getSetName(0));
    assertEquals("Dansk", Resources.getSetName(1));
    // Down, then 5, picks the second set, Dansk, and moves the menu on to page 3.
    Phone.press(Phone.KEY_DOWN);
    Phone.press(Phone.KEY_FIVE);
    assertEquals(3, MenuScreen.state);
    assertEquals("Nyt spil", GameScreen.getText(2));
    assertEquals("Tryk 5", GameScreen.splashLines[0]);
    // kept: what a restart reads back
    GameScreen.textSet = -1;
    GameScreen.loadGame();
    assertEquals(1, GameScreen.textSet);
    Resources.selectTexts(0);
    assertEquals("New game", GameScreen.getText(2));
    Resources.selectTexts(1);
    assertEquals("Nyt spil", GameScreen.getText(2));
  }

  @Test
  public void aReleasedGroupIsLoadedAgainWhenAskedFor() {
    Image first = Resources.getImage(80, 2);
    // A loaded image comes from the cache until its group is released; after that the same key
    // loads a new image of the same size.
    assertSame(first, Resources.getImage(80, 2));
    Resources.releaseGroup(2);
    Image again = Resources.getImage(80, 2);
    assertNotSame(first, again);
    assertEquals(first.getWidth(), again.getWidth());
  }

  @Test(timeout = 10000)
  public void wrapTextBreaksAtSpacesInsideTheWidth() {
    BitmapFont font = GameScreen.font;
    // the line's width with the spacing after its last letter
    int width = font.stringWidth("aaaa bbbb") + font.letterSpacing;
    String[] lines = font.wrapText("aaaa bbbb cccc dd", width);
    assertEquals(2, lines.length);
    assertEquals("aaaa bbbb", lines[0]);
    assertEquals("cccc dd", lines[1]);
    // a word longer than the width is cut where it overflows
    lines = font.wrapText("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", width);
    assertTrue(lines.length > 1);
    for (int i = 0; i < lines.length; i++) assertTrue(font.stringWidth(lines[i]) <= width);
    // a width narrower than one letter: a letter a line
    lines = font.wrapText("WW", 1);
    assertEquals(2, lines.length);
    assertEquals("W", lines[1]);
  }

  @Test
  public void wrapTextKeepsTheSpaceBeforeColonQuestionAndExclamationOnItsLine() {
    BitmapFont font = GameScreen.font;
    int width = font.stringWidth("aaaa bbbb") + font.letterSpacing;
    // The space before "?" binds it to "bbbb", so the pair moves down together and "?" is not left
    // alone on a line.
    String[] lines = font.wrapText("aaaa bbbb ?", width);
    assertEquals(2, lines.length);
    assertEquals("aaaa", lines[0]);
    assertEquals("bbbb ?", lines[1]);
    assertEquals("bbbb :", font.wrapText("aaaa bbbb :", width)[1]);
    assertEquals("bbbb !", font.wrapText("aaaa bbbb !", width)[1]);
  }
}
