/*
 * Builds, steers and draws the game's menus on the shared BubbleCanvas. loadMenu fills labels,
 * itemColors and itemIcon either from a record in /Menu.bin or, for menus 0x0A and 0x0B, from the
 * four saved-board slots. update runs each tick and turns key presses into selection moves, menu
 * switches or canvas state changes. paint draws the title, the scrolling item list and the softkey
 * labels. Slot 0 of labels holds the title, so item k is labels[k + 1]. The painting flag lets
 * loadMenu wait until a paint has finished before clearing the arrays.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MenuPanel
{
	/**
	 * Both arrays are indexed by fontIndex: 0 is the medium font and 1 is the small font.
	 */
	final int[]	fontAscent = { 19, 18 };
	final int[]	lineSpacing = { 18, 17 };

	Font[]	fonts = new Font[2];

	/**
	 * Text colors picked by the digit in a "^c<n>" marker while wrapping.
	 */
	int[]	colors = { 0xF6FF, 0xFFFF00, 0xf00000, 0x5C019B, 0xFF0000 };		// [4] Red

	static int[] delays = { 1000, 750, 500, 250, 100, 0 };
	BubbleCanvas gameCanvas = null;

	int	fontIndex;
	int	selection;
	int	menuTop;
	int	itemCount;

	int	menuType;

	String[]	labels = new String[0x96];
	int[]		itemColors	= new int[0x96];
	boolean[]	itemIcon	= new boolean[0x96];

	/**
	 * scrollOffset eases toward targetScroll in paint; with autoScroll the text drifts upward on
	 * its own instead.
	 */
	int		scrollOffset;
	int		targetScroll;
	boolean	autoScroll = false;

	int		menuId = 0x0A;
	int		previousMenuId;
	int		backMenuId;
	int		lastState;
	int		spare;
	int		cursorFrame;
			
	int		moveCount;
	/**
	 * Frames left before another key press is accepted.
	 */
	int		inputCooldown;

	boolean	painting = false;
	int		frameCounter = 0;
	int		frame = 0;

	int	lastY;
	int	lastX;
	int scrollPhase;
	int scrollStep;
	int drawPhase;
	int drawStep;


	public	MenuPanel( BubbleCanvas gameCanvas )
	{
		this.gameCanvas = gameCanvas;
		fonts[0] = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM );
		fonts[1] = Font.getFont( Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL );
	}

	public	void	loadMenu( int menuId )
	{
		gameCanvas.bottomAnimState[0] = gameCanvas.bottomAnimState[1] = 9;
		gameCanvas.bottomAnimFrame[0] = gameCanvas.bottomAnimFrame[1] = 0;
		autoScroll = false;
		while( painting );
		// Reloading menu 1 onto itself (an option toggle) skips this reset, so previousMenuId and
		// the selection survive.
		if( this.menuId != 1 || menuId != 1 )
		{
			previousMenuId = this.menuId;
			if( menuId == 2 )
			{
				// Menu 2 remembers whether it was opened from menu 0 or menu 4, so its back key
				// returns there.
				if( this.menuId == 0 || this.menuId == 4 )
					backMenuId = this.menuId;
			}
			this.menuId = menuId;
			scrollOffset = targetScroll = selection = 0;
			for( int i = 0; i < 0x96; i++ )
			{
				labels[i] = null;
				itemColors[i] = 0;
				itemIcon[i] = false;
			}
			System.gc();
			try { Thread.sleep( 50 ); } catch(Exception e) {}
		}
		gameCanvas.state = 3;
		if( this.menuId != 0x0A && this.menuId != 0x0B )
		{
			InputStream is = null;
			try
			{
				is = getClass().getResourceAsStream("/Menu.bin");
				// Menu.bin starts with two-byte little-endian offsets, one per menu id. The read
				// offset is skipped from just past that entry: menuId 3 skips 6 bytes, reads bytes
				// 6 and 7 (e.g. 0x20, 0x01 = 288) and so lands at byte 296.
				is.skip( menuId * 2 );
				is.skip( is.read() + (is.read() << 8) );
				// Record layout: type byte, item count, font index, then one string index per
				// item. Type 5 is shown as type 4 with automatic scrolling.
				menuType = is.read();
				if( menuType == 5 )
				{
					autoScroll = true;
					menuType = 4;
				}
				itemCount = is.read();
				fontIndex = is.read();
				for( int i = 0; i < itemCount; i++ )
				{
					int k = is.read();
					int l = gameCanvas.strings[k].length();
					// In a type 4 menu the second item is long text that is word-wrapped into rows
					// starting at labels[1]. The result then becomes a type 2 menu, a static text
					// page with no selection.
					if( menuType == 4 && i == 1 )
					{
						// Word-wrap the text into lines: '&' forces a break, "^c<n>" switches color, "^i<n>" inserts an icon
						boolean wrapping = true;
						int scanLength = 1;
						int lineStart = 0;
						int lineLength = 0;
						int row = 1;
						int color = colors[0];

						while( wrapping )
						{
							// Extends the scan to the next space or '&'. While the text up to
							// there fits in 172 pixels, lineLength records it as the last good
							// break and scanning goes on.
							while( gameCanvas.strings[k].charAt(lineStart + scanLength) != ' ' &&
								  gameCanvas.strings[k].charAt(lineStart + scanLength) != '&' )
								scanLength++;
							if( fonts[fontIndex].substringWidth( gameCanvas.strings[k], lineStart, scanLength ) <= 172
							&&  gameCanvas.strings[k].charAt(lineStart + scanLength) != '&' )
								lineLength = scanLength++;
							else
							{
								// The line is full or was forced by '&': emit lineLength
								// characters, dropping a leading '&'.
								int digit = 0;
								if( gameCanvas.strings[k].charAt(lineStart + scanLength) == '&' )
									lineLength = scanLength;
								if( gameCanvas.strings[k].charAt(lineStart) == '&' )
								{
									lineStart++;
									lineLength--;
								}
								if( gameCanvas.strings[k].charAt(lineStart) != '^' )
								{
									labels[row] = gameCanvas.strings[k].substring( lineStart, lineStart + lineLength );
									itemColors[row] = color;
								}
								else
								{
									// "^c<n>" changes the color of the following lines and takes
									// no row of its own, because row-- here cancels the row++
									// below.
									if( gameCanvas.strings[k].charAt(lineStart + 1) == 'c' )
									{
										digit = gameCanvas.strings[k].charAt(lineStart + 2) - '0';
										row--;
										color = colors[digit];
									}
									if( gameCanvas.strings[k].charAt(lineStart + 1) == 'i' )
									{
										// "^i<n>" reserves a blank row flagged as an icon, with
										// itemColors holding the icon number instead of a color.
										digit = gameCanvas.strings[k].charAt(lineStart + 2) - '0';
										labels[row] = " ";
										itemIcon[row] = true;
										itemColors[row] = digit;
									}
								}
								scanLength = 1;
								lineStart += lineLength;
								if( gameCanvas.strings[k].charAt(lineStart + scanLength) == '&' )
									lineStart++;
								lineLength = 1;
								row++;
							}
							// The scan has reached the end of the string, so the rest becomes the
							// last row and wrapping stops.
							if( lineStart + scanLength >= l	)
							{
								if( gameCanvas.strings[k].charAt( lineStart ) == '&' )
									lineStart++;
								labels[row] = gameCanvas.strings[k].substring( lineStart, lineStart + scanLength - 1 );
								itemColors[row] = color;
								row++;
								wrapping = false;
								// Setting i ends the outer loop. With rows 1 to 3 filled, row is 4
								// and the decrement below leaves itemCount at 3.
								i = itemCount = row;
								menuType = 2;
							}
						}
					}
					else
						labels[i] = gameCanvas.strings[k];
				}
				// Drops the title from the count, so itemCount counts only labels[1] onward.
				itemCount--;
				// The options menu appends the on or off string to its first two items, according
				// to BubbleCanvas.options.
				if( this.menuId == 1 )
				{
					for( int j = 0; j < 2; j++ )
						labels[j + 1] = labels[j + 1] + ( BubbleCanvas.options[j] ? gameCanvas.strings[10] : gameCanvas.strings[11] );
				}
				is.close();
				is = null;
			}
			catch(Exception e) {}
			// Places the first row so a line is centred near y 76: font 0 gives 76 - 9 = 67 and
			// font 1 gives 76 - 8 = 68.
			menuTop = (76 - (lineSpacing[fontIndex] >> 1));
			inputCooldown = 4;
			System.gc();
			try { Thread.sleep( 50 ); } catch(Exception e) {}
		}
		else
		{
			// The save-slot menus list four slots. A slot whose move count (byte 0) is 0 shows as
			// empty; otherwise it shows the 0-based level from byte 1 plus one, then the move
			// count.
			menuType = 1;
			itemCount = 4;
			fontIndex = 0;
			if( this.menuId == 0x0A )
				labels[0] = gameCanvas.strings[8];
			else
				labels[0] = gameCanvas.strings[21];
			for( int k = 0; k < 4; k++ )
			{
				if( gameCanvas.savedBoards[k][0] == 0 )
					labels[k + 1] = gameCanvas.strings[22];
				else
					labels[k + 1] = gameCanvas.strings[15] + ( gameCanvas.savedBoards[k][1] + 1 ) + ", " + gameCanvas.strings[23] + gameCanvas.savedBoards[k][0];
			}
		}
	}

	public void	update()
	{
		// Bounces scrollPhase between about 6 and 65 by reversing the step once it passes either
		// bound.
		scrollPhase += scrollStep;
		if( scrollPhase < 6 || scrollPhase > 65 )
			scrollStep *= -1;
			
		if( inputCooldown > 0 )
			inputCooldown--;
		// Keys act only while held and after the cooldown has run out. Each accepted key restarts
		// this cooldown and the canvas's inputDelay.
		if( BubbleCanvas.keyDown && inputCooldown == 0 )
		{
			inputCooldown = 4;
			gameCanvas.inputDelay = 4;
			// Back keys: menu 4 returns the canvas to its saved state; menu 1 first stores the
			// options; 0x0B switches to state 6; menu 2 returns to backMenuId and every other menu
			// to previousMenuId.
			if( (BubbleCanvas.keyCode == '0' || BubbleCanvas.keyCode == -7) && menuType != 0 )
			{
				if( menuId != 4 )
				{
					if( menuId == 1 )
						gameCanvas.syncRecordStore(false);
					if( menuId == 0x0B )
					{
						gameCanvas.state = 6;
						return;
					}
					if( menuId != 2 )
						loadMenu( previousMenuId );
					else
						loadMenu( backMenuId );
					gameCanvas.state = 3;
				}
				else
					gameCanvas.state = gameCanvas.savedState;

			}
			// Select keys, ignored on static text pages.
			if( (BubbleCanvas.keyCode == -6 || BubbleCanvas.keyCode == '5' || BubbleCanvas.keyCode == -5) && menuType != 2 )
			{
				if( menuId == 0x0A || menuId == 0x0B )
				{
					if( menuId != 0x0A )
					{
						// Slot layout: byte 0 is the move count, byte 1 the level, then two bytes
						// per move copied from moveHistory.
						gameCanvas.savedBoards[selection][0] = gameCanvas.historyIndex;
						gameCanvas.savedBoards[selection][1] = (byte) gameCanvas.currentLevel;
						System.arraycopy( gameCanvas.moveHistory, 0, gameCanvas.savedBoards[selection], 2, gameCanvas.historyIndex * 2 );
						// The level counts as won only when colour total 0 is strictly greater
						// than each of totals 1 to 3.
						if( gameCanvas.colorTotals[0] > gameCanvas.colorTotals[1] && gameCanvas.colorTotals[0] > gameCanvas.colorTotals[2] && gameCanvas.colorTotals[0] > gameCanvas.colorTotals[3] )
						{
							// From level 49 on there is no next level. The first win shows menu 5,
							// with menuId set to 0 so that menu's back key leads to menu 0; a
							// repeat win goes straight to menu 0.
							if( gameCanvas.currentLevel >= 49 )
							{
								if( gameCanvas.levelUnlocked[gameCanvas.currentLevel] == 0 )
								{
									gameCanvas.levelUnlocked[gameCanvas.currentLevel] = 1;
									menuId = 0;
									loadMenu( 5 );
								}
								else
									loadMenu( 0 );
								gameCanvas.syncRecordStore(false);
								return;
							}
							gameCanvas.levelUnlocked[gameCanvas.currentLevel] = 1;
							gameCanvas.currentLevel++;
							gameCanvas.syncRecordStore(false);
						}
						menuId = 0;
						gameCanvas.state = 4;
						return;
					}
					// Loading a non-empty slot waits for the canvas to stop painting, restores the
					// level and its moves, rebuilds the board and replays it in state 0.
					if( gameCanvas.savedBoards[selection][0] > 0 )
					{
						while( gameCanvas.paintBusy );
						gameCanvas.currentLevel = gameCanvas.savedBoards[selection][1] ;
						System.arraycopy( gameCanvas.savedBoards[selection], 2, gameCanvas.moveHistory, 0, gameCanvas.savedBoards[selection][0] * 2 );
						gameCanvas.loadLevel();
						gameCanvas.redrawBoard();
						gameCanvas.replaying = true;
						gameCanvas.state = 0;
						try { Thread.sleep( 1000 ); } catch(Exception e) {}
					}
				}
				else
				{
					if( menuId == 1 )
					{
						// Toggles the selected option and rebuilds menu 1 in place. The extra
						// cooldown makes this 8 frames, so a held key does not flip the option
						// back.
						BubbleCanvas.options[selection] = !BubbleCanvas.options[selection];
						loadMenu( menuId );
						gameCanvas.state = 3;
						inputCooldown += 4;
					}
					else
					{
						// Labels are matched by reference (==), which works because they hold the
						// very String objects from gameCanvas.strings.
						if( labels[selection + 1] == gameCanvas.strings[1] || labels[selection + 1] == gameCanvas.strings[29] )
						{
							gameCanvas.findNextLevel();
							gameCanvas.state = 4;
						}
						else
						{
							if( labels[selection + 1] == gameCanvas.strings[8] )
							{
								loadMenu( 10 );
								gameCanvas.state = 3;
							}
							else
							{
								if( labels[selection + 1] == gameCanvas.strings[2] )
								{
									loadMenu( 1 );
									gameCanvas.state = 3;
								}
								else
								{
									if( labels[selection + 1] == gameCanvas.strings[3] )
									{
										loadMenu( 2 );
										gameCanvas.state = 3;
									}
									else
									{
										if( labels[selection + 1] == gameCanvas.strings[4] )
										{
											loadMenu( 3 );
											gameCanvas.state = 3;
										}
										else
										{
											if( labels[selection + 1] == gameCanvas.strings[5] )
											{
												gameCanvas.running = false;
												BubbleRevolt.exitApp();
												return;
											}
											if( labels[selection + 1] == gameCanvas.strings[30] )
												loadMenu( 0 );
											else if( labels[selection + 1] == gameCanvas.strings[28] )
												gameCanvas.state = gameCanvas.savedState;
										}
									}
								}
							}
						}
					}
				}
			}
			// Down moves the selection forward and the list up by one line. A move that would
			// leave 0 to itemCount - 1 is dropped whole: down on the last item leaves both
			// selection and targetScroll unchanged.
			if( !autoScroll )
			{
				int i = selection;
				int j = targetScroll;
				if( BubbleCanvas.keyCode == -2 || BubbleCanvas.keyCode == '8' )
				{
					i++;
					j -= lineSpacing[fontIndex];
				}
				if( ( BubbleCanvas.keyCode == -1 || BubbleCanvas.keyCode == '2' ) && i > 0 )
				{
					i--;
					j += lineSpacing[fontIndex];
				}
				if( i > -1 && i < itemCount )
				{
					selection = i;
					targetScroll = j;
				}
			}
		}
	}

	public void paint( Graphics g )
	{
		// Skips overlapping calls; loadMenu waits on the same flag.
		if( painting ) return;

		painting = true;

		drawPhase = scrollPhase;
		drawStep = scrollStep;
		
		// Moves 5 pixels per frame without overshooting: a target of -18 from 0 goes -5, -10, -15,
		// -18.
		if( !autoScroll )
		{
			if( targetScroll > scrollOffset )
			{
				scrollOffset += 5;
				if( targetScroll < scrollOffset )
					scrollOffset = targetScroll;
			}
			else if( targetScroll < scrollOffset )
			{
				scrollOffset -= 5;
				if( targetScroll > scrollOffset )
					scrollOffset = targetScroll;
			}
		}
		else
			scrollOffset -= 2;

		g.setColor(0xF6FF);
		g.setFont( fonts[1] );
		// Each softkey label is drawn twice in the light colour at offsets, then once in the dark
		// colour between them, giving an outline.
		if( menuType != 2 )
		{
			g.setColor(0xF6FF);
			g.drawString( gameCanvas.strings[6], 3, (208 - fontAscent[0]) + 3, Graphics.LEFT | Graphics.TOP );
			g.drawString( gameCanvas.strings[6], 5, (208 - fontAscent[0]) + 5, Graphics.LEFT | Graphics.TOP );
			g.setColor(0x5C019B);
			g.drawString( gameCanvas.strings[6], 4, (208 - fontAscent[0]) + 4, Graphics.LEFT | Graphics.TOP );
		}
		if( menuType > 0 )
		{
			g.setColor(0xF6FF);
			g.drawString( gameCanvas.strings[7], 171, (208 - fontAscent[0]) + 5, Graphics.RIGHT | Graphics.TOP );
			g.drawString( gameCanvas.strings[7], 173, (208 - fontAscent[0]) + 3, Graphics.RIGHT | Graphics.TOP );
			g.setColor(0x5C019B);
			g.drawString( gameCanvas.strings[7], 172, (208 - fontAscent[0]) + 4, Graphics.RIGHT | Graphics.TOP );			
		}
		g.setClip( 6, 6, 165, 165 );
		g.setFont( fonts[0] );
		g.setColor( 0xFF00 );
		g.fillRoundRect( (88 - (fonts[0].stringWidth( labels[0] ) >> 1)) - 5, (58 - fontAscent[0]) - 3, fonts[0].stringWidth( labels[0] ) + 10, fontAscent[0] - 1, 5, 12 );
		g.setColor( 0xf00000 );
		g.drawString( labels[0], 88, 58 - fontAscent[0], Graphics.TOP | Graphics.HCENTER );
		// The list is clipped to the boxed band. The bar stays fixed while rows scroll under it:
		// with font 0 the bar starts at y 96 and, at scrollOffset -18 * selection, the selected
		// row lands at 67 + 2 + 30 = 99.
		g.setClip( 6, 62, 165, 88 );
		g.setFont( fonts[fontIndex] );
		if( menuType != 2 )
		{
			g.setColor(0x5C019B);
			g.fillRect( 3, (30 + menuTop) - 1, 171, fontAscent[fontIndex] );
		}
		// Row positions exclude the +30 screen offset. Rows past 124 end the loop and rows at or
		// above j are skipped. An auto-scrolling page whose last row has gone above restarts from
		// scrollOffset 50.
		for( int i = menuTop + scrollOffset + 2, j = 32 - fontAscent[fontIndex] - 4, k = 0; k < itemCount; i += lineSpacing[fontIndex], k++ )
		{
			if( i > 124 )
				break;
			if( i > j )
			{
				if( menuType != 2 )
				{
					if( k == selection )
						g.setColor(0xFFFF00);
					else
						g.setColor(0xF6FF);
				}
				else
				{
					// Icon rows are left blank, and continue also skips the phase step below for
					// that row.
					if( itemIcon[k + 1] ) continue;
					g.setColor(itemColors[k + 1]);
				}
				g.drawString( labels[k + 1], 88, i + 30, Graphics.TOP | Graphics.HCENTER );
			}
			else if( autoScroll && k == itemCount - 1 )
				scrollOffset = 50;
			// drawPhase starts from scrollPhase each paint and bounces between the same bounds
			// once per row.
			drawPhase += drawStep;
			if( drawPhase < 6 || drawPhase > 65 )
				drawStep *= -1;
		}

		g.setClip( 6, 6, 165, 165 );

		g.setColor(0xF6FF);
		g.drawRect( 2, 62, 172, 88 );

		g.setFont( fonts[1] );
		if( !autoScroll )
		{
			g.setColor(0xF6FF);
			// The arrows show that more items lie below or above the selection.
			if( selection < itemCount - 1 )
			{
				g.drawLine( 151, 152, 161, 152 );
				g.drawLine( 151, 152, 156, 156 );
				g.drawLine( 161, 152, 156, 156 );
			}
			if( selection > 0 )
			{
				g.drawLine( 151, 60, 161, 60 );
				g.drawLine( 151, 60, 156, 56 );
				g.drawLine( 161, 60, 156, 56 );
			}
		}

		painting = false;
	}
}
