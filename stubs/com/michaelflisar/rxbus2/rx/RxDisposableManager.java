// Stand-in for the RxBus2 library (com.michaelflisar:rxbus2): keeps each owner's subscriptions so
// that they can be disposed together.
package com.michaelflisar.rxbus2.rx;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.HashMap;
import java.util.Map;

public class RxDisposableManager {

    private static final Map<Object, CompositeDisposable> DISPOSABLES = new HashMap<>();

    public static synchronized void addDisposable(Object owner, Disposable disposable) {
        CompositeDisposable composite = DISPOSABLES.get(owner);
        if (composite == null) {
            composite = new CompositeDisposable();
            DISPOSABLES.put(owner, composite);
        }
        composite.add(disposable);
    }

    // disposes the subscription and forgets it
    public static synchronized void removeDisposable(Object owner, Disposable disposable) {
        CompositeDisposable composite = DISPOSABLES.get(owner);
        if (composite != null) {
            composite.remove(disposable);
        }
    }

    public static synchronized void unsubscribe(Object owner) {
        CompositeDisposable composite = DISPOSABLES.remove(owner);
        if (composite != null) {
            composite.dispose();
        }
    }
}
