/*
 * Loads five sounds from the resources "/0" to "/4", the first three as MIDI and the rest as WAV,
 * and plays them by priority. A new sound replaces the current one when its priority is at least
 * the playing one's or once BubbleCanvas.cooldown has fallen to 0. Each start sets that cooldown
 * to 15 and records the new priority.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer
{
	private   	volatile int	playingPriority;
	static		int				soundCount = 5;
	Player[]					players = new Player[SoundPlayer.soundCount];
	int							currentIndex;
	byte[]						priorities;

	SoundPlayer()
	{
		playingPriority = currentIndex = 0;
		priorities = new byte[] { 5, 5, 5, 2, 3 };
		try
		{
			for( int i = 0; i < soundCount; i++ )
			{
				InputStream is = getClass().getResourceAsStream( "/" + i );
				if( i < 3 )
					players[i] = Manager.createPlayer( is, "audio/midi" );
				else
					players[i] = Manager.createPlayer( is, "audio/x-wav" );
				players[i].setLoopCount( 1 );
				players[i].prefetch();
				players[i].realize();
				is.close();
			}
		}
		catch( Exception e ) { System.gc(); }
		System.gc();
		try { Thread.sleep( 50 ); } catch( Exception e ) {}
	}
	
	public void	play( int i )
	{
		// Options slot 0 turns all sound off.
		if( !BubbleCanvas.options[0] ) return;
		try
		{
			if( priorities[i] >= playingPriority || BubbleCanvas.cooldown == 0 )
			{
				players[currentIndex].stop();
				BubbleCanvas.cooldown = 15;
				players[i].start();
				playingPriority = priorities[i];
			}
			currentIndex = i;
		}
		catch( Exception e ) { playingPriority = 0; }
	}

	public void stopCurrent()
	{
		try { players[currentIndex].stop(); }
		catch( Exception e ) {}
		playingPriority = 0;
	}
}
