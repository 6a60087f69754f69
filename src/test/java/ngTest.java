/*
 * Tests the game by writing game files in memory, in the same order ng's constructor reads them,
 * then loading them and driving frames and queued mouse events by hand. The helpers must run in
 * order: stage, one image call per announced image, the object count, each object with its own
 * data, and finally load with the links. Results are checked through a probe object that records
 * what reaches its inputs, and through stage pixels read with at. One test instead runs main on a
 * real file and watches the window for the splash and then the stage.
 */
import static org.junit.Assert.*;

import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

public class ngTest
{
    // an object on the stage that keeps what reaches its inputs
    public static class probe extends bob
    {
        /**
         * Senders of everything received, in order; the input number is not kept.
         */
        Vector got = new Vector();

        public void handleEv(bob w, int e)
        {
            got.addElement(w);
        }

        double last()
        {
            // Throws ClassCastException if the last sender was not a number.
            return ((bob10) got.lastElement()).value;
        }
    }

    private ByteArrayOutputStream buf = new ByteArrayOutputStream();
    private DataOutputStream o = new DataOutputStream(buf);
    private ng g;

    @After
    public void close()
    {
        if (g != null) {
            g.stop = true;
            g.f.dispose();
        }
    }

    private void stage(int w, int h, int imageCount) throws Exception
    {
        // imageCount must equal the number of image calls that follow.
        o.writeInt(w);
        o.writeInt(h);
        o.writeInt(imageCount);
    }

    private void image(String name, int w, int h, int argb) throws Exception
    {
        // Builds a PNG of one colour; the ARGB type keeps the alpha, so an image can be partly
        // transparent.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);

        for (int i = 0; i < w * h; i++) {
            img.setRGB(i % w, i / w, argb);
        }

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);

