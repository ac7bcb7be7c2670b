// Replaces the com.obmevan processor event: a named event with a body, as the host agent hands it in.
package com.obmevan.share.processor.event;

public class Event<T> {

    private final String name;
    private final T body;

    public Event(String name, T body) {
        this.name = name;
        this.body = body;
    }

    public String getName() {
        return name;
    }

    public T getBody() {
        return body;
    }
}
