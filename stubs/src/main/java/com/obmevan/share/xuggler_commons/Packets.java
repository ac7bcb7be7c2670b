// Replaces the com.obmevan media packets: one piece of media content, such as a video picture.
package com.obmevan.share.xuggler_commons;

public class Packets {

    private final Object content;

    public Packets(Object content) {
        this.content = content;
    }

    public Packets asVideoPicturePacket() {
        return this;
    }

    public Object content() {
        return content;
    }
}
