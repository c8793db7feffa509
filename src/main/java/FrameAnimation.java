/*
 * Decodes palette-indexed sprite frames from a stream and draws them, keeping decoded frames as
 * images in one of six shared static cache groups. The constructor reads the header, palettes,
 * pixel data and per-frame offsets. draw decodes a frame through decodePixels and then either
 * stores it as a cached Image or draws raw pixels when a one-shot alpha or scale is set;
 * transformPixels reorients raw pixels. Each animation must join a group through useCache, and the
 * group must then be sized by initCache, before its first draw, because slots are reserved per
 * palette and frame. The static currentWidth and currentHeight are shared by all instances and are
 * overwritten by every size lookup.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameAnimation
{
    /**
     * Percentage applied to each palette color's alpha for the next draw only; -1 means none, and
     * draw resets it afterwards.
     */
    private int alpha;
    /**
     * Fixed-point factor for the next draw, where 256 is unscaled; -1 means none, and draw resets
     * it afterwards.
     */
    private int scale;
    /**
     * Shared result array for frames of at most 1024 pixels, so a decoded small frame is
     * overwritten by the next small decode.
     */
    private static int[] tempBuffer;
    /**
     * Palette indices or run-length entries, one byte each when the palettes have at most 255
     * colors; otherwise pixels16 holds sixteen-bit entries.
     */
    private byte[] pixels8;
    private short[] pixels16;
    /**
     * Start of each frame within the pixel arrays, as a running sum of frame lengths.
     */
    private int[] frameOffsets;
    /**
     * Colors expanded to 32-bit ARGB, one array per palette.
     */
    private int[][] palettes;
    /**
     * Bit 0x400 marks frames that all share one size; 0x80000 means per-frame sizes follow the
     * pixels; 0x200000 means frame lengths are sixteen-bit.
     */
    private int flags;
    private int frameWidth;
    private int frameHeight;
    private int pixelCount;
    /**
     * Number of low bits in a run-length entry that hold the color index; it stays 0 for
     * fixed-size frames, which are not run-length coded.
     */
    private int bitDepth;
    /**
     * Extracts the color index from an entry; with bitDepth 4 and byte entries it is 255 >> 4 =
     * 15.
     */
    private int pixelMask;
    private int frameCount;
    /**
     * Width and height bytes per frame, with frame n at positions 2n and 2n+1.
     */
    byte[] data;
    /**
     * Selected palette; it starts at -1 so that the first setPalette(0) takes effect.
     */
    private int paletteIndex;
    /**
     * Size of the frame looked up last, shared by every instance.
     */
    private static int currentWidth;
    private static int currentHeight;
    /**
     * Cache slot shift of the selected palette: frameCount times the palette number.
     */
    private int paletteOffset;
    /**
     * First cache slot of this animation within its group, assigned by useCache.
     */
    private int frameOffset;
    /**
     * Cache group from 0 to 5, set by useCache.
     */
    private int cacheId;
    private static int cacheCounter;
    private static Image[][] imageCache;
    /**
     * For each group, a ring of the cache slots that hold live images; -1 marks an empty entry.
     */
    private static short[][] cacheIndex;
    /**
     * For each group, the total slot count, which is also the first slot of the next animation to
     * join.
     */
    private static int[] cacheBase;
    /**
     * For each group, the ring length, which is the number of images kept at once.
     */
    private static int[] cacheCapacity;
    /**
     * For each group, the ring entry written next; it moves downward and wraps.
     */
    private static int[] cacheCursor;

    public FrameAnimation(final DataInputStream stream) {
        this.alpha = -1;
        this.scale = -1;
        this.paletteIndex = -1;
        this.readHeader(stream);
    }

    /**
     * Draws frame at (x, y) with a Sprite-style transform and anchor, using or filling the cache
     * when neither alpha nor scale is set. On that plain path a null graphics only fills the cache
     * for the frame.
     */
    public final void draw(final Graphics graphics, final int frame, int x, int y, final int transform, final int anchor) {
        try {
            if ((this.flags & 0x400) != 0x0) {
                FrameAnimation.currentWidth = this.frameWidth;
                FrameAnimation.currentHeight = this.frameHeight;
            }
            else {
                FrameAnimation.currentWidth = (this.data[frame << 1] & 0xFF);
                FrameAnimation.currentHeight = (this.data[(frame << 1) + 1] & 0xFF);
            }
            // Slot for this frame in this palette; for example frameOffset 20, frameCount 10,
            // palette 1 and frame 3 give 20 + 10 + 3 = 33.
            final int cacheSlot = frame + this.paletteOffset + this.frameOffset;
            if (this.alpha != -1 || this.scale != -1 || FrameAnimation.imageCache[this.cacheId][cacheSlot] == null) {
                int[] pixels = null;
                // Retries after running out of memory, evicting another cached image each time.
                while (true) {
                    // A plain draw claims a ring entry: the slot it held loses its image and this
                    // slot takes its place, so a group holds at most cacheCapacity images. With
                    // capacity 3 the cursor visits 2, 1, 0, then 2 again.
                    if (this.alpha == -1 && this.scale == -1) {
                        ++FrameAnimation.cacheCounter;
                        final int cursor = FrameAnimation.cacheCursor[this.cacheId];
                        final short evicted = FrameAnimation.cacheIndex[this.cacheId][cursor];
                        if (evicted >= 0) {
                            FrameAnimation.imageCache[this.cacheId][evicted] = null;
                        }
                        FrameAnimation.cacheIndex[this.cacheId][cursor] = (short)cacheSlot;
                        --FrameAnimation.cacheCursor[this.cacheId];
                        if (FrameAnimation.cacheCursor[this.cacheId] < 0) {
                            FrameAnimation.cacheCursor[this.cacheId] = FrameAnimation.cacheCapacity[this.cacheId] - 1;
                        }
                    }
                    try {
                        // A successful decode is kept across out-of-memory retries, so only the
                        // later steps are repeated.
                        if (pixels == null) {
                            pixels = this.decodePixels(frame, FrameAnimation.currentWidth * FrameAnimation.currentHeight);
                        }
                        if (this.scale != -1) {
                            final int[] scaled = Util.scaleImage(this.scale, transformPixels(pixels, FrameAnimation.currentWidth, FrameAnimation.currentHeight, transform), FrameAnimation.currentWidth, FrameAnimation.currentHeight);
                            // Scaled size in 8.8 fixed point: a 40-pixel frame at scale 384
                            // becomes 60 wide, and x moves left by (60 - 40) / 2 = 10, so the
                            // image stays centered on the unscaled frame.
                            final int scaledWidth = FrameAnimation.currentWidth * this.scale >> 8;
                            final int scaledHeight = FrameAnimation.currentHeight * this.scale >> 8;
                            x -= (scaledWidth - FrameAnimation.currentWidth) / 2;
                            y -= (scaledHeight - FrameAnimation.currentHeight) / 2;
                            graphics.setClip(x, y, scaledWidth, scaledHeight);
                            graphics.drawRGB(scaled, 0, scaledWidth, x, y, scaledWidth, scaledHeight, true);
                            break;
                        }
                        if (this.alpha != -1) {
                            // Alpha-faded pixels are drawn directly from the array and are not
                            // cached.
                            graphics.drawRGB(transformPixels(pixels, FrameAnimation.currentWidth, FrameAnimation.currentHeight, transform), 0, FrameAnimation.currentWidth, x, y, FrameAnimation.currentWidth, FrameAnimation.currentHeight, true);
                            break;
                        }
                        // processAlpha is true, so the cached image keeps the palette's
                        // transparency.
                        FrameAnimation.imageCache[this.cacheId][cacheSlot] = Image.createRGBImage(pixels, FrameAnimation.currentWidth, FrameAnimation.currentHeight, true);
                        break;
                    }
                    catch (Throwable t) {
                        t.printStackTrace();
                        DebugTrace.trace("Create module Exception ! animation: .  modules :  " + this.frameCount + ", frame id: " + frame + ", size: " + FrameAnimation.currentWidth * FrameAnimation.currentHeight);
                        // Any other failure abandons this draw. An out-of-memory error loops
                        // again, and on the plain path that loop first evicts one more cached
                        // image.
                        if (!(t instanceof OutOfMemoryError)) {
                            break;
                        }
                    }
                }
            }
            // Only the plain path draws from the cache. The region is the whole frame, so
            // drawRegion applies the transform and anchor.
            if (graphics != null && FrameAnimation.imageCache[this.cacheId][cacheSlot] != null && this.alpha == -1 && this.scale == -1) {
                graphics.drawRegion(FrameAnimation.imageCache[this.cacheId][cacheSlot], 0, 0, FrameAnimation.currentWidth, FrameAnimation.currentHeight, transform, x, y, anchor);
            }
            // Alpha and scale apply to a single draw.
            this.alpha = -1;
            this.scale = -1;
        }
        catch (Exception ex) {
            DebugTrace.logException(ex);
        }
    }

    /**
     * Returns src itself when the low three transform bits are clear; otherwise it writes a
     * reoriented copy into a new array. The Sprite transform is first mapped to an internal mode:
     * transform 2 gives bits 1, which selects the row mirror of case 1, and transform 1 gives bits
     * 2, which selects the row reversal of case 2.
     */
    private static int[] transformPixels(final int[] src, final int width, final int height, final int transform) {
        if ((transform & 0x7) == 0x0) {
            return src;
        }
        final int[] array = new int[width * height];
        int mode = 0;
        if (transform < 4) {
            int bits = 0;
            bits ^= (((transform & 0x2) != 0x0) ? 1 : 0);
            bits ^= (((transform & 0x1) != 0x0) ? 2 : 0);
            mode = bits;
        }
        else if (transform == 5) {
            mode = 4;
        }
        else if (transform == 7) {
            mode = 5;
        }
        else if (transform == 6) {
            mode = 7;
        }
        else if (transform == 4) {
            mode = 6;
        }
        else if (transform == 3) {
            mode = 3;
        }
        else if (transform == 1) {
            mode = 2;
        }
        int outIndex = 0;
        int srcIndex = 0;
        switch (mode & 0x7) {
            // Mirrors each row. Rows are read from the last one upward and left to right, while
            // the output is written from the end backwards.
            case 1: {
                int dst = width * height;
                int from = width * (height - 1);
                for (int i = height; --i >= 0; ) {
                    for (int j = width; --j >= 0; ) {
                        --dst;
                        array[dst] = src[from++];
                    }
                    from -= width << 1;
                }
                break;
            }
            // Flips vertically by copying whole rows in reverse order.
            case 2: {
                int dst = (height - 1) * width;
                for (int k = height; --k >= 0; dst -= width, srcIndex += width) {
                    System.arraycopy(src, srcIndex, array, dst, width);
                }
                break;
            }
            // Reverses the whole array, which is a half turn.
            case 3: {
                int from = width * height - 1;
                while (from >= 0) {
                    array[outIndex++] = src[from--];
                }
                break;
            }
            // Modes 4 to 7 serve the rotating transforms. Each reads the source a column at a time
            // with a stride of height while writing the output from the end backwards.
            case 4: {
                int dst = width * height;
                for (int row = height; --row >= 0; ) {
                    int from = row;
                    for (int col = width; --col >= 0; ) {
                        --dst;
                        array[dst] = src[from];
                        from += height;
                    }
                }
                break;
            }
            case 5: {
                int dst = width * height;
                for (int row = height; --row >= 0; ) {
                    int from = height - 1 - row;
                    for (int col = width; --col >= 0; ) {
                        --dst;
                        array[dst] = src[from];
                        from += height;
                    }
                }
                break;
            }
            case 6: {
                int dst = width * height;
                int rowStart = dst - 1;
                for (int row = height; --row >= 0; --rowStart) {
                    int from = rowStart;
                    for (int col = width; --col >= 0; array[dst] = src[from], from -= height) {
                        --dst;
                    }
                }
                break;
            }
            case 7: {
                int dst = width * height;
                int rowStart = dst - height;
                for (int row = height; --row >= 0; ++rowStart) {
                    int from = rowStart;
                    for (int col = width; --col >= 0; array[dst] = src[from], from -= height) {
                        --dst;
                    }
                }
                break;
            }
        }
        return array;
    }

    /**
     * Stores a width byte for frame: cachedWidth when the frame already has a cached image for the
     * current palette, width otherwise. The byte is read back unsigned, so values wrap into the
     * range 0 to 255.
     */
    public final void setFrameWidth(final int frame, final int width, final int cachedWidth) {
        final int cacheSlot = frame + this.paletteOffset + this.frameOffset;
        if (FrameAnimation.imageCache[this.cacheId][cacheSlot] != null) {
            this.data[frame << 1] = (byte)cachedWidth;
        }
        else {
            this.data[frame << 1] = (byte)width;
        }
    }

    /**
     * Returns the width and, as a side effect, sets the shared currentWidth.
     */
    public final int getFrameWidth(final int frame) {
        if ((this.flags & 0x400) != 0x0) {
            FrameAnimation.currentWidth = this.frameWidth;
        }
        else {
            FrameAnimation.currentWidth = (this.data[frame << 1] & 0xFF);
        }
        return FrameAnimation.currentWidth;
    }

    /**
     * Height counterpart of getFrameWidth; it also sets the shared currentHeight.
     */
    public final int getFrameHeight(final int frame) {
        if ((this.flags & 0x400) != 0x0) {
            FrameAnimation.currentHeight = this.frameHeight;
        }
        else {
            FrameAnimation.currentHeight = (this.data[(frame << 1) + 1] & 0xFF);
        }
        return FrameAnimation.currentHeight;
    }

    /**
     * Reads the stream in this order: flags, then size or bit depth, pixel count, palettes, pixel
     * data, optional per-frame sizes and frame lengths. Exceptions in the first inner block are
     * ignored, and reading goes on at the per-frame sizes.
     */
    private void readHeader(final DataInputStream stream) {
        try {
            this.flags = Util.readInt(stream);
            try {
                if ((this.flags & 0x400) != 0x0) {
                    this.frameWidth = (Util.readByte(stream) & 0xFF);
                    this.frameHeight = (Util.readByte(stream) & 0xFF);
                    this.frameCount = Util.readShort(stream);
                }
                else {
                    this.bitDepth = (Util.readByte(stream) & 0xFF);
                }
                this.pixelCount = Util.readInt(stream);
                final byte paletteCount = Util.readByte(stream);
                // Read unsigned; with more than 255 colors the pixel entries are sixteen bits.
                final int colorCount = Util.readShort(stream) & 0xFFFF;
                if (colorCount > 255) {
                    // Keeps the low bitDepth bits; for example bitDepth 10 gives 65535 >> 6 =
                    // 1023.
                    this.pixelMask = 65535 >> 16 - this.bitDepth;
                }
                else {
                    this.pixelMask = 255 >> 8 - this.bitDepth;
                }
                this.palettes = new int[paletteCount][];
                for (int i = 0; i < paletteCount; ++i) {
                    this.palettes[i] = new int[colorCount];
                    for (int j = 0; j < colorCount; ++j) {
                        // Expands a 4444 ARGB color to 8888
                        final int color = Util.readShort(stream) & 0xFFFF;
                        // Each nibble multiplied by 0x11 fills its byte, so 0x8F3A becomes
                        // 0x88FF33AA.
                        this.palettes[i][j] = (((color & 0xF000) >>> 12) * 285212672 & 0xFF000000 | ((color & 0xF00) >>> 8) * 1114112 & 0xFF0000 | ((color & 0xF0) >>> 4) * 4352 & 0xFF00 | (color & 0xF) * 17);
                    }
                }
                if (colorCount > 255) {
                    this.pixels16 = new short[this.pixelCount];
                    for (int k = 0; k < this.pixelCount; ++k) {
                        this.pixels16[k] = stream.readShort();
                    }
                }
                else {
                    Util.readBytes(stream, this.pixels8 = new byte[this.pixelCount], 0, this.pixels8.length);
                }
            }
            catch (Exception ex) {}
            System.gc();
            // Per-frame sizes come after the pixels, and reading them also resets frameCount.
            if ((this.flags & 0x80000) != 0x0) {
                this.frameCount = Util.readShort(stream);
                Util.readBytes(stream, this.data = new byte[this.frameCount << 1], 0, this.data.length);
            }
            // Offsets accumulate, so lengths 10 and 4 give offsets 0 and 10. Fixed-size frames
            // need no stored lengths because each one spans width times height pixels.
            this.frameOffsets = new int[this.frameCount];
            int offset = 0;
            for (int l = 0; l < this.frameCount; ++l) {
                this.frameOffsets[l] = offset;
                if ((this.flags & 0x400) != 0x0) {
                    offset += this.frameWidth * this.frameHeight;
                }
                else if (0 == (this.flags & 0x200000)) {
                    offset += (Util.readByte(stream) & 0xFF);
                }
                else {
                    offset += (Util.readShort(stream) & 0xFFFF);
                }
            }
            // Selects palette 0, which also sets paletteOffset.
            this.setPalette(0);
        }
        catch (Exception ex2) {}
        System.gc();
    }

    /**
     * Fills size ARGB pixels for frame, starting at the frame's offset, and returns them. When
     * size is at most 1024 it uses the shared tempBuffer, so callers must use the result before
     * the next decode.
     */
    private int[] decodePixels(final int frame, final int size) {
        int out = 0;
        final int[] buffer = (size > 1024) ? new int[size] : FrameAnimation.tempBuffer;
        int[] colors;
        // A faded copy is built so the stored palette stays unchanged. Each visible color's alpha
        // becomes alpha percent of itself; for example 0x88 (136) at 50 becomes 68.
        if (this.alpha != -1) {
            colors = new int[this.palettes[this.paletteIndex].length];
            for (int i = 0; i < colors.length; ++i) {
                colors[i] = this.palettes[this.paletteIndex][i];
            }
            for (int j = 0; j < colors.length; ++j) {
                if ((colors[j] & 0xFF000000) != 0x0) {
                    final int colorAlpha = colors[j] >>> 24;
                    colors[j] &= 0xFFFFFF;
                    colors[j] |= colorAlpha * this.alpha / 100 << 24;
                }
            }
        }
        else {
            colors = this.palettes[this.paletteIndex];
        }
        int src = this.frameOffsets[frame];
        // Fixed-size frames store one byte palette index per pixel, with no runs. Both indices
        // start one below their targets so the pre-increments begin at the first pixel.
        if ((this.flags & 0x400) != 0x0) {
        	out--;
        	src--;
            while (++out < size) {
                buffer[out] = colors[this.pixels8[++src] & 0xFF];
            }
        }
        else {
            // Run-length encoded: high bits hold the run length, low bits the color index
            while (out < size) {
                int run;
                int color;
                // Entry width follows the palette: more than 255 colors means sixteen-bit entries.
                // With bitDepth 4, the byte 0x35 gives a run of 3 + 1 = 4 pixels of color 5.
                if (colors.length > 255) {
                    run = ((this.pixels16[src] & 0xFFFF) >> this.bitDepth) + 1;
                    color = colors[this.pixels16[src++] & this.pixelMask];
                }
                else {
                    run = ((this.pixels8[src] & 0xFF) >> this.bitDepth) + 1;
                    color = colors[this.pixels8[src++] & this.pixelMask];
                }
                while (--run >= 0) {
                    buffer[out++] = color;
                }
            }
        }
        return buffer;
    }

    /**
     * Switches palette when index differs from the current one and its low four bits name an
     * existing palette, and returns whether it switched. An index whose full value is out of range
     * falls back to 0; for example 0x12 with three palettes passes the low-bit test and selects
     * palette 0. paletteOffset gives each palette its own cache slots; frameCount 10 and palette 2
     * give offset 20.
     */
    public final boolean setPalette(final int index) {
        if (this.paletteIndex != index && (this.palettes == null || (index & 0xF) < this.palettes.length)) {
            int selected = index;
            if (selected >= this.palettes.length) {
                selected = 0;
            }
            this.paletteIndex = selected;
            this.paletteOffset = this.frameCount * (this.paletteIndex & 0xF);
            return true;
        }
        return false;
    }

    /**
     * Empties a group. It drops the group's images, marks every ring entry -1 so the first claims
     * evict nothing, and moves the cursor back to the top of the ring. With release it also drops
     * the arrays and zeroes the slot total and capacity, so the group must be rebuilt through
     * useCache and initCache before its next draw.
     */
    public static void clearCache(final int slot, final boolean release) {
        if (FrameAnimation.imageCache[slot] != null) {
            for (int i = 0; i < FrameAnimation.imageCache[slot].length; ++i) {
                FrameAnimation.imageCache[slot][i] = null;
            }
        }
        if (FrameAnimation.cacheIndex[slot] != null) {
            for (int j = 0; j < FrameAnimation.cacheIndex[slot].length; ++j) {
                FrameAnimation.cacheIndex[slot][j] = -1;
            }
        }
        final int capacity = FrameAnimation.cacheCapacity[slot];
        FrameAnimation.cacheCursor[slot] = capacity - 1;
        if (release) {
            FrameAnimation.imageCache[slot] = null;
            FrameAnimation.cacheIndex[slot] = null;
            FrameAnimation.cacheBase[slot] = 0;
            FrameAnimation.cacheCapacity[slot] = 0;
        }
    }

    /**
     * Sizes a group after all its animations have called useCache. The ring gets capacity entries,
     * or keeps the summed capacity when capacity is 0 or less. The image array gets one slot per
     * palette and frame of every member, so members of 2x10 and 1x5 give 25 slots.
     */
    public static void initCache(final int slot, final int capacity) {
        if (capacity > 0) {
            FrameAnimation.cacheCapacity[slot] = capacity;
        }
        FrameAnimation.cacheIndex[slot] = new short[FrameAnimation.cacheCapacity[slot]];
        FrameAnimation.imageCache[slot] = new Image[FrameAnimation.cacheBase[slot]];
        clearCache(slot, false);
    }

    /**
     * Joins a group by taking the next block of palettes times frames slots; an animation joining
     * after one with 2 palettes and 10 frames starts at slot 20. Capacity grows by the same
     * amount, so by default every slot can stay cached.
     */
    public final void useCache(final int cacheId) {
        this.cacheId = cacheId;
        this.frameOffset = FrameAnimation.cacheBase[this.cacheId];
        FrameAnimation.cacheBase[this.cacheId] += this.palettes.length * this.frameCount;
        FrameAnimation.cacheCapacity[this.cacheId] += this.palettes.length * this.frameCount;
    }

    static {
        // Six cache groups, each sized later by useCache and initCache.
        FrameAnimation.tempBuffer = new int[1024];
        FrameAnimation.cacheCounter = 0;
        FrameAnimation.imageCache = new Image[6][];
        FrameAnimation.cacheIndex = new short[6][];
        FrameAnimation.cacheBase = new int[6];
        FrameAnimation.cacheCapacity = new int[6];
        FrameAnimation.cacheCursor = new int[6];
    }
}
