/*
 * Generic Spring application event carrying one object of type T and an EventType for the kind of
 * change; the type defaults to ADD.
 */
package com.branovia.event;

import org.springframework.context.ApplicationEvent;

public class SingleObjectChangeEvent<T> extends ApplicationEvent {
    T object;
    EventType type = EventType.ADD;

    public SingleObjectChangeEvent(Object source) {
        super(source);
    }

    public T getObject() {
        return object;
    }

    public SingleObjectChangeEvent<T> setObject(T object) {
        this.object = object;
        return this;
    }

    public EventType getType() {
        return type;
    }

    public SingleObjectChangeEvent<T> setType(EventType type) {
        this.type = type;
        return this;
    }

    @Override
    public String toString() {
        // Prints the runtime class name, so each subclass shows under its own name; it calls
        // type.name(), so type must not be null here.
        return this.getClass().getSimpleName() + "{" +
                "type=" + type.name() + "," +
                object +
                '}';
    }
}
