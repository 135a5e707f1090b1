import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Started as users start it, S runs the security check, which refuses our descriptor and ends the MIDlet. */
public class SecurityCheckTest
{
    @Test
    public void refusesDescriptorThatDoesNotMatch() throws Exception
    {
        // The descriptor names S as the MIDlet class, so Headless starts S as a user's launch
        // would.
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: Blocks Game\nMIDlet-1: Blocks Game, /i.png, S\n");
        out.close();
        Headless.main(new String[]{"--appclassloader", "system", "--propertiesjad", jad.getPath(), "S"});
        // The game thread is still running while no MIDlet is current.
        assertTrue(GameScreen.gameThread.isAlive());
        assertNull(MIDletBridge.getCurrentMIDlet());
    }
}
