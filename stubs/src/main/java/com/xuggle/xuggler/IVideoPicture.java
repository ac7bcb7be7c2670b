// Replaces Xuggler's IVideoPicture: a BGR24 picture held in a byte array, three bytes a pixel.
package com.xuggle.xuggler;

import java.nio.ByteBuffer;

public class IVideoPicture {

    private final int width;
    private final int height;
    private byte[] data;

    private IVideoPicture(int width, int height) {
        this.width = width;
        this.height = height;
        data = new byte[width * height * 3];
    }

    public static IVideoPicture make(IPixelFormat.Type type, int width, int height) {
        return new IVideoPicture(width, height);
    }

    /** A heap buffer over the picture's bytes; null once the picture is deleted. */
    public ByteBuffer getByteBuffer() {
        return data == null ? null : ByteBuffer.wrap(data);
    }

    public void delete() {
        data = null;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
