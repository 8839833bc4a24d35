import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void hidingPausesAndStopsTheMusicAndAKeyResumes() throws Exception {
        Harness.newGame();
        Input input = Input.getInstance();
        input.hideNotify();
        assertTrue((Boolean) Harness.field(Input.class, "pauseOverlay"));
        assertNull(Dispatcher.channel);
        input.showNotify();
        int frames = Input.frameCount;
        Thread.sleep(100);
        assertEquals("nothing runs behind the pause screen", frames, Input.frameCount);
        Harness.press(4);
        assertFalse((Boolean) Harness.field(Input.class, "pauseOverlay"));
        Harness.frames(2);
        assertTrue(Input.frameCount > frames);
        assertEquals("the track to play again", 2, Dispatcher.current);
    }
}
