// Replaces the com.obmevan thread-safe Xuggler resampler: scales pictures into one output picture
// (nearest neighbour).
package com.obmevan.cattura_xuggler_commons.vos.implementations;

import com.xuggle.xuggler.IVideoPicture;

import java.nio.ByteBuffer;

public class XugglerSafeVideoResamplerCache {

    private final IVideoPicture out;

    public XugglerSafeVideoResamplerCache(IVideoPicture out) {
        this.out = out;
    }

    /** Scales in into the output picture; false for a deleted or empty input. */
    public synchronized boolean resample(IVideoPicture in) {
        ByteBuffer source = in.getByteBuffer();
        if (source == null || in.getWidth() < 1 || in.getHeight() < 1) {
            return false;
        }
        byte[] from = source.array();
        byte[] to = out.getByteBuffer().array();
        for (int y = 0; y < out.getHeight(); y++) {
            int row = y * in.getHeight() / out.getHeight() * in.getWidth();
            for (int x = 0; x < out.getWidth(); x++) {
                System.arraycopy(from, (row + x * in.getWidth() / out.getWidth()) * 3, to, (y * out.getWidth() + x) * 3, 3);
            }
        }
        return true;
    }

    public IVideoPicture getOutputVideoPicture() {
        return out;
    }
}
