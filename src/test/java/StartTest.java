import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startReachesTheTitleMenu() throws Exception {
        Harness.toTitle();
        assertSame(Strings.getMainScene(), Harness.scene());
        assertEquals("the config's host", "http://localhost:8080/", PurchaseMenu.serverHost);
        assertTrue(Midlet.instance != null);
    }
}
