/*
 * Maps actor type numbers to an image id and a sprite data id, and keeps one Sprite template per
 * type that exists only between load and unload. The static block builds the types array from
 * typeTable, reading it in rows of three. load creates templates[type] the first time it is
 * called, and unload clears that slot again.
 */
package Game;

public final class ActorTypes {
  /**
   * Size of both arrays. Every type number in typeTable must be below 28, or the static block
   * throws ArrayIndexOutOfBoundsException.
   */
  public static final int typeCount = 28;
  // sprite skabelon pr. type, som new Actor( type ) kopierer
  public static final Sprite[] templates = new Sprite[ typeCount ];
  public static final ActorTypes[] types = new ActorTypes[ typeCount ];
  
  // type, billede id, sprite data id (gruppe 5); typer kan dele billede og data
  private static final int[] typeTable = {
      1, 201, 301,
      2, 202, 302,
      3, 203, 303,
      4, 204, 304,
      5, 205, 305,
      6, 205, 305,
      8, 208, 308,
      9, 209, 309,
      10, 210, 310,
      11, 211, 311,
      12, 212, 312,
      13, 213, 313,
      14, 214, 314,
      16, 216, 316,
      17, 217, 317,
      18, 211, 311,
      19, 211, 311,
      21, 205, 305,
      22, 205, 305,
      24, 224, 324,
      25, 224, 324,
      26, 226, 326,
      27, 202, 302
    };
  
  static {
    // Steps one row of three at a time. Types without a row (0, 7, 15, 20 and 23) stay null in
    // types.
    for ( int i = 0; i < typeTable.length; i += 3 ) {
      types[ typeTable[ i ] ] = new ActorTypes( typeTable[ i ], typeTable[ i + 1 ], typeTable[ i + 2 ] );
    }
  }
  
  private final int type;
  private final int imageId;
  private final int dataId;
  
  private ActorTypes( int type, int imageId, int dataId ) {
    this.type = type;
    this.imageId = imageId;
    this.dataId = dataId;
  }
  
  public void load() {
    // A second load while the type is loaded keeps the existing template. Types 5 and 6 share
    // image 205 and data 305, but each still gets its own Sprite.
    if ( templates[ type ] == null ) templates[ type ] = new Sprite( imageId, dataId );
  }
  
  public void unload() {
    templates[ type ] = null;
  }
}
