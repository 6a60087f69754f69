/*
 * Loads a game description from a data stream, builds the window, objects and links from it, and
 * then runs frames until the window is closed. The constructor reads, in order, the stage size,
 * the named images, the objects (class name, bounds, then each object's own data) and the link
 * rows. Each frame first hands out the mouse events the canvas queued, then runs the per-frame
 * subscribers, and repaints only when some object is dirty. Objects draw straight into px, the
 * backing array of stage, so nothing needs copying before the stage is shown.
 */
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Vector;

// the running game: loads a game file into a window, then draws a frame every 50 ms until the window is closed
public class ng
{
    public nga a = new nga();
    public ngrm rm = new ngrm();
    public int w, h, fn;
    /**
     * Set by the window's close handler; the main loop stops when it becomes true.
     */
    public volatile boolean stop;

    bob[] bobs;
    int[][] links;          // each {fromObject, output, toObject, input}
    /**
     * Index 0 subscribers get one event every frame; index 1 subscribers get one event at the end
     * of construction.
     */
    Vector[] sys = { new Vector(), new Vector() };
    Vector events = new Vector();
    bob hover, pressed;

    Frame f = new Frame();
    BufferedImage stage;
    int[] px;

    public static void main(String[] args) throws Exception
    {
        ng g = new ng(new DataInputStream(new FileInputStream(args[0])));

        Tocl.showSplash(g);

        // Runs about one frame per 50 ms, plus the time each frame takes, until the window closes.
        while (!g.stop) {
            g.frame();
            g.sleep(50);
        }

        g.f.dispose();
    }

    public ng(DataInputStream in) throws Exception
    {
        w = in.readInt();
        h = in.readInt();

        for (int n = in.readInt(); n > 0; n--) {
            String name = in.readUTF();
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            rm.resources.put(name, Toolkit.getDefaultToolkit().createImage(data));
        }

        bobs = new bob[in.readInt()];

        for (int i = 0; i < bobs.length; i++) {
            // Each class is built through its public no-argument constructor. rd must read exactly
            // that object's own bytes, or every later object and link is misread.
            bobs[i] = (bob) Class.forName(in.readUTF()).getConstructor().newInstance();
            bobs[i].m = this;
            bobs[i].a = a;
            bobs[i].bounds = new Rectangle(in.readInt(), in.readInt(), in.readInt(), in.readInt());
            bobs[i].rd(in);
        }

        links = new int[in.readInt()][4];

        for (int i = 0; i < links.length * 4; i++) {
            // Fills the rows in row-major order, so i = 5 lands in links[1][1].
            links[i / 4][i % 4] = in.readInt();
        }

        stage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        px = ((DataBufferInt) stage.getRaster().getDataBuffer()).getData();

        a.m = this;
        a.setPreferredSize(new Dimension(w, h));
        f.add(a);
        f.setResizable(false);
        f.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e)
            {
                stop = true;
            }
        });
        f.pack();
        f.setVisible(true);

        // i() runs only after every object exists, the links are read and the window is shown.
        for (int i = 0; i < bobs.length; i++) {
            bobs[i].i();
        }

        // Sends the start event once, after every object's i().
        sysEv(1);
    }

    void sysEv(int n)
    {
        // Works on a copy, so handlers can subscribe or unsubscribe during the loop.
        Object[] s = sys[n].toArray();

        for (int i = 0; i < s.length; i++) {
            ((bob) s[i]).handleSysEv(new Event(this, n, null));
        }
    }

    // the topmost object under the pointer gets enter and exit; the object pressed gets the drags and the release
    void mouse(Event e)
    {
        bob over = null;

        // The last match wins, so among overlapping objects the later one, which is drawn on top,
        // gets the pointer. MOUSE_EXIT matches no object.
        for (int i = 0; i < bobs.length; i++) {
            if (e.id != Event.MOUSE_EXIT && bobs[i].tr().contains(e.x, e.y)) {
                over = bobs[i];
            }
        }

        if (over != hover) {
            if (hover != null) {
                hover.mouseEvent(new Event(hover, e.when, Event.MOUSE_EXIT, e.x, e.y, 0, 0));
            }

            hover = over;

            if (over != null) {
                over.mouseEvent(new Event(over, e.when, Event.MOUSE_ENTER, e.x, e.y, 0, 0));
            }
        }

        // pressed is set even when it is null, so a press on empty stage sends the later drags and
        // the release nowhere.
        if (e.id == Event.MOUSE_DOWN) {
            pressed = over;
        }

        if (pressed != null && (e.id == Event.MOUSE_DOWN || e.id == Event.MOUSE_DRAG || e.id == Event.MOUSE_UP)) {
            pressed.mouseEvent(e);
        }

        if (e.id == Event.MOUSE_UP) {
            pressed = null;
        }
    }

    public void frame()
    {
        // Queued events are handled before the per-frame updates, so objects see them in this
        // frame.
        while (!events.isEmpty()) {
            mouse((Event) events.remove(0));
        }

        fn++;
        sysEv(0);

        boolean dirty = false;

        for (int i = 0; i < bobs.length; i++) {
            dirty = bobs[i].isDirty() || dirty;
        }

        if (dirty) {
            // Objects draw in array order on a white background, so later objects cover earlier
            // ones.
            Arrays.fill(px, 0xffffff);

            for (int i = 0; i < bobs.length; i++) {
                bobs[i].ap();
            }

            for (int i = 0; i < bobs.length; i++) {
                // Flags are cleared only after every object has drawn.
                bobs[i].dirty = false;
            }

            a.show(stage);
        }
    }

    public void sleep(long ms)
    {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // busy: the wait cursor over the stage
    public void p(boolean busy)
    {
        a.setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
    }
}
