import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	public final static int GUI_ITEM_COUNT=5;
	// first layout slot of the item positions / item order
	public final static int GUI_ITEM_SELECTED=16;

	public final static int MODE_TARGET = 3;
	public final static int MODE_MULTI_SELECTION = 4;
	public final static int MODE_SLIDER = 5;
	public final static int MODE_LOCK = 6;

	private static short [][] tileMap;
	private static boolean paused=false;

	private static int [] colorBuffer;

	private static int tickCount = 0;
	private static int speed = 100;
	private static Font font = Font.getFont( Font.FACE_SYSTEM , Font.STYLE_PLAIN, Font.SIZE_SMALL );

	private static int level;
	private static int selectedIndex2 = -1;
	private static int hoverIndex = -1;
	private static int scrollX2;
	private static boolean paused2;

	private static int stage;
	private static int  [] offsets;
	private static DataInputStream dataStream;
	private static String  [] strings = new String[422];
	private static Graphics graphics;
	private static boolean paused3 = false;
	private static boolean soundOn;
	private static boolean hasBonus3;

	public static boolean running;
	public static Thread gameThread;

	private static GameScreen instance;
	private static Object lock = new Object();

	private static int [] costs=new int[GUI_ITEM_COUNT];

	private static int health;
	private static String message2;
	private static int anchorMode;
	private static int anchorFlags;

	private static int viewX;
	private static int aiTimer;
	private static boolean bossFlag;
	private static int[] spriteData;
	private static int [] buildingTable;

	private static int [] cellLinks;
	private static int [] enemySpeed;

	private static int gameMode;
	private static boolean hasBonus;
	private static boolean hasBonus2;
	private static boolean gameEnded;
	private static boolean confirmPressed;
	private static int currentPage;
	private static int selection;
	private static int confirmMode;
	private static int barrelX;
	private static int barrelAngle;
	private static int chestCount;
	private static int baseOffset;
	private static int chestTimer;
	private static int[] chestContents;
	private static boolean active;
	private static String doorName;

	private static boolean compact;
	private static int [] layout;
	private static byte[] glyphData;
	private static int [] bounds;

	private static int dialogueSpeaker;
	private static String pendingText;
	private static short [] sinTable;


	// Sets the result title and plays the sound depending on the result of the game
	private static void refreshMenu()
	{
		int res = computeChoice();

		int idText= 353;
		if( res <0 )
		{
			idText=353;
			playSound( hasBonus?0xC:0x9, 1, 0x1 );
		}
		else if( res == 0)
		{
			idText=352;
			playSound( hasBonus?0xB:0x8, 1, 0x1 );
		}
		else
		{
			if(gameMode == MODE_MULTI_SELECTION)
			{
				idText=338;
				// Save counters are bumped only on a win.
				writeSaveInt( 414, readSaveInt( 414 ) + 1 );
			}
			else if(gameMode == MODE_LOCK || gameMode == MODE_SLIDER)
			{
				idText = gameMode==MODE_LOCK?350:347;
				writeSaveInt( 410, readSaveInt( 410) + 1 );
			}
			else
			if( gameMode == 1)
				idText=329;
			else if( gameMode == 2)
				idText=336;
			else
				idText=345;

			playSound( hasBonus?0xA:0x7, 1, 0x1 );
		}

		setTitle( strings[idText] );

		if( gameMode == MODE_TARGET )
		{
			// buildingTable holds 6 ints per page and currentPage is 1-based. selection+1 is ORed
			// into bits 8 and up of the sixth int, so the other bits are kept.
			int flags= buildingTable[ (currentPage-1)* 6 +5 ];
			buildingTable[ (currentPage-1)* 6 +5 ] = flags | ((selection+1)<<8 );
		}

	}

	private static void setTitle( String title)
	{
		doorName= title;
		// refresh
		layout[ 0xE ] = measureText( 0x400 , doorName );
	}

	private static int computeChoice()
	{
		if(gameMode == MODE_MULTI_SELECTION )
		{
			boolean ok =true;
			for(int i = 0 ; i< GUI_ITEM_COUNT ; i++)
			{
				// The multi-selection round is won only when every slot holds its own 1-based
				// number (slot i holds i+1), so any misplaced item gives -1; this branch never
				// returns 0.
				ok&= (( layout[ i + 0x10 ] == i+1 )?(1):(0))!=0;
			}

			if(ok)
				return 1;
			else
				return -1;
		}
		else if(gameMode == MODE_LOCK )
		{
			boolean ok =true;
			for(int i = 0 ; i< GUI_ITEM_COUNT ; i++)
			{
				// The lock round is won only when all five flags in layout[26..30] are 0. drawSlot
				// shows a slot as locked while the same flag is 1.
				ok&= (( layout[ i + 26 ] == 0 )?(1):(0))!=0;
			}

			if(ok)
				return 1;
			else
				return -1;
		}
		else if(gameMode == MODE_SLIDER )
			return clampValue( 1 - abs( barrelX - chestCount ) , -1 , 1);
		else
		if( selection == -1 )
			return 0 ;
		else
			return layout[ 0x10+ selection ];
	}

	// Manage LOGICS
	private static void updateTick( int mode2 , int tt  )
	{
		// State 22 ends after 400 timer units, the same span paintScreen uses for its intro.
		if( mode2 == 0x16 && aiTimer >= 400 )
			popState( 0x17 );
		else if( mode2 == 23 )
		{
			if( computeChoice() > 0 && gameMode == MODE_MULTI_SELECTION && confirmMode == 0)
			gameEnded=true;

			if( gameEnded )
				handleKeyPress( mode2 , 3 );
		}
		else if( mode2 == 0x18 )
		{
			if( aiTimer >= 1000 )
				confirmPressed=true;
			if( confirmPressed )
			{
				// exit
				handleKeyPress( peekState(0) , 3 );

				int scrollPos= 0x60000000 ;

				// spriteData holds 8 ints per slot (500 slots in 4000 ints). i/8+1 is the 1-based
				// slot id that freeSlot and findSlotByType use.
				for(int i=0 ; i< 4000 ; i += 8 )
				if( spriteData[i] != 0 && ( spriteData[i]  & 0x20 ) == 0 && spriteData[i+6]>=scrollPos  )
				freeSlot( i/8 +1 );
			}

		}

		if( gameMode == MODE_SLIDER )
		{
			// force position
			int shootX = barrelX<<14;
			// barrelX is scaled into the same 14-bit fixed point as barrelAngle. The step fires
			// only when the angle lands exactly on the whole position.
			int pos=shootX-barrelAngle;
			if( dialogueSpeaker != 0 && pos == 0 )
				moveTarget( dialogueSpeaker + barrelX );
		}
		else if( gameMode == MODE_LOCK )
		{
			if( hasBonus2 )
			{
				int binSlot= findSlotByType( 0x1E );
				int shotSlot= findSlotByType( 0x1F );

				if( binSlot >0 )
				{
					// (slot-1)<<3 has its low three bits clear, so OR-ing 2 is the same as adding
					// 2.
					int bombZ = spriteData[ (binSlot-1)<<3 | 0x2 ];
					// Frame 199 is shown once bombZ is within 3276 of 16384, about the last fifth
					// of its range; before that frame 198 is shown.
					layout[ 0x23 ] = 198 + ( ( 16384 - bombZ < 3276 ) ? (1):(0) );
				}
				else if( shotSlot >0 )
				{
					int bombZ = spriteData[ (shotSlot-1)<<3 | 0x2 ];
					int bombX = spriteData[ (shotSlot-1)<<3 | 0x4 ];
					// In spriteData the x is packed into the high 16 bits, and the y into the low
					// 16 bits as a signed short.
					int lineX = ( ( ( bombZ * 66/10 ) >>14 ) + (bombX>>16) ) ;

					int bombX2 = lineX;
					int bombY2 = layout[3] + layout[9] +layout[7];
					layout[ 0x21 ] = bombX2<<14;
					layout[ 0x22 ] = bombY2<<14;
					layout[ 0x23 ] = 198;
				}
				else
				{
					// move left right
					layout[ 0x24 ] += tt;
					int lineSin=layout[ 0x24 ]%1500;
					// This maps the phase 0..1499 onto 0..16383, so 750 becomes 8192.
					int sin01 = ( ( 16384 * lineSin )  / 1500 );
					short sinValue = sinTable [ (sin01/4)>>5 &511 ];
					int v= mulFixed( sinValue  , mulFixed( sinValue , sinValue ) );
					// On every second half-period the curve is mirrored, so the marker goes back
					// instead of jumping.
					if( layout[ 0x24 ] % 3000 >=1500 )
					v = 16384- v;

					int value =16384- v;
					// Only 90% of the width is swept, centred. A width of 200 gives widthLine 180
					// and offsetX 10.
					int widthLine = ( (layout[ 6 ] *90)/100);
					int offsetX = (layout[ 6 ]  - (widthLine) ) >>1;

					int bombX2= layout[ 2 ] + layout[ 8 ]+ offsetX + ((value * widthLine)>>14);

					int offsetY = layout[3] + layout[9] +layout[7];

					int areaSin =layout[7]/2;
					// cosv is 0 at mid-sweep and 8192 at both ends, so the marker is lowest in the
					// middle and rises toward the edges.
					int cosv= abs( 8192 - value );
					int bombY2= offsetY - ((areaSin * mulFixed( cosv, cosv ) ) >>14) ;

					layout[ 0x21 ] = bombX2<<14;
					layout[ 0x22 ] = bombY2<<14;
					layout[ 0x23 ] = 198;
				}
			}
		}

	}

	private static void moveTarget( int nx)
	{

		if(peekState(0) != 23)
			return ;
		barrelX=clampValue( nx ,0 , 8 );
		if( gameMode == MODE_SLIDER )
		placeMarker( false );
	}

	// copies the item positions into the slots of their current order
	private static void syncLayoutPositions()
	{
		if( gameMode ==  MODE_MULTI_SELECTION )
		{
			for(int i=0; i < GUI_ITEM_COUNT ; i++ )
			{
				// layout[0x10+i] is the 1-based slot of item i. Item 2 in slot 4 writes its target
				// pair at 0x2E+6. Pixel values are shifted into 14-bit fixed point.
				int pos = (layout[ i + GUI_ITEM_SELECTED ]-1) << 1 ;
				int pos2= i << 1;
				layout[ 0x2E+pos ] = layout[ 0x1A + pos2 ]<<14;// POSX
				layout[ 0x2E+pos+1 ] = layout[ 0x1A + pos2 + 1 ]<<14;// POSY

				if( selection == i )
				{
					layout[ 0x18 ] = layout[ 0x1A + pos2 ] << 14;
					layout[ 0x19 ] = layout[ 0x1A + pos2+1 ] << 14;
				}
			}
		}
	}

	private static void paintScreen()
	{
		int globalProgression=peekState( 0 );
		int localProgression= 400;

		if(globalProgression == 22 )
			localProgression= aiTimer;

		int animSizeW= layout[0];
		int animSizeH= layout[1];

		// The intro progress is scaled to 0..16384, so 200 of 400 gives 8192.
		int timeFactor= (( localProgression *16384 )/400); 
		// The result packs x in the high 16 bits and y in the low 16 bits; cy recovers the y with
		// a short cast.
		int centerPos= drawIconAt( 1, 120 - animSizeW / 2 , 160 - layout[4] / 2 , animSizeW , animSizeH , currentPage , timeFactor 	);

		if( localProgression >= 0x50 )
		{
			drawFrame( 0x318, (centerPos>>16)-21 , (short)centerPos - 29, 20 ,  0 );
		}

		// show text
		if( localProgression >= 400 )
		{
			active=true;
			int cx=centerPos>>16 ;
			short cy=(short)centerPos ;

			layout[ 2 ] = cx;
			layout[ 3 ] = cy;

			int textPosX = cx + layout[ 12 ];
			int textPosY = cy + layout[ 13 ];

			drawFramedBox( 0x319 , textPosX , textPosY , layout[ 10 ] , layout[ 11 ] );
			int textLocalPosY=textPosY+((layout[ 11 ] - getFontHeight(0x400)   )>>1);
			graphics.setColor( 0xD47CAE );

			drawScrollingText( 0x400 , doorName , textPosX, textLocalPosY, layout[0xE ] , layout[10] ,1 );

			int posX=cx+layout[8];
			int posY=cy + layout[9];

			if( gameMode == MODE_MULTI_SELECTION )
			{
				drawFrame( 0x323+layout[ 0xF ], posX , posY, 20 , 0 );

				// draw order: unmoved items first, then moving ones
				int orderFlag=0;
				int order=0;

				// Pass 0 adds nothing. Pass 1 takes items whose current position differs from
				// their target, and pass 2 takes the rest. orderFlag keeps each of the five items
				// from being listed twice.
				for(int z=0; z< 3 ; z++)
				for(int i=0; i< 5 ; i++)
				{
					boolean sort=false;

					if( z == 0 );
					else if( z == 1 )
					sort= layout[ 0x24 +( i<<1 )   ]  !=layout[ 0x2E +( i<<1 )  ]
					 || layout[ 0x24 +( (i<<1)+1) ] !=layout[ 0x2E +( (i<<1)+1) ] ;
					else
					sort=true;

					if(sort)
					if(  ( orderFlag & ( 1<<i ) ) ==0 )
					{
						enemySpeed[ order ++ ]=i;
						orderFlag |= ( ( 1<<i ) );
					}
				}

				// draw slided and moving
				for( int i=0 ; i< 5 ; i++ )
				{
					// The list is walked backwards, so moving items, listed first, are drawn last
					// and appear on top.
					int slotPosition= 4-  i  ;
					int slotID = enemySpeed[ slotPosition ];
					int slotOffset = 0x24 + (slotID<<1);
					int position = layout [ slotOffset + 0 ] ;
					drawFrame( 0x325 + slotID , posX +(position >>14) , posY+(layout[ slotOffset+1 ] >>14) , 3 , 0 );
				}

				if( globalProgression == 23 )
				{
					int selectionX= posX+(layout[ 0x16 ] >>14);
					int selectionY= posY+(layout[ 0x17 ] >>14);

					// With hasBonus2, the highlight also shows once the cursor reaches the
					// selected item's target, which syncLayoutPositions stores in 0x18/0x19.
					if( confirmMode == 1 || ( hasBonus2 && layout[ 0x16 ] ==layout[ 0x18 ]  && layout[ 0x17 ] ==layout[ 0x19 ] )  )
					{
						drawFrame( 0x32A+layout[ 0x10 + selection ]-1, selectionX , selectionY , 3 , 0 );
					}
					drawFrame(confirmMode==0?(0x42):(0xC3), selectionX,selectionY+getFrameHeight(confirmMode==0?(0x42):(0xC3))/3,6,0);
				}
			}
			else if(  gameMode == MODE_LOCK  || gameMode == MODE_SLIDER )
			{
				boolean  b = gameMode==MODE_LOCK;
				if(!b)
				{
					computeBounds( bounds );
					int lineHeight=maxOf( 20 , 20 );

					// Show color bar
					for( int x= 0 ;x< bounds[2] ;x++  )
					{
						// The bar spans 10 whole units in 14-bit fixed point across bounds[2]
						// pixels.
						int slot= (x<<14) *( 10 )/ bounds[2] + ((baseOffset+16-1)<<14);
						blendPaletteColor( chestContents ,slot );
						int holeRow = hslToRgb(chestContents[0],chestContents[1],chestContents[2]);
						graphics.setColor( holeRow );
						graphics.fillRect( bounds[0] + x , ( bounds[1] ),  1 , lineHeight );
					}

					drawPanel( bounds[0] - 5 , bounds[1] -5  ,bounds[2]+10 , bounds[3]+10 , 0x322 , 5,  0xFFFFFF );

					// Draw cursor
					int wpnX = bounds[0] + ( bounds[2] * ( 16384+barrelAngle ) / 163840 ) - 15;
					int wpnY = bounds[1] + (( lineHeight >>1 ) )- 15;
					blendPaletteColor( chestContents ,( barrelAngle)+(baseOffset<<14) );
					int holeRow = hslToRgb(chestContents[0],chestContents[1],chestContents[2]);
					graphics.setColor( holeRow );
					graphics.fillRect( wpnX + (5), wpnY + ( 5 ), 20 ,20 );
					drawFrame( 0x33B , wpnX, wpnY , 20 , 0 );
				}

				drawFrame( ( compact ? 815 : 821 ) + layout[ 15 ] , posX , posY , 20  , 0 );

				// display slot
				for(int i=0 ;i< GUI_ITEM_COUNT ;i++)
				{
					int gposX=posX+layout[GUI_ITEM_SELECTED+(i<<1)+0];
					int gposY=posY+layout[GUI_ITEM_SELECTED+(i<<1)+1];

					int trans=i;
					boolean locked =false;

					if( gameMode == MODE_LOCK && layout[ 0x1A + i ] ==1 )
					locked= true ;

					drawSlot( gposX , gposY , trans , locked );
				}

				if( b && hasBonus2 )
				{
					int binX= layout[ 0x1F ] >> 14;
					int binY= layout[ 0x20] >> 14;

					int binSlot= findSlotByType( 0x1E );

					if( binSlot >0 )
					{
						int bombZ = spriteData[ (binSlot-1)<<3 | 0x2 ];
						int value = spriteData[ (binSlot-1)<<3 | 0x4 ] ;
						short value3= (short)value;
						binX = binX + ( (bombZ * ( (value>>16) -binX) ) >> 14  );
						binY = binY + ( (bombZ * ( value3 -binY) ) >> 14 );
					}
					drawFrame( layout[ 0x23 ] ,  binX -5 ,  binY , 20 , 0  );
				}
			}
			else
			{
				int lastSelection= computeChoice();
				// print background texture
				drawObject( layout[ 0x15 ] , posX , posY , 20 , 0 );

				int currentY=posY+layout[ 26 ];

				drawObject( layout[ 0x16 ] , posX , currentY , 20 , 0 );

				// draw wrong or right
				if( gameMode == 1 )
				{
					if( selection  != -1 )
					drawObject( 0x342+selection , posX , currentY , 20 , 0  );
				}
				else if(lastSelection < 0 )
					drawObject( 0x349 , posX , currentY , 20 , 0 );

				drawObject( layout[ 0x18 ]+lastSelection , posX , currentY , 20 , 0 );

				drawObject( layout[ 0x17 ] , posX, currentY , 20 , 0 );

				int mode=0x33C;

				if(gameMode == 2 )
					mode= 0x33D+selection;
				drawObject( mode , posX, currentY , 20 , 0 );

				if( gameMode == MODE_TARGET )
				{
					int targetW= layout[ 0x1D ];
					int targetH = 42;

					int x=120-( targetW >>1 );
					int y=cy+animSizeH;

					int ex= x-5;
					int ey= y-5;

					fillPatternArea( 0x351 , x , y , targetW , targetH );

					x+= layout[ 0x1B ];
					y+= 21;

					for(int j=0; j< GUI_ITEM_COUNT ; j++ )
					{
						drawFrame( 0x34B+j , x,y,6,0 );

						// mark the selected target
						if( j == selection )
						drawFrame( 0x350 , x-4,y,6,0 );

						x+=21+ layout[ 0x1C ];
					}

					drawPanel( ex , ey ,targetW+10 , targetH+10 , 0x322 , 5,  0xFFFFFF  );

					// draw bar
					int x2=cx+5;
					int y2=cy+layout[1]-5;
					int w2=layout[0]-10;

					graphics.setColor( colorForIndex( selection ) );
					setClipRect( x2 , 0 , w2 , 320 );

					while( x2 < w2 + w2  )
					{
						drawRleSprite(glyphData, 12, x2 , y2 ,36  ,  false  );
						drawObject( 0x353 +selection  , x2 , y2 , 36 , 0 );
						x2+= findTableOffset(glyphData, 12)  ;
					}

					// The clip is reset to the full 240x320 screen so later drawing is not cut
					// off.
					setClipRect( 0, 0 , 240 , 320 );

					int loth = cy+layout[1];
					drawFrame( 0x322 ,  cx ,  loth , 36 , 3  );
					drawFrame( 0x322 ,  cx+layout[0] ,  loth , 40 , 2  );
				}
			}
		}

		if( globalProgression == 23 )
		{
			if( gameMode == 1  || gameMode == 2 )
			{
				drawFrame( 0x316 , 120 -layout[ 5 ] , 160 , 3 , 0  );
				drawFrame( 0x316 , 120 +layout[ 5 ] , 160 , 3 , 4  );
			}
		}
		else if(  globalProgression == 24 )
		{
			int lastSelection= computeChoice();

			int anim=-1;
			int sin=0;

			if( lastSelection > 0 )
			{
				anim=0x12D;
				// The win markers move from 6 down to -7 pixels over 1000 timer units.
				sin=6 - 13 * aiTimer / 1000;
			}
			else if( lastSelection < 0 )
			{
				// min caps the step at 999, so the frame offset runs 0..7 and never reaches 8. For
				// example, a timer of 400 gives 600*8/1000 = 4.
				anim= 0X124 + minOf( 999 , aiTimer * 3 / 2 ) * 8 / 1000;
			}

			if( anim  != -1 )
			{
				int posX=120 - (animSizeW>>1);
				int posY=160 - (animSizeH>>1);
				int posX2=(120 +(animSizeW>>1));
				int posY2=(160 +(animSizeH>>1));

				drawFrame( anim ,  posX , sin+160 , 3 , 0 );
				drawFrame( anim ,  posX2 , sin+160 , 3 , 0 );
				drawFrame( anim ,  120 , posY+sin , 3 , 0 );
				drawFrame( anim ,  120 , posY2+sin , 3 , 0 );
			}
		}
	}

	private static void computeBounds( int [] result)
	{
		if( gameMode == MODE_LOCK || gameMode == MODE_SLIDER )
		{
			result[2]=layout[0]-( layout[0]>>3 );
			result[3]=maxOf( 20 , 20 );
			result[ 0 ] = 120-result[ 2 ]/2;
			result[ 1 ] = 160 - (layout[4]/2) + layout[1];
		}
		else if( gameMode == MODE_TARGET )
		{
			// This width matches the 21+gap step used for each target in paintScreen.
			result[ 2 ] = GUI_ITEM_COUNT * ( 21 + layout [ 0x1C ] ) ;
			result[ 3 ] = 42 ;
			result[ 0 ] = 120 - (result[2]>>1);
			result[ 1 ] = 160 - ( layout[4]/2 ) + layout[1] ;
		}
		else if( gameMode == 1 || gameMode == 2 )
		{
			result[2]= 33 ;
			result[3]= 45 ;
			result[0]= 120 - layout[5] - result[2]/2;
			result[1]= 160 - result[3]/2;
		}
	}

	private static void	drawSlot( int gx , int gy , int index , boolean hoverByBot  )
	{
		boolean fire = index == 0;

		if( hoverByBot )
		{
			int id= 817 + ( ( compact )?(0):(6) ) + ( (fire)?(0):(2) );
			drawFrame( id , gx , gy, 17,0 );
			return ;
		}

		int baseY =( compact )? 0 : 6;
		baseY +=( (fire)?(0):(3) );

		boolean lockedMode=gameMode == MODE_LOCK ;

		if( lockedMode )
			graphics.setColor( 0xDED0BC );
		else
		{
			// Only slot chestTimer follows the live angle; the other slots show the fixed
			// chestCount colour.
			int x1 = index       ==     chestTimer ?         ( barrelAngle         )  :    (chestCount<<14) ;
			blendPaletteColor( chestContents, x1 +( baseOffset<<14 )  );
			int rgb24b= hslToRgb( chestContents[0],chestContents[1],chestContents[2] );
			graphics.setColor( rgb24b );
		}
		drawRleSprite(glyphData,  baseY,  gx , gy , 17 , false );

		drawFrame( 0x332+((compact )?(0):(6)) + ( (fire)?(0):(2) ) , gx , gy, 17,0 );

	}

	private static int labelIdFor(boolean vertical)
	{
		if( compact )
			return vertical ? 18 : 13;
		return vertical ? 39 : 19;
	}

	private static int iconIdFor(boolean vertical)
	{
		if( compact )
			return 17;
		return vertical ? 44 : 21;
	}

}
