/*
 * Draws text from bitmap font strips and rewrites palettes of PNG images held in memory. An
 * instance's loadFonts must run before any static drawing or measuring, because it fills the
 * shared static glyph images, character maps, widths and offsets that drawString, measureWidth and
 * wrapText index by font number; for fonts other than 0, each non-alphanumeric character comes
 * from font + 1. Palette edits find the PNG PLTE chunk, change its bytes, recompute that chunk's
 * CRC-32 with a lazily built table, and only then hand the bytes to Image.createImage. Small
 * helpers draw arrows, bordered panels, red gradients and blended colors.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont
{
    /**
     * The index in this array is the font number, and each name is the base of both a .png strip
     * and a .bmf metrics resource.
     */
    private static final String[] fontNames     = {"title", "small", "small_sp"};
    /**
     * Slots 0 to 2 hold the strips as loaded, and slots 4 and 5 hold recolored copies of fonts 1
     * and 2, which an imageOffset of 3 selects.
     */
    private static Image[]        glyphImages;
    /**
     * The position of a character in its font's string is its glyph index into charWidths and
     * charOffsets.
     */
    private static String[]       charMaps;
    /**
     * Holds the leading boolean of each metrics file, one per font.
     */
    private Boolean[]             fontFlags;
    /**
     * Pixel width of each glyph, read from the metrics file.
     */
    private static byte[][]       charWidths;
    /**
     * X position of each glyph in its strip, as the running sum of the widths before it.
     */
    private static short[][]      charOffsets;

    /**
     * Filled by initCrcTable the first time updateCrc runs.
     */
    private static long[]         crcTable     = new long[256];
    private static boolean        crcTableReady = false;
    /**
     * Slot 0 is the last input to sanitizeText and slot 1 its result.
     */
    private static String[]       sanitizedCache = new String[2];
    /**
     * Scratch space for wrapText, allocated anew on each call; a text needing more than 128 lines
     * throws inside wrapText and gets null back.
     */
    private static String[]       splitBuffer;

    /**
     * Draws one line from left to right; align 1 centers the text within width starting at x,
     * align 8 makes it end at x, and any other value starts it at x. Any exception is swallowed,
     * so drawing just stops.
     */
    public static final void drawString(Graphics graphics, String text, int x, int y, int width, int align, int font, int imageOffset)
    {
        // Only font 0 text has its accented capitals and ! and ? marks replaced before drawing.
        if (font == 0)
        {
            text = sanitizeText(text);
        }

        int penX = 0;
        int glyphIndex = 0;
        // Every glyph is drawn one pixel below the given y.
        y++;

        try
        {
            if (align == 1 || align == 8)
            {
                int textWidth = measureWidth(text, font);
                // With width 100 and a text 30 wide, align 1 gives an offset of 50 - 15 = 35, and
                // align 8 gives -30.
                penX = align == 1 ? width / 2 - textWidth / 2 : (align == 8 ? -textWidth : penX);
                x += penX;
                penX = 0;
            }

            for (int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);
                int targetFont = font;

                // Symbols come from the companion font that follows the selected one
                if (isSymbol(c) && font != 0)
                {
                    targetFont = font + 1;
                }

                // A result of -1 means the character is absent, and it is then skipped without
                // moving the pen.
                glyphIndex = charMaps[targetFont].indexOf(c);

                // Space and the non-breaking space (160) advance 4 pixels without drawing, before
                // any glyph lookup.
                if (c == ' ' || c == 160)
                {
                    penX += 4;
                }
                else if (glyphIndex >= 0)
                {
                    // Copies the glyph's slice of the strip at its full height with no transform,
                    // anchored top-left (20).
                    graphics.drawRegion(glyphImages[targetFont + imageOffset], charOffsets[targetFont][glyphIndex], 0,
                        charWidths[targetFont][glyphIndex], glyphImages[targetFont + imageOffset].getHeight(), 0, x + penX, y, 20);
                    // Fonts other than 0 leave one pixel between glyphs, which measureWidth counts
                    // the same way.
                    penX += charWidths[targetFont][glyphIndex] + (font == 0 ? 0 : 1);
                }
            }
        }
        catch (Exception e)
        {}
    }

    // Strips accents and punctuation; the last input and result are cached
    public static String sanitizeText(String text)
    {
        // A repeat of the previous input returns the cached result without rebuilding it.
        if (sanitizedCache[0] != null && sanitizedCache[0].equals(text))
        {
            return sanitizedCache[1];
        }

        sanitizedCache[0] = text;

        // Each replacement swaps one character for one, so the result has the same length as the
        // input.
        String result = text.replace('È', 'E').replace('É', 'E').replace('Ù', 'U').replace('À', 'A').replace('Ü', 'U').replace('Ú', 'U').replace('Ö', 'O').replace('Ó', 'O').replace('Á', 'A').replace('!', ' ').replace('¡', ' ')
            .replace('?', ' ').replace('¿', ' ');
        sanitizedCache[1] = result;
        return result;
    }

    /**
     * A text exactly as wide as the space from x to right counts as too wide.
     */
    private static final boolean exceedsWidth(String text, int x, int right, int font)
    {
        if (measureWidth(text, font) >= right - x)
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the number of lines drawn; a text that does not fit is wrapped to width - x and each
     * further line is drawn lineHeight lower, all with the same x and alignment.
     */
    public static final int drawWrappedString(Graphics graphics, String text, int x, int y, int width, int align, int font, int imageOffset, int lineHeight)
    {
        int lines = 1;

        if (exceedsWidth(text, x, width, font))
        {
            String[] wrapped = wrapText(text, width - x, font);
            for (int i = 0; i < wrapped.length; i++)
            {
                drawString(graphics, wrapped[i], x, y + i * lineHeight, width, align, font, imageOffset);
            }
            lines = wrapped.length;
        }
        else
        {
            drawString(graphics, text, x, y, width, align, font, imageOffset);
        }

        return lines;
    }

    /**
     * Images load before metrics, and the first failure silently stops every later step.
     */
    public void loadFonts()
    {
        try
        {
            glyphImages = new Image[6];
            charMaps = new String[3];
            fontFlags = new Boolean[3];
            charWidths = new byte[3][];
            charOffsets = new short[3][];

            glyphImages[0] = Image.createImage("/" + fontNames[0] + ".png");
            glyphImages[1] = Image.createImage("/" + fontNames[1] + ".png");
            glyphImages[2] = Image.createImage("/" + fontNames[2] + ".png");
            // Fonts 1 and 2 are loaded a second time with one palette entry set to the color
            // 9868950 (mode 0).
            glyphImages[4] = loadFontImage(1, 9868950, 0);
            glyphImages[5] = loadFontImage(2, 9868950, 0);

            loadFontMetrics(0);
            loadFontMetrics(1);
            loadFontMetrics(2);
        }
        catch (Exception e)
        {}
    }

    /**
     * Returns the strip of a font with its palette edited: mode 0 writes color into one palette
     * entry, and any other mode lowers the palette bytes by mode. Failures give null.
     */
    private Image loadFontImage(int fontIndex, int color, int mode)
    {
        Image result = null;

        try
        {
            byte[] data = readResource("/" + fontNames[fontIndex] + ".png");
            int offset = 0;

            // Find the start of the PNG palette (PLTE) chunk data
            for (int j = 0; j < data.length; j++)
            {
                // The scan runs to the end, so the last PLTE match wins; j + 4 is the start of the
                // palette data, and the extra 3 skips its first RGB entry.
                if (data[j] == 'P' && data[j + 1] == 'L' && data[j + 2] == 'T' && data[j + 3] == 'E')
                {
                    offset = j + 4 + 3;
                }
            }

            if (mode == 0)
            {
                // The red, green and blue bytes of color fill the entry at offset, the second
                // entry of the palette.
                data[offset] = (byte)(color >> 16 & 255);
                data[offset + 1] = (byte)(color >> 8 & 255);
                data[offset + 2] = (byte)(color & 255);
            }
            else
            {
                // offset - 11 is the chunk's 4-byte length field, which sits just before the PLTE
                // type.
                int length = readBigEndianInt(data, offset - 8 - 3);

                for (int p = offset; p < offset + (length - 3); p++)
                {
                    byte value;

                    if (data[p] > 0)
                    {
                        // Positive bytes are lowered by mode and held at 0 from below.
                        value = (byte)(data[p] - mode);

                        if (value < 0)
                        {
                            value = 0;
                        }
                    }
                    else
                    {
                        value = (byte)(data[p] - mode);

                        if (value < -128)
                        {
                            value += 256;
                        }
                    }

                    data[p] = value;
                }
            }

            // The chunk's stored CRC must match its edited bytes for the PNG to be valid.
            fixChecksum(data, offset - 8 - 3);
            result = Image.createImage(data, 0, data.length);
        }
        catch (Exception e)
        {}

        return result;
    }

    /**
     * Reads a .bmf resource: a boolean, the character map as modified UTF-8, then one width byte
     * per character in map order.
     */
    private void loadFontMetrics(int fontIndex)
    {
        try
        {
            InputStream in = this.getClass().getResourceAsStream("/" + fontNames[fontIndex] + ".bmf");
            DataInputStream dis = new DataInputStream(in);

            fontFlags[fontIndex] = new Boolean(dis.readBoolean());
            charMaps[fontIndex] = dis.readUTF();

            int charCount = charMaps[fontIndex].length();
            charWidths[fontIndex] = new byte[charCount];
            charOffsets[fontIndex] = new short[charCount];
            short offset = 0;

            for (int j = 0; j < charCount; j++)
            {
                charWidths[fontIndex][j] = dis.readByte();
                charOffsets[fontIndex][j] = offset;
                // With widths 5, 3 and 6, the offsets become 0, 5 and 8.
                offset += charWidths[fontIndex][j];
            }

            try
            {
                dis.close();
            }
            catch (IOException e)
            {
            }
        }
        catch (Exception e)
        {}
    }

    /**
     * Measures in font 1.
     */
    public static int textWidth(String text)
    {
        return measureWidth(text, 1);
    }

    /**
     * Sums each glyph's width plus one pixel of spacing for fonts other than 0, with 4 pixels per
     * space. A character missing from its map throws inside the loop, and the width summed before
     * it is returned.
     */
    public static int measureWidth(String text, int font)
    {
        int width = 0;
        char c = 32;

        try
        {
            // A leading [alt] or [scr] tag is not measured.
            if (text.startsWith("[alt]") || text.startsWith("[scr]"))
            {
                text = text.substring(5);
            }

            for (int i = 0; i < text.length(); i++)
            {
                c = text.charAt(i);

                if (c != ' ' && c != 160)
                {
                    // Symbols take their widths from the companion font, as drawString draws them
                    // from there.
                    if (isSymbol(c) && font != 0)
                    {
                        width += charWidths[font + 1][charMaps[font + 1].indexOf(c)] + (font == 0 ? 0 : 1);
                    }
                    else
                    {
                        width += charWidths[font][charMaps[font].indexOf(c)] + (font == 0 ? 0 : 1);
                    }
                }
                else
                {
                    width += 4;
                }
            }

            // Removes the spacing after the last glyph: in font 1, "ab" with widths 5 and 6 gives
            // 5 + 1 + 6 + 1 - 1 = 12. An empty text in font 1 gives -1.
            width -= font == 0 ? 0 : 1;
        }
        catch (Exception e)
        {}

        return width;
    }

    /**
     * Splits on spaces, using newline and $ as forced breaks, and drops the separator at each
     * break; null or empty text gives null, as does any exception. With letters 5 wide, spaces 4
     * wide, font 0 and maxWidth 30, "aa bb cc" becomes "aa bb" and "cc".
     */
    public static final String[] wrapText(String text, int maxWidth, int font)
    {
        String[] lines = null;

        try
        {
            if (text == null || text.equals(""))
            {
                return null;
            }

            int lastSpace = 0;
            int lastBreak = 0;
            int lineCount = 0;
            splitBuffer = new String[128];

            for (int i = 0; i < text.length(); i++)
            {
                char c = text.charAt(i);

                if (c == ' ' || c == '\n' || c == '$')
                {
                    if (c == '\n' || c == '$')
                    {
                        int textWidth = measureWidth(text.substring(lastBreak, i), font);

                        // Before a forced break, a line that is already too wide is first cut at
                        // its last space, if it has one.
                        if (textWidth >= maxWidth && lastSpace > lastBreak)
                        {
                            splitBuffer[lineCount++] = text.substring(lastBreak, lastSpace);
                            lastBreak = lastSpace + 1;
                        }

                        // The segment before the forced break becomes a line of its own, even if
                        // empty.
                        splitBuffer[lineCount++] = text.substring(lastBreak, i);
                        lastBreak = i + 1;
                        // Setting lastSpace to the break keeps it from passing lastBreak until a
                        // later space, so the next line is never cut at a point before its own
                        // start.
                        lastSpace = i;
                    }
                    else
                    {
                        int textWidth = measureWidth(text.substring(lastBreak, i), font);

                        // When the text up to this space is too wide, the line ends at the
                        // previous space on it, if any, and this space becomes the next break
                        // point.
                        if (textWidth >= maxWidth && lastSpace > lastBreak)
                        {
                            splitBuffer[lineCount++] = text.substring(lastBreak, lastSpace);
                            lastBreak = lastSpace + 1;
                            lastSpace = i;
                        }
                        else
                        {
                            lastSpace = i;
                        }
                    }
                }
            }

            // The last character is left out of this measure, so a tail that is too wide by one
            // glyph can stay on one line; a word with no space before it on its line stays whole.
            int remaining = lastBreak < text.length() ? measureWidth(text.substring(lastBreak, text.length() - 1), font) : 0;

            if (remaining >= maxWidth && lastSpace > lastBreak)
            {
                splitBuffer[lineCount++] = text.substring(lastBreak, lastSpace);
                lastBreak = lastSpace + 1;
            }

            // Whatever follows the last break becomes the final line, and the lines are copied to
            // an array of exact length.
            splitBuffer[lineCount++] = text.substring(lastBreak);
            lines = new String[lineCount];
            System.arraycopy(splitBuffer, 0, lines, 0, lines.length);
        }
        catch (Exception e)
        {}

        return lines;
    }

    /**
     * Joins the non-empty elements with newlines and wraps the whole again; an empty last element
     * leaves a trailing newline, which wrapText turns into a final empty line.
     */
    public static final String[] wrapLines(String[] lines, int maxWidth, int font)
    {
        String joined = "";

        for (int i = 0; i < lines.length; i++)
        {
            if (!lines[i].equals(""))
            {
                joined = joined + lines[i] + (i == lines.length - 1 ? "" : "\n");
            }
        }

        return wrapText(joined, maxWidth, font);
    }

    /**
     * Gives the line count drawWrappedString would return for the same arguments, without drawing.
     */
    public static final int countLines(String text, int x, int width, int font)
    {
        if (exceedsWidth(text, x, width, font))
        {
            return wrapText(text, width - x, font).length;
        }
        return 1;
    }

    /**
     * Any character that is not an ASCII digit or letter counts, including spaces and accented
     * letters.
     */
    private static boolean isSymbol(char c)
    {
        if ((c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z'))
        {
            return true;
        }
        return false;
    }

    /**
     * Reads a PNG resource and tints it; a failure anywhere gives null.
     */
    public Image loadImage(String path, int r, int g, int b, boolean grayscale)
    {
        Image result = null;

        try
        {
            result = tintImage(readResource(path), r, g, b, grayscale);
        }
        catch (Exception e)
        {}

        return result;
    }

    /**
     * Edits each palette entry after the first: grayscale first sets all three channels to their
     * average, then r, g and b are added with each channel clamped to 0 to 255. For example (200,
     * 100, 30) in grayscale becomes 110 in each channel, and r of 100 then makes red 210.
     */
    public Image tintImage(byte[] data, int r, int g, int b, boolean grayscale)
    {
        Image result = null;

        try
        {
            int offset = 0;

            // Find the start of the PNG palette (PLTE) chunk data
            for (int j = 0; j < data.length; j++)
            {
                if (data[j] == 'P' && data[j + 1] == 'L' && data[j + 2] == 'T' && data[j + 3] == 'E')
                {
                    offset = j + 4 + 3;
                }
            }

            int length = readBigEndianInt(data, offset - 8 - 3);
            // All-zero offsets skip the tint, but negative offsets darken.
            boolean apply = r != 0 || g != 0 || b != 0;

            // Steps one RGB entry at a time over the length - 3 bytes after the first entry.
            for (int p = offset; p < offset + (length - 3); p += 3)
            {
                if (grayscale)
                {
                    byte gray = (byte)(((data[p] & 255) + (data[p + 1] & 255) + (data[p + 2] & 255)) / 3);
                    data[p] = gray;
                    data[p + 1] = gray;
                    data[p + 2] = gray;
                }

                if (apply)
                {
                    data[p] = clampToByte((data[p] & 255) + r);
                    data[p + 1] = clampToByte((data[p + 1] & 255) + g);
                    data[p + 2] = clampToByte((data[p + 2] & 255) + b);
                }
            }

            fixChecksum(data, offset - 8 - 3);
            result = Image.createImage(data, 0, data.length);
        }
        catch (Exception e)
        {}

        return result;
    }

    /**
     * Loads a PNG and overwrites part of it from a palette file: byte 0 gives the start position
     * in the image, byte 1 the color count, and the rest are copied over colorCount * 3 + 4 bytes
     * from that position. No CRC is recomputed here, so those bytes are written exactly as given.
     */
    public byte[] loadPaletteData(String path, String palettePath)
    {
        byte[] data = readResource(path);
        byte[] palette = null;
        DataInputStream dis = null;

        try
        {
            dis = new DataInputStream(this.getClass().getResourceAsStream(palettePath));
            // The buffer is sized by available(), and a single read fills it.
            palette = new byte[dis.available()];
            dis.read(palette);

            int start = palette[0] & 255;
            int colorCount = palette[1] & 255;
            int source = 2;

            for (int i = start; i < start + colorCount * 3 + 4; i++)
            {
                data[i] = palette[source++];
            }
        }
        catch (Exception e)
        {
            logError("getImageWithPalette: " + e);
        }

        if (dis != null)
        {
            try
            {
                dis.close();
            }
            catch (IOException e)
            {
                logError("getImageWithPalette - close stream: " + e);
            }
        }

        // The image bytes are returned even when patching failed, unpatched or partly patched.
        return data;
    }

    /**
     * Reads a whole resource in 256-byte pieces until read returns 0 or less; a missing resource
     * or a read error gives null.
     */
    private final byte[] readResource(String path)
    {
        byte[] result = null;
        byte[] buffer = new byte[256];

        try
        {
            InputStream in = this.getClass().getResourceAsStream(path);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int bytesRead;

            while ((bytesRead = in.read(buffer)) > 0)
            {
                baos.write(buffer, 0, bytesRead);
            }

            in.close();

            result = baos.toByteArray();
        }
        catch (Exception e)
        {}

        return result;
    }

    /**
     * Reads four bytes at offset as one big-endian int, as PNG stores chunk lengths.
     */
    private static final int readBigEndianInt(byte[] data, int offset)
    {
        byte[] bytes = new byte[4];

        for (int i = 0; i < 4; i++)
        {
            bytes[i] = data[offset + i];
        }

        return bigEndianToInt(bytes);
    }

    // Recomputes the CRC of the chunk whose length field starts at offset
    private static final void fixChecksum(byte[] data, int offset)
    {
        try
        {
            byte[] lengthBytes = new byte[4];

            for (int i = 0; i < 4; i++)
            {
                lengthBytes[i] = data[offset + i];
            }

            int entryCount = bigEndianToInt(lengthBytes) / 3;
            byte[] crc = crc32Bytes(data, offset + 4, offset + 8 + entryCount * 3);

            for (int i = 0; i < 4; i++)
            {
                data[offset + 8 + entryCount * 3 + i] = crc[i];
            }
        }
        catch (Exception e)
        {}
    }

    /**
     * Builds the standard reflected CRC-32 table with polynomial 0xEDB88320, one entry per byte
     * value.
     */
    private static final void initCrcTable()
    {
        for (int i = 0; i < 256; i++)
        {
            long value = i;

            for (int j = 0; j < 8; j++)
            {
                if ((value & 1L) != 0L)
                {
                    value = 0xEDB88320L ^ value >> 1;
                }
                else
                {
                    value >>= 1;
                }
            }

            crcTable[i] = value;
        }

        crcTableReady = true;
    }

    /**
     * Runs the table-driven CRC over data from offset up to end, and the value stays within 32
     * bits. Masking with 255 after the XOR discards the sign extension of negative bytes.
     */
    private static final long updateCrc(long crc, byte[] data, int offset, int end)
    {
        long result = crc;

        if (!crcTableReady)
        {
            initCrcTable();
        }

        for (int i = offset; i < end; i++)
        {
            result = crcTable[(int)((result ^ data[i]) & 255L)] ^ result >> 8;
        }

        return result;
    }

    private static final byte[] crc32Bytes(byte[] data, int offset, int end)
    {
        // Starts from all ones and inverts the result, as CRC-32 requires.
        long crc = updateCrc(4294967295L, data, offset, end) ^ 4294967295L;
        byte[] result = new byte[4];

        // The CRC is stored big-endian, most significant byte first.
        result[3] = (byte)crc;
        result[2] = (byte)(crc >> 8);
        result[1] = (byte)(crc >> 16);
        result[0] = (byte)(crc >> 24);

        return result;
    }

    /**
     * Draws a filled triangle that widens by 2 pixels per row or column; direction 0 points up and
     * 1 down, both centered on column x + 3, while 2 points left and 3 right, both centered on row
     * y. For size 4 the rows or columns are 1, 3, 5 and 7 pixels long.
     */
    public static void drawArrow(Graphics graphics, int x, int y, int direction, int size, int color)
    {
        try
        {
            graphics.setColor(color);
            int length = 1;
            int offset = 3;

            if (direction == 0)
            {
                for (int i = 0; i < size; i++)
                {
                    graphics.fillRect(x + offset, y + i, length, 1);
                    length += 2;
                    offset--;
                }
            }
            else if (direction == 1)
            {
                for (int i = size - 1; i >= 0; i--)
                {
                    graphics.fillRect(x + offset, y + i, length, 1);
                    length += 2;
                    offset--;
                }
            }
            else if (direction == 2)
            {
                for (int i = 0; i < size; i++)
                {
                    graphics.fillRect(x + i, y + offset - 3, 1, length);
                    length += 2;
                    offset--;
                }
            }
            else if (direction == 3)
            {
                // Columns run from x + size down to x + 1, so the tip sits at the right.
                for (int i = size; i > 0; i--)
                {
                    graphics.fillRect(x + i, y + offset - 3, 1, length);
                    length += 2;
                    offset--;
                }
            }
        }
        catch (Exception e)
        {}
    }

    /**
     * Fills the inside with color, or with the red symmetric gradient when color is -1, leaving
     * the top and bottom rows for the border.
     */
    public static void drawPanel(Graphics graphics, int x, int y, int width, int height, int color)
    {
        if (color != -1)
        {
            graphics.setColor(color);
            graphics.fillRect(x, y + 1, width, height - 2);
        }
        else
        {
            drawSymmetricGradient(graphics, x, y + 1, width, height - 2);
        }

        // Border shading uses about 15 steps per half; under 30 wide each step is 1 pixel.
        int step = Math.max(1, width / 2 / 15);
        // Both side edges are solid gray 90.
        graphics.setColor(90, 90, 90);
        graphics.fillRect(x, y, 1, height);
        graphics.fillRect(x + width - 1, y, 1, height);
        int intensity = 90;

        // Top and bottom edges brighten by 11 per step up to the middle and darken after it, held
        // between 90 and 255; fifteen steps take 90 to 255.
        for (int i = 1; i < width; i += step)
        {
            if (i + step > width)
            {
                // The last step shrinks so the edge ends exactly at x + width - 1.
                step = width - i;
            }

            if (i < width / 2)
            {
                intensity += 11;
            }
            else
            {
                intensity -= 11;
            }

            if (intensity < 90)
            {
                intensity = 90;
            }

            if (intensity > 255)
            {
                intensity = 255;
            }

            graphics.setColor(intensity, intensity, intensity);
            graphics.fillRect(x + i, y, step, 1);
            graphics.fillRect(x + i, y + height - 1, step, 1);
        }
    }

    /**
     * Paints 2-pixel vertical stripes from x to x + width inclusive, with red rising by 2 per
     * stripe from 42 and capped at 255.
     */
    public static void drawRedGradient(Graphics graphics, int x, int y, int width, int height)
    {
        int step = 2;
        int value = 40;

        for (int i = x; i <= x + width; i += step)
        {
            value += step;

            if (value > 255)
            {
                value = 255;
            }

            graphics.setColor(value, 0, 0);
            graphics.fillRect(i, y, step, height);
        }
    }

    /**
     * Red rises from both outer edges toward the middle, starting at 42 and capped at 255.
     */
    public static void drawSymmetricGradient(Graphics graphics, int x, int y, int width, int height)
    {
        int step = 2;
        int value = 40;

        for (int i = x; i <= x + width / 2; i += step)
        {
            value += step;

            if (value > 255)
            {
                value = 255;
            }

            graphics.setColor(value, 0, 0);
            graphics.fillRect(i, y, step, height);
            // Mirrors each stripe about the middle of x .. x + width.
            graphics.fillRect(2 * x + width - i, y, step, height);
        }
    }

    /**
     * Mixes each channel as (color1 * blend + color2 * (total - blend)) / total and drops alpha.
     * For 0xFF0000 and 0x0000FF with blend 1 of total 4, red is 63 and blue 191. A total of 0
     * throws ArithmeticException.
     */
    public static int blendColor(int color1, int color2, int blend, int total)
    {
        return ((((color1 & 0xFF0000) >> 16) * blend + ((color2 & 0xFF0000) >> 16) * (total - blend)) / total << 16)
            | ((((color1 & 0xFF00) >> 8) * blend + ((color2 & 0xFF00) >> 8) * (total - blend)) / total << 8)
            | ((((color1 & 0xFF) >> 0) * blend + ((color2 & 0xFF) >> 0) * (total - blend)) / total << 0);
    }

    public static final byte clampToByte(int value)
    {
        // Values are clamped to 0 to 255 before the cast, so 200 is stored as the byte -56 and
        // reads back as 200 when masked with 255.
        return (byte)(value > 0 ? (value <= 255 ? value : 255) : 0);
    }

    public static final int bigEndianToInt(byte[] bytes)
    {
        int result = 0;

        for (int i = 0; i < 4; i++)
        {
            // Each byte is masked to unsigned before shifting, so 0, 0, 1, 4 gives 260; a first
            // byte of 128 or more gives a negative result.
            result += (bytes[i] & 255) << (3 - i) * 8;
        }

        return result;
    }

    /**
     * Messages passed here are discarded.
     */
    public static void logError(String message)
    {}
}
