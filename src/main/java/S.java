/*
 * The constructor builds the game screen and starts its thread. startApp runs the registration
 * check, shows the screen and clears the suspended flag, while pauseApp sets that flag and
 * destroyApp calls GameScreen.stopGame and releases the screen and display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class S extends MIDlet
{
    private static GameScreen screen;
    public static Display display;

    public S()
    {
        display = Display.getDisplay(this);
        try
        {
            screen = new GameScreen(this);
            GameScreen.gameThread.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void startApp()
    {
        // MIDP calls startApp again on each resume after a pause, so the check repeats every time.
        GlomoRegStarter.start(this);
        display.setCurrent(screen);
        GameScreen.suspended = false;
    }

    public final void pauseApp()
    {
        screen.hideNotify();
        notifyPaused();
        GameScreen.suspended = true;
    }

    public final void destroyApp(boolean unconditional)
    {
        // If the constructor threw, screen stays null and GameScreen.stopGame is skipped.
        if (screen != null)
            GameScreen.stopGame();
        screen = null;
        if (display != null)
            display.setCurrent(null);
        display = null;
        notifyDestroyed();
    }
}
