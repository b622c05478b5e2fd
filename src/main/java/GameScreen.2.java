import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {

	private static short[][]                      shortTables;
	private static boolean                        initialized = false;
	private static Image[]                        images = new Image[ 1012 ];
	private static int                            imageCount;
	private static int[]                          intTable;
	private static int                            currentSound = 0;
	private static Player                         player;
	private static int                            volume = 100;
	private static Object[]                       resources;
	private static boolean                        soundMuted = false;

	private static Font fontSmall  = Font.getFont( 64, 1, 8 );
	private static Font fontMedium = Font.getFont( 64, 1, 0 );
	private static Font fontLarge  = Font.getFont( 64, 1, 16 );
	private static Font fontSystem = Font.getFont( 0, 0, 8 );

	private static int                            gameState;

	// font selection cache used by drawText
	private static int                            lastFontId = -1;
	private static int                            lastFontFrame = -1;
	private static Graphics                       lastFontGraphics = null;

	// current clip rectangle
	private static int                  clipX, clipY,
	                                    clipWidth, clipHeight;

	// timing
	private static int                            frameCount;
	private static int                            currentTime;
	private static int                            gameTime;
	private static int                            frameDelta;
	private static boolean                        blinkOn;
	private static int                            lastBlinkTime;
	private static boolean                        timingPaused;
	private static int                            rawTime;
	private static int                            previousTime;
	private static int                            sampleCount;
	private static int                            averageInterval;
	private static int                            startTime;
	private static int[]                          timeSamples = new int[ 4 ];

	private static byte[]                         options;
	private static byte[]                         fontData;
	private static short[]                        indexTable;
	private static int[]                          stringOffsets;
	private static boolean                        loadingActive;
	private static boolean                        showLoadingMessage;
	private static int                            dotCount;
	private static DataInputStream                dataStream;
	private static Hashtable                      cache = null;
	private static String[]                       strings = new String[ 422 ];

	// key queue
	private static int[]                          keyQueue = new int[ 20 ];
	private static boolean[]                      keysDown = new boolean[ 110 ];
	private static boolean[]                      keyQueuePressed = new boolean[ 20 ];
	private static int                            keyQueueSize = 0;
	private static boolean                        inputReceived;

	private static Graphics                       graphics;
	private static boolean                        repaintRequested = false;
	private static boolean                        paintDone;
	private static boolean                        gameRunning;
	private static boolean                        loadingPaint;
	public static boolean                         hidden;
	private static boolean                        fullRedraw;
	private static GameScreen                     instance;
	private static int                            lastKeyTime;
	private static Object                         lock = new Object();
	private static boolean                        autoPause;
	private static boolean                        autoPauseBlocked;
	private static int                            controlMode;
	private static int                            hudMode;
	private static int                            overlayMode;
	private static int                            scrollFlags;

	// text input
	private static String                         inputText;
	private static int                            titleTextId;
	private static boolean                        textInputActive;
	private static int                            inputMaxLength;
	private static int                            lastInputKey;
	private static int                            lastInputTime;
	private static int                            charCycleIndex;
	private static byte[]                         keyCharOffsets;
	private static byte[]                         keyChars;
	private static boolean                        inputConfirmed;

	private static int                            pendingAction;
	private static int                            menuCursor;
	private static int                            loadingStep;
	private static int                            lastLoadingRepaint;


	/**
	 * Draws a string (either via the system Graphics font or the
	 * compiled Xfont).
	 *
	 * @param fontid font+flags (bit 10 = outline, low 7 bits of 3 or
	 *               more select the Xfont renderer)
	 * @param s string
	 * @param x screen X
	 * @param y screen Y
	 * @param anchor Graphics anchor constant
	 */
	private static void drawText( final int fontid, final String s,
	                                     int x, int y,
	                              final int anchor )
	{
		// adjust for Xfont (which is rendered at top-left)
		if( ( fontid & 0x7F ) >= 3 )
		{
			x -= getAnchorX( anchor, measureText( fontid, s ) );
			y -= getAnchorY( anchor, getFontHeight( fontid ) );
		}

		final Graphics g2 = graphics;
		final int fontIndex = fontid & 0x7F;
		// setFont is skipped while the same Graphics, frame and font are in use. paint resets
		// lastFontId so each paint sets the font again.
		if( lastFontGraphics != g2 || lastFontFrame != frameCount || lastFontId != fontIndex )
		{
			lastFontGraphics = g2;
			lastFontFrame    = frameCount;
			lastFontId       = fontIndex;
			final Font newFont = getFont( fontIndex );
			
			g2.setFont( newFont );
		}

		final int prevColor = graphics.getColor();
		// The outline is always black. The caller's colour is restored before the main text is
		// drawn.
		graphics.setColor( 0x000000 ); // outline color

		// check for outline (drawn offset in 4 dirs)
		if( ( fontid & 0x400 ) != 0 )
		{
			if( ( fontid & 0x7F ) >= 3 )
				drawGlyphs( fontid & 0x7F, s, x - 1, y );
			else
				graphics.drawString( s, x - 1, y, anchor );
			
			if( ( fontid & 0x7F ) >= 3 )
				drawGlyphs( fontid & 0x7F, s, x, y - 1 );
			else
				graphics.drawString( s, x, y - 1, anchor );
			
			if( ( fontid & 0x7F ) >= 3 )
				drawGlyphs( fontid & 0x7F, s, x + 1, y );
			else
				graphics.drawString( s, x + 1, y, anchor );
			
			if( ( fontid & 0x7F ) >= 3 )
				drawGlyphs( fontid & 0x7F, s, x, y + 1 );
			else
				graphics.drawString( s, x, y + 1, anchor );
		}
		
		graphics.setColor( prevColor ); // revert and draw string
		
		if( ( fontid & 0x7F ) >= 3 )
		{
			drawGlyphs( fontid & 0x7F, s, x, y );
		}
		else
		{
			graphics.drawString( s, x, y, anchor );
		}
	}
	
	/**
	 * Measure string width using the selected font.
	 *
	 * @param fontid font+flags (only low 7 bits matter)
	 * @param s string
	 * @return width
	 */
	private static int measureText( final int fontid, final String s )
	{
		int width = 0;

		// check for Xfont
		if( ( fontid & 0x7F ) >= 3 )
		{
			final String str   = s;
			final int       id = fontid & 0x7F;
			
			for( int i = 0; i < str.length(); ++i )
			{
				final int glyph = findCharIndex( id, str.charAt( i ) );
				// fontData[id - 3] is the start of that font's width table. Widths are signed
				// bytes, so each glyph is at most 127 pixels.
				width  += fontData[ 1 + ( fontData[ id - 3 ] + glyph ) ];
			}
		}
		else
		{
			final Font font = getFont( fontid );
			width = font.stringWidth( s );
		}

		return width;
	}

	/**
	 * Retrieves the built-in font selected by id.
	 *
	 * @param fontid font+flags (only low 7 bits matter)
	 * @return font object or null
	 */
	private static Font getFont( int fontid )
	{
		final int fontid0 = fontid & 0x7F;
		
		switch( fontid0 )
		{
			case 0 : return  fontSmall;
			case 1 : return fontMedium;
			case 2 : return  fontLarge;
			case 16 : return fontSystem;
		}

		return null;
	}

	/**
	 * Returns the pixel height of a font/Xfont.
	 *
	 * @param fontid font+flags (only low 7 bits matter)
	 * @return height or -1
	 */
	private static int getFontHeight( final int fontid )
	{
		final int fontID0 = fontid & 0x7F;
		
		if( fontID0 >= 3 )
			return fontData[ 4 + ( fontID0 - 3 ) ];

		switch( fontID0 )
		{
			case 0 : return  fontSmall.getHeight();
			case 1 : return fontMedium.getHeight();
			case 2 : return  fontLarge.getHeight();
			case 16 : return fontSystem.getHeight();
		}

		return -1;
	}

	/**
	 * Sets a clip rectangle.
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 */
	private static void setClipRect( final int x,    final int y,
			                         final int width, final int height )
	{
		// The clip is stored so later code can read it without asking Graphics.
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;

		graphics.setClip( clipX, clipY,
				          clipWidth, clipHeight );
	}

	/**
	 * Draws a horizontal line from x1,y to x2,y (1 pixel high).
	 * @param x1
	 * @param y
	 * @param x2
	 */
	private static void drawHLine( int x1, final int y, int x2 )
	{
		// order them first so that the rectangle is not drawn
		// 'upside-down'
		if( x2 < x1 )
		{
			final int tmp = x1;
			x1 = x2;
			x2 = tmp;
		}

		// Width is x2 - x1, so the pixel at x2 is excluded and equal ends draw nothing.
		graphics.fillRect( x1, y, x2 - x1, 1 );
	}

	/**
	 * Renders a filled triangle with fixed-point slope interpolation.
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @param x3
	 * @param y3
	 */
	private static void fillTriangle( int x1, int y1, int x2, int y2,
			                          int x3, int y3 )
	{
		int d0, d1, d2, a, b;
		int ux0;
		int s0, s1, s2;
		int t;

		// order by Y
		if( y2 < y1 )
		{
			t = y2; y2 = y1; y1 = t;
			t = x2; x2 = x1; x1 = t;
		}

		if( y3 < y2 )
		{
			t = y3; y3 = y2; y2 = t;
			t = x3; x3 = x2; x2 = t;
		}

		if( y2 < y1 )
		{
			t = y2; y2 = y1; y1 = t;
			t = x2; x2 = x1; x1 = t;
		}

		// Skip triangles that lie wholly above the screen or below row 320. Partly visible ones
		// are still drawn row by row.
		if( ( y3 < 0 ) || ( y1 > 320 ) )
		{
			return;
		}

		d0 = y2 - y1;
		d1 = y3 - y1;
		d2 = y3 - y2;

		a = b = 0;
		s0 = s1 = s2 = 0;

		if( d0 != 0 )
		{
			// Slopes are 8.8 fixed point, in pixels per row times 256. For example, x2 - x1 = 10
			// over d0 = 4 rows gives 2560 / 4 = 640, which is 2.5 pixels per row.
			s0 = ( ( x2 - x1 ) << 8 ) / d0;
		}

		if( d1 != 0 )
		{
			s1 = ( ( x3 - x1 ) << 8 ) / d1;
		}

		if( d2 != 0 )
		{
			s2 = ( ( x3 - x2 ) << 8 ) / d2;
		}

		for( int y = y1 ; y < y2 ; ++y )
		{
			drawHLine( x1 + ( a >> 8 ), y, x1 + (b >> 8 ) );
			a += s0;
			b += s1;
		}

		ux0 = 0;

		// The long edge keeps its accumulated b from the upper half, so both halves meet without a
		// seam. Row y3 itself is never drawn.
		for( int y = y2 ; y < y3 ; ++y )
		{
			drawHLine( x2 + ( ux0 >> 8 ), y, x1 + ( b >> 8 ) );
			ux0 += s2;
			b += s1;
		}
	}

	/** Resets the timing variables. */
	private static void resetTiming()
	{
		frameCount = 0;
		sampleCount = 0;
		frameDelta = 0;
		gameTime = 0;
		timingPaused = false;

		// Restarting from the current clock keeps the first smoothed step from covering the time
		// spent before the reset.
		currentTime = (int) System.currentTimeMillis()
		                      - startTime;

		// clear time buffer
		for( int u = 0 ; u < 4 ; ++u )
			timeSamples[ u ] = 0;

		blinkOn = true;
		lastBlinkTime = 0;
	}

	/**
	 * Updates the smoothed frame timing and toggles the blink flag
	 * every 300 ms.
	 */
	private static void updateTiming()
	{
		++frameCount;

		previousTime = currentTime;
		rawTime = (int) System.currentTimeMillis() - startTime;

		final int d1 = rawTime - previousTime;

		for( int i = 0 ; i < 3 ; ++i )
		{
			timeSamples[ i ] = timeSamples[ i + 1 ];
		}

		timeSamples[ 3 ] = rawTime;

		if( sampleCount < 4 )
			++sampleCount;

		if( sampleCount > 1 )
		{
			// Average step over the valid samples, which number up to 3 intervals. With samples 0,
			// 40, 80, 120 and sampleCount 4, this gives (120 - 0) / 3 = 40.
			averageInterval = ( rawTime - timeSamples[ 4 - sampleCount ] ) / ( sampleCount - 1 );
		}
		else
		{
			averageInterval = 0;
		}

		// advance by the average interval, then pull a quarter of the
		// way towards the measured time
		frameDelta = currentTime;
		currentTime += averageInterval;
		currentTime += ( rawTime - currentTime ) >> 2;
		frameDelta = currentTime - frameDelta;

		// A jump of more than a second (clock change or long stall) is replaced by a fixed 10 ms
		// step so game time does not leap.
		if( d1 < -1000 || d1 > 1000 )
			frameDelta = 10;

		if( frameDelta < 0 )
			frameDelta = 0;

		// gameTime only advances while the game runs. frameDelta still updates otherwise.
		if( gameRunning )
			gameTime += frameDelta;

		if( currentTime - lastBlinkTime > 300 )
		{
			blinkOn = !blinkOn;
			lastBlinkTime = currentTime;
		}
	}

	/** Stores the options in the record cache. */
	private static void saveOptions()
	{
		putCachedBytes( "ropt", options );
	}

	/**
	 * Called while loading; repaints the loading screen at most every
	 * 200 ms.
	 * @param x
	 * @param stackDepth
	 */
	private static void pumpTick( final int x, final int stackDepth )
	{
		if( !loadingActive )
			return;

		updateTiming();

		// currentTime can fall below the last repaint after a timing reset. Moving the mark 1000
		// ms back forces the next check to repaint.
		if( lastLoadingRepaint > currentTime )
			lastLoadingRepaint = currentTime - 1000;

		if( currentTime - lastLoadingRepaint > 200 )
		{
			pauseRendering();
			lastLoadingRepaint = currentTime;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public final void hideNotify()
	{
		if( autoPause && !autoPauseBlocked )
		{
			// keyPressed adds 50 to every code, so subtracting 50 here makes the queued value
			// exactly indexTable[14].
			instance.keyPressed( indexTable[ 14 ] - 50 );
		}

		stopAllSounds();

		if( gameRunning )
		{
			pauseGame();
		}

		hidden = true;
	}

	/**
	 * {@inheritDoc}
	 */
	public final void showNotify()
	{
		resetKeys();

		fullRedraw = true;

		if( autoPause && !autoPauseBlocked )
		{
			instance.keyPressed( indexTable[ 14 ] - 50 );
		}

		hidden = false;
	}

	/**
	 * Reads the record-name index stored in RMS.
	 * @param rst RecordStore
	 * @return Map name to record id
	 */
	private static Hashtable readRecordIndex( final RecordStore rst )
	{
		final Hashtable index = new Hashtable();

		try
		{
			final byte[] arr = rst.getRecord( 1 );

			if( arr != null )
			{
				final DataInputStream dis =
					new DataInputStream
					(
						new ByteArrayInputStream( arr )
					);
				
				int rid;

				// Record 1 holds (int id, UTF name) pairs ended by Integer.MAX_VALUE. Entries read
				// before any exception are kept and returned.
				while( ( rid = dis.readInt() ) != Integer.MAX_VALUE )
				{
					index.put( dis.readUTF(), new Integer( rid ) );
				}
			}
		}
		catch( final InvalidRecordIDException e )
		{
			try//first record isn't set yet - set it
			{
				final ByteArrayOutputStream bos =
					new ByteArrayOutputStream();
				final DataOutputStream dos = new DataOutputStream( bos );
				// Only the terminator is parsed back, so the string written after it is never
				// read.
				dos.writeInt( Integer.MAX_VALUE );
				dos.writeUTF( "foo" );
				final byte[] arr = bos.toByteArray();
				rst.addRecord( arr, 0, arr.length );
			}
			catch( final Exception ex )
			{}
		}
		catch( final Exception e )
		{}

		return index;
	}

	/**
	 * Writes a record-name index back into record 1.
	 * @param rstore RecordStore
	 * @param index Map
	 */
	private static void writeRecordIndex( final RecordStore rstore,
			                              final Hashtable index )
	{
		try
		{
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream( bos );

			for( final Enumeration en = index.keys() ;
			     en.hasMoreElements() ; )
			{
				final String key = (String) en.nextElement();

				dos.writeInt( ( (Integer) index.get( key ) ).intValue() );
				dos.writeUTF( key );
			}

			final byte[] arr = bos.toByteArray();

			// either add the first record or overwrite record 1 (index)
			if( rstore.getNumRecords() == 0 )
				rstore.addRecord( arr, 0, arr.length );
			else
				rstore.setRecord( 1, arr, 0, arr.length );

		}
		catch( final Exception e )
		{}
	}

	/**
	 * Loads RecordStore data (name->id mapping stored separately).
	 * @param key
	 * @return Bytes
	 */
	private static byte[] readRecord( final String key )
	{
		byte[] byteArray = null;

		try
		{
			final RecordStore rstore
			    = RecordStore.openRecordStore( "mrg_rms", true );
			final Hashtable index = readRecordIndex( rstore );

			final Integer iRid = (Integer) index.get( key );

			if( iRid != null )
			{
				byteArray = rstore.getRecord( iRid.intValue() );
			}

			if( rstore != null )
				rstore.closeRecordStore();

		}
		catch( final Exception e )
		{}

		return byteArray;
	}

	/** Writes an RMS record, keeping the name->record id index in sync. */
	private static boolean writeRecord( final String key, final byte[] data )
	{
		try
		{
			final RecordStore rstore
			    = RecordStore.openRecordStore( "mrg_rms", true );
			final Hashtable index = readRecordIndex( rstore );

			final Integer iRid = (Integer) index.get( key );

			if( iRid == null )
			{
				// A new key takes the id returned by addRecord. An existing key is overwritten in
				// place.
				index.put( key,
						new Integer( rstore.addRecord( data, 0, data.length ) ) );
			}
			else
			{
				rstore.setRecord( iRid.intValue(), data, 0, data.length );
			}

			writeRecordIndex( rstore, index );

			if( rstore != null )
				rstore.closeRecordStore();

			return true;
		}
		catch( final Exception re )
		{
			re.getMessage();
		}

		return false;
	}

	// ----------------------------------------------------------- //

	/**Closes the resource file**/
	private static void closeResource()
	{
		if( dataStream != null )
		{
			try
			{
				dataStream.close();
			}
			catch( final Exception e )
			{}

			dataStream = null;
		}
	}

	/**
	 * Opens a resource file and skips i bytes.
	 * @param filename
	 * @param i
	 */
	private static void openResource( final String filename, final long i )
	{
		try
		{
			// Opening a resource is also a chance to refresh the loading screen.
			pumpTick( 4, (int) i );

			closeResource();

			final DataInputStream ds = new DataInputStream(
			    instance.getClass()
			        .getResourceAsStream( "/" + filename ) );

			// skip bytes
			long skipped = i;

			// skip may return fewer bytes than asked, so repeat until the offset is reached.
			while( skipped > 0 )
				skipped -= ds.skip( skipped );

			dataStream = ds;
		}
		catch( final Exception e )
		{}
	}

	/**
	 * Reads i bytes from the open resource into b, starting at start.
	 * @param start
	 * @param i
	 * @param b
	 */
	private static void readFully( int start, int i, final byte[] b )
		throws IOException
	{
		int r;

		// read may return fewer bytes than requested, so keep reading until i bytes are in.
		while( i > 0 )
		{
			r   = dataStream.read( b, start, i );
			i   -= r;
			start += r;
		}
	}

	/**
	 * Reads i bytes from resource file b&lt;_file&gt; at offset p.
	 *
	 * @param _file
	 * @param p
	 * @param i
	 * @param orig unused
	 * @return byte[]
	 */
	private static byte[] readBytes( final int _file, final int p, final int i, final byte[] orig )
	{
		byte[] b = new byte[ i ];

		try
		{
			openResource( "b" + _file, p );

			readFully( 0, i, b );

			closeResource();
		}
		catch( final IOException ex )
		{}

		return b;
	}

	private static int[] readIntArray( final int _file, final int p, final int i, final int[] orig )
	{
		int[] tmp = orig;

		// The caller's array is reused when it is large enough. i is a byte count, and it should
		// be a multiple of 4.
		if( tmp == null || tmp.length < ( i >> 2 ) )
			tmp = new int[ i >> 2 ];
		
		final int t = 0;
		final byte[] b = readBytes( _file, p, i, null );
		
		for( int j = t ; j < i ; j += 4 )
		{
			// Big-endian: bytes 00 00 01 02 become 258.
			tmp[ j >> 2 ] = ( ( b[ j ] & 255 ) << 24 ) +
			       ( ( b[ j + 1 ] & 255 ) << 16 ) +
			       ( ( b[ j + 2 ] & 255 ) << 8 ) +
			       ( b[  j + 3 ] & 255 );
		}

		return tmp;
	}

	/**
	 * Reads a big-endian short array from resource file b0.
	 * @param _file unused
	 * @param p offset
	 * @param i length in bytes
	 * @param orig unused
	 * @return the shorts read
	 */
	private static short[] readShortArray( final int _file, final int p, final int i, final short[] orig )
	{
		short[] dst = new short[ i >> 1 ];

		final int offset = 0;
		// This always reads resource b0, whatever _file is.
		final byte[] b = readBytes( 0, p, i, null );
		
		for( int index = offset ; index < i ; index += 2 )
		{
			// The cast keeps the sign, so bytes FF FF give -1.
			dst[ index >> 1 ]
			    = (short) ( ( ( b[ index ] & 255 ) << 8 )
			              + ( b[ index + 1 ] & 255 ) );
		}

		return dst;
	}
	
	/**
	 * @param key key
	 * @return bytes or null
	 */
	private static byte[] getCachedBytes( final String key )
	{
		if( cache == null )
		{
			try
			{
				final byte[] arr = readRecord( "mrg_rms" );
				// The table is created before parsing, so a failed parse leaves whatever entries
				// were read so far.
				cache = new Hashtable();
				final DataInputStream dis =
				    new DataInputStream
				    ( new ByteArrayInputStream( arr ) );

				int size;

				// The cached record is a sequence of (int size, bytes, UTF key) ended by
				// Integer.MAX_VALUE.
				while( ( size = dis.readInt() ) != Integer.MAX_VALUE )
				{
					final byte[] crb = new byte[ size ];
					dis.read( crb, 0, crb.length );

					final String key2 = dis.readUTF();
					cache.put( key2, crb );

				}
			}
			catch( final Exception e )
			{}
		}

		return (byte[]) cache.get( key );
	}

	/**
	 * @param key
	 * @param value
	 * @return boolean
	 */
	private static boolean putCachedBytes( final String key,
			                               final byte[] value )
	{
		// This only updates the in-memory table, and getCachedBytes must have created it first.
		// Nothing is written to RMS here.
		cache.put( key, value );
		return true;
	}

	/**
	 * Clears the loaded strings of a string group.
	 * @param lineID
	 */
	private static void clearStrings( final int lineID )
	{
		// Group lineID owns the string slots from indexTable[29 + lineID] up to, but not
		// including, indexTable[30 + lineID].
		for( int t = indexTable[ lineID + 29 ]
		    ; t < indexTable[ 29 + ( lineID + 1 ) ] ; ++t )
		{
			strings[ t ] = null;
		}
	}

	/**
	 * Loads a string group from resource "l" via readUTF.
	 * @param lineID
	 */
	private static void loadStrings( final int lineID )
	{
		// A group counts as loaded when its first slot is non-null.
		if( strings[ indexTable[ lineID + 29 ] ] != null )
			return;

		try
		{
			// open string resource
			openResource( "l", stringOffsets[ lineID ] );

			for( int u = indexTable[ lineID + 29 ]
			    ; u < indexTable[ 29 + ( lineID + 1 ) ] ; ++u )
			{
				strings[ u ] = dataStream.readUTF();
			}

			closeResource();
		}
		catch( final Exception e )
		{}
	}

	/**
	 * @param text text
	 * @param by replacement
	 * @param index %n index
	 * @return result
	 */
	private static String replacePlaceholder( final String text, final String by,
			                                  final int index )
	{
		final String search  = "%" + index;
		// get position
		final int    pos = text.indexOf( search );

		if( pos == -1 ) // not found
			return text;

		final String repl = text.substring( 0, pos ) + by
		                    + text.substring( pos + search.length(),
				                              text.length() );

		return repl;
	}

	/**
	 * @param text text
	 * @param args replacements (%1,%2,...)
	 * @return result
	 */
	private static String formatString( String text,
			                            final String[] args )
	{
		// Arguments are applied in order, so a replacement containing a later "%n" is itself
		// replaced.
		for( int a = 0 ; a < args.length ; ++a )
			text = replacePlaceholder( text, args[ a ],
					                   a + 1 );

		return text;
	}

	// ----------------------------------------------------------- //

	/**Input handling**/

	/** Clears the key queue and the held key state. */
	private static void resetKeys()
	{
		keyQueueSize = 0;

		for( int u = 0 ; u < 110 ; ++u )
			keysDown[ u ] = false;
	}

	/** Queues a key press. */
	public final void keyPressed( int keyCode )
	{
		lastKeyTime = (int) System.currentTimeMillis();

		synchronized( lock )
		{
			lock.notifyAll();
		}

		// Codes from -50 to 59 are stored shifted into 0..109. Anything else is dropped, but it
		// has already woken waiters on lock.
		if( keyCode + 50 >= 110 || keyCode < -50 )
			return;

		inputReceived = true;

		// When the queue is nearly full, all pending events and held keys are discarded rather
		// than overwritten.
		if( keyQueueSize >= 20 - 1 )
			resetKeys();

		keyCode += 50;
		// push onto queue
		keyQueue[ keyQueueSize ]        = keyCode;
		keyQueuePressed[ keyQueueSize ] = true;
		++keyQueueSize;
	}

	/** Queues a key release. */
	public final void keyReleased( int keyCode )
	{
		if( keyCode + 50 >= 110 || keyCode < -50 )
			return;

		inputReceived = true;

		if( keyQueueSize >= 20 - 1 )
			resetKeys();

		keyCode += 50;
		// push onto queue and mark as released
		keyQueue[ keyQueueSize ]        = keyCode;
		keyQueuePressed[ keyQueueSize ] = false;
		++keyQueueSize;
	}

	/**
	 * Processes queued key presses/releases once per tick.
	 */
	private static void processKeys()
	{
		for( int i = 0 ; i < keyQueueSize ; ++i )
		{
			final int keyCode = keyQueue[ i ];

			if( keyQueuePressed[ i ] )
			{
				keysDown[ keyCode ] = true;

				// text entry mode
				if( textInputActive )
				{
					if( matchesKey( keyCode, 46 ) )
					{
						lastInputKey = -1;
					}
					else
					{
						// Stored codes 98..107 are raw codes 48..57. For example, raw 53 is stored
						// as 103 and gives digit 5.
						final int digit = keyCode - 98;
						final int key = ( digit >= 0 && digit <= 9 ) ? digit : -1;

						if( key != -1 )
						{
							// T9 keys: same key within a second cycles
							// through its characters
							if( lastInputKey == key &&
							        ( currentTime - lastInputTime ) < 1000 )
							{
								if( ++charCycleIndex == keyCharOffsets[ key + 1 ]
								            - keyCharOffsets[ key ] )
									charCycleIndex = 0;

								if( inputText.length() > 0 )
									inputText = inputText.substring( 0,
										               inputText.length() - 1 );

								inputText += (char) keyChars
								   [ keyCharOffsets[ key ] + charCycleIndex ];
							}
							else
							{
								charCycleIndex = 0;

								// At the length limit, a new key overwrites the last character
								// instead of growing the text.
								if( inputText.length()
										== inputMaxLength )
									inputText = inputText.substring( 0,
										               inputText.length() - 1 );

								inputText += (char) keyChars
								   [ keyCharOffsets[ key ] + charCycleIndex ];
							}

							lastInputTime = currentTime;
							lastInputKey  = key;
						}
						else if( matchesKey( keyCode, 196622 ) )
						{
							inputConfirmed = true;
						}	// remove character
						else if( matchesKey( keyCode, 131099 ) )
						{
							if( inputText.length() > 0 )
							{
								inputText = inputText.substring( 0,
									               inputText.length() - 1 );
								charCycleIndex = 0;
								blinkOn = true;
							}

							lastInputTime = currentTime;
							lastInputKey  = -1;
						}
					}
				}
				else
				{
					if( scrollFlags != 0 )
					{
						boolean handled;

						if( ( scrollFlags & 1 ) == 1 )
						{
							if( matchesKey( keyCode, 131082 ) )
							{
								handleScrollKey( 4 );
								handled = true;
							}
							else if( matchesKey( keyCode, 131084 ) )
							{
								handleScrollKey( 2 );
								handled = true;
							}
							else
							{
								handled = false;
							}
						}
						else
						{
							handled = false;
						}

						// A handled scroll key still sets keysDown but skips normal dispatch.
						if( handled )
							continue; // skip further
					}

					if( !gameRunning )
					{
						handleKey( keyCode );
					}
					else
					{
						onKeyPressed( keyCode );
					}
				}
			}
			else if( keysDown[ keyCode ] )
			{
				keysDown[ keyCode ] = false;

				if( !textInputActive )
				{
					if( !gameRunning )
					{
						if( controlMode == 2 && !matchesKey( keyCode, 43 ) )
							clearDpad();
					}
					else
					{
						clearDpad();
					}
				}
			}
		}

		keyQueueSize = 0;
	}

	/**
	 * Checks whether a key or composite token is currently held.
	 * @param token
	 * @return true on hit
	 */
	private static boolean isKeyHeld( final int token )
	{
		// Tokens of 0x10000 or more hold a synonym count in the high 16 bits and a start index
		// into indexTable in the low 16 bits. For example, 0x30005 checks indexTable[5], [6] and
		// [7].
		if( token >= 0x00010000 )
		{
			for( int u = 0 ; u < token >> 16 ; ++u )
			{
				final short key = indexTable[ ( token & 0xFFFF ) + u ];

				// Synonym entries of 110 or more are ignored because keysDown has no slot for
				// them.
				if( key < 110 && keysDown[ key ] )
					return true;
			}

			return false;
		}

		if( token < 110 )
			return keysDown[ token ];

		return false;
	}

	/**
	 * Checks if symbol matches an encoded index (high 16 bits hold
	 * count of synonyms).
	 * @param key key
	 * @param code token
	 * @return match
	 */
	private static boolean matchesKey( final int key, final int code )
	{
		if( code < 0x00010000 )
		{
			return key == code;
		}
		else
		{
			for( int u = 0 ; u < code >> 16 ; ++u )
			{
				if( indexTable[ ( code & 0xFFFF ) + u ] == key )
					return true;
			}

		}

		return false;
	}

	/**
	 * Requests a GameCanvas repaint and waits until it is serviced.
	 */
	private void requestRepaint()
	{
		paintDone        = false;
		repaintRequested = true;
		repaint();
		// let finish
		serviceRepaints();
	}
		
	/**
	 * {@inheritDoc}
	 */
	public final void paint( final Graphics g )
	{
		lastFontId = -1;

		// Only repaints requested through requestRepaint draw anything, so repaints raised by the
		// system are ignored.
		if( !repaintRequested )
			return;

		repaintRequested = false;
		graphics = g;

		if( loadingPaint )
		{
			if( showLoadingMessage )
			{
				String info = strings[ 18 ];

				// Shows one to three dots, cycling on each loading paint.
				for( int u = 0 ; u < 1 + dotCount % 3 ; ++u )
					info += '.';

				++dotCount;
				// Measuring with three dots keeps the box from changing size as the dots cycle.
				// For example, infoW 80 plus a quarter gives oW 100.
				final int    infoW  = measureText( 0, strings[ 18 ] + "..." );
				final int oW    = infoW + ( infoW >> 2 ); // 25% margin
				final int oH    = fontSmall.getHeight();
				final int oX1   = ( 240 >> 1 ) - ( oW >> 1 );
				final int oY1   = ( 320 >> 1 ) - ( oH >> 1 ) - oH;

				g.setColor( 0x000000 );
				// The black box one pixel left and two down acts as a drop shadow.
				g.fillRect( oX1 - 1, oY1 + 2, oW, oH << 1 );
				g.setColor( 0x777777 );
				g.fillRect( oX1, oY1, oW, oH << 1 );
				g.setColor( 0xFFFFFF );
				g.drawRect( oX1, oY1, oW, oH << 1 );

				drawText( 0, info
				          , ( 240 >> 1 ) - ( measureText( 0, strings[ 18 ] + "..." ) >> 1 )
				          , ( 320 >> 1 ),  0x0024 );
				showLoadingMessage = false;
			}
			else
				drawLoadingScreen();
		}
		else if( textInputActive )
		{
			drawAreaOverlay( screenImageId( 0 ) );
			drawTitles( titleTextId, 33 );
		}
		else if( !gameRunning )
			render();
		else
			drawHoverZones();

		paintDone = true;
	}

	/** Renders one loading frame and waits until it has been painted. */
	private static void pauseRendering()
	{
		// Nothing is drawn until a previous paint has completed, which also blocks re-entry from
		// the paint path.
		if( !paintDone )
			return;

		fullRedraw = false;
		loadingPaint = true;

		// repaint screen
		instance.requestRepaint();

		// Busy-wait with yield until paint has run for this request.
		do
		{
			try
			{
				Thread.yield();
			}
			catch( final Exception e )
			{}
		}
		while( !paintDone );

		loadingPaint = false;
	}

}
