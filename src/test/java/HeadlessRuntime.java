import org.microemu.app.Headless;

/**
 * Starts MicroEmulator's headless runtime once per test JVM with the game's own MIDlet, so that
 * lcdui Image and Graphics work and cMidlet.screen is the running world.
 */
final class HeadlessRuntime
{

    static void start() throws InterruptedException
    {
        // The runtime starts only once per JVM. A later test class finds the screen already set.
        if (cMidlet.screen == null)
        {
            Headless.main(new String[] { "--usesystemclassloader", "cMidlet" });
        }
        // The world is shown once the display answers for any current screen
        for (int i = 0; i < 100 && (cMidlet.screen == null || cMidlet.display.getCurrent() == null); i++)
        {
            // 100 polls of 50 ms gives up after five seconds.
            Thread.sleep(50);
        }
    }

}
