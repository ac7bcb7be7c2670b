// Replaces the com.obmevan metadata element: key and value pairs.
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.util.LinkedHashMap;
import java.util.Map;

public class Metadata extends Element {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public Metadata(String key, Object value) {
        super(TYPE.METADATA);
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }
}
