/*
 * Drives one shared BubbleCanvas through a whole session with simulated key presses, so each test
 * starts on the screen the previous one left. Tests run in name order (t01 to t16) and depend on
 * it: moves, undo, options, saved replays and unlocked levels carry into later tests. Cells are
 * indexed row * 11 + column on an 11 by 11 board, where 0 is the player's colour, 1 the CPU's, 4
 * empty and 5 wall, as the assertion messages show.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The game, played in order on one start of the MIDlet, as a player goes through it. */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class GameTest
{
	/**
	 * Created once by start and shared by every test without being reset.
	 */
	static BubbleCanvas game;

	@BeforeClass
	public static void start()
	{
		game = Phone.start();
	}

	@Test
	public void t01_startShowsSplashTitleAndPromptThenAnyKeyOpensMainMenu()
	{
		// Either state is accepted because the splash may already have given way to the loading
		// bar before the first poll.
		Phone.waitFor( "the splash", () -> game.state == 5 || game.state == 11 );
		assertEquals( 0x000000, game.backgroundColor );
		Phone.waitFor( "the loading bar", () -> game.state == 11 );
		Phone.waitFor( "the prompt", () -> game.state == 10 );
		assertNotNull( game.headerImage );
		int color = game.blinkColor;
		// Waiting for the colour to change shows that the blink keeps running, not just that the
		// prompt was drawn once.
		Phone.waitFor( "the prompt to blink", () -> game.blinkColor != color );
		Phone.paint();
		// Sound is still off at this point, since only t08 turns it on, so the title player is
		// expected to be in state 200 rather than playing.
		assertEquals( "no title tune with sound off", 200, game.soundPlayer.players[0].getState() );
		Phone.press( '1' );
		Phone.waitFor( "the main menu", () -> game.state == 3 );
		assertEquals( 0, game.menu.menuId );
		assertSame( game.strings[1], game.menu.labels[1] );
		assertFalse( game.unlockSequenceEntered );
	}

	@Test
	public void t02_mainMenuMovesWithinItsEntriesAndSelects()
	{
		// -1 moves up and -2 down, as Phone.cursorTo uses them; up from the top entry stays at 0,
		// and seven downs stop at the last entry instead of wrapping.
		Phone.press( -1 );
		assertEquals( 0, game.menu.selection );
		Phone.press( -2, 7 );
		assertEquals( game.menu.itemCount - 1, game.menu.selection );
		Phone.paint();
		// String 2 labels the options entry (menu id 1), which -7 leaves back to the main menu.
		Phone.choose( 2 );
		assertEquals( 1, game.menu.menuId );
		Phone.press( -7 );
		assertEquals( 0, game.menu.menuId );
	}

	@Test
	public void t03_levelSelectStaysWithinUnlockedLevelsAndStartsTheLevel()
	{
		Phone.choose( 1 );
		Phone.waitFor( "level select", () -> game.state == 4 );
		assertEquals( 0, game.currentLevel );
		// Left from level 1 and right into locked level 2 both leave the selection at index 0.
		Phone.press( -3 );
		Phone.press( -4 );
		assertEquals( "level 2 is locked", 0, game.currentLevel );
		Phone.paint();
		Phone.press( -7 );
		assertEquals( 3, game.state );
		Phone.choose( 1 );
		// -5 starts the level and hands the first turn to the player (state 0).
		Phone.press( -5 );
		assertEquals( 0, game.state );
		assertEquals( 0, game.board[64] );
		assertEquals( 1, game.board[11] );
		assertEquals( 5, game.board[0] );
		Phone.paint();
	}

	@Test
	public void t04_cloneCapturesEnemyNeighboursOnlyAndTheCpuAnswers()
	{
		// 42 (row 3, column 9) gets a CPU bubble and 41 (row 3, column 8) a player one, so the
		// clone from 64 (row 5, column 9) into 53 (row 4, column 9) meets one enemy, one own, one
		// empty (52) and one wall (54) neighbour.
		game.board[42] = 1;
		game.board[41] = 0;
		game.redrawBoard();
		Phone.cursorTo( 64 );
		Phone.press( -5 );
		assertEquals( 64, game.selectedCell );
		// 53 is one row above the selected 64, so it is hinted as a target.
		assertEquals( "targets hinted", 2, game.hintMarks[53] );
		Phone.cursorTo( 53 );
		Phone.press( -5 );
		Phone.waitFor( "the player's turn", () -> game.state == 0 );
		assertEquals( 0, game.board[53] );
		assertEquals( "clone keeps its source", 0, game.board[64] );
		assertEquals( "enemy captured", 0, game.board[42] );
		assertEquals( "own stays", 0, game.board[41] );
		assertEquals( "empty stays", 4, game.board[52] );
		assertEquals( "wall stays", 5, game.board[54] );
		// By this point the CPU has answered, and its bubble at 11 left by a jump.
		assertEquals( "the CPU jumped away", 4, game.board[11] );
		assertEquals( 2, game.colorTotals[1] );
		assertEquals( 1, game.historyIndex );
		Phone.paint();
	}

	@Test
	public void t05_zeroUndoesAndRedoesTheLastMove()
	{
		byte[] after = game.board.clone();
		// '0' undoes the player's move and the CPU's answer together (53 empty, 42 and 11 back to
		// the CPU) and sets historyIndex from 1 to 0; a second '0' redoes both.
		Phone.press( '0' );
		assertEquals( 4, game.board[53] );
		assertEquals( 1, game.board[42] );
		assertEquals( 1, game.board[11] );
		assertEquals( 0, game.historyIndex );
		Phone.press( '0' );
		assertArrayEquals( after, game.board );
		assertEquals( 1, game.historyIndex );
	}

	@Test
	public void t06_pauseMenuGoesBackToTheGame()
	{
		// -7 in play opens the pause menu (id 4); -5 on its first entry resumes, and two presses
		// of -7 open and close it.
		Phone.press( -7 );
		assertEquals( 4, game.menu.menuId );
		assertSame( game.strings[28], game.menu.labels[1] );
		Phone.paint();
		Phone.press( -5 );
		assertEquals( 0, game.state );
		Phone.press( -7 );
		Phone.press( -7 );
		assertEquals( 0, game.state );
	}

	@Test
	public void t07_outOfReachAndWallAreRefusedAndJumpEmptiesItsSource()
	{
		// 60 is row 5, column 5, four columns from 53 (row 4, column 9), beyond the two-cell
		// reach, and 54 is a wall, so both leave 53 selected; 51 (row 4, column 7) is two columns
		// away, which makes the move a jump.
		Phone.move( 53, 60 );
		assertEquals( 0, game.state );
		assertEquals( 4, game.board[60] );
		assertEquals( 53, game.selectedCell );
		Phone.move( 53, 54 );
		assertEquals( 53, game.selectedCell );
		Phone.move( 53, 51 );
		assertEquals( 0, game.board[51] );
		assertEquals( "jump empties its source", 4, game.board[53] );
	}

	@Test
	public void t08_optionsToggleSoundAndKeepItInTheRecordStore() throws Exception
	{
		// Options reached from the pause menu return to it (id 4) on -7, not to the main menu.
		Phone.press( -7 );
		Phone.choose( 2 );
		assertEquals( 1, game.menu.menuId );
		assertEquals( game.strings[13] + game.strings[11], game.menu.labels[1] );
		Phone.press( -5 );
		// options[0] is the sound flag; turning it on swaps the label suffix from string 11 to
		// string 10 and stores 1 in the first byte of record 1 of the BubbleRevolt record store.
		assertTrue( BubbleCanvas.options[0] );
		assertEquals( game.strings[13] + game.strings[10], game.menu.labels[1] );
		Phone.press( -7 );
		assertEquals( 4, game.menu.menuId );
		RecordStore store = RecordStore.openRecordStore( "BubbleRevolt", false );
		assertEquals( 1, store.getRecord( 1 )[0] );
		store.closeRecordStore();
		Phone.press( -7 );
		assertEquals( 0, game.state );
	}

	@Test
	public void t09_fullBoardWonKeepsScoresAndUnlocksTheNextLevelOnly()
	{
		// Filling every empty cell with the player's colour ends the game won, and the final
		// totals become level 1's scores.
		Phone.finishWith( 0 );
		assertEquals( "win tune", 400, game.soundPlayer.players[1].getState() );
		assertEquals( game.colorTotals[0], game.levelScores[0] );
		assertEquals( game.colorTotals[1], game.levelScores[1] );
		Phone.paint();
		// -7 from the after-game screen (state 6) goes to level select, already moved on to level
		// 2.
		Phone.press( -7 );
		assertEquals( 4, game.state );
		assertEquals( 1, game.levelUnlocked[0] );
		assertEquals( 1, game.currentLevel );
		// Right stops at level 2 because level 3 stays locked; left then right comes back to it.
		Phone.press( -4 );
		assertEquals( "level 3 is locked", 1, game.currentLevel );
		Phone.press( -3 );
		Phone.press( -4 );
		assertEquals( 1, game.currentLevel );
	}

	@Test
	public void t10_gameWithACellNoBubbleCanReachEndsLostIsSavedAsReplayAndUnlocksNothing()
	{
		Phone.press( -5 );
		assertEquals( 0, game.state );
		// Pocket 110 is row 10, column 0; finishWith walls in every cell within two of it so it
		// can never be filled, and the rest goes to the CPU, so the player loses.
		Phone.finishWith( 1, 110 );
		assertEquals( "the cell no bubble can reach stays empty", 4, game.board[110] );
		assertTrue( game.colorTotals[1] > game.colorTotals[0] );
		assertEquals( "lose tune", 400, game.soundPlayer.players[2].getState() );
		// -6 opens menu 11; down then select stores the game in savedBoards[1] and returns to
		// level select with level 2 still the current one.
		Phone.press( -6 );
		assertEquals( 11, game.menu.menuId );
		Phone.paint();
		Phone.press( -2 );
		Phone.press( -5 );
		assertEquals( 1, game.savedBoards[1][0] );
		assertEquals( 1, game.savedBoards[1][1] );
		assertEquals( game.moveHistory[1], game.savedBoards[1][3] );
		assertEquals( 4, game.state );
		assertEquals( 0, game.levelUnlocked[1] );
		assertEquals( 1, game.currentLevel );
	}

	@Test
	public void t11_helpIsWrappedIntoColouredLinesAndScrolls()
	{
		// Every help line must fit in 172 pixels of the 176-pixel screen Phone.paint uses; the
		// first line takes the first menu colour and the last the second.
		Phone.press( -7 );
		Phone.choose( 3 );
		assertEquals( 2, game.menu.menuId );
		assertEquals( 2, game.menu.menuType );
		assertTrue( game.menu.itemCount > 5 );
		for( int i = 1; i <= game.menu.itemCount; i++ )
			assertTrue( game.menu.labels[i], game.menu.fonts[1].stringWidth( game.menu.labels[i].trim() ) <= 172 );
		assertEquals( game.menu.colors[0], game.menu.itemColors[1] );
		assertEquals( game.menu.colors[1], game.menu.itemColors[game.menu.itemCount] );
		Phone.press( -2 );
		assertEquals( 1, game.menu.selection );
		Phone.paint();
		Phone.press( -7 );
		assertEquals( 0, game.menu.menuId );
	}

	@Test
	public void t12_aboutScrollsByItself()
	{
		Phone.choose( 4 );
		assertEquals( 3, game.menu.menuId );
		assertTrue( game.menu.autoScroll );
		int offset = game.menu.scrollOffset;
		// The offset drops with no key pressed, and requiring more than ten rules out a single
		// small change.
		Phone.waitFor( "the text to scroll", () -> game.menu.scrollOffset < offset - 10 );
		Phone.press( -7 );
		assertEquals( 0, game.menu.menuId );
	}

	@Test
	public void t13_emptyReplaySlotDoesNothingAndSlotOneReplaysLevelOne()
	{
		// String 8 opens the replay menu (id 10); entry 3 shows string 22, the empty slot, so
		// selecting it leaves that menu as it was.
		Phone.choose( 8 );
		assertEquals( 10, game.menu.menuId );
		assertEquals( game.strings[15] + "1, " + game.strings[23] + "15", game.menu.labels[1] );
		assertSame( game.strings[22], game.menu.labels[3] );
		Phone.press( -2, 2 );
		Phone.press( -5 );
		assertEquals( 3, game.state );
		assertEquals( 10, game.menu.menuId );
		// Slot 1's label ends in 15, which matches historyIndex once the replay has played out and
		// the board is full.
		Phone.press( -1, 2 );
		Phone.press( -5 );
		assertTrue( game.replaying );
		Phone.waitFor( "the replay to end", () -> game.state == 3 );
		assertEquals( 0, game.menu.menuId );
		assertEquals( 15, game.historyIndex );
		for( int i = 0; i < 121; i++ )
			assertNotEquals( "board full", 4, game.board[i] );
	}

	@Test
	public void t14_winningTheLastLevelShowsTheCongratulations()
	{
		Phone.choose( 1 );
		// Level 50 is set directly rather than walked to; winning it leads to the congratulations
		// menu (id 5) instead of level select.
		game.currentLevel = 49;
		Phone.press( -5 );
		Phone.finishWith( 0 );
		Phone.press( -7 );
		assertEquals( 3, game.state );
		assertEquals( 5, game.menu.menuId );
		assertEquals( 1, game.levelUnlocked[49] );
		assertSame( game.strings[26], game.menu.labels[0] );
		assertTrue( game.menu.itemCount > 1 );
		Phone.paint();
		Phone.press( -7 );
		assertEquals( 0, game.menu.menuId );
	}

	@Test
	public void t15_progressIsReadBackByANewCanvas()
	{
		// Clearing the static flag first proves the new canvas reads sound-on back from the record
		// store rather than keeping the old value.
		BubbleCanvas.options[0] = false;
		BubbleCanvas again = new BubbleCanvas();
		assertTrue( BubbleCanvas.options[0] );
		assertEquals( 1, again.levelUnlocked[0] );
		assertEquals( 1, again.levelUnlocked[49] );
		assertEquals( game.levelScores[0], again.levelScores[0] );
		assertArrayEquals( game.savedBoards[1], again.savedBoards[1] );
	}

	@Test
	public void t16_exitEndsTheMidlet()
	{
		// String 5 is the exit entry; running drops at once while the MIDlet ends later, hence the
		// wait.
		Phone.choose( 5 );
		assertFalse( game.running );
		Phone.waitFor( "the MIDlet to end", () -> !( MIDletBridge.getCurrentMIDlet() instanceof BubbleRevolt ) );
	}
}
