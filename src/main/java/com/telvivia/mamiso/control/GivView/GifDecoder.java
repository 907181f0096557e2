/*
 * Reads the whole stream into memory when constructed, then run() parses it on the calling thread.
 * It reads the header and optional global colour table, then loops over blocks: a graphic control
 * extension sets delay, transparency and disposal for the next image, and each image is
 * LZW-decoded, drawn onto one shared canvas and copied into a GifFrame appended to a linked list.
 * Disposal and area state carry from one image to the next, so images must be decoded in file
 * order.
 */
package com.telvivia.mamiso.control.GivView;

import android.graphics.Bitmap;

import com.telvivia.mamiso.utils.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * GIF (87a/89a) decoder: colour tables, graphic control extension (delay, transparency, disposal),
 * interlace and LZW data, into a chain of full-size ARGB GifFrames. run() decodes synchronously and
 * reports through GifAction.parseOk: (true, frameIndex) per frame, (true, -1) at the end,
 * (false, -1) on failure.
 */
public class GifDecoder {

    private final GifAction action;
    private byte[] data;
    private int pos;
    private int width, height;
    private int[] globalTable;
    /**
     * canvas is the composited full-size picture reused for every frame; restore is the copy taken
     * before an image whose disposal is 3.
     */
    private int[] canvas, restore;
    /**
     * delay, transIndex, dispose and transparency come from the latest control extension and are
     * reset after each image; lastDispose and the last* area fields describe the previous image.
     */
    private int delay, transIndex, dispose, lastDispose;
    private boolean transparency;
    private int lastX, lastY, lastWidth, lastHeight;
    private GifFrame first, last;
    private int frameCount;

    public GifDecoder(InputStream is, GifAction action) {
        this.action = action;
        try {
            // A read error leaves data null, so readContents fails and run reports (false, -1).
            data = HttpUtils.readBytes(is);
        } catch (IOException e) {
            data = null;
        }
    }

    public void run() {
        boolean ok;
        try {
            // Any runtime exception, such as u8 reading past the end of data, is reported as
            // failure; frames already reported stay in the list.
            ok = readContents();
        } catch (RuntimeException e) {
            ok = false;
        }
        action.parseOk(ok, -1);
    }

    public int getFrameCount() {
        return frameCount;
    }

    public GifFrame getFrame(int index) {
        GifFrame frame = first;
        // Follows nextFrame index times: an index at or past frameCount gives null, and a negative
        // index gives the first frame.
        for (int i = 0; i < index && frame != null; i++) {
            frame = frame.nextFrame;
        }
        return frame;
    }

    /** 第index帧的延时（毫秒） */
    public int getDelay(int index) {
        GifFrame frame = getFrame(index);
        return frame == null ? -1 : frame.delay;
    }

    private int u8() {
        return data[pos++] & 0xff;
    }

    private int u16() {
        // Little-endian: bytes 0x40, 0x01 give 0x0140 = 320.
        return u8() | (u8() << 8);
    }

