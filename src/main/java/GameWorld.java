/*
 * Loads one sprite from a bundled resource and animates it on a canvas. `run()` moves to the next
 * frame once the tick count reaches that frame's delay, then asks for a repaint. `paint()` clears
 * to black, draws the current frame at the centre and overlays any error that `ErrorReporter`
 * holds. `pause` and `resume` stop and restart the frame advance and the repaint, and the static
 * `shutdown` flag ends the loop.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameWorld extends Canvas implements Runnable
{

    // Length of one animation tick
    static final int TICK_MS = 50;

    static int[] stateFlags = new int[5];
    static boolean useAltFrames;

    /**
     * Static so that `shutdown()` can end the loop without a reference to the canvas, and volatile
     * because the loop thread reads it.
     */
    private static volatile boolean quit;

    private final Sprite sprite = new Sprite();
    // Animation frames in the sprite, zero when it failed to load
    private int frames;
    /**
     * Written by the loop thread and read by `paint` and other threads, hence volatile.
     */
    volatile int frame;
    /**
     * Ticks already spent on the current frame; reset to zero each time the frame advances.
     */
    private int ticks;
    private volatile boolean paused;

    GameWorld(cMidlet midlet)
    {
        try
        {
            // If the resource is missing, `in` is null and the read below throws; the catch
            // reports it and `frames` stays zero.
            InputStream in = getClass().getResourceAsStream("/placeholder.bsprite");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
            in.close();
            sprite.load(out.toByteArray(), 0);
            sprite.buildImages(0, 0, -1, -1);
            // `frames` is assigned last, so any earlier failure leaves it at zero and `paint`
            // skips the sprite.
            frames = sprite.frameTime == null ? 0 : sprite.frameTime.length;
        }
        catch (Exception e)
        {
            ErrorReporter.setError(e, "GameWorld()");
        }
    }

    // Game loop: one tick each TICK_MS until shutdown
    public void run()
    {
        while (!quit)
        {
            if (!paused)
            {
                // The `frames > 0` test comes first so the modulo below never divides by zero. The
                // pre-increment means a delay of 4 shows a frame for ticks 1 to 4, about 200 ms. A
                // delay of 0 or 1 advances every tick.
                if (frames > 0 && ++ticks >= sprite.getDelay(frame))
                {
                    ticks = 0;
                    // Wraps around; with 16 frames, frame 15 is followed by 0.
                    frame = (frame + 1) % frames;
                }
                repaint();
            }
            try
            {
                // The loop sleeps even while paused, so it keeps checking `quit`.
                Thread.sleep(TICK_MS);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    protected void paint(Graphics g)
    {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (frames > 0)
        {
            sprite.drawFrame(g, frame, 0, getWidth() / 2, getHeight() / 2, 0, 0, 0);
        }
        // Drawn last so the error text sits on top of the sprite.
        ErrorReporter.drawError(g);
    }

    void pause()
    {
        paused = true;
    }

    void resume()
    {
        paused = false;
    }

    static void shutdown(boolean unconditional)
    {
        quit = unconditional;
    }

}
