/*
 * Runs a game as a MIDlet. The game loop runs on its own thread, turns the raw key bits into
 * newly-pushed and auto-repeat bits, and paces frames at 70 ms. Resources are read from numbered
 * resource files as records that each carry a length prefix. Text comes from a table of lines
 * split by '\n', and byte arrays are saved in numbered record stores. The constructor builds the
 * canvas and loads the string table from "f0", and startApp starts the loop thread. Each frame,
 * run calls doSync and then repaints a 176x208 area, whose paint calls drawSync, so subclasses
 * supply the game logic, drawing and key handling through static fields that all of them share.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

abstract public class AgesBase extends MIDlet implements Runnable {

  public static int KEYSOFT1 = 0x00020000;
  public static int KEYSOFT2 = 0x00040000;
  private static AgesBase app;
  public static AdvancedCanvas canvas;
  public static int canvasX;
  public static int canvasY;
  private static Class clazz;
  // コモンカウンター
  public static int commonCounter;
  public static Font font;
  static boolean fullfill;
  public static Graphics gc;
  public static Graphics gcFrame;
  protected static Graphics gcString;
  // HTTP通信フラグ
  protected static boolean httpStartFlag;
  // 停止フラグ
  public boolean iRunning = true;
  public static Image imgBg;
  private static InputStream is;
  public static boolean isPaused;
  public static boolean isQuit = false;
  public static int keyCounter;
  public static int keyData;
  public static int keyLast;
  protected static int keyOrg;
  public static int keyPush;
  // キーコントロール変数類.
  protected static int keyPushed;
  public static int keyRepeat;
  static int ktai_state;
  public static AgesBase midlet;
  private static final Random random;
  public static final Runtime runtime = Runtime.getRuntime();
  public static int softKey;
  public static int softKeyChange;
  public static SoundSystem soundSystem;
  private static byte[] stringData;
  public static boolean suspendGame;
  private static Thread thread;

  // java.util.Random クラスを初期化する
  static {
    // Seeding with the current time gives a different random sequence on each launch.
    random = new Random( System.currentTimeMillis() );

    AgesBase.soundSystem = SoundSystem.getInstance();
    suspendGame = false;
  }

  public AgesBase() {
    app = this;
    font = Font.getDefaultFont();
    midlet = this;
    clazz = getClass();
    canvas = new AdvancedCanvas( this );
    canvas.serviceRepaints();
    ktai_state = 18;
    isPaused = true;
    fullfill = true;
    // The loop ends only when fileClose finds an open stream. If "f0" is missing or the read fails
    // (loadResource then closes the stream), the load is retried with no limit.
    for (;;) {
      fileOpen( 0 );
      AgesBase.stringData = loadResource();
      if ( fileClose() ) {
        break;
      }
    }
  }

  public static void clearScreen() {
    // Draws 65 overlapping bands, 7 pixels tall, that fade from colour (64,128,64) to black. Each
    // band sits about 5.4 pixels below the last, so i=63 starts at y=5 and i=0 at y=348, and bands
    // beyond the clip area are not drawn.
    for ( int i=64; i>=0; i-- ) {
      gcFrame.setColor( i, 2*i, i );
      gcFrame.fillRect( 0, (174* (64-i))/32, 176, 7 );
    }
  }

  public void destroyApp( boolean unconditional ) {
  }

  public abstract void doSync( boolean pause );

  public static void drawBgToFrame( int xSrc, int ySrc, int width, int height, int xDest, int yDest ) {
    if ( width > 0 && height > 0 ) {
      GraphicsUtil.drawRegion( gcFrame, imgBg, xSrc, ySrc, width, height, GraphicsUtil.TRANS_NONE, xDest, yDest, Graphics.LEFT | Graphics.TOP );
    }
  }

  public static void drawCenter( int color, int stringId, int y ) {
    drawCenter( color, getString( stringId ), y );
  }

  public static void drawCenter( int color, String s, int y ) {
    // x=87 is about the middle of the 176-pixel-wide play area.
    drawString( color, s, 87, y, Graphics.TOP | Graphics.HCENTER );
  }

  public static void drawString( int color, int stringId, int x, int y ) {
    drawString( color, getString( stringId ), x, y );
  }

  public static void drawString( int color, int stringId, int x, int y, int anchor ) {
    drawString( color, getString( stringId ), x, y, anchor );
  }

  public static void drawString( int color, String s, int x, int y ) {
    drawString( color, s, x, y, Graphics.TOP | Graphics.LEFT );
  }

  public static void drawString( int color, String s, int x, int y, int anchor ) {
    midlet.drawStringToGc( color, s, x, y, anchor );
  }

  public void drawStringToGc( int color, String s, int x, int y, int anchor ) {
    // drawString does not accept Graphics.VCENTER. It is swapped for TOP, and y is raised by half
    // the font height.
    if ( (anchor & Graphics.VCENTER) != 0 ) {
      // XOR turns VCENTER off and turns TOP on.
      anchor ^= Graphics.VCENTER;
      anchor ^= Graphics.TOP;
      y -= font.getHeight() >> 1;
    }
    // Four dark copies offset by one pixel make an outline around the coloured text drawn last.
    gcString.setColor( 0x202020 );
    gcString.drawString( s, x - 1, y, anchor );
    gcString.drawString( s, x + 1, y, anchor );
    gcString.drawString( s, x, y - 1, anchor );
    gcString.drawString( s, x, y + 1, anchor );
    gcString.setColor( color );
    gcString.drawString( s, x, y, anchor );
  }

  public abstract void drawSync( boolean redraw );

  /**
   * Returns true only if a stream was open, which the constructor uses to tell whether the load
   * succeeded.
   */
  public static boolean fileClose() {
    if ( is == null ) {
      return false;
    }

    try {
      is.close();
    } catch (Exception e) {
    }

    is = null;
    System.gc();
    return true;
  }

  public static void fileOpen( int fileNo ) {
    fileClose();

    try {
      is = clazz.getResourceAsStream("f" + fileNo);
    } catch (Exception e) {
    }
  }

  public static void fileOpen( byte[] data ) {
    fileClose();

    try {
      is = new ByteArrayInputStream( data );

    } catch (Exception e) {
    }
  }

  public static int getInteger( byte[] data, int offset ) {
    // Big-endian: bytes 00 00 01 02 give 258.
    return ( data[offset] & 0xFF ) << 24
        | ( data[offset + 1] & 0xFF ) << 16
        | ( data[offset + 2] & 0xFF ) << 8
        | ( data[offset + 3] & 0xFF );
  }

  /**
   * stringData holds '\n'-terminated lines, and index is the 0-based line index. For example,
   * "A\nBC\n" with index=1 gives "BC". Every entry, including the last, needs its '\n'.
   */
  public static String getString( int index ) {
    int pos = 0;

    int length;
    for (; index > 0; --index) {
      // Each pass of the outer loop moves pos past one '\n'. An index at or beyond the number of
      // lines runs off the array and throws.
      for (; stringData[pos++] != '\n';) {
      }
    }

    int start;
    for (start = pos; stringData[pos++] != '\n';) {
    }

    // pos now stands one past the closing '\n', so 1 is taken off to leave it out.
    length = pos - start - 1;
    return new String( stringData, start, length );
  }

  public abstract void keyPressed( int keyCode );

  public abstract void keyReleased( int keyCode );

  public static Image loadImage() {
    try {
      byte data[] = loadResource();
      // Decodes the next record of the open stream as an image, or returns null if reading or
      // decoding fails.
      return Image.createImage( data, 0, data.length );

    } catch (Exception e) {
      fileClose();
    }

    return null;
  }

  public static byte[] loadResource() {
    if ( is == null ) {
      return null;
    }

    System.gc();

    try {
      // The record length is two bytes, low byte first: 0x10 0x01 gives 16 + 256 = 272, so a
      // record can hold up to 65535 bytes. At end of stream both reads give -1, which makes -257;
      // the negative size throws, so the stream is closed and null is returned.
      byte[] data = new byte[is.read() + (is.read() << 8)];
      // One read may return fewer bytes, so readFully repeats it until the record is whole.
      new DataInputStream( is ).readFully( data );

      return data;

    } catch (Exception e) {
      fileClose();
    }

    return null;
  }

  public void pauseApp() {
    // Clears the held and latched keys so nothing stays pressed after the pause.
    keyOrg = 0;
    keyPushed = 0;
  }

  public static byte[] readSram( String name ) {
    RecordStore recordstore = null;
    try {
      // With false, a missing store throws RecordStoreNotFoundException. That returns an empty
      // array, while any other failure returns null, so callers can tell "never saved" from "read
      // error".
      recordstore = RecordStore.openRecordStore( name, false );
      byte data[] = recordstore.getRecord( 1 );
      recordstore.closeRecordStore();

      return data;

    } catch (RecordStoreNotFoundException e) {
      return new byte[0];

    } catch (Exception e) {
      // A store that opened but could not be read is still closed.
      try {
        // If the open itself failed, recordstore is null and the exception this throws is ignored.
        recordstore.closeRecordStore();
      } catch (Exception ignored) {
      }
    }
    return null;
  }

  public static byte[] readSram( int storeNo ) {
    // Store names are the number in decimal, so 2 becomes "2".
    return readSram( "" + storeNo );
  }

  public static int rnd( int bound ) {
    // Masking the sign bit keeps the result in [0, bound). bound must be positive, because 0
    // throws ArithmeticException.
    return ( random.nextInt() & 0x7fffffff ) % bound;
  }

  public void run() {

    long frameTime = System.currentTimeMillis();
    while ( iRunning ) {
      commonCounter++;

      if ( softKeyChange != 0 ) {
        softKeyChange = 0;
      }

      // Held keys (keyOrg) are joined with presses latched since the last frame (keyPushed), so a
      // key pressed and released within one frame still counts for one frame.
      keyData = keyOrg | keyPushed;
      keyPushed = 0;
      // keyPush holds only the bits that were not set in the previous frame.
      keyPush = keyData & ~keyLast;
      keyRepeat = keyPush;

      //キーリピート状態の取得
      if ( keyData != keyLast ) {
        keyCounter = 6;
      }
      else if ( --keyCounter == 0 ) {
        keyRepeat = keyData;
        keyCounter = 1;
      }
      keyLast = keyData;

      // doSync sees true only on the first frame after isPaused was set, such as the first frame
      // after the constructor.
      boolean paused = isPaused;
      isPaused = false;
      doSync( paused );

      //フレーム転送
      canvas.repaint( canvasX, canvasY, 0xb0, 0xd0 );
      canvas.serviceRepaints();

      //タイマー処理
      long wait = frameTime - System.currentTimeMillis();
      if ( wait > 5 ) {
        sleep( wait );
        frameTime += 70L;
      }
      else {
        sleep( 5L );
        frameTime = System.currentTimeMillis() + 70L;
      }
    }
    app.notifyDestroyed();
  }

  public static void setInteger( byte[] data, int offset, int value ) {
    // The big-endian inverse of getInteger.
    data[offset] = (byte) ( value >> 24 );
    data[offset + 1] = (byte) ( value >> 16 );
    data[offset + 2] = (byte) ( value >> 8 );
    data[offset + 3] = (byte) value;
  }

  public static void setSoftKey( int key, int stringId ) {
    setSoftKey( key, getString( stringId ) );
  }

  public static void setSoftKey( String left, String right ) {
    setSoftKey( 0, left );
    setSoftKey( 1, right );
  }

  public static void setSoftKey( int key, String label ) {
    softKey = 0;
    // Sets bit 1<<key, with 0 for the left key and 1 for the right in the two-label overload. run
    // clears these bits at the start of each frame.
    softKeyChange |= 1 << key;
  }

  public static void setStringGc( Graphics g ) {
    gcString = g;
  }

  public static boolean skipResource( int count ) {
    if ( is == null ) {
      return false;
    }

    while ( count > 0 ) {
      try {
        // Uses the same two-byte, low-byte-first length prefix as loadResource. A skip that falls
        // short, including at end of stream, closes the stream and returns false.
        int length = is.read() + ( is.read() << 8 );
        // One skip may pass fewer bytes; skipBytes repeats it and falls short only at the end.
        if ( new DataInputStream( is ).skipBytes( length ) != length ) {
          throw new EOFException();
        }
        count--;
      } catch (Exception e) {
        fileClose();
        return false;
      }
    }
    return true;
  }

  public static void sleep( long millis ) {
    try {
      Thread.sleep( millis );

    } catch (Exception e) {
    }
  }

  public void startApp() {
    // Only the first call starts the loop thread, and a resume only clears httpStartFlag.
    if ( thread == null ) {
      Display.getDisplay( this ).setCurrent( canvas );
      canvas.serviceRepaints();
      thread = new Thread( this );
      thread.start();
    } else {
      httpStartFlag = false;
    }
  }

  public static boolean writeSram( String name, byte[] data ) {
    RecordStore recordstore = null;
    try {

      recordstore = RecordStore.openRecordStore( name, true );
      // Each store holds a single record: the first save adds it as record 1 and later saves
      // overwrite record 1, which is the record readSram reads.
      if ( recordstore.getNumRecords() == 0 ) {
        recordstore.addRecord( data, 0, data.length );
      }
      else {
        recordstore.setRecord( 1, data, 0, data.length );
      }
      recordstore.closeRecordStore();

      return true;

    } catch (Exception e) {
      // A write that failed, for example on a full store, still closes the store it opened.
      try {
        recordstore.closeRecordStore();
      } catch (Exception ignored) {
      }
      return false;
    }
  }

  public static boolean writeSram( int storeNo, byte[] data ) {
    return writeSram( "" + storeNo, data );
  }

  /**
   * Centres the fixed 176x208 play area on the screen and passes key events and painting on to the
   * MIDlet.
   */
  static class AdvancedCanvas extends FullCanvas {

    private boolean repaint;
    private final AgesBase owner;

    public AdvancedCanvas( AgesBase owner ) {
      this.owner = owner;
      // Subtraction binds before >>, so a width of 240 gives (240-176)>>1 = 32.
      canvasX = getWidth() - 0xb0 >> 1;
      canvasY = getHeight() - 0xd0 >> 1;
    }

    public synchronized void hideNotify() {
      try {
        Thread.sleep( 50L );
      } catch (InterruptedException e) {
      }
      suspendGame = true;
    }

    protected synchronized void keyPressed( int keyCode ) {
      AgesBase.midlet.keyPressed( keyCode );
    }

    protected synchronized void keyReleased( int keyCode ) {
      AgesBase.midlet.keyReleased( keyCode );
    }

    protected synchronized void paint( Graphics g ) {
      // The repaint request set by showNotify reaches drawSync exactly once.
      boolean redraw = repaint;
      repaint = false;

      // The Graphics from the first paint is kept in gcFrame until showNotify clears it. The
      // full-screen fill happens only the first time, since nothing here sets fullfill back to
      // true.
      if ( gcFrame == null ) {
        gcFrame = g;
        gcFrame.setFont( font );
        if ( fullfill ) {
          gcFrame.fillRect( 0, 0, getWidth(), getHeight() );
          fullfill = false;
        }
      }

      gcFrame.translate( canvasX, canvasY );
      gcFrame.setClip( 0, 0, 0xb0, 0xd0 );
      owner.drawSync( redraw );
    }

    public synchronized void showNotify() {
      try {
        Thread.sleep( 50L );
      } catch (InterruptedException e) {
      }
      // The next paint takes a fresh Graphics and draws everything again, since repaint is set.
      gcFrame = null;
      repaint = true;
      suspendGame = false;
    }
  }
}
