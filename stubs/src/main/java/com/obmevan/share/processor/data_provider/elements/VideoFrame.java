// Replaces the com.obmevan video frame element: what a source outputs, by source id and size.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

public class VideoFrame extends Element {

    private final String sourceID;
    private final int width;
    private final int height;

    public VideoFrame(String sourceID, int width, int height) {
        super(TYPE.VIDEO_FRAME);
        this.sourceID = sourceID;
        this.width = width;
        this.height = height;
    }

    public String getSourceID() {
        return sourceID;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
