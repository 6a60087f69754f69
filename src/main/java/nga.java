import java.awt.Canvas;
import java.awt.Component;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;

// the game's display: the canvas the stage is drawn on; it queues mouse events for the frame loop
public class nga extends Canvas
{
    ng m;
    Image img;

    public Component getCmp()
    {
        return this;
    }

    public void show(Image img)
    {
        this.img = img;

        // getGraphics is null until the canvas is displayable; the image is still kept for paint.
        Graphics g = getGraphics();

        if (g != null) {
            paint(g);
            g.dispose();
        }
    }

    public void paint(Graphics g)
    {
        if (img != null) {
            g.drawImage(img, 0, 0, null);
        }
    }

    public boolean handleEvent(Event e)
    {
        // MOUSE_DOWN through MOUSE_DRAG spans down, up, move, enter, exit and drag.
        if (e.id >= Event.MOUSE_DOWN && e.id <= Event.MOUSE_DRAG) {
            m.events.addElement(e);
        }

        // Every event, mouse or not, is reported as handled.
        return true;
    }
}
