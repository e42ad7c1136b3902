/*
 * Plays game audio through one shared MMAPI Player and falls back to a Nokia tone when playback
 * fails. Group two tracks are numbered after group one, offset by its size, and setGroupSizes must
 * run before any index passes the range checks. Only tracks 0 and 1 load resources; other tracks
 * replay whatever player exists.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class SoundPlayer
{
	private static MIDlet midlet;
	private static boolean soundEnabled;
	private static int groupOneSize;
	private static int groupTwoSize;
	private static int currentTrack;
	private static boolean retrying;
	public static Player player;
	public static boolean musicActive;

	public SoundPlayer(MIDlet midlet)
	{
		SoundPlayer.midlet = midlet;
		// -1 means no track, so track 0 is reloaded on its next play.
		SoundPlayer.currentTrack = -1;
		SoundPlayer.groupOneSize = 0;
		SoundPlayer.groupTwoSize = 0;
		SoundPlayer.soundEnabled = true;
	}

	public static final void setSoundEnabled(boolean enabled)
	{
		SoundPlayer.soundEnabled = enabled;
	}

	public static final void setGroupSizes(String[] groupOne, int groupOneSize, String[] groupTwo,
			int groupTwoSize)
	{
		try
		{
			SoundPlayer.groupOneSize = groupOneSize;
			SoundPlayer.groupTwoSize = groupTwoSize;
			return;
		}
		catch (Exception e)
		{
		}
	}

	public static final void playGroupOne(int index, boolean restart)
	{
		if (index < 0 || index >= SoundPlayer.groupOneSize)
			return;
		playTrack(index, restart);
	}

	public static final void playGroupTwo(int index, boolean restart)
	{
		SoundPlayer.musicActive = true;
		// musicActive is set even when the index is rejected.
		if (index < 0 || index >= SoundPlayer.groupTwoSize)
			return;
		playTrack(index + SoundPlayer.groupOneSize, restart);
	}

	public static final void stopMusic()
	{
		SoundPlayer.musicActive = false;
		try
		{
			if (SoundPlayer.player != null)
			{
				SoundPlayer.player.stop();
				SoundPlayer.player.deallocate();
			}
			SoundPlayer.currentTrack = -1;
			return;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Unlike stopMusic, it closes the player and clears the reference, so the next play must
	 * create a new one.
	 */
	public static final void releasePlayer()
	{
		try
		{
			if (SoundPlayer.player != null)
			{
				SoundPlayer.player.deallocate();
				SoundPlayer.player.stop();
				SoundPlayer.player.close();
				SoundPlayer.player = null;
			}
			return;
		}
		catch (Exception e)
		{
		}
	}

	private static void playTrack(int track, boolean restart)
	{
		// Track 1 always reloads the MIDI resource; loop count -1 repeats it without end.
		if (track == 1)
		{
			SoundPlayer.musicActive = true;
			try
			{
				releasePlayer();
				SoundPlayer.player = Manager.createPlayer(midlet.getClass().getResourceAsStream(
						"/music.mid"), "audio/midi");
				SoundPlayer.player.setLoopCount(-1);
			}
			catch (Exception e)
			{
				System.out.println(new StringBuffer().append("SOUND1 : ").append(e.toString())
						.toString());
			}
		}
		try
		{
			// Track 0 reloads only when it is not already the current track.
			if (track == 0 && SoundPlayer.currentTrack != track)
			{
				releasePlayer();
				SoundPlayer.player = Manager.createPlayer(midlet.getClass().getResourceAsStream(
						"/whistle1.amr"), "audio/amr");
			}
		}
		catch (Exception e)
		{
		}
		// The check comes after loading, so with sound off a player is still prepared but not
		// started.
		if (!SoundPlayer.soundEnabled)
			return;
		if (SoundPlayer.player != null)
		{
			try
			{
				if (SoundPlayer.currentTrack >= 0
						&& SoundPlayer.player.getState() == Player.STARTED)
				{
					try
					{
						SoundPlayer.player.stop();
					}
					catch (Exception e)
					{
					}
				}
				try
				{
					SoundPlayer.player.realize();
					SoundPlayer.player.prefetch();
					SoundPlayer.player.start();
				}
				catch (Exception e)
				{
					// Playback failed: play a short Nokia tone, then retry once with a fresh
					// player; the track is afterwards recorded as none.
					releasePlayer();
					SoundPlayer.currentTrack = -1;
					final byte[] tone = { 2, 74, 58, 64, 4, 0, 7, 28, -62, 12, 0 };
					Sound sound;
					(sound = new Sound(tone, 1)).play(1);
					sound.stop();
					int retryTrack = track;
					track = -1;
					// The flag limits the retry to one nested call; afterwards currentTrack ends
					// as -1 because track was cleared.
					if (!SoundPlayer.retrying)
					{
						SoundPlayer.retrying = true;
						playTrack(retryTrack, restart);
						SoundPlayer.retrying = false;
					}
				}
			}
			catch (Exception e)
			{
			}
			SoundPlayer.currentTrack = track;
		}
	}

	static
	{
		musicActive = false;
	}
}
