// Stand-in for the maker's registration forms (a sign-in and payment service, which is not
// rebuilt): a thread that shows nothing and ends, so the code that starts it runs.
package glomoRegForms;

import GlomoReg.GlomoRegistrator;
import javax.microedition.midlet.MIDlet;

public class RegThread extends Thread
{
    public RegThread(MIDlet midlet, GlomoRegistrator registrator)
    {
    }
}
