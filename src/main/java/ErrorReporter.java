/*
 * Keeps the first reported error in static fields and paints it in red on a supplied Graphics.
 * setError stores a message and exception only while no exception is held, and drawError reads
 * them on each call.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ErrorReporter
{

    private static Exception exception;
    private static String message;

    // Only the first reported error is kept
    static final void setError(Exception error, String errorMessage)
    {
        if (exception == null)
        {
            exception = error;
            message = errorMessage;
        }
    }

    static final void drawError(Graphics graphics)
    {
        Font errorFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setClip (0, 0, 240, 320);
        if (message != null || exception != null)
        {
                graphics.setFont (errorFont);
                graphics.setColor (0xFFFF0000);
                // The message and exception text go in two lines fifteen pixels apart.
                graphics.drawString (message != null ? message : "", 5, 20, Graphics.TOP | Graphics.LEFT);
                // A null exception prints as [null] through string concatenation.
                graphics.drawString ("[" + exception + "]", 5, 35, Graphics.TOP | Graphics.LEFT);
        }
    }

}
