/*
 * Runs a clickable button that either draws its own beveled face around a text label or composites
 * per-state images, and can keep firing events while held. mouseEvent and handleEv update the
 * pressed, hover and disabled flags and mark the widget dirty; ap then derives a state and paints
 * the matching face, building and caching faces on first use. Holding the button starts a thread
 * that counts due repeats every repeatDelay ms, which handleSysEv turns into events, and releasing
 * fires one more. rd must run before painting, since it sets the mode, label and image names.
 */
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;

public class bob54 extends bob implements Runnable
{
    // general settings
    private boolean textButton;             // if true, just use a basic button

    /**
     * Face index chosen by updateState: 0 normal, 1 pressed, 2 hover, 3 disabled.
     */
    private int state = 0;
    private boolean mouseOver;
    /**
     * Read by the repeater thread, hence volatile; that thread's loop ends once this goes false.
     */
    private volatile boolean primaryDown;
    private volatile boolean disabled;
    private String text;

    /**
     * Text-mode faces from renderFace; reset to null when the label changes so that ap rebuilds
     * them.
     */
    private int[] normalPixels;
    private int[] pressedPixels;

    // images
    private String[] imageNames = new String[4];
    /**
     * Image drawn over imageNames at the same index; an empty name means no overlay.
     */
    private String[] overlayNames = new String[4];

    private int width, height;

    // standard button stuff
    private static final Color lightFace = new Color(0xCCCCCC);
    private static final Color midFace   = new Color(0x999999);
    private static final Color darkEdge  = new Color(0x666666);

    /**
     * Composited pixels and alpha per state, filled lazily by cacheState and then reused.
     */
    private int[][] stateImages = new int[4][];
    private int[][] stateAlpha  = new int[4][];

    /**
     * Milliseconds between held repeats; rd overwrites it, and 0 or less starts no repeater
     * thread.
     */
    private int repeatDelay = 100;
    /**
     * Repeats that are due but not yet sent, changed only under this object's lock by run and
     * handleSysEv.
     */
    private int   pendingRepeats;
    /**
     * Only the most recently started thread keeps looping; an older one quits once this no longer
     * points to it.
     */
    private volatile Thread repeater;

    /**
     * Forces the pressed face for one paint after a press, so a quick click still shows it even if
     * release arrives before ap.
     */
    private boolean justPressed = false;
    /**
     * Frame number at which isDirty reports dirty whatever super says; -1 until the first press or
     * enter.
     */
    private int lastFrame = -1;

    public bob54()
    {
    }

    /**
     * renderFace and cacheState build faces at the size read from tr() here.
     */
    public void i()
    {
        dc = false;

        width = tr().width;
        height = tr().height;

        alwaysDirty = false;
    }

    /**
     * Synchronized against run's increments; sends one createEv(null, 1) per counted repeat and
     * leaves the count at zero.
     */
    public synchronized void handleSysEv(Event e)
    {
        while (pendingRepeats > 0) {
            pendingRepeats--;
            createEv(null, 1);
        }
    }

    /**
     * Reports clean only when m.fn differs from lastFrame and super is clean: a press at m.fn 10
     * sets lastFrame to 11, so frame 11 is redrawn regardless.
     */
    public boolean isDirty()
    {
        if (m.fn != lastFrame && !super.isDirty()) {
            return false;
        } 

        return true;
    }

    /**
     * A disabled button ignores every mouse event, release included.
     */
    public void mouseEvent(Event e)
    {
        if (disabled) {
            return;
        }

        if (e.id == Event.MOUSE_DOWN) {
            primaryDown = true;

            if (repeatDelay > 0) {
                // Each press starts a fresh thread; any earlier one stops itself because repeater
                // no longer refers to it.
                repeater = new Thread(this);
                repeater.start();
            }

            justPressed = true;
            lastFrame   = m.fn + 1;

            makeDirty();
        } else if (e.id == Event.MOUSE_UP) {
            primaryDown = false;
            createEv(null, 1);
            makeDirty();
        }

        // Enter also forces a redraw on the next frame through lastFrame, just as a press does.
        if (e.id == Event.MOUSE_ENTER) {
            mouseOver = true;
            lastFrame     = m.fn + 1;
            makeDirty();
        } else if (e.id == Event.MOUSE_EXIT) {
            mouseOver = false;
            makeDirty();
        }
    }

    /**
     * Priority runs disabled, pressed, hover, normal; a state whose image name is empty falls
     * through to the next, so a button without a hover image stays on state 0 while hovered. Text
     * buttons use only states 0 and 1.
     */
    private void updateState()
    {
        if (textButton) {
            if (primaryDown) {
                state = 1;
            } else {
                state = 0;
            }
            return;
        }

        if (disabled && !imageNames[3].equals("")) {
            state = 3;
        } else if (primaryDown && !imageNames[1].equals("")) {
            state = 1;
        } else if (mouseOver && !imageNames[2].equals("")) {
            state = 2;
        } else {
            state = 0;
        }
    }

