/*
 * Drawing and resource-reading helpers for a MIDP canvas. The graphics helpers take logical
 * coordinates and draw them on a screen turned a quarter turn: screen x is ImageTools.colorDepth
 * minus logical y (and minus the height), and screen y is logical x. A second group decodes
 * little-endian numbers and tagged arrays from the shared resourceStream, counting consumed bytes
 * in byteCount2, and builds per-slot string tables that getSlotString later reads. The calls must
 * come in order: loadSlot clears, opens, seeks, reads and closes before getSlotString can use a
 * slot, and setFillValue must fill fillBuffer before fillPatternRect draws from it.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    static final int screenMode;

    private static boolean paused2;
    private static int anchorX;
    private static byte colorDepth;

    private static String labelText;
    private static String hintText;
    private static String labelB;
    private static StringBuffer logBuffer;

    private static byte[] saveDataA;
    private static byte[] fontData;
    public static byte[] packedData;

    private static int[] levelOffsets;

    /**
     * 绘图上下文
     */
    public static Graphics graphics = null;

    /**
     * drawRgbTransformed and drawRgbClipped compare the target against this reference; only for
     * this target does drawRgbClipped trim the pixel block itself, using screenHeight as the x
     * limit and screenWidth as the y limit.
     */
    private static Graphics bufferGraphics = null;
    private static int screenWidth = 320;
    private static int screenHeight = 240;
    private static Display display;
    private static MIDlet midlet;
    static GameCanvas instance;

    private static Hashtable cache;

    private static Random random;
    /**
     * Shared by readSection and loadSlot; seekToSegment positions it before each read, so only one
     * section can be read from it at a time.
     */
    private static InputStream resourceStream;
    /**
     * Running total: readSection adds byteCount2 to it after every section it reads.
     */
    private static int bytesReadTotal;
    private static short lastShort;
    /**
     * Rows of raw bytes that getStringAt decodes as UTF-8.
     */
    private static byte[][] byteTable;
    /**
     * Per-read byte counter: readUnsignedByte adds one for each byte that is not end of stream,
     * and readFully adds the requested count; readSection resets it to 0 first.
     */
    private static int byteCount2 = 0;
    private static String encoding = "UTF-8";
    /**
     * Slot tables, 32 entries each once loadSlot allocates them: intTableB maps a load index to
     * its slot number or -1, intTableC holds each slot's entry count, intGrid its offsets and
     * byteTableB its string bytes.
     */
    private static int[] intTableB;
    private static byte[][] byteTableB;
    private static int[] intTableC;
    private static int[][] intGrid;
    private static String pendingName;
    private static String pendingValue;
    private static int fillValue;
    /**
     * 256 ints, one 16x16 tile of fillValue, drawn repeatedly by fillPatternRect.
     */
    private static int[] fillBuffer;

    /**
     * Reads one tagged value at segment index; the result is null if readValue fails, and the
     * bytes it consumed still count toward bytesReadTotal.
     */
    private static Object readSection(int index) {
        seekToSegment(index);
        byteCount2 = 0;
        Object result = readValue(resourceStream);
        bytesReadTotal += byteCount2;
        return result;
    }

    /**
     * An index at or past the table's end gives an empty string; a negative index throws inside
     * the try and also gives "". byteTable must be set before the first call.
     */
    static String getStringAt(int index) {
        if (index >= byteTable.length) return "";
        try {
            return new String(byteTable[index], "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static final int getScreenWidth() {
        return GameCanvas.screenWidth;
    }

    static final int getScreenHeight() {
        return GameCanvas.screenHeight;
    }

    /**
     * The value all mirrored helpers subtract from to turn logical y into screen x.
     */
    static final int getLogicalWidth() {
        return ImageTools.colorDepth;
    }

    static final void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    /**
     * Packs three 8-bit channels into 0xRRGGBB, e.g. (255, 128, 0) becomes 0xFF8000; the channels
     * are not masked, so a value above 255 spills into the channel to its left.
     */
    private static void setRgbColor(Graphics g, int r, int gb, int b) {
        g.setColor((r << 16) | (gb << 8) | b);
    }

    private static void setClipInScreen(int x, int y, int w, int h) {
        setClipMirrored(graphics, x, y, w, h);
    }

    /**
     * These four getters read the screen clip back in logical terms: logical x is clipY, logical y
     * is colorDepth - clipX - clipWidth, logical width is clipHeight and logical height is
     * clipWidth; fillPatternRect restores the clip from exactly these values.
     */
    static final int getClipTop(Graphics g) {
        return g.getClipY();
    }

    static final int getClipLeft(Graphics g) {
        return ImageTools.colorDepth - g.getClipX() - g.getClipWidth();
    }

    static final int getClipBottomExtent(Graphics g) {
        return g.getClipHeight();
    }

    static final int getClipWidth(Graphics g) {
        return g.getClipWidth();
    }

    // The mirrored helpers turn logical (x, y, w, h) into the rotated screen
    // rectangle (width - y - h, x, h, w).
    static final void clipRectMirrored(Graphics g, int x, int y, int w, int h) {
        // Example with colorDepth 240: logical (10, 20, 30, 40) becomes screen (180, 10, 40, 30),
        // since 240 - 20 - 40 = 180.
        g.clipRect(ImageTools.colorDepth - y - h, x, h, w);
    }

    static final void setClipMirrored(Graphics g, int x, int y, int w, int h) {
        g.setClip(ImageTools.colorDepth - y - h, x, h, w);
    }

    static final boolean isNotNull(Graphics g) {
        return g != null;
    }

    static final void drawLineMirrored(Graphics g, int x1, int y1, int x2, int y2) {
        // Lines subtract one more than rectangles: a one-pixel line at logical y covers the same
        // screen column as a rectangle of height 1, which is colorDepth - y - 1.
        g.drawLine(ImageTools.colorDepth - y1 - 1, x1, ImageTools.colorDepth - y2 - 1, x2);
    }

    static final void fillRectMirrored(Graphics g, int x, int y, int w, int h) {
        g.fillRect(ImageTools.colorDepth - y - h, x, h, w);
    }

    static final void drawRectMirrored(Graphics g, int x, int y, int w, int h) {
        // Unlike its siblings this flips against screenHeight, so it lines up with the other
        // helpers only while screenHeight equals ImageTools.colorDepth.
        g.drawRect(screenHeight - y - h, x, h, w);
    }

    static final void fillArcMirrored(Graphics g, int x, int y, int w, int h,
                                       int startAngle, int arcAngle) {
        // MIDP measures arcs counterclockwise from three o'clock, so turning the screen a quarter
        // turn moves every start angle back by 90 degrees; a logical start of 0 becomes -90.
        g.fillArc(ImageTools.colorDepth - y - h, x, h, w,
                  startAngle - 90, arcAngle);
    }

    static final void drawArcMirrored(Graphics g, int x, int y, int w, int h,
                                       int startAngle, int arcAngle) {
        g.drawArc(ImageTools.colorDepth - y - h, x, h, w,
                  startAngle - 90, arcAngle);
    }

    /**
     * With mirror set, the whole image goes through drawRegionFlipped with transform 0, which
     * draws on the shared graphics field rather than g. Any exception, such as a null image or a
     * bad anchor, is swallowed and nothing is drawn.
     */
    static final void drawImageSafe(Graphics g, Image img, int x, int y,
                                     int anchor, boolean mirror) {
        try {
            if (mirror) {
                int imgW = img.getWidth();
                int imgH = img.getHeight();
                drawRegionFlipped(img, 0, 0, imgW, imgH,
                                    0, x, y, anchor, true);
            } else {
                g.drawImage(img, x, y, anchor);
            }
        } catch (Exception e) {
        }
    }

    private static final void drawRegionFlipped(Image img, int srcX, int srcY,
                                                  int srcWidth, int srcHeight, int transform, int destX,
                                                  int destY, int anchor, boolean mirror) {
        // anchors are rotated a quarter turn along with the screen
        int midpAnchor = 0;
        // The input bits use the MIDP anchor values in logical orientation and each maps to the
        // edge it turns into: LEFT becomes TOP, RIGHT becomes BOTTOM, TOP becomes RIGHT, BOTTOM
        // becomes LEFT, and the two centers swap. For example, logical TOP|LEFT (20) becomes
        // RIGHT|TOP (24).
        if ((anchor & 4) != 0) midpAnchor = Graphics.TOP;
        if ((anchor & 8) != 0) midpAnchor |= Graphics.BOTTOM;
        if ((anchor & 16) != 0) midpAnchor |= Graphics.RIGHT;
        if ((anchor & 32) != 0) midpAnchor |= Graphics.LEFT;
        if ((anchor & 1) != 0) midpAnchor |= Graphics.VCENTER;
        if ((anchor & 2) != 0) midpAnchor |= Graphics.HCENTER;

        // Each rotation is moved on a quarter turn: none becomes ROT90, ROT90 becomes ROT180,
        // ROT180 becomes ROT270, ROT270 becomes none, and MIRROR becomes MIRROR_ROT90; the values
        // 1, 4 and 7 pass through unchanged.
        int midpTransform;
        if (transform == 0) {
            midpTransform = 5;
        } else if (transform == 5) {
            midpTransform = 3;
        } else if (transform == 3) {
            midpTransform = 6;
        } else if (transform == 6) {
            midpTransform = 0;
        } else if (transform == 2) {
            midpTransform = 7;
        } else {
            midpTransform = transform;
        }

        // No image size is subtracted here; the remapped anchor decides which edge of the region
        // lands on this point.
        int finalX = ImageTools.colorDepth - destY;
        int finalY = destX;
        int finalAnchor = midpAnchor;

        // The source rectangle is clamped to the image. For example, srcX -3 with width 10 becomes
        // srcX 0 with width 7, and srcX 15 with width 10 on a 20-wide image trims the width to 5.
        if (srcX < 0) {
            srcWidth += srcX;
            srcX = 0;
        }
        if (srcX + srcWidth >= img.getWidth()) {
            srcWidth += img.getWidth() - (srcX + srcWidth);
        }
        if (srcY < 0) {
            srcHeight += srcY;
            srcY = 0;
        }
        if (srcY + srcHeight >= img.getHeight()) {
            srcHeight += img.getHeight() - (srcY + srcHeight);
        }
        // If the clamping leaves no area, nothing is drawn.
        if (srcHeight <= 0 || srcWidth <= 0) return;

        try {
            graphics.drawRegion(img, srcX, srcY, srcWidth,
                                srcHeight, midpTransform, finalX, finalY, finalAnchor);
        } catch (Exception e) {
        }
    }

    static final void fillTriangleMirrored(Graphics g, int x1, int y1,
                                            int x2, int y2, int x3, int y3) {
        // Vertices are flipped without the one-pixel offset used for lines.
        g.fillTriangle(ImageTools.colorDepth - y1, x1, ImageTools.colorDepth - y2,
                        x2, ImageTools.colorDepth - y3, x3);
    }

    static final Image createRgbImage(int[] rgb, int w, int h, boolean hasAlpha) {
        return Image.createRGBImage(rgb, w, h, hasAlpha);
    }

    static final void drawRgbTransformed(Graphics g, int[] rgb, int offset, int scanlength,
                                          int x, int y, int width, int height,
                                          boolean processAlpha, boolean server, int transform,
                                          int anchor, boolean mirror) {
        if (mirror) {
            // rotate the transform flags and the position onto the mirrored screen
            int adjX = height;
            // Bit 4 is the axis-swap flag. If it is set, it is cleared and bits 2 and 1 are
            // toggled, and the width is used for the x shift; otherwise it is set and the height
            // is used. For example, transform 0 becomes 4, while transform 4 becomes 3.
            if ((transform & 4) != 0) {
                adjX = width;
                int t = transform & ~4;
                if ((t & 2) != 0) {
                    t &= ~2;
                } else {
                    t |= 2;
                }
                if ((t & 1) != 0) {
                    transform = t & ~1;
                } else {
                    transform = t | 1;
                }
            } else {
                transform |= 4;
            }
            int tmp = x;
            // The position is rotated like the mirrored helpers do: x = colorDepth - y - adjX, and
            // y takes the old x.
            x = ImageTools.colorDepth - y - adjX;
            y = tmp;
        }

        if (transform != 0) {
            int swapped = 0;
            // With bit 4 set, transformPixels gets the original height as width and the original
            // scanlength as height. Afterwards the block is drawn with width = original height,
            // height = original width and scanlength = original height. For example, width 8,
            // height 4, scanlength 8 is drawn 4 wide and 8 tall.
            if ((transform & 4) != 0) {
                swapped = width;
                width = height;
                height = scanlength;
                scanlength = width;
            }
            rgb = ImageTools.transformPixels(rgb, width, height, transform);
            if ((transform & 4) != 0) {
                height = swapped;
            }
        }

        if (g == bufferGraphics) {
            // The flat offset is split into a column and a row: offset 35 with scanlength 16 gives
            // srcX 3 and srcY 2. For targets other than bufferGraphics, maxX and maxY come from
            // the clip's right and bottom edges, but drawRgbClipped ignores them and drawRGB clips
            // on its own.
            drawRgbClipped(g, GameCanvas.screenHeight, GameCanvas.screenWidth,
                           rgb, scanlength, offset % scanlength,
                           offset / scanlength, x, y, width, height,
                           processAlpha);
        } else {
            drawRgbClipped(g, g.getClipX() + g.getClipWidth(),
                           g.getClipY() + g.getClipHeight(), rgb, scanlength,
                           offset % scanlength, offset / scanlength,
                           x, y, width, height, processAlpha);
        }
    }

    private static void drawRgbClipped(Graphics g, int maxX, int maxY, int[] rgb,
                                        int scanlength, int srcX, int srcY, int x, int y,
                                        int width, int height, boolean processAlpha) {
        int finalOffset = srcX + srcY * scanlength;
        if (g == bufferGraphics) {
            // Returns without drawing if the block lies entirely outside [0, maxX) by [0, maxY).
            if (x < maxX && x + width > 0
                && y < maxY && y + height > 0) {
                // A negative x is trimmed by moving the start of the source: x -5 with width 20
                // becomes offset +5, width 15, x 0. Trimming at the top likewise moves the offset
                // down whole rows of scanlength.
                if (x <= 0) {
                    finalOffset -= x;
                    width += x;
                    x = 0;
                }
                if (x + width >= maxX) {
                    width = maxX - x;
                }
                if (y + height >= maxY) {
                    height = maxY - y;
                }
                if (y <= 0) {
                    finalOffset -= y * scanlength;
                    height += y;
                    y = 0;
                }
            } else {
                return;
            }
        }
        g.drawRGB(rgb, finalOffset, scanlength, x, y, width, height, processAlpha);
    }

    /**
     * The writers store values little-endian and return the next free offset, so calls can be
     * chained; writeInt(data, 0, 0x12345678) stores 78 56 34 12 and returns 4.
     */
    private static int writeByte(byte[] data, int offset, byte b) {
        data[offset++] = b;
        return offset;
    }

    private static int writeShort(byte[] data, int offset, short v) {
        data[offset++] = (byte) v;
        data[offset++] = (byte) (v >>> 8);
        return offset;
    }

    private static int writeInt(byte[] data, int offset, int v) {
        data[offset++] = (byte) v;
        data[offset++] = (byte) (v >>> 8);
        data[offset++] = (byte) (v >>> 16);
        data[offset++] = (byte) (v >>> 24);
        return offset;
    }

    private static int writeLong(byte[] data, int offset, long v) {
        data[offset++] = (byte) (v & 255L);
        data[offset++] = (byte) ((v >>> 8) & 255L);
        data[offset++] = (byte) ((v >>> 16) & 255L);
        data[offset++] = (byte) ((v >>> 24) & 255L);
        data[offset++] = (byte) ((v >>> 32) & 255L);
        data[offset++] = (byte) ((v >>> 40) & 255L);
        data[offset++] = (byte) ((v >>> 48) & 255L);
        data[offset++] = (byte) ((v >>> 56) & 255L);
        return offset;
    }

    static short readShortAt(byte[] data, int offset) {
        // Little-endian, and the cast makes the result signed: bytes FF 7F give 32767, and 00 80
        // give -32768.
        return (short) ((data[offset++] & 255) | ((data[offset] & 255) << 8));
    }

    static int readIntAt(byte[] data, int offset) {
        return (data[offset++] & 255)
            | ((data[offset++] & 255) << 8)
            | ((data[offset++] & 255) << 16)
            | ((data[offset] & 255) << 24);
    }

    private static long readLongAt(byte[] data, int offset) {
        return (data[offset++] & 255)
            | ((long) (data[offset++] & 255) << 8)
            | ((long) (data[offset++] & 255) << 16)
            | ((long) (data[offset++] & 255) << 24)
            | ((long) (data[offset++] & 255) << 32)
            | ((long) (data[offset++] & 255) << 40)
            | ((long) (data[offset++] & 255) << 48)
            | ((long) (data[offset] & 255) << 56);
    }

    // Header byte: high nibble = element size, bit 3 = 16-bit count, low bits = type.
    private static Object readValue(InputStream is) {
        Object result = null;
        try {
            // Example header 0x1A: element size 1, bit 3 set so the count is a 16-bit value, type
            // 2, so the result is an int array whose entries are each read as a signed short.
            int flags = readUnsignedByte(is);
            int elementSize = flags >> 4;
            int type = flags & 7;
            int count;
            if ((flags & 8) != 0) {
                count = readUnsignedShort(is);
            } else {
                count = readUnsignedByte(is);
            }
            switch (type) {
            case 0:
                byte[] bytes = new byte[count];
                for (int i = 0; i < count; i++) {
                    bytes[i] = (byte) readUnsignedByte(is);
                }
                result = bytes;
                break;

            case 1:
                short[] shorts = new short[count];
                // With element size 0 each byte is sign-extended by the (byte) cast, so 0xFF is
                // stored as -1.
                if (elementSize == 0) {
                    for (int i = 0; i < count; i++) {
                        shorts[i] = (byte) readUnsignedByte(is);
                    }
                } else {
                    for (int i = 0; i < count; i++) {
                        shorts[i] = (short) readUnsignedShort(is);
                    }
                }
                result = shorts;
                break;

            case 2:
                int[] ints = new int[count];
                // Int width by element size: 0 reads one signed byte, 1 reads one signed short,
                // and anything larger reads four bytes.
                if (elementSize == 0) {
                    for (int i = 0; i < count; i++) {
                        ints[i] = (byte) readUnsignedByte(is);
                    }
                } else if (elementSize == 1) {
                    for (int i = 0; i < count; i++) {
                        ints[i] = (short) readUnsignedShort(is);
                    }
                } else {
                    for (int i = 0; i < count; i++) {
                        ints[i] = readIntFromStream(is);
                    }
                }
                result = ints;
                break;

            default:
                Object[] arr;
                // Types 3 to 7 build a container of nested values; type & 3 picks byte, short or
                // int (3 falls to int), and element size 2 gives a two-level array while other
                // sizes give three levels.
                switch (type & 3) {
                case 0:
                    if (elementSize == 2) {
                        arr = new byte[count][];
                    } else {
                        arr = new byte[count][][];
                    }
                    break;

                case 1:
                    if (elementSize == 2) {
                        arr = new short[count][];
                    } else {
                        arr = new short[count][][];
                    }
                    break;

                default:
                    if (elementSize == 2) {
                        arr = new int[count][];
                    } else {
                        arr = new int[count][][];
                    }
                    break;
                }
                for (int i = 0; i < count; i++) {
                    // Each element is read recursively and must match the container's component
                    // type; otherwise the ArrayStoreException is caught and the whole value comes
                    // back null, with the stream left mid-record.
                    arr[i] = readValue(is);
                }
                result = arr;
                break;
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static int readUnsignedByte(InputStream is) throws IOException {
        // End of stream returns -1 and is not counted; callers that mask it with 255 see it as
        // 0xFF.
        int v = is.read();
        if (v >= 0) byteCount2++;
        return v;
    }

    private static int readUnsignedShort(InputStream is) throws IOException {
        // Low byte first; the two calls run left to right, so the first byte read is the low byte.
        return (readUnsignedByte(is) & 255)
            | ((readUnsignedByte(is) & 255) << 8);
    }

    private static int readIntFromStream(InputStream is) throws IOException {
        return (readUnsignedByte(is) & 255)
            | ((readUnsignedByte(is) & 255) << 8)
            | ((readUnsignedByte(is) & 255) << 16)
            | ((readUnsignedByte(is) & 255) << 24);
    }

    /**
     * Keeps reading until the requested count has arrived, filling from index 0. It adds count to
     * byteCount2 and returns count even if a read throws partway.
     */
    private static int readFully(InputStream is, byte[] buffer, int offset, int count) {
        int total = 0;
        int remaining = count;
        try {
            while (remaining > 0) {
                int read = is.read(buffer, total, remaining);
                remaining -= read;
                total += read;
            }
        } catch (Exception e) {
        }
        byteCount2 += count;
        return count;
    }

    /**
     * Record layout: a slot byte, an int entry count capped at 1024, that many int end offsets
     * stored at grid[1..count] (grid[0] stays 0), then string bytes up to the last offset. For
     * example, count 3 with offsets 5, 9, 12 reads 12 bytes, and entry 1 spans bytes 5 to 9.
     */
    private static int readSlot(InputStream is) {
        int slot = 0;
        try {
            slot = readUnsignedByte(is);
            intTableC[slot] = readIntFromStream(is);
            if (intTableC[slot] > 1024) {
                intTableC[slot] = 1024;
            }
            intGrid[slot] = new int[intTableC[slot] + 1];
            for (int j = 1; j < intTableC[slot] + 1; j++) {
                intGrid[slot][j] = readIntFromStream(is);
            }
            byteTableB[slot] = new byte[intGrid[slot][intTableC[slot]]];
            readFully(is, byteTableB[slot], 0, byteTableB[slot].length);
        } catch (Exception e) {
        }
        return slot;
    }

    /**
     * Steps run in this order: drop any slot already mapped to index, open the resource, seek to
     * segment index, allocate the 32-entry tables on first use, read and record the slot, then
     * close. index must be below 32.
     */
    private static void loadSlot(String resource, int index) {
        clearSlot(index);
        loadStream(resource);
        seekToSegment(index);
        if (intTableB == null) {
            intTableB = new int[32];
            for (int j = 0; j < 32; j++) {
                intTableB[j] = -1;
            }
            byteTableB = new byte[32][];
            intGrid = new int[32][];
            intTableC = new int[32];
        }
        intTableB[index] = readSlot(resourceStream);
        closeStream();
    }

    // index: high bits select the slot, low 10 bits the entry
    private static String getSlotString(int index) {
        // Example: index 2053 is (2 << 10) | 5, so slot 2 entry 5, the bytes from intGrid[2][5] up
        // to intGrid[2][6].
        int slot = index >> 10;
        int entry = index & 1023;
        int len;
        try {
            len = intGrid[slot][entry + 1] - intGrid[slot][entry];
            // An empty entry gives null, and so do a missing slot or an out-of-range entry through
            // the caught exception.
            if (len == 0) return null;
            return new String(byteTableB[slot], intGrid[slot][entry],
                               len, encoding);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Does nothing before the first loadSlot or when index has no slot; otherwise it frees that
     * slot's data and unmaps index.
     */
    private static void clearSlot(int index) {
        if (intTableB != null) {
            int slot = intTableB[index];
            if (slot == -1) return;
            intGrid[slot] = null;
            byteTableB[slot] = null;
            intTableC[slot] = 0;
            intTableB[index] = -1;
        }
    }

    private static void setPendingPair(String key, String value) {
        pendingName = key;
        pendingValue = value;
    }

    public static void setFillValue(int value) {
        // The buffer is refilled only when the value changes or the buffer does not exist yet, so
        // repeated calls with the same colour cost nothing.
        if (value != fillValue || fillBuffer == null) {
            fillValue = value;
            if (fillBuffer == null) {
                fillBuffer = new int[256];
            }
            int i = 256;
            while (i > 0) fillBuffer[--i] = value;
        }
    }

    /**
     * Intersects the logical rectangle with the current clip read back through the clip getters,
     * narrows the clip to that area so tiles that overhang are cut, draws fillBuffer in screen
     * coordinates with mirroring off, then restores the old clip. setFillValue must run first.
     */
    public static void fillPatternRect(Graphics g, int x, int y, int w, int h) {
        int clipTop = getClipTop(g);
        int clipLeft = getClipLeft(g);
        int clipH = getClipBottomExtent(g);
        int clipW = getClipWidth(g);
        int startX = x > clipTop ? x : clipTop;
        int startY = y > clipLeft ? y : clipLeft;
        int w2 = (x + w < clipTop + clipH ? x + w : clipTop + clipH)
                 - startX;
        int h2 = (y + h < clipLeft + clipW ? y + h : clipLeft + clipW)
                 - startY;
        if (w2 <= 0 || h2 <= 0) return;
        setClipMirrored(g, startX, startY, w2, h2);
        int screenX = ImageTools.colorDepth - startY - h2;
        int screenY = startX;
        // Areas under 256 pixels fit the buffer in one draw: for a logical 20-wide, 10-tall area
        // (200 pixels) the block is 10 wide and 20 tall with scanlength 10. A 40-wide, 30-tall
        // area instead takes two columns by three rows of tiles, six in all.
        if ((h2 * w2) < 256) {
            drawRgbTransformed(g, fillBuffer, 0, h2, screenX, screenY,
                                 h2, w2, true, true, 0, -1, false);
        } else {
            // the 256-entry fill buffer covers one 16x16 tile at a time
            int endX = h2 + screenX;
            int endY = w2 + screenY;
            for (int fillX = screenX; fillX < endX; fillX += 16) {
                for (int fillY = screenY; fillY < endY; fillY += 16) {
                    drawRgbTransformed(g, fillBuffer, 0, 16, fillX, fillY,
                                         16, 16, true, true, 0, -1, false);
                }
            }
        }
        setClipMirrored(g, clipTop, clipLeft, clipH, clipW);
    }

    /**
     * Colours step in 16.16 fixed point across a span of w - 1 or h - 1, so w (or h) must be at
     * least 2. For example, black to 0xFF0000 over w 256 gives stepR = (255 << 16) / 255 = 65536,
     * one red level per column. Direction 4 runs right to left, 8 left to right, 16 bottom to top
     * and 32 top to bottom, each starting at startColor; other values draw nothing, and g keeps
     * the last colour set.
     */
    public static void drawGradientRect(Graphics g, int x, int y, int w, int h,
                                         int startColor, int endColor, int direction) {
        int r1 = (startColor >> 16) & 255;
        int g1 = (startColor >> 8) & 255;
        int b1 = startColor & 255;
        int r2 = (endColor >> 16) & 255;
        int g2 = (endColor >> 8) & 255;
        int b2 = endColor & 255;
        int dR = r2 - r1;
        int dG = g2 - g1;
        int dB = b2 - b1;
        int endX = x + w - 1;
        int endY = y + h - 1;
        int curR = r1 << 16;
        int curG = g1 << 16;
        int curB = b1 << 16;
        int step;
        if (direction == 4) {
            int steps = endX - x;
            int stepR = (dR << 16) / steps;
            int stepG = (dG << 16) / steps;
            int stepB = (dB << 16) / steps;
            for (int px = endX; px >= x; px--) {
                setRgbColor(g, curR >> 16, curG >> 16, curB >> 16);
                drawLineMirrored(g, px, y, px, endY);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        } else if (direction == 8) {
            step = endX - x;
            int stepR = (dR << 16) / step;
            int stepG = (dG << 16) / step;
            int stepB = (dB << 16) / step;
            for (int px = x; px <= endX; px++) {
                setRgbColor(g, curR >> 16, curG >> 16, curB >> 16);
                drawLineMirrored(g, px, y, px, endY);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        } else if (direction == 16) {
            step = endY - y;
            int stepR = (dR << 16) / step;
            int stepG = (dG << 16) / step;
            int stepB = (dB << 16) / step;
            for (int py = endY; py >= y; py--) {
                setRgbColor(g, curR >> 16, curG >> 16, curB >> 16);
                drawLineMirrored(g, x, py, endX, py);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        } else if (direction == 32) {
            step = endY - y;
            int stepR = (dR << 16) / step;
            int stepG = (dG << 16) / step;
            int stepB = (dB << 16) / step;
            for (int py = y; py <= endY; py++) {
                setRgbColor(g, curR >> 16, curG >> 16, curB >> 16);
                drawLineMirrored(g, x, py, endX, py);
                curR += stepR;
                curG += stepG;
                curB += stepB;
            }
        }
    }

    public final void addCommand(Command cmd) {
        super.addCommand(cmd);
    }
}
