import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Start-up: the logos, the music question, then the title screen opens the main menu. */
@RunWith(Host.Runner.class)
public class StartTest {
    /**
     * The scene's own state: 0 and 1 are the logos, 2 the music question, 4 the title.
     */
    private static int state() throws Exception {
        return (Integer) Host.get(Preferences.class, "state");
    }

    @Test
    public void logosMusicQuestionTitleThenMainMenu() throws Exception {
        Host.start();
        assertSame(Preferences.getInstance(), Host.get(Host.canvas, "scene"));
        // Frames 1 to 49 keep the state, and the 50th step moves to the next one.
        for (int s = state(); s < 2; s++) { // each logo stays 2 s, 50 frames of 40 ms
            for (int frame = 1; frame < 50; frame++) {
                Host.step();
            }
            assertEquals(s, state());
            Host.step();
            assertEquals(s + 1, state());
        }
        Host.press(Host.key(Canvas.FIRE)); // "是否开启音乐": fire or F1 turns the music on, F2 off
        assertEquals(2, MusicPlayer.volume);
        assertEquals(4, state());
        // Back to the question to try F2, then F1.
        Preferences.setState(2);
        Host.press(-7);
        assertEquals(0, MusicPlayer.volume);
        Preferences.setState(2);
        Host.press(-6);
        assertEquals(2, MusicPlayer.volume);
        // Without fire the title stays the scene.
        assertSame(Preferences.getInstance(), Host.step()); // "按中键/5键继续" waits for fire
        assertEquals(4, state());
        Host.press(Host.key(Canvas.FIRE));
        assertSame(MainMenu.getInstance(), Host.step());
    }
}
