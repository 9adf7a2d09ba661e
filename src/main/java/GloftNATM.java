/*
 * Acts as the MIDlet entry point: it creates and initialises one GameEngine on the first start,
 * resumes it on every start, pauses it with the app, and calls GameUtil.shutdown on destroy.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftNATM extends MIDlet
{
    static GameEngine engine = null;
    static MIDlet midlet = null;

    public GloftNATM()
    {
        midlet = this;
    }

    public final void startApp()
    {
        if(engine == null)
        {
            engine = new GameEngine(this, Display.getDisplay(this));
            engine.init();
        }
        engine.resume();
    }

    public final void pauseApp()
    {
        engine.pause();
    }

    public final void destroyApp(boolean unconditional)
    {
        if(engine != null)
            GameUtil.shutdown();
    }
}
