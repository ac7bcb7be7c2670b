// Replaces the com.obmevan range element: a value between a minimum and a maximum.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

public class Range extends Element {

    private final int min;
    private final int max;
    private int value;

    public Range(int min, int max) {
        super(TYPE.RANGE);
        this.min = min;
        this.max = max;
    }

    public Range setValue(int value) {
        this.value = value;
        return this;
    }
}
