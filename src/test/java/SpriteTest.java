/*
 * Checks `Sprite` against hand-built sprite blobs in the headless runtime. It covers loading into
 * its tables, including narrow and wide part coordinates, a packed PNG with palette chunks, and a
 * truncated blob that must report an error. It also covers pixel decoding in seven compression
 * modes with flips, image building per palette or shared, and drawing of frames, parts and tags.
 * Geometry and timing queries and `release` are tested last. `Blob` assembles bytes, `sprite()`,
 * `pixels()` and `packed()` build the fixtures, and `canvas`, `rgb` and `samples` read back
 * painted colours.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest
{

    /**
     * Full channels read back as 0xF8, which is what the assertions expect from the fixture
     * palettes.
     */
    static final int RED = 0xF80000, GREEN = 0x00F800, BLUE = 0x0000F8, WHITE = 0xF8F8F8;

    @BeforeClass
    public static void startRuntime() throws InterruptedException
    {
        HeadlessRuntime.start();
    }

    // Little-endian .BSPRITE bytes: b() writes bytes, s() 16-bit values
    static final class Blob
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Blob b(int... values)
        {
            for (int v : values)
            {
                // `write(int)` keeps only the low 8 bits, so -1 becomes 0xFF and 200 is stored as
                // the byte -56.
                out.write(v);
            }
            return this;
        }

        Blob b(byte[] data)
        {
            out.write(data, 0, data.length);
            return this;
        }

        Blob s(int... values)
        {
            for (int v : values)
            {
                // Low byte first: 0x0103 writes 0x03 then 0x01, and -3 writes 0xFD then 0xFF.
                b(v, v >> 8);
            }
            return this;
        }
    }

    /**
     * Four frames: f0 2x2 {red, green; blue, clear} at offset (1, 2), then 1x1 green, blue and
     * white. Part p0 draws f0 at (-1, 2), p1 f1 at (-3, 0), p2 nests C0 at (3, 3); C0 holds p0
     * and p1, C1 holds p2. Tag 0 places C0 at (2, 3) with id 7, tag 1 places C1 at (-1, 0)
     * flipped with id 9. Sixteen animation frames; frame 1 uses tag 1, the others tag 0. Two
     * palettes, the second with red and green swapped; wide parts use original coordinates.
     */
    static byte[] sprite(boolean wide)
    {
        // `wide` adds 0x400 to the second value and, in the loop below, makes each part's x and y
        // two bytes instead of one.
        Blob d = new Blob().s(991).s(0x0103 | (wide ? 0x400 : 0), 0x0101)
                .s(4).b(1, 2, 2, 2, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1)
                .s(3);
        // Four values per part: frame, x, y and a last byte. Only x and y change width between the
        // layouts.
        int[] parts = { 0, -1, 2, 0, 1, -3, 0, 0, 0, 3, 3, 0x10 };
        for (int i = 0; i < parts.length; i += 4)
        {
            d.b(parts[i]);
            if (wide)
            {
                d.s(parts[i + 1], parts[i + 2]);
            }
            else
            {
                d.b(parts[i + 1], parts[i + 2]);
            }
            d.b(parts[i + 3]);
        }
        d.s(3).b(-1, -2, 3, 4, 0, 0, 1, 1, 2, 1, 4, 5)
                .s(2).b(2, 0).s(0).b(2).b(1, 0).s(2).b(1)
                .b(-1, -2, 5, 6, 0, 1, 2, 3)
                .s(2).b(0, 7, 2, 3, 0, 1, 9, -1, 0, 1)
                .s(16).b(5, 0).s(0).b(200, 0).s(1);
        // The fourteen remaining animation frames are written identically, so only frames 0 and 1
        // differ.
        for (int i = 2; i < 16; i++)
        {
            d.b(1, 0).s(0);
        }
        d.s(0x5515).b(2, 5).s(0x7C1F, 0xFC00, 0x83E0, 0x801F, 0xFFFF, 0x7C1F, 0x83E0, 0xFC00, 0x801F, 0xFFFF)
                .s(0x5602).s(4).b(1, 2, 3, 0).s(1).b(2).s(1).b(3).s(1).b(4);
        return d.out.toByteArray();
    }

    static Sprite load(byte[] data)
    {
        Sprite sprite = new Sprite();
        sprite.load(data, 0);
        return sprite;
    }

    // One w x h frame over four colours, colour i being 0x8000 | i (blue i << 3)
    static Sprite pixels(int compression, int w, int h, int... data)
    {
        // A single-frame fixture with a four-entry palette; the compression value, the data length
        // and the raw bytes follow.
        Blob d = new Blob().s(991).s(0x0001, 0x0100).s(1).b(w, h).s(0x5515).b(1, 4).s(0x8000, 0x8001, 0x8002, 0x8003);
        return load(d.s(compression).s(data.length).b(data).out.toByteArray());
    }

    static int[] indices(int[] argb, int n)
    {
        int[] r = new int[n];
        for (int i = 0; i < n; i++)
        {
            // The low byte is blue, so shifting it right by three recovers the index; 0x18 gives
            // 3.
            r[i] = (argb[i] & 0xff) >> 3;
        }
        return r;
    }

    // A black 20x20 mutable image
    static Image canvas()
    {
        Image image = Image.createImage(20, 20);
        // A new `Graphics` draws in black, so this fill makes every pixel black before drawing.
        image.getGraphics().fillRect(0, 0, 20, 20);
        return image;
    }

    static int rgb(Image image, int x, int y)
    {
        return samples(image, x, y)[0];
    }

    // RGB of the pixels at the given x, y pairs
    static int[] samples(Image image, int... xy)
    {
        int[] c = new int[xy.length / 2];
        for (int i = 0; i < c.length; i++)
        {
            // Copies the single pixel at (x, y) into slot `i`, with a scan length of 1.
            image.getRGB(c, i, 1, xy[2 * i], xy[2 * i + 1], 1, 1);
            // Alpha is dropped so the results compare against RGB constants.
            c[i] &= 0xFFFFFF;
        }
        return c;
    }

    // A PNG chunk: big-endian length, type, data and CRC
    static byte[] chunk(String type, byte[] data)
    {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes());
        crc.update(data);
        long c = crc.getValue();
        int n = data.length;
        Blob d = new Blob().b(n >>> 24, n >>> 16, n >>> 8, n).b(type.getBytes()).b(data);
        // The CRC is written big-endian like the length, and `write` keeps the low byte of each
        // shift.
        return d.b((int) (c >>> 24), (int) (c >>> 16), (int) (c >>> 8), (int) c).out.toByteArray();
    }

    /**
     * A packed 2x1 indexed PNG, pixels {0, 1}, cut into frame f0 at (0, 0) and f1 at (1, 0).
     * Palette 0 holds opaque red and green, palette 1 opaque blue and a clear white.
     */
    static byte[] packed()
    {
        Deflater deflater = new Deflater();
        // One scanline: filter byte 0, then indices 0 and 1 at the bit depth of 8 set in IHDR.
        deflater.setInput(new byte[] { 0, 0, 1 });
        deflater.finish();
        byte[] idat = new byte[64];
        // Trimmed to the number of bytes `deflate` actually produced.
        idat = Arrays.copyOf(idat, deflater.deflate(idat));
        Blob png = new Blob().b(0x89, 'P', 'N', 'G', 13, 10, 26, 10)
                .b(chunk("IHDR", new byte[] { 0, 0, 0, 2, 0, 0, 0, 1, 8, 3, 0, 0, 0 }))
                .b(chunk("PLTE", new byte[6])).b(chunk("tRNS", new byte[2]))
                .b(chunk("IDAT", idat)).b(chunk("IEND", new byte[0]));
        Blob d = new Blob().s(991).s(0x0003, 0x2000).s(2).b(0, 0, 1, 1, 1, 0, 1, 1)
                .s(png.out.size()).b(png.out.toByteArray()).b(2, 2);
        byte[][] chunks = { { -8, 0, 0, 0, -8, 0 }, { -1, -1 }, { 0, 0, -8, -8, -8, -8 }, { -1, 0 } };
        for (int i = 0; i < 4; i++)
        {
            byte[] c = chunk(i % 2 == 0 ? "PLTE" : "tRNS", chunks[i]);
            // Skips the chunk's 4-byte length and 4-byte type, keeping the data and CRC; a 6-byte
            // PLTE leaves 10 bytes.
            d.b(Arrays.copyOfRange(c, 8, c.length));
        }
        return d.out.toByteArray();
    }

    @Test
    public void loadFillsTheTablesAndReportsATruncatedBlob() throws Exception
    {
        for (boolean wide : new boolean[] { false, true })
        {
            // Both coordinate layouts must load into the same tables.
            Sprite s = load(sprite(wide));
            assertEquals(4, s.numFrames);
            assertArrayEquals(new byte[] { 1, 0, 0, 0 }, s.offsetX);
            assertArrayEquals(new byte[] { 2, 1, 1, 1 }, s.sizeY);
            assertArrayEquals(new short[] { 0, -1, 2, 0, 1, -3, 0, 0, 0, 3, 3, 0x10 }, s.partInfo);
            assertArrayEquals(new byte[] { -1, -2, 3, 4, 0, 0, 1, 1, 2, 1, 4, 5 }, s.partData);
            assertArrayEquals(new byte[] { 2, 1 }, s.partCount);
            assertArrayEquals(new short[] { 0, 2 }, s.partStart);
            assertArrayEquals(new short[] { 0, 2, 3 }, s.partOffset);
            assertArrayEquals(new byte[] { -1, -2, 5, 6, 0, 1, 2, 3 }, s.frameRect);
            assertArrayEquals(new byte[] { 0, 7, 2, 3, 0, 1, 9, -1, 0, 1 }, s.tags);
            assertEquals(16, s.frameTime.length);
            assertEquals((byte) 200, s.frameTime[1]);
            assertEquals(1, s.frameStart[1]);
            // Entry 0 loads with zero alpha and equals `transparentColor`, while the other entries
            // are opaque.
            assertEquals(0x00F800F8, s.palette[0][0]);
            assertEquals(0xFF000000 | RED, s.palette[0][1]);
            assertEquals(0xFF000000 | GREEN, s.palette[1][1]);
            assertEquals(0xFF000000 | WHITE, s.palette[1][4]);
            assertTrue(s.hasAlpha);
            assertEquals(0xF800F8, s.transparentColor);
            assertEquals(0x5602, s.compression);
            assertArrayEquals(new int[] { 0, 4, 5, 6 }, s.pixelOffsets);
            assertArrayEquals(new byte[] { 1, 2, 3, 0, 2, 3, 4 }, s.pixelData);
        }

        byte[] blob = packed();
        Sprite image = load(blob);
        // Pixel data starts at byte 18: 2 + 4 + 2 bytes of header, 8 frame bytes and the 2-byte
        // length, so the whole PNG is kept as pixel data.
        int end = 18 + image.pixelData.length;
        assertArrayEquals(Arrays.copyOfRange(blob, 18, end), image.pixelData);
        assertEquals(2, image.paletteCount);
        assertEquals(2, image.paletteSize);
        // The two count bytes after the PNG are skipped; everything after them is kept as
        // `paletteChunks`.
        assertArrayEquals(Arrays.copyOfRange(blob, end + 2, blob.length), image.paletteChunks);

        // Cut to 40 bytes, `load` fails and reports through `ErrorReporter` with the context
        // string checked below.
        load(Arrays.copyOf(sprite(false), 40));
        Field message = ErrorReporter.class.getDeclaredField("message");
        message.setAccessible(true);
        assertEquals("ASprite.Load()", message.get(null));
    }

    @Test
    public void decodePixelsInEachCompressionWithFlips()
    {
        // Each row holds a compression value and then the data for a 3 x 2 frame; the expected
        // indices run row by row.
        int[][] data = {
            { 25840, 9, 2, 7 },
            { 10225, 0x83, 2, 1, 0x82, 3 },
            { 22258, 0x82, 1, 2, 3, 3, 1, 0 },
            { 0x1600, 0x12, 0x30, 0x21 },
            { 0x400, 0x6C, 0xD0 },
            { 0x200, 0xB4 },
            { 0x5602, 3, 2, 1, 0, 1, 2 } };
        int[][] expected = {
            { 1, 1, 1, 2, 3, 3 },
            { 2, 2, 2, 1, 3, 3 },
            { 1, 2, 3, 3, 3, 0 },
            { 1, 2, 3, 0, 2, 1 },
            { 1, 2, 3, 0, 3, 1 },
            { 1, 0, 1, 1, 0, 1 },
            { 3, 2, 1, 0, 1, 2 } };
        Sprite[] s = new Sprite[data.length];
        for (int i = 0; i < data.length; i++)
        {
            s[i] = pixels(data[i][0], 3, 2, Arrays.copyOfRange(data[i], 1, data[i].length));
            assertArrayEquals("compression " + data[i][0], expected[i], indices(s[i].decodePixels(0, 0), 6));
        }
        // Flip 1 reverses each row of {3, 2, 1; 0, 1, 2} into {1, 2, 3; 2, 1, 0}.
        assertArrayEquals(new int[] { 1, 2, 3, 2, 1, 0 }, indices(s[6].decodePixels(0, 1), 6));
        // Flip 2 swaps the rows, giving {0, 1, 2; 3, 2, 1}.
        assertArrayEquals(new int[] { 0, 1, 2, 3, 2, 1 }, indices(s[6].decodePixels(0, 2), 6));
        // A 160 x 160 frame with no pixel bytes decodes to null.
        assertNull(pixels(0x5602, 160, 160).decodePixels(0, 0));
        // Only the first six entries are compared, since the simple decoder's array can be longer.
        assertArrayEquals(expected[2], Arrays.copyOf(s[2].decodePixelsSimple(0, 0), 6));
    }

    @Test
    public void buildImagesPerPaletteSharedAndPacked()
    {
        Sprite s = load(sprite(false));
        s.buildImages(0, 0, -1, -1);
        assertEquals(RED, rgb(s.img[0][0], 0, 0));
        assertEquals(WHITE, rgb(s.img[0][3], 0, 0));
        // With these arguments, palette 1 gets only frame 0 built, and `currentPalette` stays at
        // 0.
        s.buildImages(1, 0, 0, -1);
        assertEquals(GREEN, rgb(s.img[1][0], 0, 0));
        assertNull(s.img[1][1]);
        assertEquals(0, s.currentPalette);
        // With the last argument 0, palette 1 reuses the very same `Image` objects as palette 0.
        s.buildImages(1, 0, -1, 0);
        for (int i = 0; i < 4; i++)
        {
            assertSame(s.img[0][i], s.img[1][i]);
        }

        Sprite p = load(packed());
        p.buildImages(1, 0, -1, -1);
        assertEquals(BLUE, rgb(p.img[1][0], 0, 0));
        int[] clear = new int[1];
        p.img[1][0].getRGB(clear, 0, 1, 1, 0, 1, 1);
        // The second pixel of palette 1 is the clear white, so its alpha must be zero.
        assertEquals(0, clear[0] >>> 24);
        p.buildImages(0, 0, -1, -1);
        Image c = canvas();
        // After switching back to palette 0, frame 1 of the packed image draws green.
        p.drawFrameAt(c.getGraphics(), 1, 5, 5, 0);
        assertEquals(GREEN, rgb(c, 5, 5));
    }

    @Test
    public void drawFramesPartsAndTags()
    {
        Sprite s = load(sprite(false));
        s.buildImages(0, 0, -1, -1);
        Image c = canvas();
        Graphics g = c.getGraphics();
        for (int flip = 0; flip < 4; flip++)
        {
            // The flips land 4 px apart. Flip 1 mirrors f0 into {green, red; clear, blue}, flip 2
            // into {blue, clear; red, green}, and flip 3 into {clear, blue; green, red}; the
            // samples check one or two pixels of each.
            s.drawFrameAt(g, 0, flip * 4, 0, flip);
        }
        // f0 is {red, green; blue, clear}
        assertArrayEquals(new int[] { RED, GREEN, 0, GREEN, BLUE, BLUE, GREEN, BLUE, RED },
                samples(c, 0, 0, 1, 0, 1, 1, 4, 0, 5, 1, 8, 0, 9, 1, 13, 0, 13, 1));

        Sprite u = load(sprite(false));
        c = canvas();
        g = c.getGraphics();
        // With flip 3 at (-1, -1), only the red corner falls on the image, at (0, 0).
        u.drawFrameAt(g, 0, -1, -1, 3);
        u.tintEnabled = true;
        u.alphaValue = 0x80;
        u.drawFrameAt(g, 0, 10, 10, 0);
        assertArrayEquals(new int[] { RED, 0, 0, 0xC53840, 0x17E640 }, samples(c, 0, 0, 1, 0, 0, 1, 10, 10, 11, 10));
        // The tint is made in the decode buffer: alphaValue is its alpha, the clear colour stays
        assertEquals(0x80C53840, Sprite.temp[0]);
        assertEquals(0x00F800F8, Sprite.temp[3]);

        c = canvas();
        g = c.getGraphics();
        // Frame 1 goes through its tag and nested parts, so the colours land away from the origin
        // (0, 10).
        s.drawFrame(g, 1, 0, 10, 0, 0, 0, 0);
        assertArrayEquals(new int[] { GREEN, RED, BLUE, GREEN }, samples(c, 5, 5, 6, 5, 6, 6, 8, 3));

        // With `useAltFrames` set, `drawPart`, `drawPartOffset2` and `drawPartOffset3` draw green,
        // blue and white. Once it is cleared, `drawPart` draws red, f0's first pixel.
        GameWorld.useAltFrames = true;
        s.drawPart(g, 0, 0, 2, 10, 0, 0, 0);
        s.drawPartOffset2(g, 0, 0, 6, 10, 0, 0, 0);
        s.drawPartOffset3(g, 0, 0, 10, 10, 0, 0, 0);
        GameWorld.useAltFrames = false;
        s.drawPart(g, 0, 0, 14, 10, 0, 0, 0);
        assertArrayEquals(new int[] { GREEN, BLUE, WHITE, RED }, samples(c, 1, 12, 5, 12, 9, 12, 13, 12));

        // `lastTag` changes only when `stateFlags[4]` is 1 and the animation frame is 15, giving
        // {-5, 3, -5}.
        Sprite.lastTag = -5;
        GameWorld.stateFlags[4] = 1;
        s.drawFrame(g, 1, 0, 0, 0, 0, 0, 0);
        int notFifteen = Sprite.lastTag;
        s.drawFrame(g, 15, 0, 0, 0, 0, 0, 0);
        int fifteen = Sprite.lastTag;
        GameWorld.stateFlags[4] = 0;
        Sprite.lastTag = -5;
        s.drawFrame(g, 15, 0, 0, 0, 0, 0, 0);
        assertArrayEquals(new int[] { -5, 3, -5 }, new int[] { notFifteen, fifteen, Sprite.lastTag });
    }

    @Test
    public void geometryAndTiming()
    {
        Sprite s = load(sprite(false));
        Sprite w = load(sprite(true));
        assertEquals(200, s.getDelay(1));
        assertEquals(9, s.getFrameTag(1, 0));
        assertEquals(-3, w.getPartX(0, 1));
        assertEquals(2, w.getPartY(0, 0));
        assertEquals(2, s.getPartWidth(0, 0));
        assertEquals(1, s.getPartHeight(0, 1));

        // Frame 256 is reached through flag bits 0xc0
        Blob d = new Blob().s(991).s(0x0101, 0).s(257);
        for (int i = 0; i < 256; i++)
        {
            d.b(1, 1);
        }
        // All 256 earlier frames are 1 x 1, so a width of 7 can only come from frame 256.
        Sprite high = load(d.b(7, 9).s(1).b(0, 0, 0, 0x40).s(0).s(1).b(1, 0).s(0).b(1, 0, 0, 0, 0).out.toByteArray());
        assertEquals(7, high.getPartWidth(0, 0));
        assertEquals(9, high.getPartHeight(0, 0));

        int[] r = new int[4];
        s.getPartBounds(r, 0, 0, 0, 0, 0);
        assertArrayEquals(new int[] { -1, -2, 2, 2 }, r);
        s.getPartBounds(r, 0, 0, 3, 10, 0);
        assertArrayEquals(new int[] { -12, -2, -9, 2 }, r);
        s.getPartBounds(r, 1, 1, 0, 0, 0);
        // This query yields all zeros.
        assertArrayEquals(new int[4], r);
        w.getPartBounds(r, 0, -1, 0, 0, 0);
        assertArrayEquals(new int[] { -3, 0, 1, 4 }, r);
        w.getPartBounds(r, 0, -1, 1, 0, 0);
        assertArrayEquals(new int[] { -1, 0, 3, 4 }, r);
        s.getPartBounds(r, 0, -1, 0, 1, 1);
        assertArrayEquals(new int[] { -2, -3, 3, 3 }, r);
        s.getPartRect(r, 1, 0);
        assertArrayEquals(new int[] { -1, -2, 4, 4 }, r);
        s.getFrameRect(r, 0, 0, -1, 1, 0, 0);
        assertArrayEquals(new int[] { -3, 1, 2, 7 }, r);
        s.getBaseRect(r, 0, 0);
        assertArrayEquals(new int[] { 0, 0, 2, 2 }, r);
    }

    @Test
    public void releaseKeepsCachedImages()
    {
        Sprite s = load(sprite(false));
        s.buildImages(0, 0, -1, -1);
        s.release();
        // After `release`, decoding returns null, yet the images already built still draw red.
        assertNull(s.decodePixels(0, 0));
        Image c = canvas();
        s.drawFrameAt(c.getGraphics(), 0, 0, 0, 0);
        assertEquals(RED, rgb(c, 0, 0));
    }

}
