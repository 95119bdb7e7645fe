/*
 * Stand-in for the outside ad and more-games SDK, which can't be had here. It serves no ads: it
 * says it is available and has a portal, so the menu rows that call it appear, shows a plain
 * screen when asked, and reports itself done once the player taps that screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Ads
{
	private static boolean showing;

	static void init(MIDlet midlet, Display display, int width, int height)
	{
	}

	static boolean isAvailable()
	{
		return true;
	}

	static boolean hasPortal()
	{
		return true;
	}

	static void show(String placement, int language)
	{
		showing = true;
	}

	static void openPortal()
	{
		showing = true;
	}

	static void paint(Graphics g)
	{
		g.setClip(0, 0, 240, 320);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0x000000);
		g.drawString("More games (stand-in)", 4, 4, Graphics.TOP | Graphics.LEFT);
		g.drawString("Tap to go back", 4, 24, Graphics.TOP | Graphics.LEFT);
	}

	static boolean isDone(int timeout)
	{
		return !showing;
	}

	static void pointerPressed(int x, int y)
	{
	}

	static void pointerDragged(int x, int y)
	{
	}

	static void pointerReleased(int x, int y)
	{
		showing = false;
	}
}