    private int[] colorTable(int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++) {
            // Three bytes per entry (red, green, blue) packed into an opaque ARGB int.
            table[i] = 0xff000000 | (u8() << 16) | (u8() << 8) | u8();
        }
        return table;
    }

    private void skipBlocks() {
        int n;
        while ((n = u8()) > 0) {
            // Data sub-blocks are a length byte plus that many bytes, ending at a zero length.
            pos += n;
        }
    }

    private boolean readContents() {
        // 13 bytes cover the 6-byte signature and version plus the 7-byte screen descriptor; only
        // "GIF" is checked, and the version is skipped.
        if (data == null || data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            return false;
        }
        pos = 6;
        width = u16();
        height = u16();
        int packed = u8();
        pos += 2; // background index, aspect ratio
        if ((packed & 0x80) != 0) {
            // The low three bits n give 2 << n entries: 7 gives 256, 0 gives 2.
            globalTable = colorTable(2 << (packed & 7));
        }
        // A new int array is all zeros, so the canvas starts fully transparent.
        canvas = new int[width * height];
        while (true) {
            // 0x2C starts an image, 0x21 an extension and 0x3B the trailer; any other byte fails
            // the parse.
            int code = u8();
            if (code == 0x2C) {
                readImage();
            } else if (code == 0x21) {
                if (u8() == 0xF9) { // graphic control extension
                    pos++; // block size (4)
                    int p = u8();
                    dispose = (p >> 2) & 7;
                    transparency = (p & 1) != 0;
                    // The stored delay is in hundredths of a second, so a value of 10 becomes 100
                    // ms.
                    delay = u16() * 10;
                    transIndex = u8();
                    pos++; // terminator
                } else {
                    skipBlocks();
                }
            } else if (code == 0x3B) {
                // The trailer succeeds only if at least one image was decoded.
                return frameCount > 0;
            } else {
                return false;
            }
        }
    }

    private void readImage() {
        int ix = u16(), iy = u16(), iw = u16(), ih = u16(), p = u8();
        // A local colour table takes priority over the global one.
        int[] table = (p & 0x80) != 0 ? colorTable(2 << (p & 7)) : globalTable;
        boolean interlace = (p & 0x40) != 0;
        byte[] pixels = decodeLzw(iw * ih);

        // 处理上一帧的处置方式
        if (lastDispose == 2) {
            // Disposal 2 clears the previous image's rectangle to transparent, clipped to the
            // canvas; disposal 3 puts back the canvas saved before that image.
            for (int y = lastY; y < Math.min(lastY + lastHeight, height); y++) {
                for (int x = lastX; x < Math.min(lastX + lastWidth, width); x++) {
                    canvas[y * width + x] = 0;
                }
            }
        } else if (lastDispose == 3 && restore != null) {
            canvas = restore.clone();
        }
        if (dispose == 3) {
            // Saved before drawing, so that the next image starts from the canvas as it was before
            // this one.
            restore = canvas.clone();
        }

        // For interlaced images, decoded row i is placed at the row for its pass: with ih = 10 the
        // order is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
        int pass = 0, inc = 8, line = 0;
        for (int i = 0; i < ih; i++) {
            int row = i;
            if (interlace) {
                while (line >= ih) {
                    pass++;
                    line = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                    inc = pass == 1 ? 8 : pass == 2 ? 4 : 2;
                }
                row = line;
                line += inc;
            }
            int y = iy + row;
            // Rows and columns beyond the logical screen are dropped.
            if (y >= height) {
                continue;
            }
            for (int j = 0; j < iw && ix + j < width; j++) {
                int c = pixels[i * iw + j] & 0xff;
                // A transparent index, or one past the table's end, leaves the canvas pixel
                // unchanged.
                if ((!transparency || c != transIndex) && c < table.length) {
                    canvas[y * width + ix + j] = table[c];
                }
            }
        }

        // createBitmap copies the pixel array, so later drawing on the canvas does not change
        // earlier frames.
        GifFrame frame = new GifFrame(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888), delay);
        if (first == null) {
            first = frame;
        } else {
            last.nextFrame = frame;
        }
        last = frame;
        frameCount++;
        lastDispose = dispose;
        lastX = ix;
        lastY = iy;
        lastWidth = iw;
        lastHeight = ih;
        // Reset so that an image with no control extension of its own gets delay 0, no disposal
        // and no transparency.
        delay = 0;
        dispose = 0;
        transparency = false;
        action.parseOk(true, frameCount - 1);
    }

    /** LZW: reads the minimum code size and the data sub-blocks, returns npix colour indexes. */
    private byte[] decodeLzw(int npix) {
        // For example, minSize 8 gives clear code 256, end code 257, first free entry 258, and
        // 9-bit codes.
        int minSize = u8();
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        int n;
        // Joining all sub-blocks first lets a code span a block boundary.
        while ((n = u8()) > 0) {
            blocks.write(data, pos, n);
            pos += n;
        }
        byte[] in = blocks.toByteArray();
        byte[] out = new byte[npix];
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        // The longest string is 4096 entries, plus one for the repeated first character.
        byte[] stack = new byte[4097];
        int clear = 1 << minSize, end = clear + 1, avail = clear + 2;
        int codeSize = minSize + 1, mask = (1 << codeSize) - 1;
        for (int c = 0; c < clear; c++) {
            suffix[c] = (byte) c;
        }
        int old = -1, firstChar = 0, datum = 0, bits = 0, ip = 0, op = 0;
        while (op < npix) {
            while (bits < codeSize) {
                if (ip >= in.length) {
                    // If the input runs out, the pixels not yet written stay index 0.
                    return out;
                }
                // Codes are packed least significant bit first.
                datum |= (in[ip++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & mask;
            datum >>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minSize + 1;
                mask = (1 << codeSize) - 1;
                avail = clear + 2;
                old = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            // The first code after a clear is a single root character and adds no table entry.
            if (old == -1) {
                out[op++] = suffix[code];
                old = firstChar = code;
                continue;
            }
            int inCode = code, sp = 0;
            // A code not yet in the table stands for the previous string plus that string's first
            // character.
            if (code >= avail) { // KwKwK
                stack[sp++] = (byte) firstChar;
                code = old;
            }
            // Follows the prefix chain, pushing suffixes in reverse order.
            while (code >= clear) {
                stack[sp++] = suffix[code];
                code = prefix[code];
            }
            firstChar = suffix[code] & 0xff;
            stack[sp++] = (byte) firstChar;
            // The table stops at 4096 entries (12-bit codes); after that, codes are read but no
            // entry is added.
            if (avail < 4096) {
                prefix[avail] = (short) old;
                suffix[avail] = (byte) firstChar;
                avail++;
                // When avail reaches 2^codeSize the width grows: mask 511 plus avail 512 gives
                // 1023, at 10 bits.
                if ((avail & mask) == 0 && avail < 4096) {
                    codeSize++;
                    mask += avail;
                }
            }
            old = inCode;
            while (sp > 0 && op < npix) {
                out[op++] = stack[--sp];
            }
        }
        return out;
    }
}
