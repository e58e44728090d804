/*
 * Runs the game's main screen as a state machine. updateGame and paintGame run once per frame, and
 * whenever targetState differs from state, changeState frees the old state's objects and resource
 * group and sets up the new state before any update runs. The states are: intro slides (1), menu
 * (2), level play through LevelScreen (3 and 4), scripted story pages between levels (5), the
 * level result screen (6), the closing screen (7) and quitting (8). Key presses become bit masks
 * that are snapshotted once per update and cleared when used. Player progress sits in public
 * static fields and is written to a record store as ten ints.
 */
package Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends BaseCanvas {
  public static Rambo midlet;
  
  public static int screenWidth;
  public static int screenHeight;
  /**
   * Bit mask of the keys now held, using the bits from mapKeyCode. A press sets the key's bits and
   * a release clears them.
   */
  public static int keyState;
  /**
   * Snapshot of the last pressed key's bits, taken at the start of each updateGame. The per-state
   * update code tests this value, not keyState.
   */
  public static int keyPressed;
  
  /**
   * Holds only the most recent press, because onKeyPressed overwrites it rather than ORing into
   * it. updateGame clears it after use unless a newer press arrived during that update.
   */
  private static int pendingKeys; // flag momentanelle tastetryk (impulser)
  private static boolean paused = false; // spil pauseres
  
  public static String[] splashLines; // tekst wrappes
  private static MenuScreen menuScreen;
  public static LevelScreen levelScreen;
  
  public static BitmapFont font;
  public static BitmapFont smallFont;
  
  /**
   * With 1, startup runs the intro and state 0 then moves on to the menu. Any other value is used
   * as the state that state 0 jumps to directly.
   */
  private static int startupMode = 1;

  // levels
  public static int levelIndex = 0;
  /**
   * Set before entering state 2. This class uses the values 2, 3 and 4.
   */
  public static int nextScreen = 2;
  
  // tilstande
  private static int state = -1;
  /**
   * When this differs from state, the next updateGame call runs changeState and skips that frame's
   * update.
   */
  public static int targetState;

  // genoptagelsespunkt
  public static int continueState = -1;
  /**
   * Saved together with continueState. State 6 sets it to the next level, so a saved game can
   * resume at that level's story pages.
   */
  public static int continueLevel = 0;
  
  public static int lives;
  public static int energy = 100;
  public static int score;
  public static int pickupsTotal;
  public static int pickupsDone;
  public static int hitsTotal;
  public static int hitsDone;
  public static int grenades;
  public static int airstrikes;
  public static int bonus;
  
  /**
   * Drawn on the result screen with animation 0 next to the pickups count and animation 1 next to
   * the hits count.
   */
  public static Sprite frameSprite;
 
  // level script
  private static int scrollOffset;
  /**
   * Number of text lines that fit below the header on one story page, computed by loadLine.
   */
  private static int pageSize;
  /**
   * Offset into the current level's flat script row, stepping by 6. The six fields of a page are
   * read at pageIndex + 0 through pageIndex + 5.
   */
  private static int pageIndex;
  private static Image headerImage = null;
  private static Sprite storySprite;
  /**
   * Cache keys so loadLine reloads the header image and sprite only when the id changes from the
   * previous page. unloadLevel resets both to -1.
   */
  private static int lastImageId = -1;
  private static int lastSpriteId = -1;
  private static String[] lines; 
  // level script format
  // [][0] : tekst id
  // [][1] : image id
  // [][2] : sprite id
  // [][3] : sprite data id
  // [][4] : targetState
  // [][5] : lvl (hvis state = 4), ellers nextscreen
  private static final int[][] levelScript = new int[][] {
    { // lvl 0
      35, 92, 93, 88, -1, -1,
      36, 92, 93, 88, -1, -1,
      37, 92, 94, 89, -1, -1,
      38, 92, 94, 89, -1, -1,
      39, 92, 93, 88, -1, -1,
      31, 92, -1, -1, -1, -1,
      40, 92, 93, 88, -1, -1,
      41, 92, 93, 88, -1, -1,
      42, 92, 93, 88, -1, -1,
      43, 92, 94, 89, 4, 0
    },
    { // lvl 1
      31, 92, -1, -1, -1, -1,
      44, 92, 93, 88, -1, -1,
      45, 92, 94, 89, 4, 1
    },
    { // lvl 2
      31, 92, -1, -1, -1, -1,
      46, 92, 93, 88, -1, -1,
      47, 92, 93, 88, -1, -1,
      48, 92, 93, 88, -1, -1,
      49, 92, 94, 89, 4, 2
    },
    { // lvl 3
      31, 91, -1, -1, -1, -1,
      50, 91, 93, 88, -1, -1,
      51, 91, 93, 88, -1, -1,
      52, 91, 94, 89, 4, 3
    },
    { // lvl 4
      31, 91, -1, -1, -1, -1,
      53, 91, 93, 88, -1, -1,
      54, 91, 94, 89, 4, 4
    },
    { // lvl 5
      31, 91, -1, -1, 4, 5
    },
    { // lvl 6
      31, 90, -1, -1, -1, -1,
      55, 90, 93, 88, -1, -1,
      56, 90, 94, 89, 4, 6
    },
    { // lvl 7
      31, 90, -1, -1, -1, -1,
      57, 90, 93, 88, -1, -1,
      58, 90, 94, 89, 4, 7
    },
    { // lvl 8
      31, 90, -1, -1, -1, -1,
      59, 90, 93, 88, -1, -1,
      60, 90, 94, 89, 4, 8
    },
    { // lvl 9
      61, 90, 93, 88, -1, -1,
      62, 90, 94, 89, -1, -1,
      63, 90, 93, 88, -1, -1,
      64, 90, 94, 89, -1, -1,
      65, 90, 94, 89, -1, -1,
      23, 90, -1, -1, 2, 4
    }
  };
 
  // intro
  private int introIndex = 0;
  private Image introImage = null;
  private long introTime = 0L;
  private int introDelay = 0;
  private int introColor = 0;
  /**
   * Intro slides as triples of image id, background colour and delay in milliseconds. A delay of
   * -1 waits for a key press and shows the blinking prompt. Six triples make 18 entries, and
   * introIndex walks through them three at a time.
   */
  private int[] introScript = {
      80,
      0x00ffffff,
      1500,
      81,
      0x00ffffff,
      1500,
      82,
      0x00ffffff,
      1500,
      83,
      0x00ffffff,
      1500,
      84,
      0,
      5000,
      85,
      0,
      - 1
    };
  /**
   * Toggled on each repaint of the waiting slide, so the prompt text appears on every other
   * repaint.
   */
  public boolean blinkOn = true;
  
  // popup
  public static boolean popupOpen;
  public static Image borderImage;
  public static Image tileImage;
  /**
   * Popup geometry set by showPopup. popupRows is how many wrapped lines show at once, and
   * popupScroll is the first line shown, kept between 0 and popupLines.length - popupRows.
   */
  private static int popupWidth;
  private static int popupHeight;
  private static int popupRows;
  private static int popupScroll;
  private static String[] popupLines;
  
  // lyd
  public static boolean soundOn = false;
  /**
   * -1 means no sound has been created yet, and stopSound returns early in that case.
   */
  private static int soundId = -1;

  // cheat
  private static final int[] cheatCode = {
      54,
      54,
      54,
      57,
      57,
      57
    };
  /**
   * Number of cheat keys matched in a row. checkCheat compares raw key codes against cheatCode,
   * not the mapped bits.
   */
  private static int cheatIndex;
  public static boolean cheatUnlocked;
  
  public static Random random;

  /**
   * Resource group used by loadImage and readBytes. Each state's entry code sets it, and leaving
   * that state releases the same group number: 2 for intro, 3 for menu, 4 for story pages and 5
   * for level play.
   */
  public static int phase = 0;
  
  /**
   * -1 means no text set has been chosen. loadTextSet then uses set 0, and state 0 sends the menu
   * to nextScreen 2 instead of 3.
   */
  public static int textSet = -1;
  
  // pile sprite
  public static Sprite arrowSprite;
  
  // pile
  public static int leftArrowId = -1;
  /**
   * Frame ids of arrowSprite that paintArrows draws in the bottom-left and bottom-right corners.
   * -1 hides that arrow.
   */
  public static int rightArrowId = -1;
  
  // game init
  public static void resetGame() {
    // Sets up a new game with four lives, full energy and four grenades. Setting targetState to 5
    // makes the next update leave the current state and open the story pages of level 0.
    lives = 4;
    energy = 100;
    hitsDone = 0;
    hitsTotal = 0;
    pickupsDone = 0;
    pickupsTotal = 0;
    score = 0;
    grenades = 4;
    airstrikes = 0;
    bonus = 0;
    targetState = 5;
    // levels
    levelIndex = 0;
  }
  
  // game liv
  private static void addLife() {
    // Lives are capped at four, the same count resetGame starts with.
    if (lives < 4) {
      lives++;
    }
  }
  
  public static void loseLife() {
    // Does nothing at zero lives. Otherwise losing a life also refills energy to 100.
    if (lives <= 0) return;
    lives--;
    resetEnergy();
  }
  
  public static void resetEnergy() {
    energy = 100;
  }
  
  public static void drainEnergy( int amount ) {
    // Energy is clamped at 0. For example, 30 energy drained by 45 gives 0, not -15.
    energy -= ( amount );
    if ( energy < 0 ) energy = 0;
  }
  
  // load
  private static void loadLine( int line ) {
    // Prepares one story page from the six ints starting at offset line. It swaps the sprite and
    // header image only when their ids change, then wraps the text to fit beside the sprite and
    // works out how many lines fit on a page. An image id of -1 keeps the previous header, while a
    // sprite id of -1 removes the sprite.
    int spriteId;
    // sprite
    if ( ( spriteId = levelScript[levelIndex][ line + 2 ] ) != lastSpriteId ) {
      lastSpriteId = spriteId;
      
      if ( spriteId == -1 ) {
        storySprite = null;
      } else {
        storySprite = new Sprite( spriteId, levelScript[levelIndex][ line + 3 ] );
        storySprite.setAnimation( 0 );
      }
    }
    // image
    int imageId;
    if ( ( imageId = levelScript[levelIndex][ line + 1 ] ) != -1 ) {
      if ( imageId != lastImageId ) {
        lastImageId = imageId;
        headerImage = loadImage( imageId );
      }
    }
    // tekst -> wrap tekst
    int textId;
    String text = getText( textId = levelScript[levelIndex][ line + 0 ] );
    // Text 31 gets the one-based level number appended. For example, levelIndex 2 gives text + "
    // 03 -".
    if ( textId == 31 ) {
      text = text + " 0" + (levelIndex + 1) + " -";
    } else if ( textId == 23 ) {
      text = "\n- " + text + " -";
    }
    // Text width is the screen width less 20 pixels, and less the sprite's width plus 2 when a
    // sprite is shown. For example, a 176-pixel screen with a 30-pixel sprite wraps at 124.
    int width = screenWidth - 2 - 18;
    if ( storySprite != null ) width -= (storySprite.frameWidth+2);
    lines = font.wrapText( text, width );
    scrollOffset = 0;
    
    int y = 2;
    if ( null != headerImage ) {
      // The header takes a tile row above and below it, matching paintLevel. For example, screen
      // 208, tile 8, header 60 and lineHeight 12 give y = 2 + 16 + 60 = 78 and pageSize (208 - 78)
      // / 12 = 10.
      y += ( (tileImage.getHeight() << 1 ) + headerImage.getHeight() );
    }
    pageSize = (screenHeight - y) / font.lineHeight;
  }
  
  private static void startLevel() {
    // Enters the story pages at the level's first page, showing right arrow frame 5 and hiding the
    // left arrow.
    phase = 4;
    pageIndex = 0;
    loadLine( pageIndex );
    leftArrowId = -1;
    rightArrowId = 5;
  }
  
  private static void unloadLevel() {
    // Resetting the cache ids makes the next loadLine reload its sprite and image after group 4
    // has been released.
    for ( int i = 0; i < lines.length; i++ )lines[ i ] = null;
    lines = null;
    headerImage = null;
    storySprite = null;
    lastSpriteId = -1;
    lastImageId = -1;
    Resources.releaseGroup( 4 );
  }
  
  /**
   * Runs each update: advances the sprite's animation, then handles navigation. Keys in 0x850
   * (num5, fire or the -7 code, per mapKeyCode) first scroll the page's text by pageSize. The
   * page's action runs only once the last lines are shown.
   */
  private static void updateLevelScript() {
    // animation
    if ( storySprite != null ) {
      boolean animationRunning = storySprite.animate();
      // check for play-once sekvens
      if ( storySprite.animation == 1 && animationRunning ) {
        storySprite.setAnimation( 0 );
      }
    }
    // ingen navigation keys
    if ( ( keyPressed & 0x850 ) == 0 ) return;
    // page
    if ( lines.length > pageSize && scrollOffset + pageSize < lines.length ) {
      scrollOffset += pageSize;
      return;
    }
    // Sound is stopped whenever the last lines of a page are passed, whether the next step is
    // another page or a state change.
    pauseSound();
    stopSound();
    
    // næste handling, -1 = næste side
    int action;
    // Action 4 loads the level named in field 5 and switches to level play through changeState.
    // Any other action ends the story: it clears the continue point, saves, and opens that state
    // with field 5 as nextScreen, as on level 9's last page (state 2, screen 4). An action of -1
    // moves on to the next six ints.
    if ( ( action = levelScript[levelIndex][ pageIndex + 4] ) != -1 ) {
      targetState = action;
      if ( action == 4 ) {
        levelIndex = levelScript[levelIndex][pageIndex+5]; // LVL = skal indlæses
      } else {
        continueState = -1; // intet genoptagelsespunkt
        saveGame();
        nextScreen = levelScript[levelIndex][pageIndex+5];
      }
    } else {
      pageIndex += 6;
      loadLine( pageIndex );
    }
  }
  
  /**
   * Draws the current page. The header image sits between two tile rows centred on its top and
   * bottom edges, followed by the visible slice of lines starting at scrollOffset. When a sprite
   * is shown it is drawn at x 2 and the text shifts right of it.
   */
  private static void paintLevel( Graphics g ) {
    // ryd baggrund
    g.setColor( 0 );
    g.fillRect( 0, 0, screenWidth, screenHeight );
    
    int center = screenWidth >> 1;
    int y = 2;
    if ( headerImage != null ) {
      // header billede
      y += tileImage.getHeight();
      g.drawImage( headerImage, center, y, Graphics.HCENTER | Graphics.TOP );
      // kant top
      for ( int i = 0; i < screenWidth; i += tileImage.getWidth() ) {
        g.drawImage( tileImage, i, y, Graphics.LEFT | Graphics.VCENTER );
      }
      // kant bund
      y += headerImage.getHeight();
      for ( int i = 0; i < screenWidth; i += tileImage.getWidth() ) g.drawImage( tileImage, i, y, Graphics.LEFT | Graphics.VCENTER );
      // Text starts half a tile below the lower border, so it clears the tiles drawn centred on
      // that edge.
      y += ( tileImage.getHeight() >> 1 );
    } else {
      // behovet for lodret justering
      if ( pageSize > lines.length ) {
        // Without a header, text that fits on one page is centred vertically.
        y = ( screenHeight - ( lines.length *  font.lineHeight ) ) >> 1;
      }
    }
    
    if ( storySprite != null ) {
      font.drawLines( g, lines, scrollOffset, scrollOffset + pageSize, storySprite.frameWidth + 4, y, Graphics.LEFT | Graphics.TOP );
      if ( headerImage == null ) {
        // Without a header the sprite is centred vertically on the screen. With a header it sits 2
        // pixels below the top of the text.
        y = (screenHeight-storySprite.frameHeight)>>1;
      } else {
        y+=2;
      }
      // animate is also called here, so the sprite advances in both update and paint.
      storySprite.animate();
      storySprite.draw( g, 2, y );
    } else {
      font.drawLines( g, lines, scrollOffset, scrollOffset + pageSize, center, y, Graphics.HCENTER | Graphics.TOP );
    }
  }
  
  // intro state
  private void startIntro() {
    // Consumes the next triple of introScript. For a delay of -1, introTime holds the time of the
    // last prompt blink rather than a deadline.
    phase = 2;
    introImage = loadImage( introScript[ introIndex++ ] );
    introColor = introScript[ introIndex++ ];
    introDelay = introScript[ introIndex++ ];
    if ( introDelay == -1 ) {
      introTime = now();
    } else {
      introTime = now() + introDelay;
    }
  }
  
  private void updateIntro() {
    // A timed slide ends when its deadline passes. A slide with delay -1 ends only on a num5 press
    // alone (2048).
    if ( introDelay == -1 ) {
      if ( keyPressed != 2048 ) return;
    } else {
      if ( now() < introTime ) return;
    }
    if ( introIndex < introScript.length ) {
      // Setting state to -1 makes changeState see a change to state 1. It skips the exit code,
      // since there is no case for -1, and enters state 1 again, which loads the next triple.
      state = -1;
      targetState = 1; // ny intro state
    } else {
      // After the last triple (introIndex 18) the game moves to state 0.
      targetState = 0; // bytte menu state
    }
  }
  
  private void paintIntro( Graphics g ) {
    
    // Timed slides repaint every frame. The waiting slide repaints only when more than 500 ms have
    // passed since the last blink, then resets introTime so the prompt toggles at that interval.
    if ( ( introDelay != -1 ) || ( introDelay == -1 ) && ( now() - introTime > 500 ) ) { // blink intervallet!
      // ryd baggrund
      g.setColor( introColor );
      g.fillRect( 0, 0, screenWidth, screenHeight );
      
      // nyt billede
      int center = screenHeight >> 1;
      if ( introImage != null ) {
        g.drawImage( introImage , screenWidth >> 1, center, Graphics.HCENTER | Graphics.VCENTER );
        center += ( introImage.getHeight());
      }
      
      // "tryk fire"
      if ( introDelay == -1 ) {
        if ( blinkOn ) {
          font.drawLines( g, splashLines, 0, splashLines.length, screenWidth >> 1, screenHeight - 40, Graphics.HCENTER | Graphics.VCENTER );
        }
        blinkOn = !blinkOn;
        introTime = now();
      }
    }
  }
  
  // popup
  public static void showPopup( String text, int width, int height, boolean wrap ) {
    // Sizes a popup and wraps the text to its width less the two border columns. popupRows is the
    // number of rows that fit inside the top and bottom tiles, less two. For example, height 100,
    // tile 8 and lineHeight 11 give 84 / 12 - 2 = 5.
    popupWidth = width;
    popupHeight = height;
    popupRows = ( popupHeight - ( tileImage.getHeight() << 1 ) ) / (font.lineHeight + 1 ) - 2;
    popupLines = font.wrapText( text, popupWidth - ( borderImage.getWidth() << 1 ) );
    popupScroll = 0;
    // til indhold omkring tekst
    if ( wrap ) {
      // With wrap set, the popup shrinks to its text plus one spare row and the two tile rows when
      // that is smaller. For example, three lines give 4 * 12 + 16 = 64, and all lines then show
      // without scrolling.
      int h = ((popupLines.length+1) * ( font.lineHeight + 1 ) ) + ( tileImage.getHeight() << 1 );
      if ( h < popupHeight ) {
        popupHeight = h;
        popupRows = popupLines.length;
      }
    }
    popupOpen = true;
  }
  
  private static void scrollPopup() {
    // Scrolls only when the text overflows. Up (1) and down (8) count only when pressed alone,
    // since diagonal keys map to combined bits.
    if ( popupLines.length > popupRows ) {
      if ( keyPressed == 1 && popupScroll > 0 ) {
        popupScroll--;
      }
      if ( keyPressed == 8 && popupScroll < popupLines.length - popupRows )
        popupScroll++;
    }
  }
  
  private static void paintPopup( Graphics g ) {
    // solid rektangel, med grænser skitseret med venstre og højre kolonner
    int x = ( screenWidth - popupWidth ) >> 1;
    int y = ( screenHeight - popupHeight ) >> 1;
    paintPopupFrame( g, x, y );
    
    // tekst
    x = screenWidth >> 1;
    y = screenHeight >> 1;
    
    if ( popupLines.length > popupRows ) {
      // pile til at rulle linjer
      int arrowY = ( ( screenHeight + popupHeight ) >> 1 ) - tileImage.getHeight() - 1;
      int arrowX = screenWidth - arrowSprite.frameWidth >> 1;
      
      boolean up = popupScroll > 0;
      boolean down = popupScroll < popupLines.length - popupRows;
      
      int arrowOffset = up && down ? 9 : 0;
      
      if ( up ) {
        arrowSprite.setFrame( 3 );
        arrowSprite.draw( g, arrowX - arrowOffset, arrowY - arrowSprite.frameHeight + 1);
      }
      
      if ( down ) {
        arrowSprite.setFrame( 2 );
        arrowSprite.draw( g, arrowX + arrowOffset, arrowY - arrowSprite.frameHeight + 1);
      }
      
      // Text is centred on the screen's centre, the same point the frame is centred on.
      font.drawLines( g, popupLines, popupScroll, popupScroll + popupRows, x, y, Graphics.HCENTER | Graphics.VCENTER );
    } else {
      font.drawLines( g, popupLines, popupScroll, popupScroll + popupLines.length, x, y, Graphics.HCENTER | Graphics.VCENTER );
    }    
  }
  
  // opbevarings / indlæse
  private static synchronized void ensureSaveStore() {
    // Creates the store and an empty first record if none exists. This lets saveGame always
    // overwrite record 1 and lets hasSave tell an empty record from a saved one.
    try {
      RecordStore store = RecordStore.openRecordStore( "game", true );
      if ( store.getNumRecords() == 0 ) store.addRecord( null, 0, 0 );
      store.closeRecordStore();
    } catch ( Exception ex ) {
      // silently ignore
    }
  }
  
  private static synchronized boolean hasSave() {
    boolean result = false;
    try {
      RecordStore store = RecordStore.openRecordStore( "game", false );
      // A zero-size record 1 counts as no save. Any exception, such as a missing store, also gives
      // false.
      result = ( store.getRecordSize( 1 ) != 0 );
      store.closeRecordStore();
    } catch ( Exception ex ) {
      // silently ignore
    }
    return result;
  }
  
  public static synchronized void saveGame() {
    try {
      RecordStore store = RecordStore.openRecordStore( "game", false );
      ByteArrayOutputStream temp = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream( temp );
      // Writes ten ints (40 bytes) in the order loadGame reads them. Adding a field means changing
      // both methods together.
      out.writeInt( textSet );
      out.writeInt( soundOn ? 1 : 0 );
      out.writeInt( continueState );
      out.writeInt( continueLevel ); // niveau
      out.writeInt( lives );
      out.writeInt( energy );
      out.writeInt( score );
      out.writeInt( grenades );
      out.writeInt( airstrikes );
      out.writeInt( bonus );
      out.flush();
      byte[] buffer = temp.toByteArray();
      store.setRecord( 1, buffer, 0, buffer.length );
      store.closeRecordStore();
    } catch ( Exception ex ) {
      // silently ignore
    }
  }
  
  public static synchronized boolean loadGame() {
    try {
      boolean saved = hasSave(); // hasSave lukker lageret: spørg før det åbnes her
      RecordStore store = RecordStore.openRecordStore( "game", false );
      // Without a save the fields keep their current values. The method returns true on every
      // path.
      if ( saved ) {
        byte[] buffer = store.getRecord( 1 );
        DataInputStream in = new DataInputStream( new ByteArrayInputStream( buffer ) );
        textSet = in.readInt();
        soundOn = ( in.readInt() == 1 );
        continueState = in.readInt();
        continueLevel = in.readInt();
        lives = in.readInt();
        energy = in.readInt();
        score = in.readInt();
        grenades = in.readInt();
        airstrikes = in.readInt();
        bonus = in.readInt();
        // mindst 2 liv og fuld energi
        if ( lives < 2 ) lives = 2;
        energy = 100;
      }
      store.closeRecordStore();
    } catch ( Exception ex ) {
      // silently ignore
    }
    return true;
  }
  
  // lyd
  private static void startMenuMusic() {
    Sound.play( 1 );
  }
  
  /**
   * Creates a sound from resource id in the current phase's group and keeps its handle as the
   * current sound. stopSound, pauseSound and setSoundLoop then act on that handle.
   */
  public static void playSound( int sound ) {
    soundId = Sound.create( readBytes( sound ) );
  }
  
  public static void stopSound() {
    if ( soundId == -1 ) return;
    Sound.stop( soundId );
  }
  
  public static void setSoundLoop( boolean loop ) {
    Sound.setLooping( soundId, loop );
  }
  
  public static void pauseSound() {
    Sound.pause( soundId );
  }
  
  public static void setSoundOn( boolean on ) {
    // When turning sound off, the current sound is paused before sound is disabled.
    if ( !on ) pauseSound();
    Sound.setEnabled( on );
    soundOn = on;
  }
  
  /**
   * Loads group 0, the fonts and the frame sprite, then makes sure the save store exists. It loads
   * any save and writes it straight back, so record 1 is non-empty from then on. The next
   * updateGame sees targetState differ from state -1 and enters the start state.
   */
  public GameScreen( Rambo m ) {
    super( m );
    canvas.setFullScreenMode( true );
    Resources.loadGroup( 0 );
    midlet = m;
    screenWidth = canvas.getWidth();
    screenHeight = canvas.getHeight();
    state = -1;
    random = new Random( now() );
    phase = 0;
    font = new BitmapFont( 73, 70 );
    smallFont = new BitmapFont( 74, 71 );
    frameSprite = new Sprite( 75, 72 );
    ensureSaveStore();
    loadGame();
    saveGame();
    // teksterne kan først indlæses når skrifttyperne er indlæst
    loadTextSet( textSet );
    resetCheat();
    // skift til den korrekte startup-tilstand
    if ( startupMode == 1 ) {
      targetState = 1;
    } else {
      targetState = 0;
    }
  }
  
  private static void resetCheat() {
    cheatUnlocked = false;
    cheatIndex = 0;
  }
  
  private static void checkCheat( int key ) {
    // Counts only in the menu (state 2) while MenuScreen.state is 8. A wrong key resets the count
    // to zero without counting that key as a new start. Once unlocked, it stays unlocked until
    // resetCheat.
    if ( cheatUnlocked ) return;
    if ( state != 2 ) return;
    if ( MenuScreen.state != 8 ) return;
    if ( key == cheatCode[ cheatIndex ] ) {
      cheatIndex++;
      if ( cheatIndex == cheatCode.length ) {
        cheatUnlocked = true;
      }
    } else {
      cheatIndex = 0;
    }
  }
  
  // udfyldning
  public static int randomInt( int min, int max ) {
    // Returns a value from min to max inclusive. For example, randomInt(3, 5) takes abs(r % 3),
    // which is 0 to 2, and adds 3.
    return Math.abs( random.nextInt() % ( max - min + 1 ) ) + min;
  }
  
  // skift stat
  private void changeState() {
    // forlad den aktuelle tilstand
    switch ( state ) {
      // Runs in two passes. The exit code for the old state frees its objects and resource group,
      // then the entry code for targetState sets phase and loads what that state needs. Keys are
      // cleared at the end, so the press that triggered the change is not seen again by the new
      // state.
      case 1: {
          introImage = null;
          Resources.releaseGroup( 2 );
          break;
        }
      case 2: {
          if ( menuScreen != null )
            menuScreen.dispose();
          menuScreen = null;
          Resources.releaseGroup( 3 );
          break;
        }
      // Leaving state 3 runs the same cleanup as state 4. Group 5 is kept when the target is 3.
      case 3: {
          // fall over
        }
      case 4: {
          if ( levelScreen != null ) {
            levelScreen.unloadLevel();
            levelScreen = null;
          }
          if ( targetState != 3 ) Resources.releaseGroup( 5 );
          break;
        }
      case 5: {
          unloadLevel();
          break;
        }
    }
    System.gc();
    // Any open popup is closed on every state change.
    popupOpen = false;
    // næste
    state = targetState;
    switch ( state ) {
      case 0: {
          startMenuMusic();
          phase = 1;
          // pile
          createArrowSprite();
          // Border and tile images, used by popups, the story header and the result screen, are
          // loaded here into state 0's group 1, which no exit case releases.
          borderImage = loadImage( 78 );
          tileImage = loadImage( 79 );
          break;
        }
      case 1: {
          startIntro();
          break;
        }
      case 2: {
          phase = 3;
          menuScreen = new MenuScreen();
          menuScreen.init();
          break;
        }
      case 3: {
          // State 3 is rewritten to 4 in both fields, so the next update does not see another
          // change, and then shares the level entry code.
          state = 4;
          targetState = 4;
          // fall over
        }
      case 4: {
          // pile
          leftArrowId = 2;
          rightArrowId = -1;
          
          phase = 5;
          levelScreen = new LevelScreen();
          levelScreen.enterLevel( levelIndex );
          
          break;
        }
      case 5: {
          startLevel();
          break;
        }
      case 6: {
          // A full clear (all pickups and all hits) gives an extra life after levels 2, 5 and 8,
          // and three airstrikes after the other levels. levelIndex is advanced afterwards, so
          // paintGame uses levelIndex - 1 to make the same choice.
          if ( pickupsDone == pickupsTotal && hitsDone == hitsTotal ) {
            switch ( levelIndex ) {
              case 2: // fall over
              case 5: // fall over
              case 8: { // ekstra liv
                  addLife();
                  break;
                }
              default: // luftangreb
                airstrikes = 3;
                break;
            }
          }
          levelIndex++;
          // genoptagelsespunkt
          if ( levelIndex < 9 ) {
            // Only levels up to 8 set a continue point. After level 8, levelIndex becomes 9, the
            // continue point stays as it was, and state 5 then shows the closing story.
            continueState = 5;
            continueLevel = levelIndex;
          }
          saveGame();
          leftArrowId = 0;
          rightArrowId = 1;
          break;
        }
      case 7: {
          leftArrowId = 0;
          rightArrowId = -1;
          break;
        }
    }
    clearKeys();
    System.gc();
  }
  
  /**
   * A state change uses up a whole frame. The new state's update first runs on the following call.
   */
  public final void updateGame() {
    // skift tilstand først
    if ( targetState != state ) {
      changeState();
      return; // ingen opdaterer
    }
    
    // indgang
    keyPressed = pendingKeys;
    if ( paused ) {
      // While paused, only num5 resumes. resumeGame clears the keys, so that press is not passed
      // on to the state.
      if ( keyPressed != 2048 ) {
        return;
      }
      resumeGame();
    }
    // popup?
    if ( popupOpen ) scrollPopup();
    // delegat til den aktuelle stat
    switch ( state ) {
      case 0: {
          // menu eller direkte til en stat
          if ( startupMode == 1 ) {
            // With startupMode 1, state 0 goes straight to the menu. It opens screen 2 when no
            // text set is saved yet and screen 3 otherwise.
            targetState = 2;
          } else {
            targetState = startupMode; // start på det bestemte state
          }
          if ( targetState == 2 ) {
            if ( textSet == -1 ) {
              nextScreen = 2;
            } else {
              nextScreen = 3;
            }
          }
          break;
        }
      case 1: {
          updateIntro();
          break;
        }
      case 2: {
          if ( menuScreen != null )
            menuScreen.update();
          break;
        }
      case 4: {
          if ( levelScreen == null ) {
            break;
          }
          levelScreen.update( );
          break;
        }
      case 5: {
          updateLevelScript();
          break;
        }
      case 6: {
          // On the result screen, num5, fire or the -6 code (0x830) go on to the next level's
          // story pages. Otherwise the -7 code (0x40) returns to menu screen 4.
          if ( ( keyPressed & 0x830 ) != 0 ) {
            targetState = 5;
          } else if ( ( keyPressed & 0x40 ) != 0 ) {
            targetState = 2;
            nextScreen = 4;
          }
          break;
        }
      case 7: {
          // The closing screen is left only with the -6 code (0x20), which goes to menu screen 4.
          if ( ( keyPressed & 0x20 ) != 0 ) {
            targetState = 2;
            nextScreen = 4;
          }
          break;
        }
      case 8: {
          pauseSound();
          // afslut
          midlet.quit();
          break;
        }
    }
    // nulstil tastetryk hvis intet nyt er kommet
    if ( keyPressed == pendingKeys ) pendingKeys = 0;
  }
  
  /**
   * Draws the current state, then any popup and the corner arrows on top. While paused it draws
   * only the wrapped text 24 on black.
   */
  public final void paintGame( Graphics g ) {
    // pause
    if ( paused ) {
      // sort felt
      g.setColor( 0 );
      g.setClip( 0, 0, screenWidth, screenHeight );
      g.fillRect( 0, 0, screenWidth, screenHeight );
      // pause tekst
      font.drawLines( g, splashLines, 0, splashLines.length, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
      return;
    }
    switch ( state ) {
      case 1: {
          paintIntro( g );
          break;
        }
      case 2: {
          if ( menuScreen != null )
            menuScreen.paint( g );
          break;
        }
      case 4: {
          if ( levelScreen == null ) {
            break;
          }
          levelScreen.paint( g );
          break;
        }
      case 5: {
          paintLevel( g );
          break;
        }
      case 6: {
          // Builds the result screen as one centred block: the score line, a tile separator, the
          // pickup and hit counts each beside a frameSprite frame, another separator, then the
          // wrapped message.
          String[] stats = new String[ 2 ];
          String text = "";
          String scoreLine = getText( 66 ) + " " + score;
          stats[ 0 ] = " " + pickupsDone + " / " + pickupsTotal;
          stats[ 1 ] = " " + hitsDone + " / " + hitsTotal;
          
          if ( pickupsDone == pickupsTotal && hitsDone == hitsTotal ) {
            text = getText( 67 ) + "\n";
            switch ( levelIndex - 1 ) {
              case 2: // fall over
              case 5: // fall over
              case 8: { // levering ekstra liv?
                  if ( GameScreen.lives < 4 ) {
                    text = text + getText( 69 );
                  }
                  break;
                }
              default: // vis luftangreb
                text = text + getText( 68 );
                break;
            }
            text = text + "\n\n";
          }
          if ( levelIndex < 9 ) text = text + getText( 11 );
          String[] lines = font.wrapText( text, screenWidth );
          // justere pladsen mellem segmenter
          int y = font.extraAdvance + ( tileImage.getHeight() >> 1 );
          // mål den krævede højde og bestemme position
          frameSprite.setAnimation( 0 );
          // h is (frameHeight + tile height) * 2, because the shift applies to the whole sum.
          int h = frameSprite.frameHeight + tileImage.getHeight() << 1;
          int textHeight = lines.length * font.lineHeight; // måler tekst hojde
          // For example, screen 208, extraAdvance 2, tile 8, frame 16 and three 12-pixel lines
          // give y = 6, h = 48 and startY = (208 - 6 - 48 - 36) / 2 = 59. The first separator then
          // sits at 65 and the text at 113.
          int startY = ( screenHeight - y - h - textHeight ) >> 1;
          y = startY + y;
          int endY = y + h;
          // ryd baggrund
          g.setColor( 0 );
          g.fillRect( 0, 0, screenWidth, screenHeight );
          // score
          font.drawString( g, scoreLine, ( screenWidth - font.stringWidth( scoreLine ) ) >> 1, startY );
          // skillelinje
          for ( int i = 0; i < screenWidth; i += tileImage.getWidth() ) {
            g.drawImage( tileImage, i, y, Graphics.LEFT | Graphics.TOP );
          }
          // pickups og hits
          int z = screenWidth >> 1;
          y += tileImage.getHeight();
          for ( int i = 0; i < stats.length; i++ ) {
            frameSprite.setAnimation( i );
            y += frameSprite.frameHeight;
            frameSprite.draw( g, z, y );
            font.drawString( g, stats[ i ], z, y - font.extraAdvance );
          }
          // skillelinje
          for ( int i = 0; i < screenWidth; i += tileImage.getWidth() ) {
            g.drawImage( tileImage, i, y, Graphics.LEFT | Graphics.TOP );
          }
          // tekst
          y = endY;
          font.drawLines( g, lines, 0, lines.length, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP );
          break;
        }
      case 7: {
          g.setColor( 0 );
          g.setClip( 0, 0, screenWidth, screenHeight );
          g.fillRect( 0, 0, screenWidth, screenHeight );
          String text = getText( 23 );
          font.drawString( g, text, ( screenWidth - font.stringWidth( text ) ) >> 1, screenHeight >> 1 );
          break;
        }
    }
    // vis popup
    if ( popupOpen ) paintPopup( g );
    // pile
    paintArrows( g );
  }
  
  public static void startEffect() {
    canvas.startEffect( 70, 1 );
  }
  
  public static void stopEffect() {
    canvas.stopEffect();
  }
  
  public static void cancelEffect() {
    canvas.stopEffect();
  }
  
  // tastkode -> tastebit
  private static int mapKeyCode(int keyCode) {
    // Maps a raw key code to direction bits: up 1, left 2, right 4, down 8, fire 16. Number keys
    // 1, 3, 7 and 9 give diagonal pairs (for example, 3 = up | left), and num5 gives 2048 rather
    // than fire. Other codes go through the game action, and anything unknown or failing maps to
    // 0.
    try {
      switch ( keyCode ) {
        case -7: return 64;
        case -6: return 32;
        case KEY_POUND: return 256;
        case KEY_STAR: return 128;
        case KEY_NUM0: return 1024;
        case KEY_NUM1: return 3;
        case KEY_NUM2: return 1;
        case KEY_NUM3: return 5;
        case KEY_NUM4: return 2;
        case KEY_NUM5: return 2048;
        case KEY_NUM6: return 4;
        case KEY_NUM7: return 10;
        case KEY_NUM8: return 8;
        case KEY_NUM9: return 12;
        default: {
            switch ( canvas.getGameAction( keyCode ) ) {
              case UP:
                return 1;
              case LEFT:
                return 2;
              case RIGHT:
                return 4;
              case DOWN:
                return 8;
              case FIRE:
                return 16;
              default:
                return 0;
            }
          }
      }
    } catch ( Exception ex ) {
      return 0;
    }
  }
  
  private static void clearKeys() {
    keyState = 0;
    pendingKeys = 0;
    keyPressed = 0;
  }
  
  public final void onKeyPressed( int keyCode ) {
    // Cheat matching uses the raw code before it is mapped.
    checkCheat( keyCode );
    int keyMask = mapKeyCode( keyCode );
    keyState |= keyMask;
    pendingKeys = keyMask;
  }
  
  public final void onKeyReleased( int keyCode ) {
    keyState &= ~mapKeyCode( keyCode );
  }
  
  private static void pauseGame() {
    if ( paused ) return;
    pauseSound();
    clearKeys();
    paused = true;
  }
  
  private static void resumeGame() {
    clearKeys();
    // After resuming, sound looping is switched back on only when the menu is active or level play
    // is outside its own menu.
    if ( ( ( state == 2 ) && menuScreen != null && menuScreen.active ) || ( ( state == 4 ) && !levelScreen.inMenu ) ) {
      setSoundLoop( true );
    }
    paused = false;
  }
  
  /**
   * State -1 holds before the first state change and briefly between intro slides, and no pause is
   * entered then.
   */
  public final void onHideNotify() {
    // pause når skærmen skjules
    if ( state != -1 ) {
      pauseGame();
    }
  }
  
  public final void setSize( int w, int h ) {
    // Only the stored size changes. Wrapped text and page sizes computed earlier keep their old
    // values until they are recomputed.
    screenWidth = w;
    screenHeight = h;
  }
  
  // hjælpe fungere
  private static long now() {
    return System.currentTimeMillis();
  }
  
  /**
   * Reads a resource from an explicit group instead of the current phase's group.
   */
  public static DataInputStream openStream( int id, int group ) {
    return new DataInputStream( new ByteArrayInputStream( readBytesWithPhase( id, group ) ) );
  }
  
  public static DataInputStream openStreamById( int id ) {
    return new DataInputStream( new ByteArrayInputStream( readBytes( id ) ) );
  }
  
  public static Image loadImage( int id ) {
    return Resources.getImage( id, phase );
  }
  
  public static Image loadImageWithPhase( int id, int group ) {
    return Resources.getImage( id, group );
  }
  
  private static byte[] readBytes( int id ) {
    return Resources.getBytes( id, phase );
  }
  
  private static byte[] readBytesWithPhase( int id, int group ) {
    return Resources.getBytes( id, group );
  }
  
  public static String getText( int id ) {
    // Texts are always read from group 0, whatever the phase.
    return Resources.getString( id, 0 );
  }
  
  public static void loadTextSet( int set ) {
    // A text set of -1 falls back to set 0. Text 24, used for the pause screen and the intro
    // prompt, is rewrapped for the new set.
    if ( set == -1 ) set = 0;
    Resources.selectTexts( set );
    splashLines = font.wrapText( getText( 24 ), screenWidth );
  }
  
  // pile sprite initialisering
  private static void createArrowSprite() {
    arrowSprite = new Sprite( 77, 76 );
  }
  
  /**
   * Both arrows sit one pixel in from the bottom corners.
   */
  private static void paintArrows( Graphics g ) {
    if ( leftArrowId != -1 ) {
      arrowSprite.setFrame( leftArrowId );
      arrowSprite.draw( g, 1, screenHeight- 1 - arrowSprite.frameHeight );
    }
    if ( rightArrowId != -1 ) {
      arrowSprite.setFrame( rightArrowId );
      arrowSprite.draw( g, screenWidth- 1 - arrowSprite.frameWidth, screenHeight- 1 - arrowSprite.frameHeight );
    }
  }
  
  // util
  private static void paintPopupFrame( Graphics g, int x, int y ) {
    // solid rektangel, med grænser skitseret med venstre og højre kolonner
    int right = x + popupWidth;
    int bottom = y + popupHeight;
    
    // Clips to the popup and fills it black. Then it tiles borderImage down the left and right
    // edges and tileImage along the top and bottom. Finally it restores the full-screen clip so
    // later drawing is not cut off.
    g.setClip( x, y, popupWidth, popupHeight );
    g.setColor( 0 );
    g.fillRect( x, y, popupWidth, popupHeight );
    // kant
    if ( borderImage != null ) {
      for ( int i = y; i < bottom; i += borderImage.getHeight() ) {
        g.drawImage( borderImage, x, i, 0 );
        g.drawImage( borderImage, right - borderImage.getWidth(), i, 0 );
      }
    }
    // ende
    if ( tileImage != null ) {
      for ( int i = x; i < right; i += tileImage.getWidth() ) {
        g.drawImage( tileImage, i, y, 0 );
        g.drawImage( tileImage, i, bottom - tileImage.getHeight(), 0 );
      }
    }
    // klip over
    g.setClip( 0, 0, screenWidth, screenHeight );
  }
}
