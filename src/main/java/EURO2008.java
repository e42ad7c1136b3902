/*
 * Runs the game as a MIDlet: the constructor builds one shared GameScreen, startApp shows and
 * starts it, pauseApp sets its pause flags, and destroyApp stops it, releases the sound player and
 * drops the screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class EURO2008 extends MIDlet
{
	public static GameScreen game;

	public static Display display;

	public EURO2008()
	{
		System.gc();
		EURO2008.game = new GameScreen(this);
	}

	public final void startApp()
	{
		EURO2008.display = Display.getDisplay(this);
		if (EURO2008.game != null)
		{
			EURO2008.display.setCurrent(EURO2008.game);
			EURO2008.game.startGame();
		}
	}

	public final void pauseApp()
	{
		if (EURO2008.game != null)
		{
			GameScreen.paused = true;
			GameScreen.interrupted = true;
		}
	}

	public final void exit()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	public final void destroyApp(boolean unconditional)
	{

		if (EURO2008.game != null)
			EURO2008.game.stopGame();


		SoundPlayer.releasePlayer();
		EURO2008.game = null;
	}
}
