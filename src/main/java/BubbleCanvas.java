/*
 * Runs a one-player board game on an 11 by 11 grid where colour 0, the player, and colours 1 to 3,
 * played by computeAiMove, take turns. Each turn either clones a bubble into an adjacent empty
 * cell or jumps it two cells away, and every bubble around the landing cell then takes the mover's
 * colour. One background thread, started by startThread, drives everything through run: splash and
 * loading, a title loop, then a 50 ms frame loop that switches on the shared state field. paint
 * reads the same fields to draw the current state, while the key callbacks only set the static
 * keyDown and keyCode fields that the loop polls. The board is mirrored into an off-screen image
 * by redrawBoard and drawCell, and the paintBusy flag keeps those writers from changing it while
 * paint copies it. Progress and options are kept in one record by syncRecordStore.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class BubbleCanvas extends FullCanvas implements Runnable {
	/**
	 * Two saved flags, stored as the first two bytes of the record; options[1] turns on the
	 * move-hint overlay painted on the player's turn.
	 */
	static boolean[] options = { false, true };
	public BubbleRevolt midlet;
	SoundPlayer soundPlayer = null;
	/**
	 * Two bytes per level: index 2n holds the player's final bubble count and 2n+1 the combined
	 * count of the other colours, written when a finished game's result picture is dismissed.
	 */
	public byte[] levelScores = new byte[100];
	/**
	 * Nonzero at index n once level n has been won; level select only moves right past a won
	 * level, and findNextLevel stops at the first zero.
	 */
	public byte[] levelUnlocked = new byte[50];
	public int currentLevel;
	boolean unlockSequenceEntered = false;
	/**
	 * Seven key codes checked one by one on the title screen; matching all of them unlocks every
	 * level.
	 */
	int[] unlockSequence = { 55, 55, 53, 53, 54, 54, 48 };
	/**
	 * Position in unlockSequence of the next key expected.
	 */
	int sequenceIndex = 0;
	/**
	 * Position, travel direction (0 up, 1 down, 2 left, 3 right), animation frame and frame timer
	 * of the sprite that now and then crosses the board; see updateBonus.
	 */
	int bonusX;
	int bonusY;
	int bonusDirection;
	int bonusFrame;
	int bonusTimer;
	/**
	 * Four slots of 260 bytes saved in the record; the constructor fills slot 0 from defaultReplay
	 * and gives the others a zero first byte.
	 */
	public byte[][] savedBoards = new byte[4][260];
	/**
	 * The player's moves in pairs, source cell index then destination cell index, read back in
	 * order when replaying is set.
	 */
	public byte[] moveHistory = new byte[300];
	/**
	 * Count of recorded player moves, so the next pair goes at historyIndex * 2.
	 */
	public byte historyIndex;
	/**
	 * True after an undo has swapped board and boardBackup; the next press of the same key swaps
	 * them back as a redo.
	 */
	public boolean reversed;
	/**
	 * When true the frame loop takes the player's moves from moveHistory instead of the keys, and
	 * paint hides the cursor, the lifted bubble and the hint overlay.
	 */
	public boolean replaying;
	/**
	 * Starts with a move count n; the constructor copies its first 2n + 2 bytes, here 15 * 2 + 2 =
	 * 32, which is the whole array.
	 */
	public byte[] defaultReplay = {
		15, 0, 64, 53, 64, 75, 75, 74,
		74, 63, 63, 52, 63, 62, 62, 61,
		62, 73, 62, 51, 51, 40, 40, 41,
		41, 42, 61, 60, 73, 84, 84, 85
	};
	static Random random = new Random();
	/**
	 * Number of other-coloured bubbles found around the last landing cell; above 4 the landing
	 * cell gets the longer marker animation.
	 */
	int flipCount;
	/**
	 * Static and written only by the key callbacks; the game thread polls them, so only the most
	 * recent key is seen, and a release clears the code.
	 */
	public static boolean keyDown = false;
	public static int keyCode;
	/**
	 * Frames left before another key press is accepted; each accepted press sets it to 4, about
	 * 200 ms at the 50 ms frame rate.
	 */
	public int inputDelay = 0;
	/**
	 * Sprites built from gfx.bin in loadResources; bubbleSprite takes frame 0 to 3 for the four
	 * colours, and bubbleSprites holds one hopping bubble per colour.
	 */
	Sprite cursorSprite = null;
	Sprite bubbleSprite = null;
	Sprite shadowSprite = null;
	Image tilesImage = null;
	Sprite[] bubbleSprites = new Sprite[4];
	Sprite effectSprite = null;
	Sprite bannerSprite = null;
	Sprite bonusHorizontal = null;
	Sprite bonusVertical = null;
	Sprite hintIcon = null;
	Sprite pauseIcon = null;
	Sprite scoreIcon = null;
	Sprite hintBubble = null;
	Sprite hintFrame = null;
	Image leftBorder = null;
	Image rightBorder = null;
	Image topBorder = null;
	Image bottomBorder = null;
	Image splashImage = null;
	Image loseImage = null;
	/**
	 * Set by paint for its whole run; redrawBoard, drawCell and the frame loop spin until it
	 * clears, so they do not change the back buffer or game state mid-frame.
	 */
	boolean paintBusy = false;
	/**
	 * Screen state read by run and paint: -1 draws nothing, 5 splash logo, 11 loading bar, 10
	 * title prompt, 0 player's turn, 1 a bubble in flight plus the computer turns, 2 win or lose
	 * picture, 6 level-finished screen, 4 level select, 3 menu.
	 */
	public int state = -1;
	/**
	 * State to return to when the menu opened with key -7 is closed.
	 */
	public int savedState;
	/**
	 * Colour whose turn it is; 0 is the player and 1 to 3 are computer colours.
	 */
	int currentColor = 0;
	int colorCount = 4;
	/**
	 * Per-colour byte read from the level file that picks computeAiMove's strategy.
	 */
	byte[] colorRules = new byte[4];
	/**
	 * Per-colour count of starting bubbles from the level file; a zero hides the colour from the
	 * score panel and from the face-animation threat checks.
	 */
	byte[] colorSlots = new byte[4];
	/**
	 * Per-colour face animation on the score panel: animState is a 1-based row into the sprite
	 * tables (0 for none) and animFrame counts frames within it.
	 */
	byte[] animState = new byte[4];
	byte[] animFrame = new byte[4];
	/**
	 * Bubbles of each colour on the board, recounted after every landing and on redrawBoard.
	 */
	int[] colorTotals = new int[4];
	/**
	 * RGB text colours for each colour's count in the score panel.
	 */
	int[] colorValues = { 0x33FF, 0xCC0000, 0x9900, 0xCC9900 };
	/**
	 * Four parallel tables indexed by animation row, a marker or animState value minus one: x and
	 * y pixel offsets and effect-sprite frame per step, with frameDurations giving the row's
	 * length in frames. A step is the frame counter shifted right by 3, so 16-frame rows have 2
	 * steps and 40-frame rows have 5.
	 */
	byte[][] spriteOffsetX = {
		{ 1, 1 }, { 1, 1 },
		{ 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 },
		{ 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 },
		{ 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 },
		{ 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 },
		{ 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 },
		{ 1, 1 }
	};
	/**
	 * Rows come in groups of three whose y pattern is -1, -2, then a small bob; adding a random 0
	 * to 2 to a group's base picks one of the three.
	 */
	byte[][] spriteOffsetY = {
		{ -1, -1 }, { -1, -1 },
		{ -1, -1, -1, -1, -1 }, { -2, -2, -2, -2, -2 },
		{ 0, 1, 0, 0, 1 }, { -1, -1, -1, -1, -1 },
		{ -2, -2, -2, -2, -2 }, { 0, 1, 0, 0, 1 },
		{ -1, -1, -1, -1, -1 }, { -2, -2, -2, -2, -2 },
		{ 0, 1, 0, 0, 1 }, { -1, -1, -1, -1, -1 },
		{ -2, -2, -2, -2, -2 }, { 0, 1, 0, 0, 1 },
		{ -1, -1, -1, -1, -1 }, { -2, -2, -2, -2, -2 },
		{ 0, 1, 0, 0, 1 }, { -1, -1 }
	};
	/**
	 * Rows 2 to 16 form five groups of three sharing one frame sequence; a threat level 0 to 4
	 * picks the group, because the row is threat * 3 + 2 plus a random 0 to 2.
	 */
	byte[][] spriteFrames = {
		{ 9, 10 }, { 1, 1 },
		{ 15, 16, 15, 17, 15 }, { 15, 16, 15, 17, 15 },
		{ 15, 16, 15, 17, 15 }, { 0, 1, 0, 2, 0 },
		{ 0, 1, 0, 2, 0 }, { 0, 1, 0, 2, 0 },
		{ 3, 4, 3, 5, 3 }, { 3, 4, 3, 5, 3 },
		{ 3, 4, 3, 5, 3 }, { 6, 7, 6, 8, 6 },
		{ 6, 7, 6, 8, 6 }, { 6, 7, 6, 8, 6 },
		{ 12, 13, 12, 14, 12 }, { 12, 13, 12, 14, 12 },
		{ 12, 13, 12, 14, 12 }, { 11, 11 }
	};
	/**
	 * Rows 0 and 1 (markers 1 and 2) and row 17 (marker 18) last 16 frames; every other row lasts
	 * 40.
	 */
	byte[] frameDurations = {
		16, 16, 40, 40, 40, 40, 40, 40, 40,
		40, 40, 40, 40, 40, 40, 40, 40, 16
	};
	/**
	 * Board cells with a running marker animation, counted each frame by updateAnimations.
	 */
	int activeAnimCount;
	/**
	 * Cell index is x + y * 11. Values 0 to 3 are a colour's bubble, 4 is empty floor a bubble may
	 * land on, and 5 is a blocked cell.
	 */
	byte[] board = new byte[121];
	/**
	 * Tile for each cell: the low nibble is the column and the high nibble the row of a 15-pixel
	 * tile in Tiles.png.
	 */
	byte[] boardArt = new byte[121];
	/**
	 * 11 cells of 15 pixels make the 165-pixel board image, painted at (6, 6) inside the borders.
	 */
	Image backBuffer = Image.createImage(165, 165);
	Graphics bufferGraphics = backBuffer.getGraphics();
	/**
	 * Board from just before the player's last move, so an undo also reverts the computer replies
	 * that followed it.
	 */
	byte[] boardBackup = new byte[121];
	/**
	 * Per-cell result of computeFloodRegions: 0 for non-empty cells, 100 while a fill is in
	 * progress, then 1, 2 or 3 for empty cells.
	 */
	byte[] floodMask = new byte[121];
	/**
	 * Per-cell effect animation: a 1-based row into the sprite tables, 0 for none; markerTimers
	 * counts its frames.
	 */
	byte[] markers = new byte[121];
	byte[] markerTimers = new byte[121];
	/**
	 * Per-cell overlay for the player's turn: 1 on a player bubble with an empty cell within two
	 * cells, 2 on an empty cell in reach of the selected bubble.
	 */
	byte[] hintMarks = new byte[121];
	/**
	 * Cursor cell, 0 to 10 on each axis.
	 */
	byte cursorX = 0;
	byte cursorY = 0;
	/**
	 * Index of the player's lifted bubble, or -1; computeAiMove also sets it while scanning so
	 * isReachable can measure from each source.
	 */
	int selectedCell = -1;
	/**
	 * Hop animation: shotOffset is the bubble's height in pixels above its cell and shotDirection
	 * is +1 while rising and -1 while falling.
	 */
	byte shotDirection;
	byte shotOffset;
	/**
	 * Pixel position and target of the bubble in flight plus its Bresenham line state; set by
	 * startShot and stepped one pixel along the longer axis per frame in state 1.
	 */
	int shotX;
	int shotY;
	int targetX;
	int targetY;
	int deltaX;
	int deltaY;
	int stepX;
	int stepY;
	int bresenhamError;
	int errorInc;
	int errorDec;
	public String[] strings = null;
	MenuPanel menu = null;
	/**
	 * Animation value and frame for the two bubbles drawn by drawPlayerPanels, using the same
	 * tables as animState.
	 */
	int[] bottomAnimFrame = new int[2];
	int[] bottomAnimState = new int[2];
	Font font;
	Image headerImage = null;
	/**
	 * Static frame countdown, decremented once per game frame until it reaches zero.
	 */
	static int cooldown = 0;
	/**
	 * The frame loop runs while this is true.
	 */
	boolean running = true;
	/**
	 * Top-left corner for the splash image; set to centre the first logo on the 176 by 208 screen,
	 * then 0 for the title picture.
	 */
	int logoX;
	int logoY;
	/**
	 * Splash fill colour, parsed as hex from string 33.
	 */
	int backgroundColor = 0;
	/**
	 * Colour of the title prompt, flipped between two values every 8 ticks of the 100 ms title
	 * loop.
	 */
	int blinkColor = 0xFFFF00;
	int blinkTimer = 0;
	/**
	 * Counts 0 to 15, one per game-screen paint, and drives cursor, hint and icon blinking.
	 */
	int animTick = 0;
	/**
	 * Vertical bob of the banners in drawPlayerPanels; wobbleDir reverses past plus or minus 2, so
	 * the value swings from -3 to 3.
	 */
	byte wobble = 0;
	byte wobbleDir = 1;
	/**
	 * Loading-bar width out of 102 pixels and grey level out of 250, both set by
	 * setLoadingProgress.
	 */
	int progressWidth = 0;
	int progressShade = 0;

	/**
	 * Starts with all levels locked and no scores, then loads the saved record last, so a stored
	 * record replaces these defaults, replay slots included.
	 */
	public BubbleCanvas() {
		for (int i = 0; i < 100; i++) {
			levelScores[i] = 0;
		}

		for (int i = 0; i < 50; i++) {
			levelUnlocked[i] = 0;
		}

		// savedBoards[0] gets the built-in replay; the other slots get a zero count.
		System.arraycopy(
			defaultReplay, 0, savedBoards[0], 0, defaultReplay[0] * 2 + 2
		);
		savedBoards[1][0] = 0;
		savedBoards[2][0] = 0;
		savedBoards[3][0] = 0;
		syncRecordStore(true);
	}

	/**
	 * Starts the single game thread; every state change after that happens in run.
	 */
	public void startThread() {
		new Thread(this).start();
	}

	/**
	 * Rebuilds the whole back buffer from board and boardArt and recomputes colorTotals and the
	 * hint marks; called after a level loads and after an undo.
	 */
	public void redrawBoard() {
		while (this.paintBusy) {
			;
		}

		this.colorTotals[3] = this.colorTotals[2] = this.colorTotals[1]
			= this.colorTotals[0] = 0;

		for (int i = 0; i < 11; i++) {
			int baseIdx = i * 11;

			for (int j = 0; j < 11; j++) {
				// hintMarks becomes 1 for a player bubble with an empty cell in its 5 by 5 square,
				// that is one with at least one legal move.
				this.hintMarks[j + i * 11] = 0;

				if (this.board[j + i * 11] == 0) {
					boolean hasNeighbor = false;

					for (int ni = i - 2; ni < i + 3 && !hasNeighbor; ni++) {
						for (int nj = j - 2; nj < j + 3 && !hasNeighbor; nj++) {
							if (nj >= 0 && ni >= 0 && nj <= 10 && ni <= 10
								&& (nj != j || ni != i)
								&& this.board[nj + ni * 11] == 4) {
								hasNeighbor = true;
								this.hintMarks[j + i * 11] = 1;
							}
						}
					}
				}

				// Any running marker animation on the cell is dropped because the cell is redrawn
				// plain.
				this.markers[baseIdx + j] = 0;
				this.markerTimers[baseIdx + j] = 0;
				int px = j * 15;
				int py = i * 15;
				this.bufferGraphics.setClip(px, py, 15, 15);
				// Shifting Tiles.png left and up by the tile's column and row under a 15-pixel
				// clip draws just that tile; art 0x23 draws column 3, row 2, from offset (px - 45,
				// py - 30).
				this.bufferGraphics.drawImage(
					this.tilesImage,
					px - (this.boardArt[baseIdx + j] & 15) * 15,
					py - (this.boardArt[baseIdx + j] >> 4) * 15, 0
				);

				// Only bubble cells are counted and drawn; cells holding 4 or 5 show just their
				// tile.
				if (this.board[baseIdx + j] < 4) {
					this.colorTotals[this.board[baseIdx + j]]++;
					this.bubbleSprite.setPosition(px, py);
					this.bubbleSprite.frameIndex =
						this.board[baseIdx + j];
					this.bubbleSprite.draw(this.bufferGraphics);
				}
			}
		}
	}

	/**
	 * Resets turn, cursor and history state and reads level currentLevel from a packed resource;
	 * ten levels share one file, so level 23 is entry 3 of /lvl2.bin.
	 */
	public void loadLevel() {
		this.bonusY = -20;
		this.bonusX = -20;
		this.selectedCell = -1;
		this.replaying = false;
		this.historyIndex = 0;
		this.flipCount = 0;
		this.cursorY = this.cursorX = 5;
		this.currentColor = 0;
		this.colorCount = 4;
		this.reversed = false;
		this.animState[3] = this.animState[2] = this.animState[1]
			= this.animState[0] = 0;
		this.animFrame[3] = this.animFrame[2] = this.animFrame[1]
			= this.animFrame[0] = 0;
		this.colorTotals[3] = this.colorTotals[2] = this.colorTotals[1]
			= this.colorTotals[0] = 0;

		try {
			InputStream is = this.getClass().getResourceAsStream(
				"/lvl" + this.currentLevel / 10 + ".bin"
			);
			// Each level has a 2-byte little-endian offset entry at the start of the file. For
			// level 23, skip 6 bytes, read the entry low byte first, then skip that many more
			// bytes, so the offset counts from just after the entry.
			is.skip(this.currentLevel % 10 * 2);
			is.skip(is.read() | is.read() << 8);
			int index = 0;
			int count;

			// read may return fewer bytes than asked, so reading repeats until all 121 tile bytes
			// arrive or the stream ends.
			do {
				count = is.read(
					this.boardArt, index, this.boardArt.length - index
				);
				index += count;
			} while (count != -1 && index < this.boardArt.length);

			for (int i = 0; i < 121; i++) {
				// Tile numbers above 51 are blocked cells (5); all others start as empty floor
				// (4).
				if (this.boardArt[i] > 51) {
					this.board[i] = 5;
				} else {
					this.board[i] = 4;
				}
			}

			// Next, for each colour in turn: a strategy byte, a bubble count, and that many cell
			// indices that receive the colour's bubbles.
			for (int i = 0; i < 4; i++) {
				this.colorRules[i] = (byte) is.read();
				int colorCount = is.read();
				this.colorSlots[i] = (byte) colorCount;

				for (int j = 0; j < colorCount; j++) {
					this.board[is.read()] = (byte) i;
				}
			}

			is.close();
			is = null;
			System.gc();
			Thread.sleep(50L);
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Sets currentLevel to the first level not yet won, or to 49 when levels 0 to 48 are all won.
	 */
	public void findNextLevel() {
		for (this.currentLevel = 0; this.currentLevel < 49
			&& this.levelUnlocked[this.currentLevel] != 0; this.currentLevel++) {
			;
		}
	}

	/**
	 * Loads the font, sound player, border images, tile sheet and sprites, calling
	 * setLoadingProgress after each step; since that call sets state to 11, this only runs during
	 * start-up.
	 */
	public void loadResources() {
		this.font = Font.getFont(
			Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM
		);
		this.soundPlayer = new SoundPlayer();
		this.setLoadingProgress(5);

		try {
			this.bottomBorder = Image.createImage("/bottom.png");
			this.setLoadingProgress(12);
			this.topBorder = Image.createImage("/top.png");
			this.setLoadingProgress(14);
			this.leftBorder = Image.createImage("/left.png");
			this.setLoadingProgress(16);
			this.rightBorder = Image.createImage("/right.png");
			this.setLoadingProgress(18);
			this.tilesImage = Image.createImage("/Tiles.png");
			this.setLoadingProgress(25);
			// The header strip is cut from whatever splashImage holds at this point, 15 pixels
			// down, before splashImage is reused for the win picture.
			this.headerImage = Image.createImage(176, 33);
			this.setLoadingProgress(27);
			Graphics g = this.headerImage.getGraphics();
			g.drawImage(this.splashImage, 0, -15, 0);
			this.setLoadingProgress(29);
			this.splashImage = Image.createImage("/win.png");
			this.setLoadingProgress(34);
			this.loseImage = Image.createImage("/lose.png");
			this.setLoadingProgress(39);
		} catch (Exception e) {
			;
		}

		this.soundPlayer.play(0);

		try {
			InputStream is = this.getClass().getResourceAsStream("/gfx.bin");
			this.setLoadingProgress(47);
			// gfx.bin is read whole into a 5000-byte buffer, looping because read can return short
			// counts.
			byte[] data = new byte[5000];
			int index = 0;
			int count;

			do {
				count = is.read(data, index, data.length - index);
				index += count;
			} while (count != -1 && index < data.length);

			is.close();
			is = null;
			this.setLoadingProgress(53);
			is = this.getClass().getResourceAsStream("/nfd.dat");
			this.setLoadingProgress(57);
			int o = 0;
			// each sprite's data starts where the previous one ended
			int end;
			// The front of the buffer is a table of 16-bit little-endian values; each sprite's
			// range ends at its table entry plus 4 plus the entry's own position o, which advances
			// by 2 per sprite.
			this.cursorSprite = new Sprite(
				data, 2 + (data[o] & 255) | (data[o + 1] & 255) << 8,
				end = 4 + o + (data[o + 2] & 255 | (data[o + 3] & 255) << 8), is
			);
			this.setLoadingProgress(60);
			o += 2;
			this.bubbleSprite = new Sprite(
				data, end,
				end = 4 + o + ((data[o + 2] & 255) | (data[o + 3] & 255) << 8),
				is
			);
			this.setLoadingProgress(63);
			o += 2;
			this.bubbleSprites[1] = new Sprite(
				data, end,
				end = 4 + o + ((data[o + 2] & 255) | (data[o + 3] & 255) << 8),
				is
			);
			this.setLoadingProgress(66);
			o += 2;
			this.bubbleSprites[0] = new Sprite(
				data, end,
				end = 4 + o + ((data[o + 2] & 255) | (data[o + 3] & 255) << 8),
				is
			);
			this.setLoadingProgress(69);
			o += 2;
			this.bubbleSprites[2] = new Sprite(
				data, end,
				end = 4 + o + ((data[o + 2] & 255) | (data[o + 3] & 255) << 8),
				is
			);
			this.setLoadingProgress(72);
			o += 2;
			this.bubbleSprites[3] = new Sprite(
				data, end,
				end = 4 + o + ((data[o + 2] & 255) | (data[o + 3] & 255) << 8),
				is
			);
			this.setLoadingProgress(75);
			o += 2;
			this.shadowSprite =
				new Sprite(
					data,
					end,
					end = 4 + o + ((data[o + 2] & 255)
					| (data[o + 3] & 255) << 8),
					is
				);
			this.setLoadingProgress(77);
			o += 2;
			this.effectSprite =
				new Sprite(
					data,
					end,
					end = 4 + o + ((data[o + 2] & 255)
					| (data[o + 3] & 255) << 8),
					is
				);
			this.setLoadingProgress(83);
			o += 2;
			this.bannerSprite =
				new Sprite(
					data,
					end,
					end = 4 + o + ((data[o + 2] & 255)
					| (data[o + 3] & 255) << 8),
					is
				);
			this.setLoadingProgress(85);
			o += 2;
			this.bonusHorizontal =
				new Sprite(
					data,
					end,
					end = 4 + o + ((data[o + 2] & 255)
					| (data[o + 3] & 255) << 8),
					is
				);
			this.setLoadingProgress(87);
			o += 2;
			this.bonusVertical =
				new Sprite(
					data,
					end,
					end = 4 + o + ((data[o + 2] & 255)
					| (data[o + 3] & 255) << 8),
					is
				);
			this.setLoadingProgress(91);
			o += 2;
			this.hintIcon =
				new Sprite(
					data,
					end,
					end = 4 + o + ((data[o + 2] & 255)
					| (data[o + 3] & 255) << 8),
					is
				);
			this.setLoadingProgress(92);
			o += 2;
			this.pauseIcon =
				new Sprite(
					data,
					end,
					end = 4 + o + ((data[o + 2] & 255)
					| (data[o + 3] & 255) << 8),
					is
				);
			this.setLoadingProgress(93);
			o += 2;
			this.scoreIcon =
				new Sprite(
					data,
					end,
					end = 4 + o + ((data[o + 2] & 255)
					| (data[o + 3] & 255) << 8),
					is
				);
			this.setLoadingProgress(94);
			o += 2;
			this.hintBubble =
				new Sprite(
					data,
					end,
					end = 4 + o + ((data[o + 2] & 255)
					| (data[o + 3] & 255) << 8),
					is
				);
			this.setLoadingProgress(96);
			o += 2;
			this.hintFrame =
				new Sprite(
					data,
					end,
					end = 4 + o + ((data[o + 2] & 255)
					| (data[o + 3] & 255) << 8),
					is
				);
			this.setLoadingProgress(97);
			is.close();
			is = null;
			this.setLoadingProgress(100);
		} catch (Exception e) {
			;
		}

		this.menu = new MenuPanel(this);
	}

	/**
	 * Game thread: shows the splash logo, loads resources behind the title picture, waits on the
	 * title prompt for a key, then runs the fixed-rate frame loop until running is cleared.
	 */
	public void run() {
		this.loadStrings();
		this.state = 5;

		try {
			this.splashImage = Image.createImage("/Vendor.png");
			// Centres the logo on the 176 by 208 screen: 88 and 104 are half the width and height.
			this.logoX = 88 - this.splashImage.getWidth() / 2;
			this.logoY = 104 - this.splashImage.getHeight() / 2;
			this.repaint();
			Thread.sleep(3000L);
		} catch (Exception e) {
			;
		}

		try {
			this.logoX = this.logoY = 0;
			this.splashImage = Image.createImage("/title.png");
			this.repaint();
			this.loadResources();
			Thread.sleep(2000L);
		} catch (Exception e) {
			;
		}

		this.state = 10;

		// Title loop, every 100 ms: a key that matches neither the expected sequence entry nor the
		// one just matched leaves the loop for the main menu.
		while (true) {
			if (keyDown) {
				if (this.unlockSequence[this.sequenceIndex] != keyCode
					&& (this.sequenceIndex <= 0
					|| this.unlockSequence[this.sequenceIndex - 1] != keyCode)) {
					this.soundPlayer.stopCurrent();
					break;
				}

				// entering the whole key sequence unlocks every level
				if (this.unlockSequence[this.sequenceIndex] == keyCode
					&& ++this.sequenceIndex == 7) {
					// From now on drawPlayerPanels shows a text string in place of the banner
					// bubble.
					this.unlockSequenceEntered = true;

					for (int i = 0; i < 50; i++) {
						this.levelUnlocked[i] = 1;
					}

					this.soundPlayer.stopCurrent();
					break;
				}
			}

			// Flips the prompt colour once every 8 ticks, about every 0.8 seconds.
			this.blinkTimer++;

			if (this.blinkTimer > 7) {
				this.blinkTimer = 0;

				if (this.blinkColor == 0xFFFF00) {
					this.blinkColor = 0xFFFF;
				} else {
					this.blinkColor = 0xFFFF00;
				}
			}

			this.repaint();

			try {
				Thread.sleep(100L);
			} catch (Exception e) {
				;
			}
		}

		// Keeps the key that left the title screen from also acting in the menu for 4 frames.
		this.inputDelay = 4;
		this.menu.loadMenu(0);

		// Each frame: wait for paint, run the current state's logic, repaint, then sleep what is
		// left of 50 ms.
		while (this.running) {
			while (this.paintBusy) {
				;
			}

			long startTime = System.currentTimeMillis();
			if (this.inputDelay > 0) {
				this.inputDelay--;
			}

			if (cooldown > 0) {
				cooldown--;
			}

			switch (this.state) {
			case 0:
				// While a bubble is lifted its hop height bounces between 0 and 13, reversing past
				// 12 or below 1; this update runs twice per frame.
				if (this.selectedCell >= 0) {
					this.shotOffset += this.shotDirection;
					if (this.shotOffset > 12 || this.shotOffset < 1) {
						this.shotDirection *= -1;
					}
				}

				if (this.selectedCell >= 0) {
					this.shotOffset += this.shotDirection;
					if (this.shotOffset > 12 || this.shotOffset < 1) {
						this.shotDirection *= -1;
					}
				}

				this.updateAnimations();
				this.updateBonus();
				// Replay: each frame in state 0 takes the next recorded pair and launches it like
				// a player move, with a jump emptying its source cell.
				if (this.replaying) {
					this.selectedCell = this.moveHistory[
						this.historyIndex * 2];
					this.cursorX = (byte) (
						this.moveHistory[this.historyIndex * 2 + 1] % 11
					);
					this.cursorY = (byte) (
						this.moveHistory[this.historyIndex * 2 + 1] / 11
					);
					this.historyIndex++;
					int sy = this.selectedCell / 11;
					int sx = this.selectedCell % 11;
					this.startShot(
						sx * 15, sy * 15, this.cursorX * 15,
						this.cursorY * 15
					);
					if (Math.abs(sx - this.cursorX) > 1
						|| Math.abs(sy - this.cursorY) > 1) {
						this.board[this.selectedCell] = 4;
						this.drawCell(this.selectedCell, false);
					}

					this.selectedCell = -1;
					this.shotOffset = 0;
					this.shotDirection = 1;
					this.state = 1;
					break;
				}

				// Number keys 1 to 9 move the cursor, the corner keys diagonally, alongside codes
				// -1 to -4; each bound check applies on its own, so a diagonal at an edge still
				// moves along the free axis.
				if (keyDown && this.inputDelay == 0) {
					this.inputDelay = 4;
					if ((keyCode == KEY_NUM2 || keyCode == KEY_NUM3 || keyCode == KEY_NUM1
						|| keyCode == -1) && this.cursorY > 0) {
						this.cursorY--;
					}

					if ((keyCode == KEY_NUM8 || keyCode == KEY_NUM9 || keyCode == KEY_NUM7
						|| keyCode == -2) && this.cursorY < 10) {
						this.cursorY++;
					}

					if ((keyCode == KEY_NUM4 || keyCode == KEY_NUM1 || keyCode == KEY_NUM7
						|| keyCode == -3) && this.cursorX > 0) {
						this.cursorX--;
					}

					if ((keyCode == KEY_NUM6 || keyCode == KEY_NUM3 || keyCode == KEY_NUM9
						|| keyCode == -4) && this.cursorX < 10) {
						this.cursorX++;
					}

					// Key -7 opens menu 4 and remembers this state to come back to.
					if (keyCode == -7) {
						this.savedState = this.state;
						this.menu.loadMenu(4);
					}

					// Undo and redo: the current board trades places with boardBackup and
					// historyIndex steps back or forward by one move, so the next recorded move
					// overwrites an undone one.
					if (keyCode == KEY_NUM0 && (this.historyIndex > 0 || this.reversed)) {
						if (this.reversed) {
							this.historyIndex++;
						} else {
							this.historyIndex--;
						}

						this.reversed = !this.reversed;
						byte[] tmp = new byte[121];
						System.arraycopy(this.board, 0, tmp, 0, 121);
						System.arraycopy(this.boardBackup, 0, this.board, 0, 121);
						System.arraycopy(tmp, 0, this.boardBackup, 0, 121);
						this.redrawBoard();
						this.selectedCell = -1;
						tmp = null;
						System.gc();

						try {
							Thread.sleep(50L);
						} catch (Exception e) {
							;
						}
					}

					// Select key: the first press lifts a player bubble under the cursor; pressing
					// on another player bubble moves the lift there; pressing on an empty cell in
					// reach makes the move.
					if (keyCode == KEY_NUM5 || keyCode == -5) {
						if (this.selectedCell < 0) {
							if (this.board[this.cursorY * 11 + this.cursorX] == 0) {
								this.markTargets();
								this.selectedCell =
									this.cursorY * 11 + this.cursorX;
								// The lifted bubble is left out of the back buffer because paint
								// draws it hopping on top.
								this.drawCell(this.selectedCell, false);
								this.shotDirection = 1;
								this.shotOffset = 0;
							}
						} else if (this.board[this.cursorY * 11
							+ this.cursorX] == 0
							&& this.cursorY * 11 + this.cursorX
							!= this.selectedCell) {
							this.clearTargetMarks();
							this.drawCell(this.selectedCell, true);
							this.selectedCell =
								this.cursorY * 11 + this.cursorX;
							this.markTargets();
							this.drawCell(this.selectedCell, false);
							this.shotDirection = 1;
							this.shotOffset = 0;
						} else if (this.isReachable(
							this.cursorX, this.cursorY
						)) {
							// The pre-move board is kept for undo and any pending redo is dropped.
							System.arraycopy(
								this.board, 0, this.boardBackup, 0, 121
							);
							this.reversed = false;
							int sy = this.selectedCell / 11;
							int sx = this.selectedCell % 11;
							this.moveHistory[this.historyIndex * 2] =
								(byte) this.selectedCell;
							this.moveHistory[
								this.historyIndex * 2 + 1] =
								(byte) (this.cursorX
								+ this.cursorY * 11);
							this.historyIndex++;
							this.startShot(
								sx * 15, sy * 15, this.cursorX * 15,
								this.cursorY * 15
							);
							// Within one cell is a clone, so the source bubble is put back in the
							// buffer. Farther is a jump: the source becomes empty floor, and its
							// tile is already in the buffer without a bubble.
							if (Math.abs(sx - this.cursorX) <= 1
								&& Math.abs(sy - this.cursorY) <= 1) {
								this.drawCell(this.selectedCell, true);
							} else {
								this.board[this.selectedCell] = 4;
							}

							this.selectedCell = -1;
							this.shotOffset = 0;
							this.shotDirection = 1;
							this.state = 1;
						}
					}
				}
				break;
			// State 1: the menu key still works; the bubble steps one pixel along its line each
			// frame, and after it lands the computer colours play from here in turn.
			case 1:
				this.updateAnimations();
				this.updateBonus();
				if (keyDown && this.inputDelay == 0) {
					this.inputDelay = 4;
					if (keyCode == -7) {
						this.savedState = this.state;
						this.menu.loadMenu(4);
					}
				}

				// Bresenham stepping along the longer axis. The hop rises by one per frame up to
				// 12; once the bubble is within shotOffset pixels of the target it drops by one
				// each frame, and is set to 2 when one pixel remains.
				if (this.deltaY <= this.deltaX) {
					if (Math.abs(this.shotX - this.targetX) <= this.shotOffset) {
						this.shotDirection = -1;
						this.shotOffset--;
						if (Math.abs(this.shotX - this.targetX) == 1) {
							this.shotOffset = 2;
						}
					} else if (this.shotOffset < 12) {
						this.shotDirection = 1;
						this.shotOffset++;
					}

					this.shotX += this.stepX;
					if (this.bresenhamError > 0) {
						this.bresenhamError += this.errorDec;
						this.shotY += this.stepY;
					} else {
						this.bresenhamError += this.errorInc;
					}
				} else {
					if (Math.abs(this.shotY - this.targetY) <= this.shotOffset) {
						this.shotDirection = -1;
						this.shotOffset--;
						if (Math.abs(this.shotY - this.targetY) == 1) {
							this.shotOffset = 2;
						}
					} else if (this.shotOffset < 12) {
						this.shotDirection = 1;
						this.shotOffset++;
					}

					this.shotY += this.stepY;
					if (this.bresenhamError > 0) {
						this.bresenhamError += this.errorDec;
						this.shotX += this.stepX;
					} else {
						this.bresenhamError += this.errorInc;
					}
				}

				// Landing: the cell takes currentColor's bubble, then the neighbours are shown
				// flipping before they change.
				if (this.shotX == this.targetX && this.shotY == this.targetY) {
					int tx = this.targetX / 15;
					int ty = this.targetY / 15;
					int idx = ty * 11 + tx;
					this.board[idx] = (byte) this.currentColor;
					this.drawCell(idx, true);
					this.flipCount = 0;

					// Up to 16 frames of 25 ms: each frame marks the other-coloured neighbours
					// with marker 1 and timer f, and the landing cell with marker 2, or 3 once
					// more than 4 neighbours were counted on the first pass. With none found, the
					// animation and sound are skipped.
					for (int f = 0; f < 16; f++) {
						for (int ny = ty - 1; ny < ty + 2; ny++) {
							for (int nx = tx - 1; nx < tx + 2; nx++) {
								if (nx == tx && ny == ty) {
									if (this.flipCount > 4) {
										this.markers[ny * 11 + nx] = 3;
									} else {
										this.markers[ny * 11 + nx] = 2;
									}
								} else if (nx >= 0 && nx <= 10 && ny >= 0 && ny <= 10
									&& this.board[ny * 11 + nx] < 4
									&& this.board[ny * 11 + nx] != this.currentColor) {
									this.markers[ny * 11 + nx] = 1;
									this.markerTimers[ny * 11 + nx] = (byte) f;
									if (f == 0) {
										this.flipCount++;
									}
								}
							}
						}

						if (this.flipCount == 0) {
							this.markers[ty * 11 + tx] = 0;
							break;
						}

						if (f == 0) {
							this.soundPlayer.play(4);
						}

						this.updateBonus();
						this.repaint();

						try {
							Thread.sleep(25L);
						} catch (Exception e) {
							;
						}
					}

					// Every bubble around the landing cell takes the mover's colour, ones already
					// its own included.
					for (int ny = ty - 1; ny < ty + 2; ny++) {
						for (int nx = tx - 1; nx < tx + 2; nx++) {
							if ((nx != tx || ny != ty) && nx >= 0 && nx <= 10
								&& ny >= 0 && ny <= 10
								&& this.board[ny * 11 + nx] < 4) {
								this.board[ny * 11 + nx] =
									(byte) this.currentColor;
								this.drawCell(ny * 11 + nx, true);
							}
						}
					}

					this.flipCount = 0;

					// Clears the flip markers; a marker 3 on the landing cell is left for
					// updateAnimations to finish.
					for (int ny = ty - 1; ny < ty + 2; ny++) {
						for (int nx = tx - 1; nx < tx + 2; nx++) {
							if (nx == tx && ny == ty) {
								if (this.markers[ny * 11 + nx] == 2) {
									this.markers[ny * 11 + nx] = 0;
								}
							} else if (nx >= 0 && nx <= 10 && ny >= 0 && ny <= 10
								&& this.markers[ny * 11 + nx] == 1) {
								this.markers[ny * 11 + nx] = 0;
								this.markerTimers[ny * 11 + nx] = 0;
							}
						}
					}

					this.colorTotals[3] = this.colorTotals[2] = this.colorTotals[1]
						= this.colorTotals[0] = 0;

					for (int ny = 0; ny < 11; ny++) {
						for (int nx = 0; nx < 11; nx++) {
							if (this.board[nx + ny * 11] < 4) {
								this.colorTotals[this.board[nx + ny * 11]]++;
							}
						}
					}

					// Turn rotation: currentColor advances modulo colorCount until a colour moves.
					// A computer colour for which computeAiMove finds no move is passed over;
					// reaching colour 0 first checks for the end of the game and for the player's
					// options.
					while (true) {
						this.currentColor++;
						this.currentColor %= this.colorCount;

						if (this.currentColor == 0) {
							boolean hasEmpty = false;

							// The game ends when no empty cell has any bubble within two cells, so
							// no colour can move.
							for (int ny = 0; ny < 11 && !hasEmpty; ny++) {
								for (int nx = 0; nx < 11 && !hasEmpty; nx++) {
									if (this.board[nx + ny * 11] == 4) {
										for (int i = ny - 2; i < ny + 3; i++) {
											for (int j = nx - 2; j < nx + 3; j++) {
												if (j >= 0 && j <= 10 && i >= 0 && i <= 10
													&& this.board[j + i * 11] < 4) {
													hasEmpty = true;
												}
											}
										}
									}
								}
							}

							// Game over: after 3 seconds a normal game plays sound 1 when the
							// player strictly outnumbers each other colour, else sound 2, and
							// shows state 2; a replay returns to menu 0 instead.
							if (!hasEmpty) {
								this.repaint();

								try {
									Thread.sleep(3000L);
								} catch (Exception e) {
									;
								}

								if (!this.replaying) {
									if (this.colorTotals[0] > this.colorTotals[1]
										&& this.colorTotals[0] > this.colorTotals[2]
										&& this.colorTotals[0] > this.colorTotals[3]) {
										this.soundPlayer.play(1);
									} else {
										this.soundPlayer.play(2);
									}

									this.state = 2;
									this.repaint();

									try {
										Thread.sleep(2000L);
									} catch (Exception e) {
										;
									}
								} else {
									this.menu.loadMenu(0);
								}
								break;
							}

							// Recomputes the player's hint marks, then checks whether any empty
							// cell is within reach of a player bubble and whether any is within
							// reach of a computer bubble.
							boolean playerCanMove = false;
							boolean cpuCanMove = false;

							for (int ny = 0; ny < 11; ny++) {
								for (int nx = 0; nx < 11; nx++) {
									this.hintMarks[nx + ny * 11] = 0;

									if (this.board[nx + ny * 11] == 0) {
										boolean hasNeighbor = false;

										for (int i = ny - 2; i < ny + 3 && !hasNeighbor;
											 i++) {
											for (int j = nx - 2; j < nx + 3
												 && !hasNeighbor; j++) {
												if (j >= 0 && i >= 0 && j <= 10
													&& i <= 10 && (j != nx || i != ny)
													&& this.board[j + i * 11] == 4) {
													hasNeighbor = true;
													this.hintMarks[nx + ny * 11] = 1;
												}
											}
										}
									}
								}
							}

							for (int ny = 0; ny < 11; ny++) {
								for (int nx = 0; nx < 11; nx++) {
									if (!playerCanMove || !cpuCanMove) {
										if (this.board[nx + ny * 11] == 4) {
											for (int i = ny - 2; i < ny + 3; i++) {
												for (int j = nx - 2; j < nx + 3; j++) {
													if (j >= 0 && j <= 10 && i >= 0
														&& i <= 10) {
														byte color = this.board[j + i * 11];
														if (color < 4) {
															if (color == 0) {
																playerCanMove = true;
															} else {
																cpuCanMove = true;
															}
														}
													}
												}
											}
										}
									} else {
										break;
									}
								}

								if (playerCanMove && cpuCanMove) {
									break;
								}
							}

							// The player cannot move, so the turn passes straight on to colour 1.
							if (!playerCanMove) {
								continue;
							}

							// Only the player can move: computeAiMove plays colour 0 itself and
							// the loop stays in state 1; if it finds nothing, play falls through
							// to state 0.
							if (!cpuCanMove && this.computeAiMove() >= 0) {
								break;
							}

							// Otherwise the game waits for the player in state 0.
							this.state = 0;
							break;
						} else if (this.computeAiMove() >= 0) {
							break;
						}
					}
				}
				break;
			// Result picture: any accepted key stores the level's two counts, each at most 121 so
			// they fit a byte, and moves to state 6.
			case 2:
				if (keyDown && this.inputDelay == 0) {
					this.inputDelay = 4;
					int totalScore = this.colorTotals[1]
						+ this.colorTotals[2] + this.colorTotals[3];
					this.levelScores[this.currentLevel * 2] =
						(byte) this.colorTotals[0];
					this.levelScores[this.currentLevel * 2 + 1] =
						(byte) totalScore;
					this.state = 6;
				}
				break;
			case 3:
				this.menu.update();
				break;
			// Level select: left and right change currentLevel, right only past a won level;
			// select loads and starts it; -7 or 0 reopens the current menu.
			case 4:
				if (keyDown && this.inputDelay == 0) {
					this.inputDelay = 4;
					if ((keyCode == KEY_NUM4 || keyCode == -3)
						&& this.currentLevel > 0) {
						this.currentLevel--;
					}

					if ((keyCode == KEY_NUM6 || keyCode == -4) && this.currentLevel < 49
						&& this.levelUnlocked[this.currentLevel] > 0) {
						this.currentLevel++;
					}

					if (keyCode == KEY_NUM5 || keyCode == -5 || keyCode == -6) {
						this.loadLevel();
						this.redrawBoard();
						this.state = 0;
					}

					if (keyCode == -7 || keyCode == KEY_NUM0) {
						this.menu.loadMenu(this.menu.menuId);
					}
				}
				break;
			// Level-finished screen: -7 or 0 continues. A win marks the level won, saves, and goes
			// to the next level in level select; winning the last level opens menu 5 the first
			// time or menu 0 after that, leaving the switch without setting state 4. A loss
			// returns to level select on the same level; -6 or 5 opens menu 11.
			case 6:
				if (keyDown && this.inputDelay == 0) {
					this.inputDelay = 4;
					if (keyCode == -7 || keyCode == KEY_NUM0) {
						if (this.colorTotals[0] > this.colorTotals[1]
							&& this.colorTotals[0] > this.colorTotals[2]
							&& this.colorTotals[0] > this.colorTotals[3]) {
							if (this.currentLevel >= 49) {
								if (this.levelUnlocked[this.currentLevel] == 0) {
									this.levelUnlocked[this.currentLevel] = 1;
									this.menu.menuId = 0;
									this.menu.loadMenu(5);
								} else {
									this.menu.loadMenu(0);
								}

								this.syncRecordStore(false);
								break;
							} else {
								this.levelUnlocked[this.currentLevel] = 1;
								this.currentLevel++;
								this.syncRecordStore(false);
							}
						}

						this.menu.menuId = 0;
						this.state = 4;
					}

					if (keyCode == -6 || keyCode == KEY_NUM5) {
						this.menu.loadMenu(11);
					}
				}
			}

			this.repaint();
			// startTime is reused for the time left in the 50 ms frame; a frame that overran is
			// not slept.
			startTime = 50 - (System.currentTimeMillis() - startTime);

			if (startTime > 0) {
				try {
					Thread.sleep(startTime);
				} catch (Exception e) {
					;
				}
			}
		}
	}

	/**
	 * Labels each 8-connected region of empty cells: 1 when no cell in it has a bubble of a colour
	 * other than currentColor within two cells, otherwise 2, and cells of such a region that
	 * themselves have one within two cells become 3. computeAiMove reads these labels to favour
	 * contested ground.
	 */
	public void computeFloodRegions() {
		for (int i = 0; i < 121; i++) {
			this.floodMask[i] = 0;
		}

		for (int ny = 0; ny < 11; ny++) {
			for (int nx = 0; nx < 11; nx++) {
				if (this.floodMask[nx + ny * 11] == 0
					&& this.board[nx + ny * 11] == 4) {
					// floodFill tags the region with 100 so the two scans below see only this
					// region.
					this.floodFill(nx, ny, nx + ny * 11);
					byte range = 1;

					// The first scan picks the region's label; the second replaces each 100 with
					// it and raises close cells to 3.
					for (int i = 0; i < 11 && range == 1; i++) {
						for (int j = 0; j < 11 && range == 1; j++) {
							if (this.floodMask[j + i * 11] == 100) {
								for (int i2 = i - 2; i2 < i + 3; i2++) {
									for (int j2 = j - 2; j2 < j + 3; j2++) {
										if (j2 >= 0 && j2 <= 10 && i2 >= 0
											&& i2 <= 10
											&& this.board[j2 + i2 * 11] < 4
											&& this.board[j2 + i2 * 11]
											!= this.currentColor) {
											range = 2;
										}
									}
								}
							}
						}
					}

					for (int k = 0; k < 11; k++) {
						for (int l = 0; l < 11; l++) {
							if (this.floodMask[l + k * 11] == 100) {
								this.floodMask[l + k * 11] = range;
								if (range == 2) {
									for (int i2 = k - 2; i2 < k + 3; i2++) {
										for (int j2 = l - 2; j2 < l + 3; j2++) {
											if (j2 >= 0 && j2 <= 10 && i2 >= 0
												&& i2 <= 10
												&& this.board[j2 + i2 * 11] < 4
												&& this.board[j2 + i2 * 11]
												!= this.currentColor) {
												this.floodMask[l + k * 11] = 3;
												// break leaves only the innermost loop; a later hit
												// just sets 3 again.
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Recursive 8-way fill from (x, y), whose index i must equal x + y * 11; the coordinate check
	 * keeps steps from wrapping across rows. Marks unlabelled empty cells with 100, recursing at
	 * most once per cell.
	 */
	public void floodFill(int x, int y, int i) {
		if (x >= 0 && y >= 0 && x <= 10 && y <= 10) {
			if (this.floodMask[i] == 0 && this.board[i] == 4) {
				this.floodMask[i] = 100;
				this.floodFill(x + 1, y, i + 1);
				this.floodFill(x - 1, y, i - 1);
				this.floodFill(x, y + 1, i + 11);
				this.floodFill(x, y - 1, i - 11);
				this.floodFill(x + 1, y + 1, i + 12);
				this.floodFill(x - 1, y + 1, i + 10);
				this.floodFill(x + 1, y - 1, i - 10);
				this.floodFill(x - 1, y - 1, i - 12);
			}
		}
	}

	/**
	 * Chooses and launches a move for currentColor: lists legal moves, scores each on a copy of
	 * the board, then starts the shot for the best. Returns -1 when there is no legal move and 1
	 * otherwise; the caller's state 1 then flies the bubble.
	 */
	public int computeAiMove() {
		byte[] simulated = new byte[121];
		int moveCount = 0;
		int nearMoves = 0;
		int farMoves = 0;
		// Source and destination pairs, room for 1000 moves.
		short[] moves = new short[2000];
		System.arraycopy(this.board, 0, simulated, 0, 121);

		// moves to a neighbouring cell (the source bubble stays)
		for (int row = 0; row < 11; row++) {
			int rowOffset = row * 11;

			for (int col = 0; col < 11; col++) {
				if (this.board[rowOffset + col] == this.currentColor) {
					this.selectedCell = rowOffset + col;

					for (int dy = row - 1; dy < row + 2; dy++) {
						int dyOffset = dy * 11;

						for (int dx = col - 1; dx < col + 2; dx++) {
							if (this.isReachable(dx, dy)) {
								// One clone per destination is enough, since every clone to the
								// same cell leaves the same board.
								boolean alreadyTried = false;

								for (int moveIdx = 0; moveIdx < moveCount && !alreadyTried;
									 moveIdx++) {
									if (moves[moveIdx * 2 + 1] == dyOffset + dx) {
										alreadyTried = true;
									}
								}

								if (!alreadyTried) {
									nearMoves++;
									moves[moveCount * 2] = (short) (rowOffset + col);
									moves[moveCount * 2 + 1] = (short) (dyOffset + dx);
									moveCount++;
								}
							}
						}
					}
				}
			}
		}

		// jumps two cells away (the source cell is vacated)
		for (int row = 0; row < 11; row++) {
			int rowOffset = row * 11;

			for (int col = 0; col < 11; col++) {
				if (this.board[rowOffset + col] == this.currentColor) {
					this.selectedCell = rowOffset + col;

					for (int dy = row - 2; dy < row + 3; dy++) {
						int dyOffset = dy * 11;

						for (int dx = col - 2; dx < col + 3; dx++) {
							if ((Math.abs(dx - col) >= 2
								|| Math.abs(dy - row) >= 2)
								&& this.isReachable(dx, dy)) {
								// A jump is dropped only when a clone to the same destination is
								// listed; jumps from different sources to one cell are all kept
								// because they empty different cells.
								boolean alreadyTried = false;

								for (int moveIdx = 0; moveIdx < moveCount && !alreadyTried;
									 moveIdx++) {
									if (moves[moveIdx * 2 + 1] == dyOffset + dx
										&& Math.abs(moves[moveIdx * 2 + 1]
										/ 11 - moves[moveIdx * 2] / 11) < 2
										&& Math.abs(moves[moveIdx * 2 + 1]
										% 11 - moves[moveIdx * 2] % 11)
										< 2) {
										alreadyTried = true;
									}
								}

								if (!alreadyTried) {
									farMoves++;
									moves[moveCount * 2] = (short) (rowOffset + col);
									moves[moveCount * 2 + 1] = (short) (dyOffset + dx);
									moveCount++;
								}
							}
						}
					}
				}
			}
		}

		if (moveCount == 0) {
			this.selectedCell = -1;
			return -1;
		}

		int bestScore = 0;
		int bestMove = -1;
		int bestCaptured = 0;
		// Strategy from the level file: 0 and 3 skip jumps while any clone exists, 2 and 5
		// penalise some jumps, and values above 2 also use flood regions.
		byte strategy = this.colorRules[this.currentColor];
		int contestedCount = 0;
		// contestedCount is the number of empty cells labelled 2 or 3.
		if (strategy > 2) {
			this.computeFloodRegions();

			for (int ny = 0; ny < 11; ny++) {
				for (int nx = 0; nx < 11; nx++) {
					if (this.floodMask[nx + ny * 11] > 1) {
						contestedCount++;
					}
				}
			}
		}

		for (int moveIdx = 0; moveIdx < moveCount; moveIdx++) {
			// With a flood strategy and more than two contested cells, a destination labelled 1 is
			// skipped once some best move exists.
			if (bestMove < 0 || strategy <= 2 || contestedCount <= 2
				|| this.floodMask[moves[moveIdx * 2 + 1]] != 1) {
				System.arraycopy(this.board, 0, simulated, 0, 121);
				int sx = moves[moveIdx * 2] % 11;
				int sy = moves[moveIdx * 2] / 11;
				int dx = moves[moveIdx * 2 + 1] % 11;
				int dy = moves[moveIdx * 2 + 1] / 11;
				if (Math.abs(sx - dx) > 1 || Math.abs(dy - sy) > 1) {
					if (nearMoves > 0 && (strategy == 0 || strategy == 3)) {
						continue;
					}

					// A jump empties its source in the simulation.
					simulated[moves[moveIdx * 2]] = 4;
				}

				// captured counts every bubble in the 3 by 3 square around the destination, the
				// mover's own included, and all of them turn to the mover's colour; score is then
				// the mover's total on the simulated board.
				int captured = 0;

				for (int ny = dy - 1; ny < dy + 2; ny++) {
					for (int nx = dx - 1; nx < dx + 2; nx++) {
						if (nx >= 0 && nx <= 10 && ny >= 0 && ny <= 10
							&& simulated[ny * 11 + nx] < 4) {
							simulated[ny * 11 + nx] = (byte) this.currentColor;
							captured++;
						}
					}
				}

				int score = 0;

				for (int ny = 0; ny < 11; ny++) {
					for (int nx = 0; nx < 11; nx++) {
						if (simulated[ny * 11 + nx] == this.currentColor) {
							score++;
						}
					}
				}

				// For strategies 2 and 5, a jump that leaves another colour within two cells of
				// its old position loses one point per own bubble around the emptied cell; with
				// two own bubbles beside it and an enemy two cells away, the move loses 2.
				if (strategy == 2 || strategy == 5) {
					int distPenalty = 0;
					if (Math.abs(sx - dx) > 1 || Math.abs(dy - sy) > 1) {
						boolean wasNear = false;

						for (int ny = sy - 2; ny < sy + 3; ny++) {
							for (int nx = sx - 2; nx < sx + 3; nx++) {
								if (nx >= 0 && nx <= 10 && ny >= 0 && ny <= 10
									&& simulated[ny * 11 + nx] < 4
									&& simulated[ny * 11 + nx]
									!= this.currentColor) {
									wasNear = true;
									break;
								}
							}

							if (wasNear) {
								break;
							}
						}

						if (wasNear) {
							for (int ny = sy - 1; ny < sy + 2; ny++) {
								for (int nx = sx - 1; nx < sx + 2; nx++) {
									if (nx >= 0 && nx <= 10 && ny >= 0 && ny <= 10
										&& simulated[ny * 11 + nx] == this.currentColor) {
										distPenalty--;
									}
								}
							}
						}
					}

					if (distPenalty <= 0) {
						score += distPenalty;
					}
				}

				// A higher score wins. On a tie, flood strategies prefer a destination with a
				// higher region label or label 3; otherwise more captured bubbles win when the
				// label is no lower.
				if (score > bestScore) {
					bestScore = score;
					bestMove = moveIdx;
					bestCaptured = captured;
				} else if (strategy > 2 && score == bestScore && bestMove > 0
					&& (this.floodMask[moves[moveIdx * 2 + 1]] > this.floodMask[moves[bestMove * 2 + 1]]
					|| this.floodMask[moves[moveIdx * 2 + 1]] == 3)) {
					bestScore = score;
					bestMove = moveIdx;
					bestCaptured = captured;
				} else if (score == bestScore && captured > bestCaptured
					&& (strategy < 3 || bestMove < 0 || this.floodMask[moves[moveIdx * 2 + 1]] >= this.floodMask[moves[bestMove * 2 + 1]])) {
					bestScore = score;
					bestMove = moveIdx;
					bestCaptured = captured;
				}
			}
		}

		// If no move beat the starting best score of 0, the first listed move is used.
		if (bestMove < 0) {
			bestMove = 0;
		}

		System.arraycopy(this.board, 0, simulated, 0, 121);
		int sx = moves[bestMove * 2] % 11;
		int sy = moves[bestMove * 2] / 11;
		int dx = moves[bestMove * 2 + 1] % 11;
		int dy = moves[bestMove * 2 + 1] / 11;
		// Starts the flight; a jump's source is emptied on the board and in the back buffer at
		// once.
		this.startShot(sx * 15, sy * 15, dx * 15, dy * 15);
		if (Math.abs(sx - dx) > 1 || Math.abs(sy - dy) > 1) {
			this.board[moves[bestMove * 2]] = 4;
			this.drawCell(moves[bestMove * 2], false);
		}

		moves = null;
		simulated = null;
		this.selectedCell = -1;
		return 1;
	}

	/**
	 * True only when a bubble is selected and (x, y) is an empty floor cell on the board no more
	 * than two cells from it on either axis; the selected cell itself fails because it holds a
	 * bubble.
	 */
	public boolean isReachable(int x, int y) {
		return this.selectedCell < 0 || x < 0 || x > 10 || y < 0 || y > 10
			|| this.board[y * 11 + x] != 4
			? false
			: Math.abs(this.selectedCell % 11 - x) > 2
			|| Math.abs(this.selectedCell / 11 - y) > 2 ? false : true;
	}

	/**
	 * Sets up Bresenham stepping in pixels. From (0, 0) to (30, 15): deltaX 30, deltaY 15, x is
	 * the major axis, errorInc 30, starting error 0 and errorDec (15 - 30) << 1 = -30, so y
	 * advances on every second x step.
	 */
	public void startShot(int sx, int sy, int tx, int ty) {
		this.shotX = sx;
		this.shotY = sy;
		this.targetX = tx;
		this.targetY = ty;
		this.deltaX = Math.abs(tx - sx);
		this.deltaY = Math.abs(ty - sy);
		this.stepX = tx >= sx ? 1 : -1;
		this.stepY = ty >= sy ? 1 : -1;
		if (this.deltaY <= this.deltaX) {
			this.errorInc = this.deltaY << 1;
			this.bresenhamError = this.errorInc - this.deltaX;
			// Subtraction binds tighter than the shift, so this is (deltaY - deltaX) * 2.
			this.errorDec = this.deltaY - this.deltaX << 1;
		} else {
			this.errorInc = this.deltaX << 1;
			this.bresenhamError = this.errorInc - this.deltaY;
			this.errorDec = this.deltaX - this.deltaY << 1;
		}

		this.soundPlayer.play(3);
	}

	/**
	 * Redraws one cell of the back buffer: its tile, plus its bubble when withBubble is set and
	 * the cell holds one; any marker animation on the cell is cleared.
	 */
	public void drawCell(int i, boolean withBubble) {
		while (this.paintBusy) {
			;
		}

		int px = i % 11 * 15;
		int py = i / 11 * 15;
		this.markers[i] = 0;
		this.markerTimers[i] = 0;
		this.bufferGraphics.setClip(px, py, 15, 15);
		this.bufferGraphics.drawImage(
			this.tilesImage, px - (this.boardArt[i] & 15) * 15,
			py - (this.boardArt[i] >> 4) * 15, 0
		);

		if (this.board[i] < 4 && withBubble) {
			this.bubbleSprite.setPosition(px, py);
			this.bubbleSprite.frameIndex = this.board[i];
			this.bubbleSprite.draw(this.bufferGraphics);
		}
	}

	/**
	 * Moves the crossing sprite: while it is outside the board area there is a 1 in 300 chance
	 * each frame to launch it from a random point on one edge; while visible it moves 2 pixels per
	 * frame and cycles 3 frames, changing every 4 frames.
	 */
	public void updateBonus() {
		if (this.bonusX <= -14 || this.bonusY <= -9 || this.bonusX >= 191
			|| this.bonusY >= 191) {
			// Any single value out of 300 gives the same odds.
			if (randomInt(300) == 129) {
				this.bonusFrame = 0;
				this.bonusTimer = 0;
				this.bonusDirection = randomInt(4);

				// The sprite starts just outside the edge opposite its travel direction, so
				// direction 0 begins at the bottom and moves up.
				if (this.bonusDirection == 0) {
					this.bonusY = 190;
					this.bonusX = randomInt(166);
				} else if (this.bonusDirection == 1) {
					this.bonusY = -8;
					this.bonusX = randomInt(166);
				} else if (this.bonusDirection == 2) {
					this.bonusX = 189;
					this.bonusY = randomInt(178);
				} else if (this.bonusDirection == 3) {
					this.bonusX = -12;
					this.bonusY = randomInt(178);
				}
			}
		} else {
			this.bonusTimer++;
			if (this.bonusTimer > 3) {
				this.bonusTimer = 0;
				this.bonusFrame++;
				if (this.bonusFrame > 2) {
					this.bonusFrame = 0;
				}
			}

			if (this.bonusDirection == 0) {
				this.bonusY -= 2;
			} else if (this.bonusDirection == 1) {
				this.bonusY += 2;
			} else if (this.bonusDirection == 2) {
				this.bonusX -= 2;
			} else if (this.bonusDirection == 3) {
				this.bonusX += 2;
			}
		}
	}

	/**
	 * Per frame: advances the score-panel face animations and starts new ones from how threatened
	 * each colour is, ages marker animations, and starts a new random marker when fewer than a
	 * quarter of the bubbles are animated.
	 */
	public void updateAnimations() {
		for (int i = 0; i < 4; i++) {
			if (this.animState[i] != 0) {
				int idx = this.animState[i] - 1;
				this.animFrame[i]++;

				if (this.animFrame[i] >= this.frameDurations[idx]) {
					this.animState[i] = 0;
					this.animFrame[i] = 0;
				}
			}

			if (this.animState[i] == 0) {
				// Threat follows the strongest other colour present: 1 if its count plus 14
				// exceeds this colour's, 2 if it is ahead, 3 if more than 6 ahead, 4 if more than
				// 14 ahead. With 10 against 30: 44 > 10, 30 > 10, 30 > 16 and 30 > 24, so threat 4
				// and a value of 15, 16 or 17.
				int threat = 0;

				for (int j = 0; j < this.colorCount && threat != 4; j++) {
					if (j != i
						&& this.colorSlots[j] != 0
						&& this.colorTotals[j] + 14 > this.colorTotals[i]) {
						if (threat < 1) {
							threat = 1;
						}

						if (this.colorTotals[j] > this.colorTotals[i]) {
							if (threat < 2) {
								threat = 2;
							}

							if (this.colorTotals[j] > this.colorTotals[i] + 6) {
								if (threat < 3) {
									threat = 3;
								}

								if (this.colorTotals[j] > this.colorTotals[i] + 14) {
									threat = 4;
								}
							}
						}
					}
				}

				this.animState[i] = (byte) (threat * 3 + 3
					+ randomInt(3));
			}
		}

		this.activeAnimCount = 0;

		for (int i = 0; i < 11; i++) {
			for (int j = 0; j < 11; j++) {
				int k = i * 11 + j;
				if (this.markers[k] != 0) {
					// markers hold 1-based rows, so one is subtracted to index frameDurations.
					int durationIdx = this.markers[k] - 1;
					this.markerTimers[k]++;

					if (this.markerTimers[k] >= this.frameDurations[durationIdx]) {
						this.markers[k] = 0;
						this.markerTimers[k] = 0;
					} else {
						this.activeAnimCount++;
					}
				}
			}
		}

		int total = 0;

		for (int i = 0; i < this.colorCount; i++) {
			total += this.colorTotals[i];
		}

		// Integer percentage: 5 animated cells out of 24 bubbles gives 20, below 25, so one more
		// starts.
		if (this.activeAnimCount * 100 / total < 25) {
			int ty;
			int tx;
			int index;
			// Picks random cells until one holds a bubble with no running marker and is not the
			// lifted one.
			do {
				ty = randomInt(11);
				tx = randomInt(11);
				index = ty * 11 + tx;
			} while (this.board[index] > 3 || this.markers[index] != 0
				|| index == this.selectedCell);

			byte color = this.board[index];
			int numFriendly = 0;
			int numEnemy = 0;

			for (int y1 = ty - 1; y1 < ty + 2; y1++) {
				for (int x1 = tx - 1; x1 < tx + 2; x1++) {
					if (x1 >= 0 && x1 <= 10 && y1 >= 0 && y1 <= 10
						&& this.board[x1 + y1 * 11] < 4) {
						if (this.board[x1 + y1 * 11] == color) {
							numFriendly++;
						} else {
							numEnemy++;
						}
					}
				}
			}

			// Integer halving: the cell counts itself as friendly, so with four other-coloured
			// neighbours and no friendly ones 4 / 2 = 2 > 1 selects row 17.
			if (numEnemy / 2 > numFriendly) {
				this.markers[index] = 18;
			} else {
				// Otherwise the same threat scale as the face animations picks the marker's row.
				int threat = 0;

				for (int k = 0; k < this.colorCount && threat != 4;
					 k++) {
					if (k != color && this.colorTotals[k] + 14 > this.colorTotals[color]) {
						if (threat < 1) {
							threat = 1;
						}

						if (this.colorTotals[k] > this.colorTotals[color]) {
							if (threat < 2) {
								threat = 2;
							}

							if (this.colorTotals[k] > this.colorTotals[color] + 6) {
								if (threat < 3) {
									threat = 3;
								}

								if (this.colorTotals[k] > this.colorTotals[color] + 14) {
									threat = 4;
								}
							}
						}
					}
				}

				this.markers[index] = (byte) (threat * 3 + 3
					+ randomInt(3));
			}
		}
	}

	/**
	 * Marks every empty floor cell within two cells of the cursor, the cell being selected, as a
	 * target (2) for the hint overlay.
	 */
	public void markTargets() {
		for (int i = this.cursorY - 2; i < this.cursorY + 3; i++) {
			for (int j = this.cursorX - 2; j < this.cursorX + 3; j++) {
				if (j >= 0 && i >= 0 && j <= 10 && i <= 10
					&& this.board[i * 11 + j] == 4) {
					this.hintMarks[i * 11 + j] = 2;
				}
			}
		}
	}

	/**
	 * Removes target marks around the current selectedCell, so it must run before selectedCell
	 * moves to another bubble.
	 */
	public void clearTargetMarks() {
		int x = this.selectedCell % 11;
		int y = this.selectedCell / 11;
		for (int i = y - 2; i < y + 3; i++) {
			for (int j = x - 2; j < x + 3; j++) {
				if (j >= 0 && i >= 0 && j <= 10 && i <= 10
					&& this.hintMarks[i * 11 + j] == 2) {
					this.hintMarks[i * 11 + j] = 0;
				}
			}
		}
	}

	/**
	 * Draws the frame for the current state. States 0 and 1 draw the game: borders, the back
	 * buffer, the score panel, hints, marker effects, the lifted or flying bubble, the cursor, the
	 * crossing sprite and blinking icons; paintBusy is held throughout.
	 */
	protected void paint(Graphics g) {
		if (this.state != -1) {
			this.paintBusy = true;
			if (this.state != 1 && this.state != 0) {
				if (this.state == 3) {
					// Menu screen: background fill, header strip and borders, then the menu panel
					// and the two animated bubbles.
					g.setColor(0xAF13);
					g.fillRect(0, 0, 176, 208);
					g.drawImage(this.headerImage, -2, 4, 0);
					g.drawImage(this.topBorder, 0, 0, 0);
					g.drawImage(this.leftBorder, 0, 6, 0);
					g.drawImage(this.rightBorder, 171, 6, 0);
					g.drawImage(this.bottomBorder, 0, 171, 0);
					this.menu.paint(g);
					this.drawPlayerPanels(g);
				} else if (this.state == 4) {
					g.setColor(0xAF13);
					g.fillRect(0, 0, 176, 208);
					g.drawImage(this.headerImage, -2, 4, 0);
					g.drawImage(this.topBorder, 0, 0, 0);
					g.drawImage(this.leftBorder, 0, 6, 0);
					g.drawImage(this.rightBorder, 171, 6, 0);
					g.drawImage(this.bottomBorder, 0, 171, 0);
					// Level select: title box, soft-key labels, level number and its two saved
					// counts, and arrows only on the sides that left or right can move to.
					g.setFont(this.menu.fonts[0]);
					g.setColor(0xFF00);
					g.fillRoundRect(
						88
						- (this.menu.fonts[0].stringWidth(
							this.strings[12]
						) >> 1)
						- 5, 58 - this.menu.fontAscent[0] - 3,
						this.menu.fonts[0]
						.stringWidth(this.strings[12]) + 10,
						this.menu.fontAscent[0] - 1, 5, 12
					);
					g.setColor(0xF00000);
					g.drawString(this.strings[12], 88,
								 58 - this.menu.fontAscent[0], Graphics.TOP | Graphics.HCENTER);
					g.setFont(this.menu.fonts[1]);
					g.setColor(0xF6FF);
					// Each label is drawn at offsets 3 and 5 in one colour and at 4 in another,
					// which outlines the text.
					g.drawString(this.strings[6], 3,
								 208 - this.menu.fontAscent[0] + 3, Graphics.LEFT | Graphics.TOP);
					g.drawString(this.strings[7], 173,
								 208 - this.menu.fontAscent[0] + 3, Graphics.RIGHT | Graphics.TOP);
					g.drawString(this.strings[6], 5,
								 208 - this.menu.fontAscent[0] + 5, Graphics.LEFT | Graphics.TOP);
					g.drawString(this.strings[7], 171,
								 208 - this.menu.fontAscent[0] + 5, Graphics.RIGHT | Graphics.TOP);
					g.setColor(0x5C019B);
					g.drawString(this.strings[6], 4,
								 208 - this.menu.fontAscent[0] + 4, Graphics.LEFT | Graphics.TOP);
					g.drawString(this.strings[7], 172,
								 208 - this.menu.fontAscent[0] + 4, Graphics.RIGHT | Graphics.TOP);
					g.setColor(0xF6FF);
					g.setClip(6, 6, 165, 165);
					g.setFont(this.menu.fonts[0]);
					int y = 76 - this.menu.lineSpacing[0] + 30;
					g.drawString(this.strings[15] + (this.currentLevel + 1),
								 88, y, Graphics.TOP | Graphics.HCENTER);
					g.drawString(this.strings[16]
								 + this.levelScores[this.currentLevel * 2], 88,
								 120 - (this.menu.lineSpacing[0] << 1) + 30, Graphics.TOP | Graphics.HCENTER);
					g.drawString(this.strings[17]
								 + this.levelScores[this.currentLevel * 2 + 1], 88,
								 120 - this.menu.lineSpacing[0] + 30, Graphics.TOP | Graphics.HCENTER);
					int arrowX;

					// Each arrow is a triangle of three lines set 6 or 4 pixels beyond the level
					// text.
					if (this.currentLevel > 0) {
						arrowX = 88 - this.menu.fonts[0].stringWidth(
							this.strings[15] + (this.currentLevel + 1)
						) / 2 - 6;
						g.drawLine(arrowX, y, arrowX - 10, y + 5);
						g.drawLine(arrowX, y, arrowX, y + 10);
						g.drawLine(arrowX - 10, y + 5, arrowX, y + 10);
					}

					if (this.currentLevel < 49
						&& this.levelUnlocked[this.currentLevel] > 0) {
						arrowX = 88 + this.menu.fonts[0].stringWidth(
							this.strings[15] + (this.currentLevel + 1)
						) / 2 + 4;
						g.drawLine(arrowX, y, arrowX + 10, y + 5);
						g.drawLine(arrowX, y, arrowX, y + 10);
						g.drawLine(arrowX + 10, y + 5, arrowX, y + 10);
					}

					g.drawRect(2, 62, 172, 88);
					this.drawPlayerPanels(g);
				} else if (this.state == 5) {
					if (this.splashImage != null) {
						g.setColor(this.backgroundColor);
						g.fillRect(0, 0, 176, 208);
						g.drawImage(this.splashImage, this.logoX, this.logoY, 0);
					}
				} else if (this.state == 2) {
					// Win picture when the player strictly outnumbers every other colour,
					// otherwise the lose picture.
					if (this.colorTotals[0] > this.colorTotals[1]
						&& this.colorTotals[0] > this.colorTotals[2]
						&& this.colorTotals[0] > this.colorTotals[3]) {
						g.drawImage(this.splashImage, 0, 0, 0);
					} else {
						g.drawImage(this.loseImage, 0, 0, 0);
					}
				} else if (this.state == 6) {
					g.setColor(0xAF13);
					g.fillRect(0, 0, 176, 208);
					g.drawImage(this.headerImage, -2, 4, 0);
					g.drawImage(this.topBorder, 0, 0, 0);
					g.drawImage(this.leftBorder, 0, 6, 0);
					g.drawImage(this.rightBorder, 171, 6, 0);
					g.drawImage(this.bottomBorder, 0, 171, 0);
					g.setFont(this.menu.fonts[1]);
					g.setColor(0xF6FF);
					g.drawString(this.strings[19], 3,
								 208 - this.menu.fontAscent[0] + 3, Graphics.LEFT | Graphics.TOP);
					g.drawString(this.strings[20], 173,
								 208 - this.menu.fontAscent[0] + 3, Graphics.RIGHT | Graphics.TOP);
					g.drawString(this.strings[19], 5,
								 208 - this.menu.fontAscent[0] + 5, Graphics.LEFT | Graphics.TOP);
					g.drawString(this.strings[20], 171,
								 208 - this.menu.fontAscent[0] + 5, Graphics.RIGHT | Graphics.TOP);
					g.setColor(0x5C019B);
					g.drawString(this.strings[19], 4,
								 208 - this.menu.fontAscent[0] + 4, Graphics.LEFT | Graphics.TOP);
					g.drawString(this.strings[20], 172,
								 208 - this.menu.fontAscent[0] + 4, Graphics.RIGHT | Graphics.TOP);
					g.setColor(0xF6FF);
					g.setClip(6, 6, 165, 165);
					g.setFont(this.menu.fonts[0]);
					int y = 76 - (this.menu.lineSpacing[0] >> 1) + 30;
					g.drawString(this.strings[18], 88, y, Graphics.TOP | Graphics.HCENTER);
					this.drawPlayerPanels(g);
				} else if (this.state == 10) {
					// Title prompt on a black box sized to the text, in the blinking colour.
					int h = this.font.getHeight() + 2;
					int w = this.font.stringWidth(this.strings[31]) + 4;
					g.setColor(0);
					g.fillRect(88 - w / 2, 180, w, h);
					g.setColor(this.blinkColor);
					g.setFont(this.font);
					g.drawString(this.strings[31], 88, 181, Graphics.TOP | Graphics.HCENTER);
				} else if (this.state == 11) {
					this.drawLoadingBar(g);
				}
			} else {
				this.animTick++;
				if (this.animTick > 15) {
					this.animTick = 0;
				}

				g.drawImage(this.topBorder, 0, 0, 0);
				g.drawImage(this.leftBorder, 0, 6, 0);
				g.drawImage(this.rightBorder, 171, 6, 0);
				g.drawImage(this.bottomBorder, 0, 171, 0);
				g.drawImage(this.backBuffer, 6, 6, 0);
				byte slot = 0;
				g.setFont(this.font);

				// Score panel: colours with starting bubbles fill slots 0 to 3 at (25, 176), (95,
				// 176), (25, 194) and (95, 194), each with its face animation and count.
				for (int i = 0; i < 4; i++) {
					if (this.colorSlots[i] > 0) {
						int px = 25 + (slot & 1) * 70;
						int py = 176 + (slot >> 1) * 18;
						this.bubbleSprite.setPosition(px, py);
						this.bubbleSprite.frameIndex = i;
						this.bubbleSprite.draw(g);
						if (this.animState[i] != 0) {
							// A step is animFrame >> 3; at most 39 >> 3 = 4, the last index of the
							// 5-step rows these values use.
							int frameIdx = this.animFrame[i] >> 3;
							int stateIdx = this.animState[i] - 1;
							this.effectSprite.setPosition(
								px + this.spriteOffsetX[stateIdx][frameIdx],
								py + this.spriteOffsetY[stateIdx][frameIdx]
							);
							this.effectSprite.frameIndex = this.spriteFrames[stateIdx][frameIdx];
							this.effectSprite.draw(g);
						}

						g.setColor(this.colorValues[i]);
						g.setClip(0, 0, 176, 208);
						g.drawString(
							"=" + this.colorTotals[i], px + 16, py + 1, Graphics.LEFT | Graphics.TOP
						);
						slot++;
					}
				}

				// Hints show only on the player's own turn with the option on; tick runs 0, 1, 2,
				// 3, 3, 2, 1, 0 over the 16-tick cycle.
				if (options[1] && this.currentColor == 0 && !this.replaying
					&& this.state == 0) {
					int tick = this.animTick >> 1;
					if (tick > 3) {
						tick = 7 - tick;
					}

					this.hintBubble.frameIndex = tick;
					this.hintFrame.frameIndex = tick;
					int cellIdx = 0;
					// hintColumn is tick rounded down to even; adding j & 1 and shifting by i & 1
					// varies the frame from cell to cell in a checker pattern.
					int hintColumn = tick & 254;

					for (int i = 0; i < 11; i++) {
						for (int j = 0; j < 11; j++) {
							if (this.hintMarks[cellIdx] == 1
								&& cellIdx != this.selectedCell) {
								this.hintBubble.setPosition(6 + j * 15,
															6 + i * 15);
								this.hintBubble.draw(g);
							}

							if (this.hintMarks[cellIdx] == 2) {
								int px = 6 + j * 15;
								int py = 6 + i * 15;
								g.setClip(px, py, 15, 15);
								g.drawImage(
									this.hintFrame.image,
									px
									- (hintColumn + (j & 1)) * 15,
									py - (i & 1), 0
								);
								// Outlines the target area: a 2-pixel edge on sides whose
								// neighbour is not a target, with small corner patches where the
								// neighbour above or below is one.
								g.setColor(0xA2FF);
								g.setClip(px - 2, py - 2, 19, 19);
								if (j > 0) {
									if (this.hintMarks[cellIdx - 1] != 2) {
										g.fillRect(px, py, 2, 15);
										if (i > 0
											&& this.hintMarks[cellIdx - 11] == 2) {
											g.fillRect(px, py - 2, 2, 2);
										}

										if (i < 10
											&& this.hintMarks[cellIdx + 11] == 2) {
											g.fillRect(px, py + 15, 2, 2);
										}
									}
								}

								if (j < 10 && this.hintMarks[cellIdx + 1] != 2) {
									g.fillRect(px + 15 - 2, py, 2, 15);
									if (i > 0 && this.hintMarks[cellIdx - 11] == 2) {
										g.fillRect(px + 15 - 2, py - 2, 2, 2);
									}

									if (i < 10 && this.hintMarks[cellIdx + 11] == 2) {
										g.fillRect(px + 15 - 2, py + 15, 2, 2);
									}
								}

								if (i > 0 && this.hintMarks[cellIdx - 11] != 2) {
									g.fillRect(px, py, 15, 2);
								}

								if (i < 10
									&& this.hintMarks[cellIdx + 11] != 2) {
									g.fillRect(px, py + 15 - 2, 15, 2);
								}
							}

							cellIdx++;
						}
					}
				}

				int cellIdx = 0;

				for (int i = 0; i < 11; i++) {
					for (int j = 0; j < 11; j++) {
						if (this.markers[cellIdx] != 0) {
							// Marker effects are drawn at the cell plus the row's offset for the
							// current step.
							int frameIdx = this.markerTimers[cellIdx] >> 3;
							int stateIdx = this.markers[cellIdx] - 1;
							this.effectSprite.setPosition(
								j * 15
								+ this.spriteOffsetX[stateIdx][frameIdx]
								+ 6,
								i * 15
								+ this.spriteOffsetY[stateIdx][frameIdx]
								+ 6
							);
							this.effectSprite.frameIndex = this.spriteFrames[stateIdx][frameIdx];
							this.effectSprite.draw(g);
						}

						cellIdx++;
					}
				}

				// The lifted bubble: shadow frame shotOffset / 5 (0 to 2) and the bubble raised by
				// shotOffset, with a pose chosen by rising or falling and by height.
				if (this.selectedCell >= 0 && !this.replaying) {
					this.shadowSprite.setPosition(
						this.selectedCell % 11 * 15 + 6,
						this.selectedCell / 11 * 15 + 3 + 6
					);
					this.shadowSprite.frameIndex = this.shotOffset / 5;
					this.shadowSprite.draw(g);
					this.bubbleSprites[this.board[this.selectedCell]].setPosition(
						this.selectedCell % 11 * 15 - 1 + 6,
						this.selectedCell / 11 * 15 - this.shotOffset - 2 + 6
					);
					if (this.shotDirection > 0) {
						if (this.shotOffset < 4) {
							this.bubbleSprites[this.board[this.selectedCell]]
								.frameIndex = 0;
						} else {
							this.bubbleSprites[this.board[this.selectedCell]]
								.frameIndex = 1;
						}
					} else if (this.shotOffset < 5) {
						this.bubbleSprites[this.board[this.selectedCell]].setPosition(
							this.selectedCell % 11 * 15 - 1 + 6,
							this.selectedCell / 11 * 15 - this.shotOffset + 6
						);
						this.bubbleSprites[this.board[this.selectedCell]]
							.frameIndex = 2;
					} else {
						this.bubbleSprites[this.board[this.selectedCell]]
							.frameIndex = 1;
					}

					this.bubbleSprites[this.board[this.selectedCell]].draw(g);
				}

				if (this.state == 0 && !this.replaying) {
					this.cursorSprite.setPosition(this.cursorX * 15 + 6 - 1,
												  this.cursorY * 15 + 6 - 1);
					// Cursor frame cycles 0, 1, 2, 2, 1, 0 from animTick / 3; frame 4 shows the
					// cell cannot be picked or reached.
					int frame = this.animTick / 3;
					if (frame > 2) {
						frame = 5 - frame;
					}

					if (this.selectedCell < 0) {
						if (this.board[this.cursorY * 11 + this.cursorX] != 0) {
							this.cursorSprite.frameIndex = 4;
						} else {
							this.cursorSprite.frameIndex = frame;
						}
					} else if (this.board[this.cursorY * 11 + this.cursorX] == 0) {
						this.cursorSprite.frameIndex = frame;
					} else if (this.isReachable(this.cursorX, this.cursorY)) {
						this.cursorSprite.frameIndex = frame;
					} else {
						this.cursorSprite.frameIndex = 4;
					}

					this.cursorSprite.draw(g);
				} else if (this.state == 1) {
					// The flying bubble uses the mover's colour; above a height of 8 it switches
					// to pose 3, drawn 3 pixels further left.
					if (this.shotX != this.targetX || this.shotY != this.targetY) {
						this.shadowSprite.setPosition(this.shotX + 6,
														this.shotY + 3 + 6);
						this.shadowSprite.frameIndex = this.shotOffset / 5;
						this.shadowSprite.draw(g);
						this.bubbleSprites[this.currentColor].setPosition(
							this.shotX - 1 + 6,
							this.shotY - this.shotOffset - 2 + 6
						);
						if (this.shotDirection > 0) {
							if (this.shotOffset < 4) {
								this.bubbleSprites[this.currentColor].frameIndex = 0;
							} else if (this.shotOffset < 9) {
								this.bubbleSprites[this.currentColor].frameIndex = 1;
							} else {
								this.bubbleSprites[this.currentColor].setPosition(
									this.shotX - 4 + 6,
									this.shotY - this.shotOffset - 2 + 6
								);
								this.bubbleSprites[this.currentColor].frameIndex = 3;
							}
						} else if (this.shotOffset < 5) {
							this.bubbleSprites[this.currentColor].setPosition(
								this.shotX - 1 + 6,
								this.shotY - this.shotOffset + 6
							);
							this.bubbleSprites[this.currentColor].frameIndex = 2;
						} else if (this.shotOffset < 9) {
							this.bubbleSprites[this.currentColor].frameIndex = 1;
						} else {
							this.bubbleSprites[this.currentColor].setPosition(
								this.shotX - 4 + 6,
								this.shotY - this.shotOffset - 2 + 6
							);
							this.bubbleSprites[this.currentColor].frameIndex = 3;
						}

						this.bubbleSprites[this.currentColor].draw(g);
					}
				}

				// Direction picks sprite and frames: vertical frames 0 to 2 going up and 3 to 5
				// going down, horizontal 3 to 5 going left and 0 to 2 going right, drawn with the
				// board's bounds as the clip.
				if (this.bonusX > -14 && this.bonusY > -9 && this.bonusX < 191
					&& this.bonusY < 191) {
					if (this.bonusDirection == 0) {
						this.bonusVertical.setPosition(this.bonusX,
													   this.bonusY);
						this.bonusVertical.frameIndex = this.bonusFrame;
						this.bonusVertical.drawClipped(g, 6, 6, 171, 171);
					} else if (this.bonusDirection == 1) {
						this.bonusVertical.setPosition(this.bonusX,
													   this.bonusY);
						this.bonusVertical.frameIndex = this.bonusFrame + 3;
						this.bonusVertical.drawClipped(g, 6, 6, 171, 171);
					} else if (this.bonusDirection == 2) {
						this.bonusHorizontal.setPosition(this.bonusX,
														 this.bonusY);
						this.bonusHorizontal.frameIndex = this.bonusFrame + 3;
						this.bonusHorizontal.drawClipped(g, 6, 6, 171, 171);
					} else if (this.bonusDirection == 3) {
						this.bonusHorizontal.setPosition(this.bonusX,
														 this.bonusY);
						this.bonusHorizontal.frameIndex = this.bonusFrame;
						this.bonusHorizontal.drawClipped(g, 6, 6, 171, 171);
					}
				}

				// Icons show for the first 8 of every 16 ticks, so they blink.
				int blinkIdx = this.animTick >> 3;
				if (blinkIdx == 0) {
					this.hintIcon.setPosition(166, 201);
					this.hintIcon.draw(g);
					this.scoreIcon.setPosition(17, 179);
					this.scoreIcon.draw(g);
					if (this.replaying) {
						this.pauseIcon.setPosition(8, 8);
						this.pauseIcon.draw(g);
					}
				}
			}

			this.paintBusy = false;
		}
	}

	/**
	 * Draws two animated bubbles, colours 0 and 1, with bobbing banners above them; called from
	 * the menu, level-select and level-finished screens.
	 */
	public void drawPlayerPanels(Graphics g) {
		this.wobble += this.wobbleDir;
		if (this.wobble > 2 || this.wobble < -2) {
			this.wobbleDir *= -1;
		}

		for (int i = 0; i < 2; i++) {
			if (this.bottomAnimState[i] != 0) {
				int idx = this.bottomAnimState[i] - 1;
				// randomInt(4) / 3 is 1 only when it returns 3, so frames advance on roughly a
				// quarter of paints.
				this.bottomAnimFrame[i] += randomInt(4) / 3;

				if (this.bottomAnimFrame[i] >= this.frameDurations[idx]) {
					this.bottomAnimState[i] = 0;
					this.bottomAnimFrame[i] = 0;
				}
			}

			if (this.bottomAnimState[i] == 0) {
				// Whenever idle it restarts with a value of 9 to 11, the same rows as threat level
				// 2.
				this.bottomAnimState[i] = 6 + 1 * 3 + randomInt(3);
			}

			int px = 60 + i * 46;
			int py = 188;
			this.bubbleSprite.setPosition(px, py);
			this.bubbleSprite.frameIndex = i;
			this.bubbleSprite.draw(g);
			if (this.bottomAnimState[i] != 0) {
				int frameIdx = this.bottomAnimFrame[i] >> 3;
				int stateIdx = this.bottomAnimState[i] - 1;
				this.effectSprite.setPosition(
					px + this.spriteOffsetX[stateIdx][frameIdx],
					py + this.spriteOffsetY[stateIdx][frameIdx]
				);
				this.effectSprite.frameIndex = this.spriteFrames[stateIdx][frameIdx];
				this.effectSprite.draw(g);
			}

			// The banner sits 27 pixels above the bubble, shifted by the wobble.
			int y = py - (27 + this.wobble);
			if (i == 0) {
				px += 6;
			} else {
				px -= 11;
			}

			this.bannerSprite.setPosition(px, y);
			this.bannerSprite.draw(g);
			// Before the unlock sequence is entered the banner holds a small bubble and effect
			// frame; afterwards it shows a text string in blue or red.
			if (!this.unlockSequenceEntered) {
				this.bubbleSprite.setPosition(px + 3, y + 5);
				this.bubbleSprite.draw(g);
				this.effectSprite.setPosition(px + 4, y + 4);
				if (i == 0) {
					this.effectSprite.frameIndex = 17;
				} else {
					this.effectSprite.frameIndex = 16;
				}

				this.effectSprite.draw(g);
			} else {
				if (i == 0) {
					g.setColor(0xFF);
				} else {
					g.setColor(0xFF0000);
				}

				g.setFont(this.menu.fonts[1]);
				g.drawString("жуй", px + 10, y + 8, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * The key callbacks only record the latest key for the game thread to poll.
	 */
	protected void keyPressed(int code) {
		keyDown = true;
		keyCode = code;
	}

	protected void keyReleased(int code) {
		keyDown = false;
		keyCode = 0;
	}

	/**
	 * Takes the absolute value of a random int modulo range.
	 */
	public int randomInt(int range) {
		return Math.abs(random.nextInt()) % range;
	}

	/**
	 * Reads the string table: a count byte, then that many strings through readUTF; string 33 is
	 * then parsed as the hex splash colour, so this runs before state 5 is painted.
	 */
	private void loadStrings() {
		try {
			DataInputStream dis = new DataInputStream(
				this.getClass().getResourceAsStream("Strings.utt")
			);
			byte count = dis.readByte();
			this.strings = new String[count];

			int i = 0;
			do {
				this.strings[i] = dis.readUTF();
				i++;
			} while (i < count);

			dis.close();
			dis = null;
		} catch (Exception e) {
			;
		}

		this.backgroundColor = Integer.parseInt(this.strings[33], 16);
	}

	/**
	 * Loads or saves record 1: 2 option bytes, 50 unlock bytes, 100 score bytes and four 260-byte
	 * replay slots, 2 + 50 + 100 + 1040 = 1192 bytes. Loading does nothing while the store is
	 * empty; saving adds the record the first time and replaces it after. Any failure is ignored.
	 */
	public void syncRecordStore(boolean load) {
		RecordStore r = null;

		try {
			r = RecordStore.openRecordStore("BubbleRevolt", true);

			if (load) {
				if (r.getNumRecords() != 0) {
					byte[] data = new byte[1192];
					r.getRecord(1, data, 0);
					options[0] = data[0] == 1;
					options[1] = data[1] == 1;
					int offset = 2;
					System.arraycopy(data, offset, this.levelUnlocked, 0, 50);
					// offset += 50 inside the call moves the offset to 52 before the scores are
					// copied.
					System.arraycopy(
						data, offset += 50, this.levelScores, 0, 100
					);
					offset += 100;

					for (int i = 0; i < 4; i++) {
						System.arraycopy(
							data, offset, this.savedBoards[i], 0, 260
						);
						offset += 260;
					}

					data = null;
				}
			} else {
				byte[] data = new byte[1192];
				data[0] = (byte) (options[0] ? 1 : 0);
				data[1] = (byte) (options[1] ? 1 : 0);
				int offset = 2;
				System.arraycopy(this.levelUnlocked, 0, data, offset, 50);
				System.arraycopy(
					this.levelScores, 0, data, offset += 50, 100
				);
				offset += 100;

				for (int i = 0; i < 4; i++) {
					System.arraycopy(
						this.savedBoards[i], 0, data, offset, 260
					);
					offset += 260;
				}

				if (r.getNumRecords() > 0) {
					r.setRecord(1, data, 0, 1192);
				} else {
					r.addRecord(data, 0, 1192);
				}

				data = null;
			}

			r.closeRecordStore();
		} catch (Exception e) {
			;
		}

		r = null;
	}

	/**
	 * Switches to the loading-bar state and scales the percentage: 50 gives a 51-pixel bar in grey
	 * 125.
	 */
	void setLoadingProgress(int percentage) {
		this.state = 11;
		this.progressWidth = 102 * percentage / 100;
		this.progressShade = 250 * percentage / 100;
		this.repaint();
	}

	/**
	 * Two 2-pixel grey lines at y 193 and 206, growing rightward from x 25.
	 */
	void drawLoadingBar(Graphics g) {
		g.setColor(
			this.progressShade, this.progressShade, this.progressShade
		);
		g.fillRect(25, 193, this.progressWidth, 2);
		g.fillRect(25, 206, this.progressWidth, 2);
	}
}
