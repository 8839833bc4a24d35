/*
 * Checks that moving up from the first title entry to exit and confirming stops the loop and
 * leaves Midlet.instance null.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        Harness.toTitle();
        Harness.press(8);
        Harness.press(16);
        Harness.waitFor("the MIDlet to end", () -> !(Boolean) Harness.field(Input.getInstance(), "running"));
        Harness.waitFor("destroyApp", () -> Midlet.instance == null);
        assertNull(Midlet.instance);
    }
}
