/*
 * Loads a sprite description made of atlas rectangles, frames built from placed parts, and
 * animation sequences, and draws a frame by composing its parts. Each part names either a
 * rectangle of the atlas image or, when frameSet is set, a frame of that FrameAnimation, together
 * with a transform and an offset. drawFrame folds the sprite's own mirroring into each part's
 * offset and transform, clips the part to the 240x320 screen and draws it, then resets the clip to
 * the full screen. load must run before any draw.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrames
{
    /**
     * Four shorts per rectangle: x, y, width and height in the atlas image.
     */
    private short[] modules;
    /**
     * Eight shorts per frame in two optional groups of four, read when frame flag 0x80 or 0x40 is
     * set and zero otherwise.
     */
    private short[] spanFlags;
    /**
     * Number of parts in each frame.
     */
    private byte[] spanCounts;
    /**
     * Index of each frame's first part.
     */
    private short[] spanStarts;
    /**
     * Two bytes per part: the first holds the low eight bits of the rectangle index, and the
     * second holds its high five bits below a three-bit transform.
     */
    private byte[] coords;
    /**
     * x and y offset of each part from the draw point.
     */
    private short[] offsets;
    /**
     * Step count of each sequence; data holds two bytes per step.
     */
    public byte[] lengths;
    public byte[][] data;
    /**
     * One byte read after each sequence.
     */
    private byte[] tags;
    /**
     * Four ints per entry.
     */
    private int[] entries;
    public Image image;
    public FrameAnimation frameSet;
    /**
     * 8.8 fixed point, where 256 means unscaled.
     */
    private int scale;
    public static int[] ids;
    public static long[] longBuffer;
    public int id;

    public SpriteFrames()
    {
        this.scale = 256;
    }

    /**
     * Reads the sections in a fixed order: id, an ignored short, rectangles, frames with their
     * parts and optional groups, sequences, then entries. Parts of all frames share one array, so
     * each frame records where its parts start; frames of 2 and 3 parts start at parts 0 and 2.
     */
    public final void load(final DataInputStream stream, final int n) throws IOException {
        this.id = Util.readInt(stream);
        Util.readUnsignedShort(stream);
        final int rectCount = Util.readUnsignedShort(stream);
        this.modules = new short[rectCount << 2];
        for (int i = 0; i < rectCount; ++i) {
            for (int j = 0; j < 4; ++j) {
                this.modules[(i << 2) + j] = Util.readShort(stream);
            }
        }
        final int frameCount = Util.readUnsignedShort(stream);
        this.spanFlags = new short[frameCount << 3];
        this.spanCounts = new byte[frameCount];
        this.spanStarts = new short[frameCount];
        short partStart = 0;
        final int partCount = Util.readUnsignedShort(stream);
        this.offsets = new short[partCount << 1];
        this.coords = new byte[partCount << 1];
        for (int k = 0; k < frameCount; ++k) {
            final int frameFlags = Util.readUnsignedByte(stream);
            int framePartCount = Util.readUnsignedByte(stream);
            this.spanCounts[k] = (byte)framePartCount;
            this.spanStarts[k] = partStart;
            // Part arrays hold two values per part, hence the doubled index.
            int partIndex = partStart << 1;
            partStart += framePartCount;
            while (--framePartCount >= 0) {
                this.coords[partIndex] = Util.readByte(stream);
                this.coords[partIndex + 1] = Util.readByte(stream);
                this.offsets[partIndex] = Util.readShort(stream);
                this.offsets[partIndex + 1] = Util.readShort(stream);
                partIndex += 2;
            }
            if ((frameFlags & 0x80) != 0x0) {
                this.spanFlags[k << 3] = Util.readShort(stream);
                this.spanFlags[(k << 3) + 1] = Util.readShort(stream);
                this.spanFlags[(k << 3) + 2] = Util.readShort(stream);
                this.spanFlags[(k << 3) + 3] = Util.readShort(stream);
            }
            if ((frameFlags & 0x40) != 0x0) {
                this.spanFlags[(k << 3) + 4] = Util.readShort(stream);
                this.spanFlags[(k << 3) + 5] = Util.readShort(stream);
                this.spanFlags[(k << 3) + 6] = Util.readShort(stream);
                this.spanFlags[(k << 3) + 7] = Util.readShort(stream);
            }
        }
        final int sequenceCount = Util.readUnsignedShort(stream);
        this.lengths = new byte[sequenceCount];
        this.data = new byte[sequenceCount][];
        this.tags = new byte[sequenceCount];
        for (int l = 0; l < sequenceCount; ++l) {
            final int sequenceLength = Util.readUnsignedByte(stream);
            this.lengths[l] = (byte)sequenceLength;
            Util.readBytes(stream, this.data[l] = new byte[sequenceLength << 1], 0, sequenceLength << 1);
            this.tags[l] = (byte)Util.readUnsignedByte(stream);
        }
        // Stored as the count minus one, so a zero byte means one entry.
        final int entryCount = Util.readUnsignedByte(stream) + 1;
        this.entries = new int[entryCount << 2];
        for (int m = 0; m < entryCount; ++m) {
            this.entries[m << 2] = Util.readInt(stream);
            this.entries[(m << 2) + 1] = Util.readInt(stream);
            this.entries[(m << 2) + 2] = Util.readInt(stream);
            this.entries[(m << 2) + 3] = Util.readInt(stream);
        }
    }

    public final void draw(final int n, final int frame, final int x, final int y, final boolean flipX, final boolean flipY) {
        // Draws with palette 0 on the shared canvas graphics.
        this.drawFrame(0, frame, x, y, flipX, flipY, GameCanvas.graphicsCtx, -1);
    }

    /**
     * Draws each part of frame in order, so later parts are painted over earlier ones. flipX and
     * flipY mirror the part offsets around (x, y) and fold the mirroring into each part's
     * transform.
     */
    private void drawFrame(final int paletteIndex, final int frame, int x, int y, final boolean flipX, final boolean flipY, final Graphics graphics, final int anchor) {
        try {
            final byte[] coords = this.coords;
            final short[] offsets = this.offsets;
            int i = this.spanStarts[frame] << 1;
            final int end = i + (this.spanCounts[frame] << 1);
            int part = i;
            while (part < end) {
                // The top three bits of the second coord byte are a Sprite transform: values below
                // 4 only flip or turn by a half, and 4 and above turn by a quarter.
                int transform = (coords[part + 1] & 0xFF) >> 5;
                int spanWidth;
                int spanHeight;
                int srcX;
                int drawY;
                int srcY;
                int drawX;
                int moduleIndex;
                if (this.frameSet != null) {
                    // The 13-bit index picks a frame of frameSet. Its width and height sit at 2 *
                    // index in frameSet.data, and the frame draws from its own origin.
                    i = ((coords[part] & 0xFF) + ((coords[part + 1] & 0x1F) << 8) << 1);
                    srcX = (srcY = 0);
                    if (this.scale != 256) {
                        spanWidth = this.frameSet.data[i] * this.scale >> 8;
                        spanHeight = this.frameSet.data[i + 1] * this.scale >> 8;
                    }
                    else {
                        spanWidth = (this.frameSet.data[i] & 0xFF);
                        spanHeight = (this.frameSet.data[i + 1] & 0xFF);
                    }
                    // Holds index * 4, so moduleIndex >> 2 below recovers the frame number.
                    moduleIndex = i << 1;
                }
                else {
                    // The index selects four shorts of modules.
                    i = ((coords[part] & 0xFF) + ((coords[part + 1] & 0x1F) << 8) << 2);
                    srcX = this.modules[i];
                    srcY = this.modules[i + 1];
                    if (this.scale != 256) {
                        spanWidth = this.modules[i + 2] * this.scale >> 8;
                        spanHeight = this.modules[i + 3] * this.scale >> 8;
                    }
                    else {
                        spanWidth = this.modules[i + 2];
                        spanHeight = this.modules[i + 3];
                    }
                    moduleIndex = i;
                }
                // Flips and half turns keep the part's width across and its height down.
                if (transform < 4) {
                    if (flipX) {
                        if (this.scale != 256) {
                            drawX = x - (offsets[part] * this.scale >> 8);
                        }
                        else {
                            drawX = x - offsets[part];
                        }
                        // Mirroring the sprite horizontally toggles the part's mirror bit, so a
                        // part that is already mirrored is drawn unmirrored.
                        transform ^= 0x2;
                    }
                    else if (this.scale != 256) {
                        drawX = x + (offsets[part] * this.scale >> 8);
                    }
                    else {
                        drawX = x + offsets[part];
                    }
                    if (flipY) {
                        if (this.scale != 256) {
                            drawY = y - (offsets[part + 1] * this.scale >> 8);
                        }
                        else {
                            drawY = y - offsets[part + 1];
                        }
                        transform ^= 0x1;
                    }
                    else if (this.scale != 256) {
                        drawY = y + (offsets[part + 1] * this.scale >> 8);
                    }
                    else {
                        drawY = y + offsets[part + 1];
                    }
                    // With the bit set, the offset names the part's far edge, so its top-left
                    // corner moves back by the size. For example offset 10, width 16 and flipX
                    // with transform 0 give transform 2 and drawX = x - 26, covering x - 26 to x -
                    // 10, which mirrors x + 10 to x + 26.
                    if ((transform & 0x2) != 0x0) {
                        drawX -= spanWidth;
                    }
                    if ((transform & 0x1) != 0x0) {
                        drawY -= spanHeight;
                    }
                }
                else {
                    // Quarter turns put spanHeight across and spanWidth down.
                    if (this.scale != 256) {
                        drawY = y + (offsets[part + 1] * this.scale >> 8);
                    }
                    else if (flipY) {
                        drawY = y - offsets[part + 1];
                    }
                    else {
                        drawY = y + offsets[part + 1];
                    }
                    if (flipX) {
                        if (this.scale != 256) {
                            drawX = x - (offsets[part] * this.scale >> 8);
                        }
                        else {
                            drawX = x - offsets[part];
                        }
                        // Horizontal mirroring swaps each quarter-turn transform with its mirrored
                        // partner.
                        if (transform == 4) {
                            transform = 5;
                        }
                        else if (transform == 5) {
                            transform = 4;
                        }
                        else if (transform == 6) {
                            transform = 7;
                        }
                        else if (transform == 7) {
                            transform = 6;
                        }
                    }
                    else if (this.scale != 256) {
                        drawX = x + (offsets[part] * this.scale >> 8);
                    }
                    else {
                        drawX = x + offsets[part];
                    }
                    // Moves the top-left corner by the rotated footprint and, for some transforms
                    // under flipY, switches to the vertically mirrored counterpart.
                    if (transform == 4) {
                        if (flipY) {
                            drawY -= spanWidth;
                            transform = 6;
                        }
                    }
                    else if (transform == 5) {
                        drawX -= spanHeight;
                        if (flipY) {
                            drawY -= spanWidth;
                            transform = 7;
                        }
                    }
                    else if (transform == 6) {
                        drawY -= spanWidth;
                    }
                    else if (transform == 7) {
                        drawX -= spanHeight;
                        if (flipY) {
                            transform = 5;
                        }
                        else {
                            drawY -= spanWidth;
                        }
                    }
                }
                int clipLeft;
                int clipTop;
                int clipRight;
                int clipBottom;
                // Screen rectangle of the part, with its sides swapped for rotated parts.
                if (transform < 4) {
                    clipLeft = drawX;
                    clipTop = drawY;
                    clipRight = drawX + spanWidth;
                    clipBottom = drawY + spanHeight;
                }
                else {
                    clipLeft = drawX;
                    clipTop = drawY;
                    clipRight = drawX + spanHeight;
                    clipBottom = drawY + spanWidth;
                }
                // Clamped to the 240 by 320 screen; parts that lie wholly off screen are skipped
                // below.
                if (clipRight > 240) {
                    clipRight = 240;
                }
                if (clipBottom > 320) {
                    clipBottom = 320;
                }
                if (clipLeft < 0) {
                    clipLeft = 0;
                }
                if (clipTop < 0) {
                    clipTop = 0;
                }
                if (clipLeft <= 240 && clipRight >= 0 && clipTop <= 320 && clipBottom >= 0) {
                    // The clip also limits drawImage to this part's rectangle of the atlas.
                    graphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
                    if (this.frameSet != null) {
                        this.frameSet.setPalette(paletteIndex);
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT; the palette is selected
                        // before each part is drawn.
                        this.frameSet.draw(graphics, moduleIndex >> 2, drawX, drawY, transform, 20);
                    }
                    else if (transform == 0) {
                        // An untransformed part draws the whole atlas, shifted so that its
                        // rectangle lands at (drawX, drawY), and relies on the clip to hide the
                        // rest.
                        graphics.drawImage(this.image, drawX - srcX, drawY - srcY, 20);
                    }
                    else {
                        graphics.drawRegion(this.image, srcX, srcY, spanWidth, spanHeight, transform, drawX, drawY, 20);
                    }
                }
                part += 2;
            }
        }
        catch (Exception ex) {
            DebugTrace.logException(ex);
        }
        // Restores the full-screen clip even after an exception.
        graphics.setClip(0, 0, 240, 320);
    }
}
