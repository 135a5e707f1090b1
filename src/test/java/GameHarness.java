import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless launcher behind the start-up security check: the
 * Start MIDlet does what S.startApp does once a check has passed (S's constructor, the canvas on
 * the display, the pause flag cleared), then drives the canvas through the emulator's display.
 */
public final class GameHarness
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static final class Start extends MIDlet
    {
        protected void startApp()
        {
            new S();
            S.display.setCurrent((Displayable) staticField(S.class, "screen"));
            GameScreen.suspended = false;
        }

        protected void pauseApp()
        {
        }

        protected void destroyApp(boolean unconditional)
        {
        }
    }

    public static void start()
    {
        Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320",
                Start.class.getName()});
    }

    public static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, leaving the game thread time to see both. */
    public static void key(int code)
    {
        display().keyPressed(code);
        sleep(150);
        display().keyReleased(code);
        sleep(150);
    }

    public static void tap(int x, int y)
    {
        display().pointerPressed(x, y);
        sleep(150);
        display().pointerReleased(x, y);
        sleep(150);
    }

    public static int screen()
    {
        return ((Integer) call("peekScreen")).intValue();
    }

    /** Waits up to ten seconds for the top screen to become id. */
    public static boolean waitForScreen(int id)
    {
        for (int i = 0; i < 100 && screen() != id; i++)
            sleep(100);
        return screen() == id;
    }

    public static Object field(String name)
    {
        return staticField(GameScreen.class, name);
    }

    public static void setField(String name, Object value)
    {
        try
        {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    public static Object call(String name, Object... args)
    {
        try
        {
            for (Method m : GameScreen.class.getDeclaredMethods())
            {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
        throw new AssertionError("no method " + name);
    }

    static Object staticField(Class<?> type, String name)
    {
        try
        {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        }
        catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}
