package Game;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Cache {
  // billeder som Resources har lavet, efter id, så et billede kun laves en gang
  private static final Hashtable images = new Hashtable();
  
  /**
   * Ids are the only key, so the same id used in two groups shares one entry.
   */
  public static Image get( int id ) {
    return ( Image ) images.get( new Integer( id ) );
  }
  
  public static void put( int id, Image image ) {
    images.put( new Integer( id ), image );
  }
  
  public static void remove( int id ) {
    images.remove( new Integer( id ) );
  }
  
  public static void clear() {
    images.clear();
  }
}
