// Stand-in for the RxBus2 library (com.michaelflisar:rxbus2): subscribes to one event class on the
// bus, delivered on the main thread for RxBusMode.Main, the subscription kept for its bound owner.
package com.michaelflisar.rxbus2;

import com.michaelflisar.rxbus2.rx.RxBusMode;
import com.michaelflisar.rxbus2.rx.RxDisposableManager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

public class RxBusBuilder<T> {

    private final Class<T> eventClass;
    private Object boundObject;
    private RxBusMode mode;

    private RxBusBuilder(Class<T> eventClass) {
        this.eventClass = eventClass;
    }

    public static <T> RxBusBuilder<T> create(Class<T> eventClass) {
        return new RxBusBuilder<>(eventClass);
    }

    public RxBusBuilder<T> withBound(Object boundObject) {
        this.boundObject = boundObject;
        return this;
    }

    public RxBusBuilder<T> withMode(RxBusMode mode) {
        this.mode = mode;
        return this;
    }

    public Disposable subscribe(Consumer<T> onNext) {
        Observable<T> events = RxBus.get().events().ofType(eventClass);
        if (mode == RxBusMode.Main) {
            events = events.observeOn(AndroidSchedulers.mainThread());
        }
        Disposable disposable = events.subscribe(onNext);
        if (boundObject != null) {
            RxDisposableManager.addDisposable(boundObject, disposable);
        }
        return disposable;
    }
}
