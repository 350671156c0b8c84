/*
 * MIDlet entry point: the first startApp shows the shared game canvas, links it back to this
 * MIDlet and starts its thread, and exitApp ends the app through the single static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BubbleRevolt extends MIDlet
{
	private static BubbleRevolt instance;
	private BubbleCanvas gameCanvas = new BubbleCanvas();

	public void startApp()
	{
		// The static instance makes later startApp calls, such as after a pause, leave the running
		// canvas alone.
		if( instance == null )
		{
			instance = this;
			Display.getDisplay( this ).setCurrent( gameCanvas );
			gameCanvas.midlet = this;
			gameCanvas.startThread();
		}
	}

	public void	pauseApp()					{}
	public void destroyApp(boolean b)		{}

	public static	void	exitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
