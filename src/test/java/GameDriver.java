import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ConcurrentModificationException;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.DeviceFactory;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game's MIDlet in MicroEmulator's headless device (240x320, touch) and plays it as a
 * player does: it taps layout elements through the canvas's pointer callbacks and reads the
 * game's state from the classes the emulator loaded.
 */
final class GameDriver
{
	private final MIDlet midlet;
	private final Class<?> canvasClass;
	private final Object canvas;
	/** The unit tapUnit tapped last. */
	private Object tapped;

	private GameDriver(MIDlet midlet) throws Exception
	{
		this.midlet = midlet;
		canvasClass = midlet.getClass().getClassLoader().loadClass("GameCanvas");
		Field field = midlet.getClass().getDeclaredField("canvas");
		field.setAccessible(true);
		canvas = field.get(null);
	}

	/** Starts the MIDlet with the given device locale; fresh clears the record stores first. */
	static GameDriver start(String locale, boolean fresh) throws Exception
	{
		if (fresh)
		{
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		MIDletSystemProperties.setProperty("microedition.locale", locale);
		Headless.main(new String[] {"--rms", "file", "--propertiesjad", "src/main/jad/GloftFARM.jad", "--resizableDevice", "240", "320", "--appclasspath", "target/classes", "GloftFARM"});
		for (int i = 0; i < 200 && !String.valueOf(MIDletBridge.getCurrentMIDlet()).startsWith("GloftFARM@"); i++)
		{
			Thread.sleep(50);
		}
		return new GameDriver(MIDletBridge.getCurrentMIDlet());
	}

	/** A fresh start, sound off, and a quick new game (no tutorial) to the farm. */
	static GameDriver startQuickGame() throws Exception
	{
		GameDriver game = start("en-US", true);
		game.waitState(4);
		game.tap(6, 1);
		game.waitState(5);
		game.tapAt(160, 120);
		game.waitState(6);
		game.chooseMenuRow(0);
		for (int i = 0; i < 40 && game.state() != 8; i++)
		{
			game.tapAt(160, 120);
		}
		game.waitState(8);
		return game;
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				delete(child);
			}
		}
		file.delete();
	}

	Object get(String name) throws Exception
	{
		Field field = canvasClass.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	String text(int id, int slot) throws Exception
	{
		Method method = canvasClass.getDeclaredMethod("lookupText", int.class, int.class);
		method.setAccessible(true);
		return (String) method.invoke(null, id, slot);
	}

	void set(String name, Object value) throws Exception
	{
		Field field = canvasClass.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	int state() throws Exception
	{
		return ((Integer) get("gameState")).intValue();
	}

	/** Waits until the game is in the state, and the loading screen in front of it is done. */
	void waitState(int state) throws Exception
	{
		for (int i = 0; i < 400 && (state() != state || ((Boolean) get("stateChangePending")).booleanValue()); i++)
		{
			Thread.sleep(25);
		}
		if (state() != state)
		{
			throw new AssertionError("state " + state() + ", expected " + state);
		}
		Thread.sleep(500);
	}

	/** Taps the centre of element row of layout group, at its logical (320x240) position. */
	void tap(int group, int row) throws Exception
	{
		short[] element = ((short[][][]) get("coordData"))[group][row];
		tapAt(element[2], element[3]);
	}

	/** The canvas turns the screen's (x, y) into logical (y, 240 - x). */
	void tapAt(int x, int y) throws Exception
	{
		pointer("pointerPressed", 240 - y, x);
		Thread.sleep(150);
		pointer("pointerReleased", 240 - y, x);
		Thread.sleep(300);
	}

	/** Calls a method the host calls on the canvas (hideNotify, showNotify). */
	void call(String name) throws Exception
	{
		canvasClass.getMethod(name).invoke(canvas);
	}

	/** The colour (0xRRGGBB) the device's screen shows at the logical (x, y). */
	int pixel(int x, int y) throws Exception
	{
		MutableImage screen = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
		return ((BufferedImage) ((J2SEMutableImage) screen).getImage()).getRGB(240 - y, x) & 0xFFFFFF;
	}

	/** Flicks from the logical (x, y) by (dx, dy): a quick move, released as it moves. */
	void flick(int x, int y, int dx, int dy) throws Exception
	{
		pointer("pointerPressed", 240 - y, x);
		Thread.sleep(50);
		pointer("pointerDragged", 240 - y - dy, x + dx);
		pointer("pointerReleased", 240 - y - dy, x + dx);
	}

	private void pointer(String name, int x, int y) throws Exception
	{
		Method method = canvasClass.getMethod(name, int.class, int.class);
		method.invoke(canvas, x, y);
	}

	/** Taps through the first quest's story, which a new game shows once the tutorial is over or skipped. */
	void tapThroughStory() throws Exception
	{
		for (int i = 0; i < 50 && ((Integer) get("playMode")).intValue() != 14; i++)
		{
			Thread.sleep(100);
		}
		for (int i = 0; i < 20 && ((Integer) get("playMode")).intValue() == 14; i++)
		{
			tapAt(160, 120);
			Thread.sleep(1000);
		}
	}

	/** Buys the shop's first tree and puts it down on free ground (a tap there moves it, a tap on it drops it). */
	Object buyAndPlaceTree() throws Exception
	{
		tap(4, 0);
		Thread.sleep(1000);
		tap(4, 3);
		Thread.sleep(1000);
		tap(3, 7);
		tap(3, 8);
		Thread.sleep(1000);
		Object tree = ((Object[]) get("units"))[((Integer) get("actionUnitId")).intValue()];
		tapAt(250, 160);
		Thread.sleep(1000);
		tapUnit(tree);
		Thread.sleep(1000);
		return tree;
	}

	/** Taps the signpost of the kind, says yes to its question and waits for the state it leads to. */
	void travel(int kind, int state) throws Exception
	{
		Object signpost = null;
		for (Object unit : (Object[]) get("units"))
		{
			if (unit != null && coordinate(unit, "type") == 9 && coordinate(unit, "kind") == kind)
			{
				signpost = unit;
				break;
			}
		}
		// a tap now and then walks the farmer instead of asking, so it is tapped again
		for (int tries = 0; tries < 3 && !((Boolean) get("dialogOpen")).booleanValue(); tries++)
		{
			tapUnit(signpost);
			for (int i = 0; i < 50 && !((Boolean) get("dialogOpen")).booleanValue(); i++)
			{
				Thread.sleep(100);
			}
		}
		// the yes button answers once the question is shown in full, later on a slow machine
		for (int i = 0; i < 20 && ((Boolean) get("dialogOpen")).booleanValue() && state() != state; i++)
		{
			tap(8, 23);
		}
		for (int i = 0; i < 40 && state() != state; i++)
		{
			tapAt(160, 120);
		}
		waitState(state);
	}

	/** Taps a unit where it stands on the screen, once the camera has settled. */
	void tapUnit(Object unit) throws Exception
	{
		tapped = unit;
		settle();
		tapAt(coordinate(unit, "pixelX") - ((Integer) get("viewX")).intValue(), coordinate(unit, "pixelY") - ((Integer) get("viewY")).intValue());
	}

	/** Waits for the open action ring and taps its button for the action, where drawActorPanel draws it. */
	void tapRingAction(int action) throws Exception
	{
		// a tap now and then walks the farmer instead of opening the ring, so the unit is tapped again
		for (int tries = 0; tries < 3 && !((Boolean) get("actionRingOpen")).booleanValue(); tries++)
		{
			if (tries > 0)
			{
				tapUnit(tapped);
			}
			for (int i = 0; i < 50 && !((Boolean) get("actionRingOpen")).booleanValue(); i++)
			{
				Thread.sleep(100);
			}
		}
		Thread.sleep(500);
		int[] types = (int[]) get("actionTypes");
		Method first = canvasClass.getDeclaredMethod("getFirstIndex");
		first.setAccessible(true);
		Field field = canvasClass.getClassLoader().loadClass("Screen").getDeclaredField("buttonOffsets");
		field.setAccessible(true);
		int[][] offsets = (int[][]) field.get(null);
		int i = 0;
		while (types[i] != action)
		{
			i++;
		}
		int[] offset = offsets[i + ((Integer) first.invoke(null)).intValue()];
		tapAt(offset[0] * 2 + ((Integer) get("ringX")).intValue(), offset[1] * 2 + ((Integer) get("ringY")).intValue());
		Thread.sleep(1000);
	}

	/** Waits until the camera has stopped scrolling. */
	void settle() throws Exception
	{
		int camera = -1;
		for (int i = 0; i < 50 && camera != ((Integer) get("viewX")).intValue() * 1000 + ((Integer) get("viewY")).intValue(); i++)
		{
			camera = ((Integer) get("viewX")).intValue() * 1000 + ((Integer) get("viewY")).intValue();
			Thread.sleep(300);
		}
	}

	/** The coins shown, with the amounts still counting into them. */
	int coins() throws Exception
	{
		return ((Integer) get("coinBalance")).intValue() + ((Integer) get("pendingCoins")).intValue();
	}

	/** An int field of a game object (a unit's pixelX or type, a marker's x). */
	int coordinate(Object object, String name) throws Exception
	{
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(object);
	}

	/** Taps the main-menu row whose action code is action, scrolling the four-row list to it. */
	void chooseMenuRow(int action) throws Exception
	{
		int[] actions = (int[]) get("mainRowActions");
		int count = ((Integer) get("mainRowCount")).intValue();
		int index = 0;
		while (index < count && actions[index] != action)
		{
			index++;
		}
		if (index == count)
		{
			throw new AssertionError("no menu row for action " + action);
		}
		for (int i = 0; i < 10 && index - ((Integer) get("mainMenuScroll")).intValue() > 3; i++)
		{
			tap(0, 4);
		}
		tap(0, index - ((Integer) get("mainMenuScroll")).intValue());
	}

	/** Ends the MIDlet as the host does when the player closes it. */
	void exit() throws Exception
	{
		// The host's context removal walks a map that the game's ending threads may change at the
		// same moment (ConcurrentModificationException, seen once in a full run): it is asked again.
		for (int tries = 1; ; tries++)
		{
			try
			{
				MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
				break;
			}
			catch (ConcurrentModificationException e)
			{
				if (tries == 3)
				{
					throw e;
				}
			}
		}
		// The game's loop ends with notifyDestroyed, and the host then starts its launcher (which
		// would end a game started before it): wait for the launcher.
		for (int i = 0; i < 200 && !(MIDletBridge.getCurrentMIDlet() instanceof Launcher); i++)
		{
			Thread.sleep(50);
		}
	}

	boolean destroyed()
	{
		return MIDletBridge.getCurrentMIDlet() != midlet || MIDletBridge.getMIDletAccess(midlet) == null;
	}
}
