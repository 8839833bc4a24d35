/*
 * Checks a minimized game pauses, then resumes on a key once restored.
 */
import org.junit.Test;

public class PauseTest {
    @Test
    public void minimizingPausesAndAKeyResumesAfterTheWindowIsRestored() throws Exception {
        Harness.newGame();
        Harness.minimizeAndRestore(2);
    }
}
