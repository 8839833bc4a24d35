/*
 * These tests check that startup passes through the music prompt to the title menu and reads the
 * server host from the config. They also check that each answer to the prompt, by soft key, fire
 * key or touch, sets Dispatcher.mode before the title menu appears. Each pass resets the mode to
 * -1 and shows the prompt again first, so a value left over from an earlier answer cannot pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
    @Test
    public void startRunsTheIntroToTheMusicPromptAndTheTitleMenu() throws Exception {
        Harness.toTitle();
        assertSame(Strings.getMainScene(), Harness.scene());
        assertEquals("the config's host", "http://localhost:8080/", PurchaseMenu.serverHost);
    }

    /** Each answer to the music prompt, by key and by touch, sets the music mode and goes on to the title menu. */
    @Test
    public void musicPromptAnswers() throws Exception {
        Harness.toTitle();
        // The value that Harness.toTitle leaves behind; the message labels the answer that
        // produced it.
        assertEquals("right soft key", 0, Dispatcher.mode);
        // Each row holds a label, then a key code or an {x, y} touch point, then the mode
        // expected. For example, key 4096 should give mode 2 and a touch at (320, 330) should give
        // mode 0.
        Object[][] answers = {{"left soft key", 4096, 2}, {"fire", 16, 0}, {"left box", new int[]{20, 330}, 2},
                {"centre box", new int[]{320, 330}, 0}, {"right box", new int[]{620, 330}, 0}};
        for (Object[] answer : answers) {
            Dispatcher.mode = -1;
            Input.getInstance().setScene(SettingsStore.getInstance());
            // Waits until the prompt is the current scene again before answering, so the input
            // goes to the prompt and not to the title menu.
            Harness.waitFor("the prompt again", () -> Harness.scene() == SettingsStore.getInstance());
            if (answer[1] instanceof Integer) {
                Harness.press((Integer) answer[1]);
            } else {
                int[] at = (int[]) answer[1];
                Harness.touch(at[0], at[1]);
            }
            Harness.waitFor("the title menu", () -> Harness.scene() == Strings.getMainScene());
            assertEquals((String) answer[0], answer[2], Dispatcher.mode);
        }
    }
}
