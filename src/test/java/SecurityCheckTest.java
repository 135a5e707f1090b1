import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The start-up security check, as S.startApp runs it, refuses our descriptor and ends the MIDlet. */
public class SecurityCheckTest
{
    public static final class Probe extends MIDlet
    {
        static volatile boolean checked;

        protected void startApp()
        {
            GlomoRegStarter.start(this);
            checked = true;
        }

        protected void pauseApp()
        {
        }

        protected void destroyApp(boolean unconditional)
        {
        }
    }

    @Test
    public void refusesDescriptorThatDoesNotMatch() throws Exception
    {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Blocks Game\nMIDlet-1: Blocks Game, /i.png, S\n");
        out.close();
        Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", jad.getPath(),
                Probe.class.getName()});
        assertTrue(Probe.checked);
        assertNull(MIDletBridge.getCurrentMIDlet());
    }
}
