// Stand-in for the maker's registration library, which can't be had: only the members that
// GlomoRegStarter calls. The security check compares the MIDlet's own descriptor with the keys;
// registration is never granted.
package GlomoReg;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GlomoRegistrator
{
    private int demoRuns;

    /**
     * Returns "" when one key equals the descriptor's MIDlet-Name and MIDlet-1 joined by a space,
     * else a text saying what did not match.
     */
    public static String CheckMidletsSecutiry(MIDlet midlet, String[] keys)
    {
        String own = midlet.getAppProperty("MIDlet-Name") + " " + midlet.getAppProperty("MIDlet-1");
        for (int i = 0; i < keys.length; i++)
        {
            if (own.equals(keys[i]))
                return "";
        }
        return "descriptor does not match: " + own;
    }

    /** Counts this run in demo mode, in the record store "regdemo". */
    public GlomoRegistrator(MIDlet midlet)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("regdemo", true);
            if (store.getNumRecords() == 0)
                store.addRecord(new byte[1], 0, 1);
            byte[] count = store.getRecord(1);
            demoRuns = count[0];
            if (count[0] < 127)
                count[0]++;
            store.setRecord(1, count, 0, 1);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** The number of earlier runs in demo mode. */
    public int getDemoModeElapsed()
    {
        return demoRuns;
    }

    public boolean isRegistered()
    {
        return false;
    }
}
