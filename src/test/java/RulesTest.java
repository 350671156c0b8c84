/*
 * Checks single game rules on a BubbleCanvas of its own, rebuilt before each test with resources
 * loaded and all 121 cells empty (4), so no test sees another's board. The shared game is started
 * first and left waiting on its title (state 10) during the checks. Cells are row * 11 + column,
 * and the CPU's chosen target and source come back as pixel positions at 15 pixels a cell.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the game rests on, on a canvas of their own while the game waits on its title. */
public class RulesTest
{
	BubbleCanvas c;

	@BeforeClass
	public static void start()
	{
		BubbleCanvas game = Phone.start();
		Phone.waitFor( "the title", () -> game.state == 10 );
	}

	@Before
	public void board()
	{
		c = new BubbleCanvas();
		c.loadResources();
		for( int i = 0; i < 121; i++ )
			c.board[i] = 4;
	}

	@Test
	public void onlyEmptyFloorWithinTwoCellsOfTheSelectionIsReachable()
	{
		c.board[4 * 11 + 4] = 5;
		c.board[6 * 11 + 6] = 1;
		// isReachable takes column then row: (7, 5) is two columns from the selected (5, 5), (3,
		// 7) is two off both ways, and (5, 2) is three rows off.
		assertFalse( "nothing selected", c.isReachable( 7, 5 ) );
		c.selectedCell = 5 * 11 + 5;
		assertTrue( c.isReachable( 7, 5 ) );
		assertTrue( c.isReachable( 3, 7 ) );
		assertFalse( "three cells away", c.isReachable( 8, 5 ) );
		assertFalse( "three rows away", c.isReachable( 5, 2 ) );
		assertFalse( "wall", c.isReachable( 4, 4 ) );
		assertFalse( "taken", c.isReachable( 6, 6 ) );
		c.selectedCell = 0;
		assertFalse( "off the board", c.isReachable( -1, 0 ) );
		assertFalse( "off the board", c.isReachable( 0, 11 ) );
	}

	@Test
	public void everyCpuStrategyClonesIntoTheBestCapture()
	{
		// The CPU bubble at (5, 5) faces six player bubbles in columns 7 and 8, rows 4 to 6;
		// cloning to row 5, column 6 touches all three in column 7, while rows 4 or 6 touch only
		// two, so each of the six strategies must pick it.
		for( byte strategy = 0; strategy < 6; strategy++ )
		{
			board();
			c.board[5 * 11 + 5] = 1;
			for( int row = 4; row < 7; row++ )
			{
				c.board[row * 11 + 7] = 0;
				c.board[row * 11 + 8] = 0;
			}
			c.colorRules[1] = strategy;
			c.currentColor = 1;
			assertEquals( 1, c.computeAiMove() );
			assertEquals( "strategy " + strategy, 5 * 11 + 6, c.targetY / 15 * 11 + c.targetX / 15 );
			assertEquals( "a clone keeps its source", 1, c.board[5 * 11 + 5] );
			assertEquals( -1, c.selectedCell );
		}
	}

	@Test
	public void everyCpuStrategyJumpsWhenNoCellNextToItIsFreeAndTheSourceEmpties()
	{
		for( byte strategy = 0; strategy < 6; strategy++ )
		{
			board();
			for( int i = 0; i < 121; i++ )
				c.board[i] = 5;
			// With walls everywhere else, (5, 5) is the only CPU bubble within two cells of the
			// empty (5, 7), so the only move is a jump from it.
			c.board[5 * 11 + 4] = 1;
			c.board[5 * 11 + 5] = 1;
			c.board[5 * 11 + 7] = 4;
			c.colorRules[1] = strategy;
			c.currentColor = 1;
			assertEquals( 1, c.computeAiMove() );
			assertEquals( 5 * 11 + 7, c.targetY / 15 * 11 + c.targetX / 15 );
			assertEquals( "strategy " + strategy, 5 * 11 + 5, c.shotY / 15 * 11 + c.shotX / 15 );
			assertEquals( "a jump empties its source", 4, c.board[5 * 11 + 5] );
			// The later cases keep that jump the only move and check it is still made when it
			// captures nothing or leaves player bubbles beside the emptied source.
			c.board[5 * 11 + 4] = 5;
			c.board[5 * 11 + 7] = 4;
			c.board[5 * 11 + 5] = 1;
			assertEquals( "a lone bubble whose jump takes nothing, strategy " + strategy, 1, c.computeAiMove() );
			assertEquals( 4, c.board[5 * 11 + 5] );
			c.board[5 * 11 + 5] = 1;
			c.board[4 * 11 + 6] = c.board[6 * 11 + 6] = c.board[3 * 11 + 3] = 0;
			assertEquals( "a lone bubble whose jump takes as many as it leaves beside it, strategy " + strategy, 1, c.computeAiMove() );
			assertEquals( 5 * 11 + 7, c.targetY / 15 * 11 + c.targetX / 15 );
		}
	}

	@Test
	public void aColourWithNoMovePasses()
	{
		// The lone CPU bubble in the corner is walled in, so computeAiMove returns -1 and leaves
		// the board untouched.
		for( int i = 0; i < 121; i++ )
			c.board[i] = 5;
		c.board[0] = 1;
		c.board[60] = 0;
		byte[] before = c.board.clone();
		c.currentColor = 1;
		assertEquals( -1, c.computeAiMove() );
		assertEquals( -1, c.selectedCell );
		assertArrayEquals( before, c.board );
	}

	@Test
	public void soundsPlayOnlyWithSoundOnAndALowerOneDoesNotCutAHigherOneDuringTheCooldown() throws Exception
	{
		SoundPlayer sound = c.soundPlayer;
		// With sound off play starts nothing; cooldown is reset by hand so each play falls inside
		// or outside it as the case needs, and sound is switched off again at the end.
		BubbleCanvas.options[0] = false;
		sound.play( 1 );
		assertEquals( "sound off", 200, sound.players[1].getState() );
		BubbleCanvas.options[0] = true;
		BubbleCanvas.cooldown = 0;
		sound.play( 1 );
		assertEquals( 400, sound.players[1].getState() );
		sound.play( 3 );
		assertEquals( "the jump does not cut the win tune", 400, sound.players[1].getState() );
		BubbleCanvas.cooldown = 0;
		sound.play( 1 );
		BubbleCanvas.cooldown = 0;
		sound.play( 3 );
		assertEquals( "after the cooldown the jump cuts it", 300, sound.players[1].getState() );
		BubbleCanvas.options[0] = false;
	}
}
