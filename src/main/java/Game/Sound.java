package Game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Sound {
  // en melodi ad gangen: id'erne som GameScreen gemmer, navngiver den aktuelle melodi
  public static Player player;
  /**
   * Counts up with every create, even a failed one.
   */
  private static int lastId = -1;
  
  // ny melodi over MIDI data, starter hvis lyden er tændt
  public static int create( byte[] data ) {
    // Only one tune exists at a time. The previous player is closed before the new one is made.
    stop( lastId );
    try {
      player = Manager.createPlayer( new ByteArrayInputStream( data ), "audio/midi" );
      player.realize();
      if ( GameScreen.soundOn ) player.start();
    } catch ( Exception ex ) {
      // MediaException, IOException: ingen lyd
      stop( lastId );
    }
    // If realize or start failed, player is null and the later calls do nothing, but an id is
    // still returned.
    return ++lastId;
  }
  
  // spillets melodi n, fra gruppe 0, i løkke
  public static void play( int n ) {
    setLooping( create( Resources.getBytes( n, 0 ) ), true );
  }
  
  /**
   * Ids are ignored, and the current player is closed whatever id is given.
   */
  public static void stop( int id ) {
    if ( player == null ) return;
    player.close();
    player = null;
  }
  
  public static void pause( int id ) {
    if ( player == null ) return;
    try {
      player.stop();
    } catch ( Exception ex ) {
      // ingen lyd
    }
  }
  
  public static void setLooping( int id, boolean loop ) {
    if ( player == null ) return;
    // setLoopCount is not allowed on a started player, so it is stopped first and restarted by
    // setEnabled.
    pause( id );
    // -1 loops forever.
    player.setLoopCount( loop ? -1 : 1 );
    setEnabled( GameScreen.soundOn );
  }
  
  public static void setEnabled( boolean on ) {
    if ( !on ) {
      // Turning sound off only stops the player, so turning it on resumes the same tune.
      pause( lastId );
      return;
    }
    if ( player == null ) return;
    try {
      player.start();
    } catch ( Exception ex ) {
      // ingen lyd
    }
  }
}
