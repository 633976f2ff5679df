package app.subtitle;

import a2.a_2;
import a2.f_2;
import a2.g_2;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.zip.Inflater;

import m2.h0_2;
import m2.v0_2;

/**
 * Turns one sample of segments (palette 0x14, bitmap 0x15, size and position 0x16, end 0x80) into
 * bitmap cues. State is cleared at the start of every call and after every end segment.
 */
@Deprecated
public final class DvbSubtitleParser extends f_2 {
    public final h0_2 buffer;

    public Inflater inflater;
    public final h0_2 decodedBuffer;
    public final SubtitleState state;

    public DvbSubtitleParser() {
        super();
        buffer = new h0_2();
        decodedBuffer = new h0_2();
        state = new SubtitleState();
    }

    @Override
    public g_2 h(byte[] bytes, int length, boolean reset) {
        buffer.E(bytes, length);

        // Inflate zlib-compressed data (0x78 header byte)
        if ((buffer.c - buffer.b) > 0
                && buffer.d() == 0x78) {
            // Created on the first compressed input and then reused across calls.
            if (inflater == null) {
                inflater = new Inflater();
            }
            if (v0_2.J(buffer, decodedBuffer, inflater)) {
                buffer.E(decodedBuffer.a, decodedBuffer.c);
            }
        }

        // Reset state
        state.videoWidth = 0;
        state.videoHeight = 0;
        state.windowX = 0;
        state.windowY = 0;
        state.bitmapWidth = 0;
        state.bitmapHeight = 0;
        state.bitmapData.D(0);
        state.paletteReady = false;

        ArrayList<a_2> cues = new ArrayList<>();

        // Fewer than 3 remaining bytes cannot hold the type and length header, so trailing bytes
        // are ignored.
        while ((buffer.c - buffer.b) >= 3) {
            int segType = buffer.v();
            int segLen = buffer.A();
            int segEnd = buffer.b + segLen;

            // A segment whose declared length runs past the data ends parsing, because the limit
            // is reached and the loop exits.
            if (segEnd > buffer.c) {
                buffer.G(buffer.c);
                continue;
            }

            a_2 cue = null;
            switch (segType) {
                case 0x14: // Palette segment
                    // The segment holds two leading bytes, then 5 bytes per entry. For example,
                    // segLen 12 gives 2 entries after the 2-byte skip.
                    if (segLen % 5 == 2) {
                        buffer.H(2);
                        // Indices missing from this segment become 0, a fully transparent colour.
                        Arrays.fill(state.palette, 0);
                        int entries = segLen / 5;
                        for (int i = 0; i < entries; i++) {
                            int idx = buffer.v();
                            int y = buffer.v();
                            int cr = buffer.v() - 128;
                            int cb = buffer.v() - 128;
                            int a = buffer.v();
                            // YCbCr to ARGB
                            int r = v0_2.i((int) (y + cr * 1.402), 0, 255);
                            int g = v0_2.i((int) (y - cb * .34414 - cr * .71414), 0, 255);
                            int b = v0_2.i((int) (y + cb * 1.772), 0, 255);
                            // Alpha goes into the top byte, which matches the ARGB ints that
                            // Bitmap.createBitmap takes.
                            state.palette[idx] = (a << 24) | (r << 16) | (g << 8) | b;
                        }
                        state.paletteReady = true;
                    }
                    break;

                case 0x15: // Bitmap data segment
                    if (segLen >= 4) {
                        buffer.H(3);
                        // Bit 0x80 marks the first fragment, which carries the data length and
                        // bitmap size before the pixel data.
                        int hasChars = (buffer.v() & 0x80) != 0 ? 1 : 0;
                        segLen -= 4;
                        if (hasChars != 0) {
                            if (segLen < 7) break;
                            int dataLen = buffer.x();
                            if (dataLen < 4) break;
                            state.bitmapWidth = buffer.A();
                            state.bitmapHeight = buffer.A();
                            // dataLen counts the two size fields, so the pixel buffer gets dataLen
                            // - 4 bytes.
                            state.bitmapData.D(dataLen - 4);
                            segLen -= 7;
                        }
                        h0_2 data = state.bitmapData;
                        int start = data.b;
                        int end = data.c;
                        if (start < end && segLen > 0) {
                            // At most the remaining room is copied. Continuation fragments append
                            // where the previous one stopped, and surplus bytes are dropped.
                            int len = Math.min(segLen, end - start);
                            buffer.e(start, state.bitmapData.a, len);
                            state.bitmapData.G(start + len);
                        }
                    }
                    break;

                case 0x16: // Size and position segment
                    if (segLen >= 19) {
                        state.videoWidth = buffer.A();
                        state.videoHeight = buffer.A();
                        // Window X and Y sit 11 bytes after the video size: 2 + 2 + 11 + 2 + 2 =
                        // 19, hence the minimum segLen.
                        buffer.H(11); // Skip ahead for X/Y offsets
                        state.windowX = buffer.A();
                        state.windowY = buffer.A();
                    }
                    break;

                case 0x80: { // Builds a cue from the collected segments, then resets the state
                    // A cue is made only when size, position, complete pixel data and a palette
                    // have all been seen. The long product rejects sizes whose pixel count
                    // overflows int.
                    if (state.videoWidth == 0 || state.videoHeight == 0 ||
                            state.bitmapWidth == 0 || state.bitmapHeight == 0 ||
                            state.bitmapData.c == 0 || state.bitmapData.b != state.bitmapData.c ||
                            (long) state.bitmapWidth * state.bitmapHeight > Integer.MAX_VALUE ||
                            !state.paletteReady) {
                        cue = null;
                    } else {
                        // Decode run-length encoded bitmap pixels
                        state.bitmapData.G(0);
                        int[] pixels = new int[state.bitmapWidth * state.bitmapHeight];
                        int idx = 0;
                        // Pixels fill in order without line tracking. If the data ends early, the
                        // remaining pixels stay 0, which is transparent.
                        while (idx < pixels.length && state.bitmapData.b < state.bitmapData.c) {
                            int colorIdx = state.bitmapData.v();
                            if (colorIdx != 0) {
                                pixels[idx++] = state.palette[colorIdx];
                                continue;
                            }
                            int flags = state.bitmapData.v();
                            // A flags byte of 0 is skipped without advancing idx.
                            if (flags == 0) continue;
                            // Run length is 6 bits, or 14 bits when 0x40 is set. For example,
                            // flags 0x45 followed by 0x10 gives (5 << 8) | 0x10 = 1296.
                            int len = (flags & 0x40) == 0 ? flags & 0x3f : ((flags & 0x3f) << 8) | state.bitmapData.v();
                            // Without 0x80 the run is transparent; with it, a palette index byte
                            // follows.
                            int color = (flags & 0x80) == 0 ? 0 : state.palette[state.bitmapData.v()];
                            // Runs are clipped at the array end, so an overlong run cannot throw.
                            int fillEnd = (int) Math.min((long) idx + len, pixels.length);
                            Arrays.fill(pixels, idx, fillEnd, color);
                            idx = fillEnd;
                        }
                        Bitmap bmp = Bitmap.createBitmap(pixels, state.bitmapWidth, state.bitmapHeight, Bitmap.Config.ARGB_8888);
                        a_2.a_3 builder = new a_2.a_3();
                        builder.b = bmp;
                        // Geometry is given as fractions of the video size. For example, windowX
                        // 480 in a 1920-wide video gives 0.25.
                        builder.h = state.windowX / (float) state.videoWidth;
                        builder.i = 0;
                        builder.e = state.windowY / (float) state.videoHeight;
                        builder.f = 0;
                        builder.g = 0;
                        builder.l = state.bitmapWidth / (float) state.videoWidth;
                        builder.m = state.bitmapHeight / (float) state.videoHeight;
                        cue = builder.a();
                    }
                    // Clearing after every end segment, whether or not a cue was made, keeps one
                    // display set from leaking into the next. This includes paletteReady.
                    state.videoWidth = 0;
                    state.videoHeight = 0;
                    state.windowX = 0;
                    state.windowY = 0;
                    state.bitmapWidth = 0;
                    state.bitmapHeight = 0;
                    state.bitmapData.D(0);
                    state.paletteReady = false;
                    break;
                }
                default:
                    break;
            }

            if (cue != null) {
                cues.add(cue);
            }
            // Resuming at segEnd, whatever a case consumed, keeps unknown and rejected segments
            // from desynchronising the stream.
            buffer.G(segEnd);
        }

        // The returned list cannot be modified.
        return new SubtitleFrames(Collections.unmodifiableList(cues));
    }

    public static final class SubtitleState {
        public final h0_2 bitmapData;
        public final int[] palette;

        public int bitmapHeight;
        public int bitmapWidth;
        public boolean paletteReady;
        public int videoHeight;
        public int videoWidth;
        public int windowX;
        public int windowY;

        public SubtitleState() {
            bitmapData = new h0_2();
            palette = new int[256];
        }
    }
}
