/*
 * The MIDlet that starts the game: it keeps itself and its Display where the canvas finds them,
 * makes the canvas (which makes itself current) and starts its loop once the canvas is shown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftFARM extends MIDlet
{
	static GloftFARM instance;
	static Display display;
	static GameCanvas canvas;

	protected void startApp()
	{
		if (canvas == null)
		{
			instance = this;
			display = Display.getDisplay(this);
			canvas = new GameCanvas(this, display);
			// The loop starts once the canvas is current: the host shows a displayable
			// asynchronously, and a second setCurrent of the same canvas would hide it again.
			display.callSerially(new Runnable()
			{
				public void run()
				{
					canvas.startThread();
				}
			});
		}
		else
		{
			display.setCurrent(canvas);
		}
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		GameCanvas.stopThread();
	}
}
