/*
 * The MIDlet that starts the game: it keeps itself and its Display where the canvas finds them,
 * makes the canvas (which makes itself current) and starts its loop.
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
			canvas.startThread();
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
