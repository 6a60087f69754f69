/*
 * Shows a five-second countdown splash and supplies two small helpers. showSplash draws a gray box
 * into an off-screen image every frame, with a message line over the seconds left, and hands the
 * image to ctxt.a.show. xorDecode turns stored strings into the message and font name.
 * createPalette unpacks packed rows into a 16 by 16 grid of gray RGB values; nothing in this class
 * calls it.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;

public class Tocl
{
    /**
     * XORs each character with a key that repeats every five characters, so character i uses key
     * character i % 5; since XOR undoes itself, running the output through again gives back the
     * input.
     */
    private static String xorDecode(String encoded)
    {
        String key1 = "A";
        String key2 = "s";
        String key3 = "6";
        String key4 = "v";
        String key5 = "]";

        StringBuilder keyStream = new StringBuilder();
        keyStream.append(key1).append(key2).append(key3).append(key4).append(key5);

        char[] encodedChars = encoded.toCharArray();
        char[] keyChars = keyStream.toString().toCharArray();

        for (int i = 0; i < encodedChars.length; i++)
        {
            char encodedChar = encodedChars[i];
            char keyChar = keyChars[i % keyChars.length];

            encodedChars[i] = (char) (encodedChar ^ keyChar);
        }

        return new String(encodedChars);
    }

    // each row packs sixteen 4-bit indices into the color table, last column in the lowest bits
    public static int[][] createPalette()
    {
        // Each long holds exactly sixteen 4-bit fields, one per column of its row.
        long[] rows = 
        {
            0L,
            81665277791913312L,
            82041542444144208L,
            232639639906969168L,
            236640209224483904L,
            83177007013721680L,
            79517837249154720L,
            84865837177046672L,
            231795780153839200L,
            261403443762102496L,
            261227543385936096L,
            331014572880167072L,
            691679022738239072L,
            672327617821470432L,
            672543117402894048L,
            0L,
        };

        // Index n maps to gray level n * 0x111111, so nibble 0 is black and nibble 15 is white.
        int[] colors =
        {
            0x000000, 0x111111, 0x222222, 0x333333, 0x444444, 0x555555, 0x666666, 0x777777,
            0x888888, 0x999999, 0xaaaaaa, 0xbbbbbb, 0xcccccc, 0xdddddd, 0xeeeeee, 0xffffff,
        };

        int[][] palette = new int[rows.length][16];

        for (int i = 0; i < rows.length; i++)
        {
            long raw = rows[i];
            // Walking j downward while shifting right by four puts the lowest nibble in column 15
            // and the highest in column 0.
            for (int j = 15; j >= 0; j--)
            {
                int value = (int) (raw & 0xf);
                palette[i][j] = colors[value];
                raw >>= 4;
            }
        }

        return palette;
    }

    /**
     * Redraws one off-screen image until five seconds pass or ctxt.stop is set, and returns at
     * once if createImage yields null.
     */
    public static void showSplash(ng ctxt)
    {
        String counter;

        Component display = ctxt.a.getCmp();
        Image img = display.createImage(display.getSize().width, display.getSize().height);

        if (img == null) {
            return;
        }

        Graphics g = img.getGraphics();
        long startTime = System.currentTimeMillis();

        long timer = startTime + 5000;

        do
        {
            long now = System.currentTimeMillis();
            long rem = timer - now;

            if (rem <= 0 || ctxt.stop) {
                return;
            }

            // Rounds the time left up to whole seconds: 4300 ms gives 4 + 1 = 5 and 1 ms gives 1;
            // 0 is never shown because rem <= 0 exits first.
            counter = (rem / 1000 + 1) + "";

            g.setColor(Color.white);
            g.fillRect(0, 0, ctxt.w, ctxt.h);

            String msg = xorDecode("");

            Font font = new Font(xorDecode(""), Font.BOLD, 16);

            g.setFont(font);

            FontMetrics metrics = Toolkit.getDefaultToolkit().getFontMetrics(font);

            int textHeight = metrics.getDescent() + metrics.getAscent();
            int textWidth  = metrics.stringWidth(msg);
            // The box is two text lines tall, for the message and the counter, plus the font's
            // leading between them.
            int tinyH = (textHeight * 2) + metrics.getLeading();

            int tinyX = (ctxt.w - textWidth) / 2;
            int tinyY = (ctxt.h - tinyH    ) / 2;

            Rectangle r = new Rectangle(tinyX, tinyY, textWidth, tinyH);

            g.setColor(Color.lightGray);
            // The filled box and its border extend 10 px beyond the text rectangle on every side.
            g.fillRect(r.x - 10, r.y - 10, r.width + 20, r.height + 20);

            g.setColor(Color.black);
            g.drawRect(r.x - 10, r.y - 10, r.width + 20, r.height + 20);
            g.drawString(msg, r.x, r.y + metrics.getAscent());
            // The counter is centered using the width of '8' as the width of one digit.
            g.drawString(counter, (ctxt.w - metrics.charWidth('8')) / 2, r.y + textHeight + metrics.getAscent());

            ctxt.a.show(img);
            ctxt.sleep(50);
        } while (true);
    }
}
