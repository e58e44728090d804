/*
 * Drives the menu pages: choosing a text set, the main menu and the about page. init opens the
 * page named by GameScreen.nextScreen. Each frame, update reads GameScreen.keyPressed, moves a
 * wrapping selection and acts on the chosen item by changing GameScreen fields such as
 * targetState. paint rebuilds the main menu labels every frame, so the sound label follows
 * soundOn. dispose drops the arrays, so init must run again before the next update or paint.
 */
package Game;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {
  // siden som vises: 2 = vælg tekst sæt, 3 og 4 = hovedmenu (4 efter et spil), 8 = om spillet
  public static int state;
  public boolean active;
  
  // menupunkter på hovedmenuen
  private static final int CONTINUE = 0;
  private static final int NEW_GAME = 1;
  private static final int SOUND = 2;
  private static final int HELP = 3;
  private static final int ABOUT = 4;
  private static final int EXIT = 5;
  // tekst id pr. menupunkt, lyd bygges som i spillets menu
  private static final int[] itemText = { 1, 2, -1, 3, 4, 25 };
  
  private int[] items;
  private String[] names;
  private String[] aboutLines;
  private int selection;
  
  public void init() {
    openPage( GameScreen.nextScreen );
    if ( state == 4 ) Sound.play( 1 );
  }
  
  private void openPage( int page ) {
    state = page;
    selection = 0;
    GameScreen.leftArrowId = 0;
    GameScreen.rightArrowId = -1;
    switch ( page ) {
      case 2: {
          names = new String[ Resources.textSetCount ];
          for ( int i = 0; i < names.length; i++ ) names[ i ] = Resources.getSetName( i );
          break;
        }
      case 3: // fall over
      case 4: {
          active = true;
          // fortsæt kun når et genoptagelsespunkt er gemt
          int first = GameScreen.continueState != -1 ? CONTINUE : NEW_GAME;
          // With a save, first is 0 and items holds 0 to 5, six rows. Without one, first is 1 and
          // items holds 1 to 5, so row 0 is new game.
          items = new int[ EXIT - first + 1 ];
          for ( int i = 0; i < items.length; i++ ) items[ i ] = first + i;
          // Only sized here; paint fills in the labels.
          names = new String[ items.length ];
          break;
        }
      case 8: {
          aboutLines = GameScreen.font.wrapText( GameScreen.getText( 6 ), GameScreen.screenWidth - 8 );
          GameScreen.leftArrowId = -1;
          GameScreen.rightArrowId = 4;
          break;
        }
    }
  }
  
  public void update() {
    int key = GameScreen.keyPressed;
    if ( GameScreen.popupOpen ) {
      // While the popup is open, a key with any bit of 0x870 closes it, and nothing else reacts in
      // that frame.
      if ( ( key & 0x870 ) != 0 ) GameScreen.popupOpen = false;
      return;
    }
    if ( state == 8 ) {
      if ( ( key & 0x40 ) != 0 ) openPage( 3 );
      return;
    }
    // Up and down are matched with ==, so they only act when no other bit is set. Moving past
    // either end wraps: up from row 0 goes to the last row.
    if ( key == 1 ) {
      selection--;
      if ( selection < 0 ) selection = names.length - 1;
    } else if ( key == 8 ) {
      selection++;
      if ( selection >= names.length ) selection = 0;
    }
    // Only keys with a bit in 0x830 choose the item; any other key ends the frame after the move.
    if ( ( key & 0x830 ) == 0 ) return;
    if ( state == 2 ) {
      // tekst sæt valgt
      GameScreen.textSet = selection;
      GameScreen.loadTextSet( selection );
      GameScreen.saveGame();
      openPage( 3 );
      return;
    }
    // items turns the row into a menu constant, so row 0 is continue only when a save exists.
    switch ( items[ selection ] ) {
      case CONTINUE: {
          GameScreen.loadGame();
          // Restores the saved data, then sets the level and the target screen from the stored
          // resume point.
          GameScreen.levelIndex = GameScreen.continueLevel;
          GameScreen.targetState = GameScreen.continueState;
          break;
        }
      case NEW_GAME: {
          GameScreen.resetGame();
          break;
        }
      case SOUND: {
          GameScreen.setSoundOn( !GameScreen.soundOn );
          GameScreen.saveGame();
          break;
        }
      case HELP: {
          GameScreen.showPopup( GameScreen.getText( 5 ), GameScreen.screenWidth - 8, GameScreen.screenHeight - 40, false );
          break;
        }
      case ABOUT: {
          openPage( 8 );
          break;
        }
      case EXIT: {
          GameScreen.targetState = 8;
          break;
        }
    }
  }
  
  public void paint( Graphics g ) {
    BitmapFont font = GameScreen.font;
    g.setColor( 0 );
    g.fillRect( 0, 0, GameScreen.screenWidth, GameScreen.screenHeight );
    if ( state == 8 ) {
      // About text is wrapped to screen width minus 8 when the page opens and is drawn centred on
      // the screen.
      font.drawLines( g, aboutLines, 0, aboutLines.length, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER );
      return;
    }
    if ( state != 2 ) {
      for ( int i = 0; i < items.length; i++ ) {
        if ( items[ i ] == SOUND ) {
          // Built from texts 28 and 30, plus text 20 when sound is on or 19 when it is off. A
          // toggle therefore shows on the next frame without reopening the page.
          names[ i ] = GameScreen.getText( 28 ) + GameScreen.getText( 30 ) + " " + GameScreen.getText( GameScreen.soundOn ? 20 : 19 );
        } else {
          names[ i ] = GameScreen.getText( itemText[ items[ i ] ] );
        }
      }
    }
    // >> binds looser than - and *, so y is (height - lineHeight * count) / 2. With height 160,
    // line height 16 and six names, y = 32, which centres the list.
    int y = GameScreen.screenHeight - font.lineHeight * names.length >> 1;
    for ( int i = 0; i < names.length; i++ ) {
      if ( i == selection ) {
        g.setColor( 0xff0000 );
        // The highlight bar starts baseAdvance above the baseline y and is totalAdvance tall,
        // across the full width.
        g.fillRect( 0, y - font.baseAdvance, GameScreen.screenWidth, font.totalAdvance );
      }
      // Same precedence: x is (screenWidth - text width) / 2, which centres each label.
      font.drawString( g, names[ i ], GameScreen.screenWidth - font.stringWidth( names[ i ] ) >> 1, y );
      y += font.lineHeight;
    }
  }
  
  public void dispose() {
    active = false;
    items = null;
    names = null;
    aboutLines = null;
  }
}
