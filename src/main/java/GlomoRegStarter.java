/*
 * Runs a security check on the midlet against a single key string; an empty result builds a
 * registrator and may start a registration thread, any other result clears the display and asks
 * the midlet to be destroyed.
 */
import GlomoReg.GlomoRegistrator;

import glomoRegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GlomoRegStarter
{
    /**
     * Stays null until a check passes, and is replaced on each passing call to start.
     */
    private static GlomoRegistrator registrator = null;
    private static String checkKeys = "COLLAPSE " + "Rozdestvo izdanie, /i.png, S";

    public static void start(MIDlet midlet)
    {
        MIDlet object = midlet;

        boolean normal_mode = false;
        String secKey = GlomoRegistrator.CheckMidletsSecutiry(object, new String[]{GlomoRegStarter.checkKeys});
        // Only an empty string counts as a pass; any other returned value takes the shutdown
        // branch.
        if (secKey.compareTo("") == 0)
        {
            registrator = new GlomoRegistrator(object);
            normal_mode = true;
        }

        if (normal_mode)
        {
            RegThread regThread = new RegThread(midlet, registrator);
            // Show the registration flow during the first demo runs or while unregistered
            if (registrator.getDemoModeElapsed() < 3 || !registrator.isRegistered())
                regThread.start();
        }
        else
        {
            // Security check failed: close the midlet
            try
            {
                Display.getDisplay(midlet).setCurrent(null);
                midlet.notifyDestroyed();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
