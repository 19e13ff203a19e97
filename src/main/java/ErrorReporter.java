import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class ErrorReporter
{

    private static Exception exception;
    private static String message;

    // Only the first reported error is kept
    static final void setError(Exception reportThis, String messageToSend)
    {
        if (exception == null)
        {
            exception = reportThis;
            message = messageToSend;
        }
    }

    static final void drawError(Graphics graphics)
    {
        Font levelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Clip is reset to a fixed 240 by 320 area so earlier clipping cannot hide the error text.
        graphics.setClip (0, 0, 240, 320);
        if (message != null || exception != null)
        {
                graphics.setFont (levelFont);
                graphics.setColor (0xFFFF0000);
                // The value 20 combines TOP and LEFT anchors, placing the message and exception
                // text in two lines fifteen pixels apart.
                graphics.drawString (message != null ? message : "", 5, 20, 20);
                graphics.drawString ("[" + exception + "]", 5, 35, 20);
        }
    }

}
