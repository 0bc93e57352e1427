import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the main canvas once, and ends the suite on request.
 */
public class Start extends MIDlet
{
    private MainCanvas mainCanvas;

    public void startApp()
    {
        if(mainCanvas == null)
        {
            Display display = Display.getDisplay(this);
            mainCanvas = new MainCanvas(this, display);
            display.setCurrent(mainCanvas);
        }
    }

    public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
    }

    public void exitApp()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
