import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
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
    /**
     * Negative key codes that the emulator's display takes for the arrows, fire and the two soft
     * keys.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static final class Start extends MIDlet
    {
        protected void startApp()
        {
            new S();
            // The canvas must be current for the emulator to deliver key and pointer events to it.
            S.display.setCurrent((Displayable) staticField(S.class, "screen"));
            // While this flag is set, the game stays paused.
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
        // The system class loader makes the game's classes the same ones the tests load, so
        // reflection reads the live static fields. 240 by 320 is the screen every test coordinate
        // assumes.
        Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320",
                Start.class.getName()});
    }

    public static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, each once the game thread has emptied its event queue. */
    public static void key(int code)
    {
        display().keyPressed(code);
        // Waiting between press and release keeps the two events from sharing one drain of the
        // queue.
        drained();
        display().keyReleased(code);
        drained();
    }

    public static void tap(int x, int y)
    {
        display().pointerPressed(x, y);
        drained();
        display().pointerReleased(x, y);
        drained();
    }

    /**
     * Waits until the game thread has handled the queued events: the queue is emptied without a
     * lock after they are handled, so an event queued meanwhile would be dropped.
     */
    static void drained()
    {
        // The first 50 ms give the event time to be queued. Polling then runs up to 200 × 20 ms =
        // 4 s, and the last 100 ms let the handling finish.
        sleep(50);
        for (int i = 0; i < 200 && intField("keyQueueLength") != 0; i++)
            sleep(20);
        sleep(100);
    }

    /** Waits up to five seconds for the game to reach a state; true when it did. */
    public static boolean until(BooleanSupplier state)
    {
        return within(5000, state);
    }

    static boolean within(int ms, BooleanSupplier state)
    {
        // Polls every 50 ms, for ms/50 polls. The final check counts a state reached after the
        // last poll.
        for (int i = 0; i < ms / 50 && !state.getAsBoolean(); i++)
            sleep(50);
        return state.getAsBoolean();
    }

    /**
     * Presses a key until the game reaches a state, up to five times: a key can still be dropped
     * (see drained) or come while the screen does not take keys yet. True when it did.
     */
    public static boolean keyUntil(int code, BooleanSupplier state)
    {
        return repeatUntil(() -> key(code), state);
    }

    static boolean repeatUntil(Runnable input, BooleanSupplier state)
    {
        // Up to five inputs, each followed by up to three seconds of waiting. A slow change is
        // waited for, not pressed again.
        for (int i = 0; i < 5 && !state.getAsBoolean(); i++)
        {
            input.run();
            within(3000, state);
        }
        return state.getAsBoolean();
    }

    public static int screen()
    {
        // peekScreen gives the top of the game's screen stack.
        return ((Integer) call("peekScreen")).intValue();
    }

    /** Waits up to ten seconds for the top screen to become id. */
    public static boolean waitForScreen(int id)
    {
        // 100 polls of 100 ms.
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
            // Only GameScreen's static fields: set(null, ...) has no instance to write to.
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
                // The first declared method with this name and argument count is invoked. Argument
                // types are not compared.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
                {
                    m.setAccessible(true);
                    // A null target, so only static methods can be called.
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

    /** Taps until the game reaches a state, up to five times, as keyUntil presses; true when it did. */
    public static boolean tapUntil(int x, int y, BooleanSupplier state)
    {
        return repeatUntil(() -> tap(x, y), state);
    }

    /** Moves the menu's focus down (wrapping) until it is on row; true when it is. */
    public static boolean toRow(int row)
    {
        // At most 20 moves. Each move waits for the row to change, so a dropped key is pressed
        // again.
        for (int i = 0; i < 20 && intField("menuSelectedRow") != row; i++)
        {
            int from = intField("menuSelectedRow");
            keyUntil(DOWN, () -> intField("menuSelectedRow") != from);
        }
        return intField("menuSelectedRow") == row;
    }

    /** Starts the game, answers the sound prompt yes, skips the splash; true once the main menu is up. */
    public static boolean startAtMainMenu()
    {
        startAtPrompt();
        BooleanSupplier menu = () -> screen() == 0 && intField("menuDepth") == 0;
        // The splash also ends by itself after six seconds.
        return ((Boolean) field("dialogShown")).booleanValue()
                && keyUntil(LEFT_SOFT, () -> !((Boolean) field("dialogShown")).booleanValue())
                && (keyUntil(FIRE, menu) || within(10000, menu));
    }

    /** Starts the game and waits up to twenty seconds for the first dialog, the sound prompt. */
    public static void startAtPrompt()
    {
        start();
        // 200 polls of 100 ms, 20 seconds in all.
        for (int i = 0; i < 200 && !((Boolean) field("dialogShown")).booleanValue(); i++)
            sleep(100);
    }

    public static int intField(String name)
    {
        // Reading through Number accepts int, byte and other numeric fields alike.
        return ((Number) field(name)).intValue();
    }

    /**
     * The emulator here has no audio line, so no real player starts: this puts a stand-in player
     * in as if sound id were playing. The returned array counts {last volume level, stop calls,
     * close calls}.
     */
    public static int[] fakePlayer(int id)
    {
        // -1 until the game sets a level.
        final int[] seen = {-1, 0, 0};
        final Object volume = java.lang.reflect.Proxy.newProxyInstance(GameHarness.class.getClassLoader(),
                new Class<?>[]{javax.microedition.media.control.VolumeControl.class}, (p, m, a) -> {
                    if (m.getName().equals("setLevel"))
                        seen[0] = ((Integer) a[0]).intValue();
                    // getLevel returns the last level set. Every other method returns null.
                    return m.getReturnType() == int.class ? Integer.valueOf(seen[0]) : null;
                });
        setField("player", java.lang.reflect.Proxy.newProxyInstance(GameHarness.class.getClassLoader(),
                new Class<?>[]{javax.microedition.media.Player.class}, (p, m, a) -> {
                    if (m.getName().equals("stop"))
                        seen[1]++;
                    if (m.getName().equals("close"))
                        seen[2]++;
                    // getControl returns the volume control for any control name. Every other
                    // player call returns null.
                    return m.getName().equals("getControl") ? volume : null;
                }));
        // With musicIndex set, the game treats sound id as the one playing.
        setField("musicIndex", Integer.valueOf(id));
        return seen;
    }
}
