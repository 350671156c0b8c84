import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts Bubble Revolt once in MicroEmulator's headless phone and presses its keys. */
final class Phone
{
	static BubbleCanvas	canvas;
	static DisplayAccess	display;

	/**
	 * This is synchronized and runs only once, so every test class in the JVM drives the same
	 * running MIDlet.
	 */
	static synchronized BubbleCanvas start()
	{
		if( canvas == null )
		{
			// With the system class loader, the game's classes are the tests' classes, so the cast
			// and static fields such as BubbleCanvas.options reach the running game.
			Headless.main( new String[] { "--usesystemclassloader", "--quiet", "BubbleRevolt" } );
			display = MIDletBridge.getMIDletAccess().getDisplayAccess();
			waitFor( "the game's canvas", () -> display.getCurrent() instanceof BubbleCanvas );
			canvas = (BubbleCanvas) display.getCurrent();
		}
		return canvas;
	}

	/** Holds a key for two ticks of the game loop, as a finger does, once the game takes keys again. */
	static void press( int code )
	{
		// A key pressed during inputDelay or a menu's inputCooldown would be lost.
		waitFor( "the game to take keys", () -> canvas.inputDelay == 0 && ( canvas.state != 3 || canvas.menu.inputCooldown == 0 ) );
		display.keyPressed( code );
		sleep( 120 );
		display.keyReleased( code );
		sleep( 60 );
	}

	static void press( int code, int times )
	{
		for( int i = 0; i < times; i++ )
			press( code );
	}

	static void waitFor( String what, java.util.function.BooleanSupplier done )
	{
		long end = System.currentTimeMillis() + 90000;
		while( !done.getAsBoolean() )
		{
			if( System.currentTimeMillis() > end )
				throw new AssertionError( "timed out waiting for " + what );
			sleep( 20 );
		}
	}

	static void sleep( long ms )
	{
		try { Thread.sleep( ms ); } catch( InterruptedException e ) { throw new AssertionError( e ); }
	}

	/** Paints the current screen the way the phone does and fails on any exception. */
	static void paint()
	{
		// This waits so the test does not paint at the same time as the game's own paint.
		waitFor( "the paint to end", () -> !canvas.paintBusy );
		canvas.paint( Image.createImage( 176, 208 ).getGraphics() );
	}

	/** Walks the main menu's selection to the entry showing the string with that index and selects it. */
	static void choose( int stringIndex )
	{
		if( canvas.state != 3 )
			throw new AssertionError( "no menu shown, state " + canvas.state );
		int i = 1;
		// Entries start at labels[1], while selection starts at 0, and an absent string runs off
		// the array.
		while( canvas.menu.labels[i] != canvas.strings[stringIndex] )
			i++;
		while( canvas.menu.selection < i - 1 )
			press( -2 );
		while( canvas.menu.selection > i - 1 )
			press( -1 );
		press( -5 );
	}

	static void cursorTo( int cell )
	{
		while( canvas.cursorY > cell / 11 ) press( -1 );
		while( canvas.cursorY < cell / 11 ) press( -2 );
		while( canvas.cursorX > cell % 11 ) press( -3 );
		while( canvas.cursorX < cell % 11 ) press( -4 );
	}

	/** Plays a move with the keys and waits until it is the player's turn again (or the game is over). */
	static void move( int from, int to )
	{
		cursorTo( from );
		press( -5 );
		cursorTo( to );
		press( -5 );
		waitFor( "the player's turn", () -> canvas.state != 1 );
	}

	static void finishWith( int color )
	{
		finishWith( color, -1 );
	}

	/**
	 * Fills every empty cell but one next to a player bubble with the colour given, leaves the cell pocket
	 * (if not -1) empty behind walls where no bubble can reach it, then plays into the one cell.
	 */
	static void finishWith( int color, int pocket )
	{
		int last = -1, from = -1;
		// This finds the first empty cell beside a player bubble, so the last move is a clone from
		// that bubble.
		for( int i = 0; i < 121 && last < 0; i++ )
			for( int j = 0; j < 121 && canvas.board[i] == 4; j++ )
				if( canvas.board[j] == 0 && Math.abs( i % 11 - j % 11 ) <= 1 && Math.abs( i / 11 - j / 11 ) <= 1 )
				{
					last = i;
					from = j;
					break;
				}
		for( int i = 0; i < 121; i++ )
			if( canvas.board[i] == 4 && i != last )
				canvas.board[i] = (byte) color;
		// This builds a 5 by 5 square of walls with the pocket at its centre, two cells from any
		// bubble, beyond both a clone and a jump.
		for( int i = 0; i < 121 && pocket >= 0; i++ )
			if( Math.abs( i % 11 - pocket % 11 ) <= 2 && Math.abs( i / 11 - pocket / 11 ) <= 2 )
				canvas.board[i] = (byte) ( i == pocket ? 4 : 5 );
		canvas.redrawBoard();
		move( from, last );
		waitFor( "the win or lose screen", () -> canvas.state == 2 );
		sleep( 2200 );
		press( -5 );
		waitFor( "the screen after the game", () -> canvas.state == 6 );
	}
}
