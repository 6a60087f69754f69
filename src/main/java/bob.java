/*
 * Base for every object on the stage: it holds the object's bounds and dirty flag, sends events
 * along the game's links, and copies image pixels into the stage's pixel array. The game object m
 * supplies the object list, the link rows, the subscriber lists and the pixel array. createEv
 * finds each link row whose source is this object and whose output matches, and calls handleEv on
 * that row's target. gid turns a named resource image into separate RGB and alpha arrays, which
 * apply and applyFast then copy onto the stage, clipped to its bounds.
 */
import java.awt.Component;
import java.awt.Event;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;

// the base of every object on the stage: its bounds, dirty flag, links and drawing onto the stage
public class bob
{
    public ng m;
    public Component a;

    public boolean dc = true;
    public boolean alwaysDirty = true;

    Rectangle bounds;
    volatile boolean dirty = true;

    public Rectangle tr()
    {
        return bounds;
    }

    public boolean isDirty()
    {
        // Objects that leave alwaysDirty at its default of true force a full redraw on every
        // frame.
        return alwaysDirty || dirty;
    }

    public void makeDirty()
    {
        dirty = true;
    }

    public void i()
    {
    }

    public void ap()
    {
    }

    public void rd(DataInputStream stream)
    {
    }

    public void handleEv(bob w, int e)
    {
    }

    public void mouseEvent(Event e)
    {
    }

    public void handleSysEv(Event e)
    {
    }

    // sends output out along every link that leaves this object
    public void createEv(bob w, int out)
    {
        // Rows are {fromObject, output, toObject, input}, so row {0, 1, 2, 0} sends output 1 of
        // object 0 to input 0 of object 2. A null sender is replaced by this object, so every
        // receiver gets a non-null sender.
        for (int i = 0; i < m.links.length; i++) {
            int[] l = m.links[i];

            if (m.bobs[l[0]] == this && l[1] == out) {
                m.bobs[l[2]].handleEv(w == null ? this : w, l[3]);
            }
        }
    }

    public void createNumberEv(double v, int out)
    {
        // Numbers travel as a bob10 sender, and the receiver reads its value.
        bob10 w = new bob10();
        w.value = v;
        createEv(w, out);
    }

    public void enableSysEv(int n)
    {
        m.sys[n].addElement(this);
    }

    public void disableSysEv(int n)
    {
        m.sys[n].removeElement(this);
    }

    // { {w, h}, rgb pixels, alpha 0-255 per pixel or null where the image is opaque }
    public int[][] gid(String name, boolean alpha)
    {
        PixelGrabber pg = new PixelGrabber((Image) m.rm.resources.get(name), 0, 0, -1, -1, true);

        try {
            pg.grabPixels();
        } catch (InterruptedException e) {
        }

        int[] pixels = (int[]) pg.getPixels();
        int[] pixelAlpha = new int[pixels.length];
        boolean opaque = true;

        for (int i = 0; i < pixels.length; i++) {
            // The top byte becomes the separate alpha and the pixel keeps only its RGB part. The
            // alpha array is dropped when every pixel had alpha 0xff.
            pixelAlpha[i] = pixels[i] >>> 24;
            opaque = opaque && pixelAlpha[i] == 0xff;
            pixels[i] &= 0xffffff;
        }

        return new int[][] { { pg.getWidth(), pg.getHeight() }, pixels, opaque ? null : pixelAlpha };
    }

    // the part of the stage that part r of an image lands on
    private Rectangle clip(Rectangle r)
    {
        // Moves r to the object's position and cuts it to the stage; an empty result makes the
        // drawing loops run zero times.
        return new Rectangle(tr().x + r.x, tr().y + r.y, r.width, r.height).intersection(new Rectangle(m.w, m.h));
    }

    public void apply(int[] px, int scan, Rectangle r, int[] alpha, int alphaScan, Rectangle ar, boolean b)
    {
        Rectangle c = clip(r);

        for (int y = c.y; y < c.y + c.height; y++) {
            for (int x = c.x; x < c.x + c.width; x++) {
                int sx = x - tr().x - r.x;
                int sy = y - tr().y - r.y;
                // sx and sy are offsets inside r, so r gives both the source position in the image
                // and the offset from the object's corner.
                int src = px[((r.y + sy) * scan) + r.x + sx];
                int srcA = alpha == null ? 0xff : alpha[((ar.y + sy) * alphaScan) + ar.x + sx] & 0xff;
                int destI = (y * m.w) + x;

                // Fully opaque pixels are copied; other pixels go through bob79.blend2 with their
                // alpha and the stage pixel.
                m.px[destI] = srcA == 0xff ? src & 0xffffff : bob79.blend2(srcA, src, m.px[destI]);
            }
        }
    }

    public void applyFast(int[] px, int scan, Rectangle r, int[] alpha, int alphaScan, Rectangle ar)
    {
        Rectangle c = clip(r);

        for (int y = c.y; c.width > 0 && y < c.y + c.height; y++) {
            // Copies whole clipped rows at once and never reads alpha.
            System.arraycopy(px, ((y - tr().y) * scan) + c.x - tr().x, m.px, (y * m.w) + c.x, c.width);
        }
    }
}
