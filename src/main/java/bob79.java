/*
 * Runs a slider made from a track image and a thumb image, with a value kept within minValue and
 * maxValue. cip composites the track once, centered on a canvas as large as either image, and on
 * every call restores that base and blends the thumb over it at its current position. Mouse
 * presses and drags, and event 1 from another widget, move the thumb, update the value and send it
 * as a number event; handleSysEv sends it again. rd must supply orientation, image names and range
 * before the first cip.
 */
import java.awt.Event;
import java.awt.Rectangle;
import java.io.DataInputStream;

public class bob79 extends bob
{
    /**
     * pixels and alpha hold the composited output; basePixels and baseAlpha hold the track alone
     * and are copied back before each thumb draw.
     */
    private int[] pixels, alpha, basePixels, baseAlpha, thumbPixels, thumbAlpha;
    boolean useAlpha = true;

    private boolean horizontal;
    private String imageName, thumbName;

    /**
     * Zero until cip first builds the canvas, and tested as that flag.
     */
    private int pixelCount;
    /**
     * maxValue is 100 until rd overwrites it.
     */
    private double minValue, maxValue = 100, value;

    private int thumbW, thumbH, thumbX, thumbY;
    private int trackW, trackH;
    private int w, h;

    public bob79()
    {
    }

    public void i()
    {
        enableSysEv(1);

        dc = false;
        alwaysDirty = false;

        // Composition happens here only if imageName is already in m.rm.resources; otherwise ap
        // builds it on the first paint.
        if (m.rm.resources.get(imageName) != null) {
            cip();
        }
    }

    public void handleSysEv(Event e)
    {
        createNumberEv(value, 1);
    }

    public void mouseEvent(Event e)
    {
        if (e.id == Event.MOUSE_DRAG || e.id == Event.MOUSE_DOWN ) {
            if (horizontal) {
                // Centers the thumb on the pointer, measured from tr().x, then clamps it to the
                // track.
                thumbX = e.x - tr().x - (thumbW / 2);

                if (thumbX <= 0) {
                    thumbX = 0;
                } else if (thumbX >= trackW - thumbW) {
                    thumbX = trackW - thumbW;
                }

                // Linear mapping: trackW 110, thumbW 10, range 0 to 100, pointer 55 px in gives
                // thumbX 50 and value 50.
                value = minValue + (thumbX * (maxValue - minValue)) / (trackW - thumbW);
            } else {
                thumbY = e.y - tr().y - (thumbH / 2);

                if (thumbY <= 0) {
                    thumbY = 0;
                } else if (thumbY >= trackH - thumbH) {
                    thumbY = trackH - thumbH;
                }

                // Vertical sliders rise upward: thumbY 0 gives maxValue and the lowest position
                // gives minValue.
                value = maxValue - (thumbY * (maxValue - minValue)) / (trackH - thumbH);
            }

            // Sends the value, then recomposites so the moved thumb shows on the next paint.
            createNumberEv(value, 1);
            cip();
            makeDirty();
        }

        super.mouseEvent(e);
    }

    /**
     * Fills an opaque alpha channel for images that have none.
     */
    private int[] solidPixels(int w, int h, int c)
    {
        int[] p = new int[w * h];

        for (int i = 0; i < p.length; i++) {
            p[i] = c;
        }

        return p;
    }

