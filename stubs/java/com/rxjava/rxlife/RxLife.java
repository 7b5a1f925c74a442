// Replaces com.rxjava.rxlife.RxLife (RxLife for RxJava3, not served here); a replacement written from the
// app's callers (observable.to(RxLife.toMain(this)).subscribe(ResourceObserver) in LauncherActivity and
// PrivacyActivity).
package com.rxjava.rxlife;

import androidx.lifecycle.LifecycleOwner;

import io.reactivex.rxjava3.core.ObservableConverter;

public final class RxLife {

    private RxLife() {
    }

    /** Delivers on the main thread, and drops the stream once the owner is destroyed. */
    public static <T> ObservableConverter<T, ObservableLife<T>> toMain(LifecycleOwner owner) {
        return upstream -> new ObservableLife<>(upstream, owner);
    }
}