        o.writeUTF(name);
        // Writes the length first and then the bytes, as the constructor reads them.
        o.writeInt(png.size());
        png.writeTo(o);
    }

    private void obj(String c, int x, int y, int w, int h) throws Exception
    {
        o.writeUTF(c);
        o.writeInt(x);
        o.writeInt(y);
        o.writeInt(w);
        o.writeInt(h);
    }

    private void button(int x, int y, int repeatDelay, String text) throws Exception
    {
        // A bob54 with a fixed size of 100 x 30, followed by its own data: the repeat delay, a
        // flag set to true and the label text.
        obj("bob54", x, y, 100, 30);
        o.writeInt(repeatDelay);
        o.writeBoolean(true);
        o.writeUTF(text);
    }

    private void slider(int x, int y, int w, int h, String track, String thumb, double value) throws Exception
    {
        obj("bob79", x, y, w, h);
        // True for the wider slider; then come the track and thumb image names, 0 and 100, and the
        // start value.
        o.writeBoolean(w > h);
        o.writeUTF(track);
        o.writeUTF(thumb);
        o.writeDouble(0);
        o.writeDouble(100);
        o.writeDouble(value);
    }

    private void load(int[]... links) throws Exception
    {
        // Ends the file and builds the game from everything written so far.
        o.writeInt(links.length);

        for (int[] l : links) {
            for (int v : l) {
                o.writeInt(v);
            }
        }

        g = new ng(new DataInputStream(new ByteArrayInputStream(buf.toByteArray())));
    }

    private void mouse(int id, int x, int y)
    {
        // Goes through the canvas's queue and then one frame, as a real event would.
        g.a.handleEvent(new Event(g.a, 0, id, x, y, 0, 0));
        g.frame();
    }

    private int at(int x, int y)
    {
        // Reads a stage pixel in row-major order and keeps only its RGB part.
        return g.px[(y * g.w) + x] & 0xffffff;
    }

    // button 0 (repeat 100 ms) and button 1, partly off the stage; 0 out 1 goes to the probe and disables 1, 1 out 1 goes to the probe
    private probe buttons() throws Exception
    {
        // No images. Button 1 spans x 120 to 220 on a stage 200 wide, so its right part is off the
        // stage.
        stage(200, 50, 0);
        o.writeInt(3);
        button(0, 10, 100, "One");
        button(120, 10, 0, "Two");
        obj("ngTest$probe", 0, 0, 0, 0);
        // Button 0's output 1 reaches both the probe and button 1's input 5; button 1's output 1
        // reaches the probe.
        load(new int[] { 0, 1, 2, 0 }, new int[] { 0, 1, 1, 5 }, new int[] { 1, 1, 2, 0 });
        // The first frame draws the stage.
        g.frame();
        return (probe) g.bobs[2];
    }

    private static int grab(Image img, int x, int y) throws Exception
    {
        int[] p = new int[1];
        // Grabs the single pixel into p, with offset 0 and scan 1.
        new PixelGrabber(img, x, y, 1, 1, p, 0, 1).grabPixels();
        return p[0] & 0xffffff;
    }

    @Test
    public void startShowsTheSplashForItsFullTimeThenTheStageUntilClosed() throws Exception
    {
        // main blocks until the window closes, so it runs on its own thread.
        Thread main = new Thread(() -> {
            try {
                ng.main(new String[] { "example.game" });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        main.start();

        Frame f = null;
        long shown = 0;
        boolean splash = false;

        // Polls every 20 ms for up to 20 s and takes the latest displayable frame as the game
        // window.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            for (Frame each : Frame.getFrames()) {
                if (each.isDisplayable()) {
                    f = each;
                }
            }

            Image img = f == null ? null : ((nga) f.getComponent(0)).img;

            // 0xcccccc at (25, 25) is taken to mean the stage is shown. Until then the test notes
            // when the first image appeared and whether the pixel at (151, 95) was ever 0xc0c0c0.
            if (img != null && grab(img, 25, 25) == 0xcccccc) {
                break;
            } else if (img != null) {
                shown = shown == 0 ? System.currentTimeMillis() : shown;
                splash = splash || grab(img, 151, 95) == 0xc0c0c0;
            }
        }

        // The first image must have stayed at least 4900 ms before the stage appeared.
        assertTrue(splash && System.currentTimeMillis() - shown >= 4900);
        Image stage = ((nga) f.getComponent(0)).img;
        assertEquals(0xcccccc, grab(stage, 25, 25));
        assertEquals(0x3366cc, grab(stage, 30, 80));

        // Closing sets stop, so main's loop ends and main disposes the frame.
        f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
        main.join(2000);
        assertFalse(main.isAlive());
        assertFalse(f.isDisplayable());
    }

    @Test
    public void buttonShowsItsPressedFaceAndClicksOnRelease() throws Exception
    {
        probe p = buttons();
        assertEquals(0xcccccc, at(5, 15));

        // (50, 25) lies inside button 0, which spans x 0 to 100 and y 10 to 40; the pixel at (5,
        // 15) shows its face.
        mouse(Event.MOUSE_DOWN, 50, 25);
        assertEquals(0x999999, at(5, 15));
        // Nothing is sent on the press; the send comes only on release.
        assertEquals(0, p.got.size());

        mouse(Event.MOUSE_UP, 50, 25);
        assertEquals(0xcccccc, at(5, 15));
        assertEquals(1, p.got.size());
        assertSame(g.bobs[0], p.got.get(0));
    }

    @Test
    public void buttonRepeatsWhileHeld() throws Exception
    {
        probe p = buttons();
        long start = System.currentTimeMillis();
        mouse(Event.MOUSE_DOWN, 50, 25);

        for (int i = 0; i < 12; i++) {
            g.sleep(50);
            g.frame();
        }

        int held = p.got.size();
        // With a 100 ms repeat, there must be at least 3 sends and no more than one per 100 ms
        // elapsed.
        assertTrue(held >= 3 && held <= (System.currentTimeMillis() - start) / 100);

        mouse(Event.MOUSE_UP, 50, 25);
        g.sleep(50);
        g.frame();
        int released = p.got.size();
        // The release itself adds at least one more send.
        assertTrue(released > held);

        for (int i = 0; i < 6; i++) {
            g.sleep(50);
            g.frame();
        }

        // No repeats arrive after the release.
        assertEquals(released, p.got.size());
    }

    @Test
    public void buttonDisabledByInput5IgnoresTheMouseUntilInput4() throws Exception
    {
        probe p = buttons();

        mouse(Event.MOUSE_DOWN, 50, 25);
        mouse(Event.MOUSE_UP, 50, 25);
        // Button 0's click also reached button 1's input 5, so button 1 neither shows its pressed
        // face nor sends anything.
        mouse(Event.MOUSE_DOWN, 150, 25);
        assertEquals(0xcccccc, at(125, 15));
        mouse(Event.MOUSE_UP, 150, 25);
        assertEquals(1, p.got.size());

        // Input 4 turns button 1 back on; here the sender passed is simply button 0.
        g.bobs[1].handleEv(g.bobs[0], 4);
        mouse(Event.MOUSE_DOWN, 150, 25);
        assertEquals(0x999999, at(125, 15));
        mouse(Event.MOUSE_UP, 150, 25);
        assertSame(g.bobs[1], p.got.lastElement());
    }

    @Test
    public void buttonTakesItsLabelFromInput3() throws Exception
    {
        buttons();
        int[] before = g.px.clone();

        bob12 label = new bob12();
        label.value = "Other";
        g.bobs[0].handleEv(label, 3);
        g.frame();

        // Checks only that some stage pixel changed after the new label arrived.
        assertFalse(java.util.Arrays.equals(before, g.px));
    }

    @Test
    public void imageButtonShowsHoverAndPressedImagesBlendedAndClippedToTheStage() throws Exception
    {
        stage(100, 60, 3);
        image("normal", 40, 20, 0xff0000ff);
        image("pressed", 40, 20, 0xff00ff00);
        image("hover", 40, 20, 0x80000000);
        o.writeInt(1);
        // The button starts 10 pixels left of the stage and ends at x 30. Its data is repeat 0, a
        // false flag, then eight image names, of which the first, third and fifth are normal,
        // pressed and hover.
        obj("bob54", -10, 0, 40, 20);
        o.writeInt(0);
        o.writeBoolean(false);

        for (String s : new String[] { "normal", "", "pressed", "", "hover", "", "", "" }) {
            o.writeUTF(s);
        }

        load();
        g.frame();
        assertEquals(0x0000ff, at(0, 5));
        // x 30 is just past the button, so the stage's white shows through.
        assertEquals(0xffffff, at(30, 5));

        mouse(Event.MOUSE_MOVE, 5, 5);
        for (int shift = 0; shift < 24; shift += 8) {
            // Each channel must be within 2 of 0x80, which is what half-alpha black drawn over
            // white gives.
            assertEquals(0x80, (at(0, 5) >> shift) & 0xff, 2);
        }

        mouse(Event.MOUSE_DOWN, 5, 5);
        assertEquals(0x00ff00, at(0, 5));

        mouse(Event.MOUSE_UP, 5, 5);
        mouse(Event.MOUSE_MOVE, 50, 50);
        // After the release and a move away, the normal image is back.
        assertEquals(0x0000ff, at(0, 5));
    }

    // slider 0 (horizontal, 25) goes to slider 1 (vertical), which goes to the probe
    private probe sliders() throws Exception
    {
        // The track images are 100 x 4 and 4 x 100, and both thumbs are 10 x 10.
        stage(130, 110, 4);
        image("ht", 100, 4, 0xff888888);
        image("hb", 10, 10, 0xffff0000);
        image("vt", 4, 100, 0xff888888);
        image("vb", 10, 10, 0xff00ff00);
        o.writeInt(3);
        slider(0, 0, 100, 10, "ht", "hb", 25);
        slider(110, 0, 10, 100, "vt", "vb", 0);
        obj("ngTest$probe", 0, 0, 0, 0);
        // Slider 0's output 1 goes to slider 1's input 1, and slider 1's output 1 goes to the
        // probe.
        load(new int[] { 0, 1, 1, 1 }, new int[] { 1, 1, 2, 0 });
        g.frame();
        return (probe) g.bobs[2];
    }

    @Test
    public void sliderDragsSendTheValueOnAndTheLinkedThumbFollows() throws Exception
    {
        probe p = sliders();
        // Slider 0's start value of 25 has already reached slider 1, so slider 1's green thumb
        // covers y 70.
        assertEquals(0x00ff00, at(115, 70));

        mouse(Event.MOUSE_DOWN, 27, 5);
        // Dragging far past the right end clamps slider 0 at 100. Its red thumb ends at the end of
        // the track and slider 1's thumb moves to the top.
        mouse(Event.MOUSE_DRAG, 200, 5);
        assertEquals(100, p.last(), 0);
        assertEquals(0xff0000, at(95, 5));
        assertEquals(0x00ff00, at(115, 5));
        mouse(Event.MOUSE_UP, 200, 5);

        mouse(Event.MOUSE_DOWN, 115, 5);
        mouse(Event.MOUSE_DRAG, 115, 55);
        // Dragging 50 pixels down slider 1's 90-pixel travel (100 high less the 10-pixel thumb),
        // from 100 at the top, gives 100 - 50 x 100 / 90, about 44.44.
        assertEquals(100 - (50 * 100.0 / 90), p.last(), 1e-9);
        mouse(Event.MOUSE_DRAG, 115, 500);
        assertEquals(0, p.last(), 0);
        // A drag far below the track clamps to 0, with the thumb at the bottom.
        assertEquals(0x00ff00, at(115, 95));
    }

    @Test
    public void sliderSendsItsFirstValueAtTheStartAndClampsInput1() throws Exception
    {
        probe p = sliders();
        // The value is sent at the start, before any input arrives.
        assertEquals(25, p.last(), 0);

        bob10 v = new bob10();
        v.value = 150;
        g.bobs[0].handleEv(v, 1);
        // 150 on input 1 is clamped to 100 and passed on; -20 is clamped to 0.
        assertEquals(100, p.last(), 0);

        v.value = -20;
        g.bobs[0].handleEv(v, 1);
        assertEquals(0, p.last(), 0);
    }

    @Test
    public void paletteUnpacksEachRowIntoTheGreyRamp()
    {
        int[][] palette = Tocl.createPalette();

        // Samples only a few entries of the 16 rows.
        assertEquals(16, palette.length);
        assertEquals(0x111111, palette[1][1]);
        assertEquals(0x555555, palette[1][11]);
        assertEquals(0xeeeeee, palette[6][13]);
        assertEquals(0x000000, palette[15][15]);
    }
}