    /**
     * Blend alpha & front color with back color.
     * @param alpha alpha value 0-255 with 0 being 100% background color and 255 100% front color.
     * @param front the front color
     * @param back the back color
     */
    public static final int blend2(int alpha,int front,int back)
    {
        return (((((front & 0xff00ff) - (back & 0xff00ff)) * alpha) >>> 8) + (back & 0xffffff) & 0xff00ff) |
         (((((front & 0xff00) - (back & 0xff00)) * alpha) >>> 8) + (back & 0xffffff) & 0xff00);
    }

    
    /**
     * Builds the canvas on the first call only; every call then copies the track back and blends
     * the thumb over it with the same coverage and color weighting as bob54.blendInto, but with no
     * clipping, so thumbX and thumbY must keep the thumb inside the w by h canvas.
     */
    public void cip()
    {
        if (pixelCount == 0) {
            m.p(true);

            int[][] data = gid(imageName, true);
    
            int[] pixels = data[1];
            int[] alpha = data[2];

            trackW = data[0][0];
            trackH = data[0][1];

            if (alpha == null) {
                alpha = solidPixels(trackW, trackH, 0xff);
            }

            data = gid(thumbName, true);
            thumbPixels = data[1];
            thumbAlpha = data[2];

            thumbW = data[0][0];
            thumbH = data[0][1];

            if (thumbAlpha == null) {
                thumbAlpha = solidPixels(thumbW, thumbH, 0xff);
            }

            m.p(false);

            // The canvas covers both images, so a thumb larger than the track still fits.
            w = Math.max(trackW, thumbW);
            h = Math.max(trackH, thumbH);

            pixelCount = w * h;

            basePixels = new int[pixelCount];
            baseAlpha  = new int[pixelCount];

            this.pixels = new int[pixelCount];
            this.alpha  = new int[pixelCount];

            // Track rows are copied centered; canvas pixels outside the track keep alpha 0 and
            // stay transparent.
            int ox = (w - trackW) / 2;
            int oy = (h - trackH) / 2;

            for (int y = 0; y < trackH; y++) {
                System.arraycopy(pixels, (y * trackW), basePixels, ((oy + y) * w) + ox, trackW);
                System.arraycopy(alpha , (y * trackW), baseAlpha , ((oy + y) * w) + ox, trackW);
            }

            if (horizontal) {
                // Initial thumb position from value, the inverse of the mapping in mouseEvent.
                thumbX = (int) ((value - minValue) * (trackW - thumbW) / (maxValue - minValue));
                thumbY = (h - thumbH) / 2;
            } else {
                thumbX = (w - thumbW) / 2;
                thumbY = (int) ((maxValue - value) * (trackH - thumbH) / (maxValue - minValue));
            }
        }

        // Copying the base back first erases the thumb drawn at its previous position.
        System.arraycopy(basePixels, 0, pixels, 0, pixelCount);
        System.arraycopy(baseAlpha , 0, alpha , 0, pixelCount);

        for (int y = 0; y < thumbH; y++) {
            for (int x = 0; x < thumbW; x++) {
                int destI = ((y + thumbY) * w) + x + thumbX;
                int destRGB = pixels[destI] & 0xffffff;
                int destA   = alpha[destI] & 0xff;

                int srcRGB = thumbPixels[(y * thumbW) + x] & 0xffffff;
                int srcA   = thumbAlpha[(y * thumbW) + x] & 0xff;

                int finalA = destA + srcA - ((destA * srcA) / 255);

                if (finalA == 0) {
                    pixels[destI] = 0x0;
                } else {
                    if (srcA == 0xff) {
                        pixels[destI] = srcRGB;
                    } else {
                        pixels[destI] = colorAdd(colorAdjust(destRGB, destA * (255 - srcA) / finalA), colorAdjust(srcRGB, srcA * 255 / finalA));
                    }
                }

                alpha[destI] = finalA;
            }
        }
    }

    /**
     * The same per-channel saturating add as bob54.colorAdd.
     */
    public static final int colorAdd(int x, int y)
    {
        int v = (x & 0xFEFEFF) + (y & 0xFEFEFF);
        int w = v & 0x01010100;

        return v | (w - (w >> 8));
    }

    public static final int colorAdjust(int color, int i)
    {
        return ((((color & 0xFF00FF) * i) & 0xFF00FF00) | (((color & 0x00FF00) * i) & 0x00FF0000)) >>> 8;
    }

    /**
     * Builds the canvas if i skipped it; nothing is painted while w is 0, and useAlpha false
     * paints the composite without alpha.
     */
    public void ap()
    {
        if (pixelCount == 0) {
            cip();
        }

        if (w != 0) {
            Rectangle r = new Rectangle(0, 0, w, h);
            apply(pixels, w, r, useAlpha ? alpha : null, w, r, false);
        }
    }

    /**
     * Clamps into the range: with 0 to 100, 150 becomes 100 and -5 becomes 0.
     */
    private void setValue(double v)
    {
        value = v <= maxValue ? (v >= minValue ? v : minValue) : maxValue;
    }

    /**
     * Event 1 copies the sender's value, clamps it, moves the thumb, sends the value on and
     * recomposites; every event then goes to super.
     */
    public void handleEv(bob w, int e)
    {
        if (e == 1) {
            setValue(((bob10) w).value);

            makeDirty();

            // The thumb is moved before cip, since cip draws it wherever thumbX and thumbY point.
            if (horizontal) {
                thumbX = (int) ((value - minValue) * (trackW - thumbW) / (maxValue - minValue));
            } else {
                thumbY = (int) ((maxValue - value) * (trackH - thumbH) / (maxValue - minValue));
            }

            createNumberEv(value, 1);
            cip();
        }

        super.handleEv(w, e);
    }

    /**
     * The start value is read last and passed through setValue, so it is clamped to the range just
     * read.
     */
    public void rd(DataInputStream stream)
    {
        try {
            horizontal = stream.readBoolean();

            imageName = stream.readUTF();
            thumbName = stream.readUTF();

            minValue = stream.readDouble();
            maxValue = stream.readDouble();

            setValue(stream.readDouble());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
