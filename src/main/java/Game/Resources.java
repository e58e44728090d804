/*
 * Loads images, binary data and text sets from jar resources by group and id. getImage reads a PNG
 * only on a Cache miss and records its id under its group, so releaseGroup can drop every image
 * that group loaded. Text sets are parsed as UTF-8 lines, and selectTexts must run before
 * getString. A read failure becomes a RuntimeException that names the resource.
 */
package Game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Resources {
  // ressourcerne ligger i jar'en efter gruppe: /res/<gruppe>/<id>.png og <id>.bin
  private static final Vector[] groups = new Vector[ 6 ]; // billed id'er som hver gruppe har lavet
  
  // tekst sæt: /res/0/text<sæt>.txt, en linje pr. tekst id, linje 0 er sættets navn
  public static final int textSetCount = 2;
  private static String[] texts;
  
  public static void loadGroup( int group ) {
    // Keeps an existing list, so calling it again does not forget ids that are already recorded.
    if ( groups[ group ] == null ) groups[ group ] = new Vector();
  }
  
  public static void releaseGroup( int group ) {
    if ( groups[ group ] == null ) return;
    for ( int i = 0; i < groups[ group ].size(); i++ ) {
      Cache.remove( ( ( Integer ) groups[ group ].elementAt( i ) ).intValue() );
    }
    groups[ group ] = null;
  }
  
  public static Image getImage( int id, int group ) {
    Image image = Cache.get( id );
    if ( image == null ) {
      byte[] data = read( "/res/" + group + "/" + id + ".png" );
      // On a miss, decodes the image and records the id under its group before caching it.
      // Example: id 201 in group 5 comes from /res/5/201.png.
      image = Image.createImage( data, 0, data.length );
      loadGroup( group );
      groups[ group ].addElement( new Integer( id ) );
      Cache.put( id, image );
    }
    return image;
  }
  
  public static byte[] getBytes( int id, int group ) {
    return read( "/res/" + group + "/" + id + ".bin" );
  }
  
  public static String getString( int id, int group ) {
    // id indexes the lines of the selected set, so id 0 gives the set's name.
    return texts[ id ];
  }
  
  public static void selectTexts( int set ) {
    texts = readTexts( set );
  }
  
  // navnet på tekst sæt
  public static String getSetName( int set ) {
    // Reads and parses the whole file on each call, just to take its first line.
    return readTexts( set )[ 0 ];
  }
  
  private static String[] readTexts( int set ) {
    Vector lines = new Vector();
    try {
      InputStreamReader in = new InputStreamReader( new ByteArrayInputStream( read( "/res/0/text" + set + ".txt" ) ), "UTF-8" );
      StringBuffer line = new StringBuffer();
      int ch;
      while ( ( ch = in.read() ) != -1 ) {
        // Only '\n' ends a line, so a '\r' before it stays in the text. The last part is added
        // after the loop, so a file that ends in a newline gives one extra empty entry.
        if ( ch == '\n' ) {
          lines.addElement( line.toString() );
          line.setLength( 0 );
        } else {
          line.append( ( char ) ch );
        }
      }
      lines.addElement( line.toString() );
    } catch ( IOException ex ) {
      throw new RuntimeException( "Unable to load: texts " + set );
    }
    String[] result = new String[ lines.size() ];
    lines.copyInto( result );
    return result;
  }
  
  private static byte[] read( String name ) {
    try {
      InputStream in = Resources.class.getResourceAsStream( name );
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[ 1024 ];
      int n;
      while ( ( n = in.read( buffer ) ) > 0 ) out.write( buffer, 0, n );
      in.close();
      return out.toByteArray();
    } catch ( Exception ex ) {
      throw new RuntimeException( "Unable to load: " + name );
    }
  }
}
