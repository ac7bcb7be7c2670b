// Replaces org.cws.Stream of the native web stream server: keeps the latest frame that a stream sends.
package org.cws;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

public abstract class Stream {

    private volatile BufferedImage latest;

    public Stream(String id, int width, int height) {
    }

    /** Keeps a copy of the frame: BGR24, three bytes a pixel, width x height. */
    protected void sendFrame(int width, int height, byte[] frame) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        byte[] pixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        System.arraycopy(frame, 0, pixels, 0, Math.min(frame.length, pixels.length));
        latest = image;
    }

    BufferedImage latestImage() {
        return latest;
    }

    public abstract void newStreamClient();

    public abstract void streamStarted();

    public abstract void streamStopped();
}