    /**
     * Draws a white and a dark rectangle one pixel apart, in opposite order for the pressed look,
     * centers the label, and returns the face as ARGB pixels, row by row, width * height long.
     */
    private int[] renderFace(boolean pressed)
    {
        Image img = a.createImage(width, height);
        Graphics g = img.getGraphics();

        if (pressed) {
            g.setColor(lightFace);
            g.fillRect(0, 0, width - 1, height - 1);

            g.setColor(Color.white);
            g.drawRect(1, 1, width - 2, height - 2);

            g.setColor(darkEdge);
            g.drawRect(0, 0, width - 2, height - 2);

            g.setColor(midFace);
            g.fillRect(1, 1, width - 3, height - 3);
        } else {
            g.setColor(lightFace);
            g.fillRect(0, 0, width - 1, height - 1);

            g.setColor(darkEdge);
            g.drawRect(0, 0, width - 2, height - 2);

            g.setColor(Color.white);
            g.drawRect(1, 1, width - 2, height - 2);
        }

        Font f = new Font("Dialog", Font.BOLD, 12);
        g.setFont(f);

        FontMetrics fm = g.getFontMetrics();

        g.setColor(Color.black);

        int strX = (width - fm.stringWidth(text)) / 2;
        // Baseline that centers the ascent-plus-descent box: height 24, ascent 12, descent 3 gives
        // (24 - 15) / 2 + 12 = 16.
        int strY = (height - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent();

        g.drawString(text, strX, strY);
        g.dispose();

        int[] pixels = new int[width * height];
        PixelGrabber pg = new PixelGrabber(img, 0, 0, width, height, pixels, 0, width);

        // If grabbing fails, the trace is printed and the array is returned as it stands.
        try {
            pg.grabPixels();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pixels;
    }

    /**
     * Builds a state's face once: the state image centered on a transparent button-sized canvas,
     * then the overlay, if named, centered on top with the same blend.
     */
    private void cacheState(int state)
    {
        if (stateImages[state] == null) {
            int[] mixedPixels = new int[width * height];
            int[] mixedAlpha  = new int[width * height];

            int[][] data = gid(imageNames[state], true);
            int[] pixels = data[1];
            int w = data[0][0];
            int h = data[0][1];
            int[] alpha = data[2];

            // Offsets go negative when the image is larger than the button; blendInto clips those
            // edges.
            int ox = (width - w) / 2;
            int oy = (height - h) / 2;

            blendInto(mixedPixels, mixedAlpha, width, pixels, alpha, w, ox, oy);

            if (!overlayNames[state].equals("")) {
                data = gid(overlayNames[state], true);

                pixels = data[1];
                w = data[0][0];
                h = data[0][1];
                alpha = data[2];

                ox = (width - w) / 2;
                oy = (height - h) / 2;

                blendInto(mixedPixels, mixedAlpha, width, pixels, alpha, w, ox, oy);
            }
     
            stateImages[state] = mixedPixels;
            stateAlpha [state] = mixedAlpha;
        }
    }

    /**
     * Composites src over dest at offset (ox, oy), clipped to both arrays, taking each height from
     * its array length divided by its width; a missing source alpha counts as fully opaque.
     */
    private void blendInto(int[] dest, int[] destAlpha, int destW, int[] src, int[] srcAlpha, int srcW, int ox, int oy)
    {
        int srcH = src.length / srcW;
        int destH = dest.length / destW;

        if (srcAlpha == null) {
            srcAlpha = solidPixels(srcW, srcH, 255);
        }

        // Clip example: destW 40, srcW 50 and ox -5 give sx 5 and ex min(50, 45) = 45, so source
        // columns 5 to 44 land on dest columns 0 to 39.
        int sx = Math.max(0, -ox);
        int ex = Math.min(srcW, destW - ox);
        
        int sy = Math.max(0, -oy);
        int ey = Math.min(srcH, destH - oy);

        for (int y = sy; y < ey; y++) {
            for (int x = sx; x < ex; x++) {
                int destI = ((y + oy) * destW) + x + ox;
                int destRGB = dest[destI] & 0xffffff;
                int destA   = destAlpha[destI] & 0xff;

                int srcRGB = src[(y * srcW) + x] & 0xffffff;
                int srcA   = srcAlpha[(y * srcW) + x] & 0xff;

                // Coverage of source over dest: destA 255 and srcA 128 give 255 + 128 - 128 = 255.
                int finalA = destA + srcA - ((destA * srcA) / 255);

                if (finalA == 0) {
                    dest[destI] = 0x0;
                } else {
                    if (srcA == 0xff) {
                        dest[destI] = srcRGB;
                    } else {
                        // Weights each color by its layer's share of finalA: with destA 255, srcA
                        // 128 and finalA 255, dest gets 255 * 127 / 255 = 127 and source gets 128.
                        dest[destI] = colorAdd(colorAdjust(destRGB, destA * (255 - srcA) / finalA), colorAdjust(srcRGB, srcA * 255 / finalA));
                    }
                }

                destAlpha[destI] = finalA;
            }
        }
    }

    private int[] solidPixels(int w, int h, int c)
    {
        int[] p = new int[w * h];

        for (int i = 0; i < p.length; i++) {
            p[i] = c;
        }

        return p;
    }

    /**
     * Adds two RGB colors per channel in one integer add. Clearing the low bit of red and green
     * leaves a free bit for the carry out of the channel below, and w - (w >> 8) turns each carry
     * into a 0xFF mask that is ORed in to fill the channel that overflowed.
     */
    public static final int colorAdd(int x, int y)
    {
        int v = (x & 0xFEFEFF) + (y & 0xFEFEFF);
        int w = v & 0x01010100;

        return v | (w - (w >> 8));
    }

    /**
     * Scales each channel by i / 256: red and blue share one multiply, green has its own, and the
     * masks drop bits that spill into the next channel before the shift. For example, i 128 turns
     * 0xFF into 0x7F.
     */
    public static final int colorAdjust(int color, int i)
    {
        return ((((color & 0xFF00FF) * i) & 0xFF00FF00) | (((color & 0x00FF00) * i) & 0x00FF0000)) >>> 8;
    }

    /**
     * Text faces are rendered on the first paint and again after a label change; image faces come
     * from cacheState.
     */
    public void ap()
    {
        updateState();

        if (textButton) {
            if (normalPixels == null) {
                normalPixels  = renderFace(false);
                pressedPixels = renderFace(true);
            }

            int[] pixels;

            // Shows the pressed face for one paint after a press even if the button is already up,
            // and justPressed is cleared straight after.
            if (state == 1 || justPressed) {
                pixels = pressedPixels;
            } else {
                pixels = normalPixels;
            }

            justPressed = false;
            applyFast(pixels, width, new Rectangle(0, 0, width, height), null, 0, null);
        } else {
            cacheState(state);

            Rectangle r = new Rectangle(width, height);

            justPressed = false;

            if (stateAlpha[state] == null && width == tr().width && height == tr().height) {
                applyFast(stateImages[state], width, new Rectangle(0, 0, width, height), null, 0, null);
            } else {
                apply(stateImages[state], width, r, stateAlpha[state], width, r, false);
            }
        }
    }

    /**
     * Event 3 takes the new label from the sender's value and drops the cached faces; 4 enables
     * and 5 disables. Every event is then passed to super.
     */
    public void handleEv(bob w, int e)
    {
        if (e == 3) {
            this.text = ((bob12) w).value;
            normalPixels = null;
            makeDirty();
        } else if (e == 4) {
            disabled = false;
            makeDirty();
        } else if (e == 5) {
            disabled = true;
            makeDirty();
        }

        super.handleEv(w, e);
    }

    /**
     * Reads the repeat delay and mode, then either four image/overlay name pairs indexed by state
     * or one label; on error the trace is printed and later fields keep their defaults.
     */
    public void rd(DataInputStream stream)
    {
        try {
            repeatDelay = stream.readInt();

            textButton = stream.readBoolean();

            if (!textButton) {
                for (int i = 0; i < 4; i++) {
                    imageNames  [i] = stream.readUTF();
                    overlayNames[i] = stream.readUTF();
                }

                return;
            }

            text = stream.readUTF();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts one pending repeat per elapsed repeatDelay, the first one delay after the press,
     * polling every 10 ms until release, disable, m.stop, or a newer press replaces this thread.
     */
    public void run()
    {
        long timer = System.currentTimeMillis() + repeatDelay;
        enableSysEv(0);

        while (primaryDown && !disabled && !m.stop && repeater == Thread.currentThread()) {
            // Catches up after a late wake: with delay 100, timer at start + 100 and now at start
            // + 250, two repeats are added and timer moves to start + 300.
            while (timer < System.currentTimeMillis()) {
                timer = timer + repeatDelay;

                synchronized (this) {
                    pendingRepeats++;
                }
            }

            makeDirty();

            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }

        disableSysEv(0);

        // Only the current repeater clears the count, so an older thread ending late cannot wipe
        // repeats owed for a newer press.
        synchronized (this) {
            if (repeater == Thread.currentThread()) {
                pendingRepeats = 0;
            }
        }
    }
}
