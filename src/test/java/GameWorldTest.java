/*
 * Drives the running game in a headless emulator through four ordered steps. First, the world is
 * shown and animates. Second, pausing holds the frame until `startApp` resumes the same world.
 * Third, the error overlay keeps showing the first reported error in pure red. Fourth,
 * `destroyApp` ends the loop thread. Animation is checked by polling `cMidlet.screen.frame`, and
 * the loop by searching every thread's stack for `GameWorld.run`.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The steps share one running MIDlet, so they run in name order and destroy comes last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameWorldTest
{

    @BeforeClass
    public static void startGame() throws InterruptedException
    {
        HeadlessRuntime.start();
    }

    // Waits up to two seconds for the animation frame to leave the given one
    private static boolean advancesFrom(int frame) throws InterruptedException
    {
        // Forty polls of 50 ms make the two seconds; the loop exits as soon as the frame changes.
        for (int i = 0; i < 40 && cMidlet.screen.frame == frame; i++)
        {
            Thread.sleep(50);
        }
        return cMidlet.screen.frame != frame;
    }

    private static boolean loopRunning()
    {
        // The loop is counted as running while any thread has `GameWorld.run` on its stack,
        // whatever that thread is called.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
        {
            for (StackTraceElement e : stack)
            {
                if (e.getClassName().equals("GameWorld") && e.getMethodName().equals("run"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void step1StartShowsTheWorldAndAnimates() throws InterruptedException
    {
        assertNotNull(cMidlet.screen);
        assertSame(cMidlet.screen, cMidlet.display.getCurrent());
        assertTrue(advancesFrom(cMidlet.screen.frame));
    }

    @Test
    public void step2PauseHoldsTheFrameAndStartAppGoesOn() throws InterruptedException
    {
        GameWorld world = cMidlet.screen;
        cMidlet.instance.pauseApp();
        // Read after `pauseApp`, so the baseline is the frame the pause holds.
        int frame = world.frame;
        assertFalse(advancesFrom(frame));
        cMidlet.instance.startApp();
        // `startApp` must keep the existing world rather than build a new one.
        assertSame(world, cMidlet.screen);
        assertTrue(advancesFrom(frame));
    }

    @Test
    public void step3ErrorOverlayKeepsTheFirstErrorInRed() throws Exception
    {
        assertEquals(0, redPixels(paintedTop()));
        // Loading a three-byte blob fails inside `Sprite`, which reports the first error; the
        // overlay must then paint red pixels.
        new Sprite().load(new byte[] { (byte) 0xDF, 3, 1 }, 0);
        int[] first = paintedTop();
        assertTrue(redPixels(first) > 0);
        ErrorReporter.setError(new RuntimeException("second"), "Second()");
        // Identical pixels after a second `setError` show that the first error is kept.
        assertArrayEquals(first, paintedTop());
        // An error with no message text still draws its exception line
        Field message = ErrorReporter.class.getDeclaredField("message");
        message.setAccessible(true);
        // The message is cleared through reflection to cover an error that has no text.
        message.set(null, null);
        assertTrue(redPixels(paintedTop()) > 0);
    }

    @Test
    public void step4DestroyAppEndsTheLoop() throws InterruptedException
    {
        assertTrue(loopRunning());
        cMidlet.instance.destroyApp(true);
        // Waits up to two seconds for the loop thread to leave `run`.
        for (int i = 0; i < 40 && loopRunning(); i++)
        {
            Thread.sleep(50);
        }
        assertFalse(loopRunning());
    }

    // The world painted into an image: the top rows, where the error text stands above the sprite
    private static int[] paintedTop()
    {
        Image image = Image.createImage(240, 60);
        // `paint` fills the canvas size; the image keeps only what falls within its 240 x 60 area.
        cMidlet.screen.paint(image.getGraphics());
        int[] rgb = new int[240 * 60];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 60);
        return rgb;
    }

    private static int redPixels(int[] rgb)
    {
        int n = 0;
        for (int c : rgb)
        {
            // Only exact pure red counts and alpha is ignored, so near reds such as 0xF80000 do
            // not match.
            if ((c & 0xFFFFFF) == 0xFF0000)
            {
                n++;
            }
        }
        return n;
    }

}
