// Replaces the com.obmevan processor framework that the host agent runs: processors, their states and events,
// and the factories that make them.
package com.obmevan.share.processor;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.ListenableFuture;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.event.Event;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public interface Processor {

    enum TYPE { WRITE }

    interface STATE { enum TYPE { RUNNING, TERMINATED } }

    interface STATUS { enum TYPE { SUCCEEDED, INVALID } }

    /** Marks a method that takes the events of these names (and, with type, only those whose body is one). */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    @interface Subscribe {
        String event() default "";
        String[] events() default {};
        Class<?> type() default Object.class;
    }

    /** The host hands each event in here. */
    void handle(Event<?> event);

    STATE.TYPE getState();

    STATUS.TYPE getStatus();

    class Default<I, O> implements Processor {

        private volatile STATE.TYPE state;
        private volatile STATUS.TYPE status;

        public Default(String name, TYPE type) {
        }

        /** Calls each @Subscribe method that takes this event. */
        @Override
        public void handle(Event<?> event) {
            for (Method method : getClass().getMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe != null && (subscribe.event().equals(event.getName()) || Arrays.asList(subscribe.events()).contains(event.getName()))
                        && (subscribe.type() == Object.class || subscribe.type().isInstance(event.getBody()))) {
                    try {
                        method.invoke(this, event);
                    } catch (InvocationTargetException e) {
                        Throwables.throwIfUnchecked(e.getCause());
                        throw new IllegalStateException(e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }

        public final void setState(STATE.TYPE state) {
            this.state = state;
        }

        public final void setStatus(STATUS.TYPE status) {
            this.status = status;
        }

        @Override
        public STATE.TYPE getState() {
            return state;
        }

        @Override
        public STATUS.TYPE getStatus() {
            return status;
        }
    }

    interface Factory {

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.TYPE)
        @interface AlsoKnownAs {
            String value();
        }

        /** Marks a method that the factory offers the host as a service. */
        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.METHOD)
        @interface Service {
        }

        enum Option {
            INVALID;

            /** A processor whose status tells the host that it is invalid. */
            public Processor make(StringMimeType config) {
                Processor.Default<Void, Void> invalid = new Processor.Default<>(name(), null);
                invalid.setStatus(STATUS.TYPE.INVALID);
                return invalid;
            }
        }

        boolean verify(StringMimeType config);

        Processor make(StringMimeType config, String... props);

        List<Element.TYPE> getInputInterests();

        ListenableFuture<StringMimeType> getOptions(StringMimeType... parentOutputs);

        void onLoad(File loadedFromDir);

        abstract class Default implements Factory {

            public Default(String name, Processor.TYPE type) {
            }

            @Override
            public void onLoad(File loadedFromDir) {
            }
        }
    }
}
