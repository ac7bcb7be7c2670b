// Replaces the com.obmevan element map: named elements, looked up by name and class.
package com.obmevan.share.processor.data_provider;

import com.google.common.base.Optional;

import java.util.LinkedHashMap;
import java.util.Map;

public class ElementMap {

    final Map<String, Element> elements = new LinkedHashMap<>();

    public void put(String key, Element element) {
        elements.put(key, element);
    }

    /** Present only when the key holds an element of that class. */
    public <T extends Element> Optional<T> getElement(String key, Class<T> type) {
        Element element = elements.get(key);
        return type.isInstance(element) ? Optional.of(type.cast(element)) : Optional.<T>absent();
    }
}
