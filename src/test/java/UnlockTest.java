/*
 * Types a key sequence on the title prompt of the shared game: every key but the last leaves the
 * title shown, and the final '0' opens the main menu with all 50 levels unlocked.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The unlock code typed on the title of a fresh start. */
public class UnlockTest
{
	@Test
	public void unlockCodeOnTheTitleUnlocksEveryLevelAndMarksTheBanners()
	{
		BubbleCanvas game = Phone.start();
		Phone.waitFor( "the prompt", () -> game.state == 10 );
		for( int key : new int[] { '7', '7', '5', '5', '6', '6' } )
		{
			Phone.press( key );
			assertEquals( "the title waits for the rest of the code", 10, game.state );
		}
		Phone.press( '0' );
		Phone.waitFor( "the main menu", () -> game.state == 3 );
		assertTrue( game.unlockSequenceEntered );
		for( int i = 0; i < 50; i++ )
			assertEquals( 1, game.levelUnlocked[i] );
		Phone.paint();
	}
}
