import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * The game's sounds, played one at a time through javax.microedition.media.
 *
 * Sound file ("/4"): one entry per sound id, in id order, each a u32 little-endian length n and
 * then n bytes of a whole WAV file ("RIFF") or MIDI file ("MThd"); n = 0 means the id has no
 * sound. Where the device cannot play a sound, the call does nothing.
 */
final class ResourceManager implements PlayerListener
{
	private static byte[][] sounds;

	private static Player current;
	private static int currentPriority;
	private static boolean playing;

	/** Receives the end of the current player's sound. */
	private static final ResourceManager listener = new ResourceManager();

	private ResourceManager()
	{
	}

	static void init(int count)
	{
		sounds = new byte[count][];
	}

	/** Reads the sound with the given id from the sound file. */
	static void load(int id, String file) throws IOException
	{
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream(file));

		try
		{
			for (int i = 0; i <= id; i++)
			{
				int length = in.read() | in.read() << 8 | in.read() << 16 | in.read() << 24;
				byte[] data = new byte[length];
				in.readFully(data);

				if (i == id)
				{
					sounds[id] = length > 0 ? data : null;
				}
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Plays sound id loops times. A lower priority number wins: while a sound of a lower number
	 * plays, the new one is dropped; otherwise it replaces the one playing.
	 */
	static void play(int id, int loops, int priority)
	{
		byte[] data = sounds[id];

		if (data == null)
		{
			return;
		}

		if (playing && currentPriority < priority)
		{
			return;
		}

		stopSound();

		try
		{
			String type = data.length >= 4 && data[0] == 'M' && data[1] == 'T' && data[2] == 'h' && data[3] == 'd' ? "audio/midi" : "audio/x-wav";
			Player player = Manager.createPlayer(new ByteArrayInputStream(data), type);
			player.addPlayerListener(listener);
			player.realize();
			player.prefetch();

			// One play is the Player's default.
			if (loops != 1)
			{
				player.setLoopCount(loops);
			}

			current = player;
			currentPriority = priority;
			playing = true;
			player.start();
		}
		catch (Exception e)
		{
			current = null;
			playing = false;
		}
	}

	static boolean isPlaying()
	{
		return playing;
	}

	/** Stops the sound playing and frees its player. */
	static void stopSound()
	{
		if (current != null)
		{
			current.close();
			current = null;
		}

		playing = false;
	}

	public void playerUpdate(Player player, String event, Object eventData)
	{
		if (player == current && (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.STOPPED.equals(event) || PlayerListener.CLOSED.equals(event) || PlayerListener.ERROR.equals(event)))
		{
			playing = false;
		}
	}
}
