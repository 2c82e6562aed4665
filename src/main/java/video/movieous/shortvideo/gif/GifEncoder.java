/*
 * Calls go start, then addFrame for each frame, then finish. The first frame fixes width and
 * height and writes the screen descriptor. If setRepeat(true) came before it, the loop block is
 * written too. Each frame is scaled to that size, quantized, and written as a control block with
 * the current delay, an image descriptor with a local palette padded to a power of two, and LZW
 * data. finish writes the trailer and clears started, after which addFrame refuses frames.
 */
package video.movieous.shortvideo.gif;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import video.movieous.engine.base.utils.ULog;

/**
 * Writes an animated GIF89a: each frame is quantised to its own palette of up to 256 colours (median cut),
 * LZW-compressed and written with its delay; the NETSCAPE2.0 block makes it loop forever.
 */
public class GifEncoder {
    private static final String TAG = "GifEncoder";

    private OutputStream out;
    /**
     * Hundredths of a second.
     */
    private int delay;
    private boolean repeat;
    private boolean started;
    private int width;
    private int height;

    /**
     * Delay of each following frame, in ms (GIF stores 1/100 s).
     */
    public void setDelay(int ms) {
        // Rounded to hundredths: 66 ms gives 6.6, stored as 7. It applies to frames added after
        // this call.
        delay = Math.round(ms / 10f);
    }

    public void setRepeat(boolean loop) {
        repeat = loop;
    }

    public boolean start(OutputStream os) {
        out = os;
        // A width of 0 marks that no frame has been written since start.
        width = 0;
        try {
            // Only the signature is written here; the screen size waits for the first frame.
            writeString("GIF89a");
            started = true;
        } catch (IOException e) {
            started = false;
        }
        return started;
    }

    public boolean addFrame(Bitmap frame) {
        if (!started || frame == null) {
            return false;
        }
        try {
            if (width == 0) {
                width = frame.getWidth();
                height = frame.getHeight();
                writeShort(width);
                writeShort(height);
                out.write(new byte[]{0, 0, 0}); // no global colour table, background 0, aspect 0
                if (repeat) {
                    // Application extension: introducer 0x21, label 0xFF, block size 11.
                    out.write(new byte[]{0x21, (byte) 0xff, 11});
                    writeString("NETSCAPE2.0");
                    // Sub-block of 3 bytes: id 1, 16-bit little-endian loop count, then a zero
                    // terminator.
                    out.write(new byte[]{3, 1, 0, 0, 0}); // loop count 0: forever
                }
            }
            // Later frames of another size are scaled to the first frame's size.
            Bitmap image = frame.getWidth() == width && frame.getHeight() == height
                    ? frame : Bitmap.createScaledBitmap(frame, width, height, true);
            int[] pixels = new int[width * height];
            image.getPixels(pixels, 0, width, 0, 0, width, height);
            byte[] indices = new byte[pixels.length];
            int[] palette = quantize(pixels, indices);
            // Smallest depth with 2^depth ≥ palette size, at least 1: 200 colours give depth 8, 2
            // give 1.
            int depth = 1;
            while ((1 << depth) < palette.length) {
                depth++;
            }
            // Graphic control extension with packed flags 0, so no transparency is used.
            out.write(new byte[]{0x21, (byte) 0xf9, 4, 0});
            writeShort(delay);
            out.write(new byte[]{0, 0});
            // Image separator, placed at 0,0 covering the whole screen.
            out.write(0x2c);
            writeShort(0);
            writeShort(0);
            writeShort(width);
            writeShort(height);
            // 0x80 sets the local-table flag; the size field depth − 1 means 2^depth entries.
            out.write(0x80 | (depth - 1)); // local colour table
            // Unused table slots are filled with black.
            for (int i = 0; i < (1 << depth); i++) {
                int c = i < palette.length ? palette[i] : 0;
                out.write(new byte[]{(byte) (c >> 16), (byte) (c >> 8), (byte) c});
            }
            writeLzw(indices, depth);
            return true;
        } catch (IOException e) {
            ULog.e(TAG, "addFrame failed: " + e.getMessage());
            return false;
        }
    }

