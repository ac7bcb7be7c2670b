// Replaces the com.obmevan rectangle element: a size, which may be marked as a boundary.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

public class Rectangle extends Element {

    private boolean boundary;
    private int width;
    private int height;

    public Rectangle() {
        super(TYPE.RECTANGLE);
    }

    public Rectangle isBoundary(boolean boundary) {
        this.boundary = boundary;
        return this;
    }

    public Rectangle setSize(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
