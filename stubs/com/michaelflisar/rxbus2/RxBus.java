// Stand-in for the RxBus2 library (com.michaelflisar:rxbus2), which no registry serves:
// a process-wide event bus over RxJava 2, with only the members this app calls.
package com.michaelflisar.rxbus2;

import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

public class RxBus {

    private static final RxBus INSTANCE = new RxBus();

    private final Subject<Object> subject = PublishSubject.create().toSerialized();

    public static RxBus get() {
        return INSTANCE;
    }

    public void send(Object event) {
        subject.onNext(event);
    }

    Subject<Object> events() {
        return subject;
    }
}
