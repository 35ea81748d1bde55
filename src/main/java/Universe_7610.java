/*
 * Starts the game: the first startApp builds a 128 by 149 GameCanvas, starts its thread and shows
 * it, and the started flag stops a resume from building a second canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Universe_7610 extends MIDlet
{
    private GameCanvas canvas;
    boolean started = false;

    public void startApp()
    {
        if(!started)
        {
            canvas = new GameCanvas(this, 128, 12 + 128 + 9, Display.getDisplay(this));
            canvas.startThread();
            Display.getDisplay(this).setCurrent(canvas);
            started = true;
        }
    }

    public void pauseApp()
    {
        started = true;
    }

    public void destroyApp(boolean force)
    {
    }
}