    public boolean finish() {
        if (!started) {
            return false;
        }
        // started is cleared before writing, so a second finish returns false.
        started = false;
        try {
            out.write(0x3b);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Median cut over a 15-bit colour histogram; fills indices and returns the palette (RGB).
     */
    private static int[] quantize(int[] pixels, byte[] indices) {
        // 32768 bins hold 5 bits per channel; sums keep the exact colours for averaging.
        int[] count = new int[32768];
        long[] sum = new long[32768 * 3];
        for (int p : pixels) {
            int bin = bin(p);
            count[bin]++;
            sum[bin * 3] += (p >> 16) & 0xff;
            sum[bin * 3 + 1] += (p >> 8) & 0xff;
            sum[bin * 3 + 2] += p & 0xff;
        }
        int n = 0;
        int[] bins = new int[32768];
        for (int b = 0; b < 32768; b++) {
            if (count[b] > 0) {
                bins[n++] = b;
            }
        }
        // boxes are ranges [start[i], end[i]) of bins
        int[] start = new int[256];
        int[] end = new int[256];
        int boxes = 1;
        end[0] = n;
        // Each pass splits the box and channel with the widest 5-bit range among boxes holding at
        // least 2 bins. It stops at 256 boxes or when no box can be split.
        while (boxes < 256) {
            int best = -1;
            int bestRange = 0;
            int bestShift = 0;
            for (int i = 0; i < boxes; i++) {
                if (end[i] - start[i] < 2) {
                    continue;
                }
                // Shifts 0, 5 and 10 select blue, green and red in a bin.
                for (int shift = 0; shift <= 10; shift += 5) {
                    int lo = 31;
                    int hi = 0;
                    for (int j = start[i]; j < end[i]; j++) {
                        int v = (bins[j] >> shift) & 31;
                        lo = Math.min(lo, v);
                        hi = Math.max(hi, v);
                    }
                    if (hi - lo > bestRange) {
                        bestRange = hi - lo;
                        best = i;
                        bestShift = shift;
                    }
                }
            }
            if (best < 0) {
                break;
            }
            sortByChannel(bins, start[best], end[best], bestShift);
            long total = 0;
            for (int j = start[best]; j < end[best]; j++) {
                total += count[bins[j]];
            }
            long acc = 0;
            // Cuts at the weighted median, and j stops before the last bin so both halves keep a
            // bin. Counts 5,1,1,1 (total 8) reach 10 ≥ 8 at the first bin, so the cut falls right
            // after it.
            int cut = start[best] + 1;
            for (int j = start[best]; j < end[best] - 1; j++) {
                acc += count[bins[j]];
                cut = j + 1;
                if (acc * 2 >= total) {
                    break;
                }
            }
            start[boxes] = cut;
            end[boxes] = end[best];
            end[best] = cut;
            boxes++;
        }
        // At least 2 entries, so a one-colour image still gets a valid table; the spare entry
        // stays black.
        int[] palette = new int[Math.max(boxes, 2)];
        int[] indexOfBin = new int[32768];
        for (int i = 0; i < boxes; i++) {
            long r = 0;
            long g = 0;
            long b = 0;
            long c = 0;
            for (int j = start[i]; j < end[i]; j++) {
                int bin = bins[j];
                r += sum[bin * 3];
                g += sum[bin * 3 + 1];
                b += sum[bin * 3 + 2];
                c += count[bin];
                indexOfBin[bin] = i;
            }
            if (c > 0) {
                // Each entry is the count-weighted average colour of the pixels in its box.
                palette[i] = (int) (r / c) << 16 | (int) (g / c) << 8 | (int) (b / c);
            }
        }
        for (int i = 0; i < pixels.length; i++) {
            indices[i] = (byte) indexOfBin[bin(pixels[i])];
        }
        return palette;
    }

    private static int bin(int argb) {
        // The top 5 bits of red go to bits 10–14, of green to 5–9, of blue to 0–4.
        return ((argb >> 9) & 0x7c00) | ((argb >> 6) & 0x3e0) | ((argb >> 3) & 0x1f);
    }

    private static void sortByChannel(int[] bins, int from, int to, int shift) {
        Integer[] boxed = new Integer[to - from];
        for (int i = 0; i < boxed.length; i++) {
            boxed[i] = bins[from + i];
        }
        // Orders bins by one 5-bit channel; Arrays.sort on objects is stable.
        Arrays.sort(boxed, (a, b) -> ((a >> shift) & 31) - ((b >> shift) & 31));
        for (int i = 0; i < boxed.length; i++) {
            bins[from + i] = boxed[i];
        }
    }

    private void writeLzw(byte[] indices, int depth) throws IOException {
        // GIF needs a minimum code size of at least 2. For depth 1 this gives clear 4, end code 5,
        // first free code 6 and 3-bit codes.
        int minCodeSize = Math.max(2, depth);
        int clear = 1 << minCodeSize;
        int eoi = clear + 1;
        LzwOutput bits = new LzwOutput(out);
        out.write(minCodeSize);
        Map<Integer, Integer> dict = new HashMap<>();
        int next = eoi + 1;
        int codeSize = minCodeSize + 1;
        bits.write(clear, codeSize);
        int prefix = indices[0] & 0xff;
        for (int i = 1; i < indices.length; i++) {
            int k = indices[i] & 0xff;
            // The prefix code (at most 12 bits) above the 8-bit index gives a unique key for each
            // string plus next index.
            int key = (prefix << 8) | k;
            Integer code = dict.get(key);
            if (code != null) {
                prefix = code;
                continue;
            }
            bits.write(prefix, codeSize);
            // The table grows to code 4095. Codes widen when next passes 2^codeSize, e.g. adding
            // code 8 at 3 bits moves to 4. A full table sends clear and restarts.
            if (next < 4096) {
                dict.put(key, next++);
                if (next > (1 << codeSize) && codeSize < 12) {
                    codeSize++;
                }
            } else {
                bits.write(clear, codeSize);
                dict.clear();
                next = eoi + 1;
                codeSize = minCodeSize + 1;
            }
            prefix = k;
        }
        // The pending string is emitted, then the end code.
        bits.write(prefix, codeSize);
        bits.write(eoi, codeSize);
        bits.flush();
        // A zero-length sub-block ends the image data.
        out.write(0); // block terminator
    }

    /**
     * Packs codes LSB first into data sub-blocks of up to 255 bytes.
     */
    private static class LzwOutput {
        private final OutputStream out;
        private final byte[] block = new byte[255];
        private int size;
        private int acc;
        private int accBits;

        LzwOutput(OutputStream out) {
            this.out = out;
        }

        void write(int code, int bits) throws IOException {
            // LSB first: a new code sits above the pending bits, so with 3 bits pending a 4-bit
            // code fills bits 3–6.
            acc |= code << accBits;
            accBits += bits;
            while (accBits >= 8) {
                put(acc & 0xff);
                acc >>>= 8;
                accBits -= 8;
            }
        }

        void flush() throws IOException {
            // Leftover bits are padded with zeros into a final byte, then the partial block is
            // written.
            if (accBits > 0) {
                put(acc & 0xff);
                acc = 0;
                accBits = 0;
            }
            if (size > 0) {
                out.write(size);
                out.write(block, 0, size);
                size = 0;
            }
        }

        private void put(int b) throws IOException {
            block[size++] = (byte) b;
            // Each full 255-byte block is written right away behind its length byte.
            if (size == 255) {
                out.write(size);
                out.write(block, 0, size);
                size = 0;
            }
        }
    }

    private void writeShort(int v) throws IOException {
        // GIF numbers are 16-bit little-endian.
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }

    private void writeString(String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            // Each character goes out as one byte, its low 8 bits.
            out.write(s.charAt(i));
        }
    }
}
