// Replaces com.rxjava.rxlife.ObservableLife (RxLife for RxJava3, not served here); a replacement written
// from the app's callers (what RxLife.toMain(owner) turns an Observable into; subscribe(Observer)).
package com.rxjava.rxlife;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.disposables.Disposable;

/** An Observable bound to a lifecycle owner: events on the main thread, none after ON_DESTROY. */
public final class ObservableLife<T> {

    private final Observable<T> mUpstream;
    private final LifecycleOwner mOwner;

    /**
     * Only subscribe(Observer) is offered here, returning nothing; RxLife's ObservableLife also
     * has subscribe overloads that take Consumer callbacks and return a Disposable.
     */
    ObservableLife(Observable<T> upstream, LifecycleOwner owner) {
        mUpstream = upstream;
        mOwner = owner;
    }

    /** Subscribe on the main thread (the owner's lifecycle is observed from there). */
    public void subscribe(Observer<? super T> observer) {
        mUpstream.observeOn(AndroidSchedulers.mainThread()).subscribe(new LifeObserver<>(observer, mOwner));
    }

    private static final class LifeObserver<T> implements Observer<T>, Disposable, LifecycleEventObserver {

        private final Observer<? super T> mDownstream;
        private final Lifecycle mLifecycle;
        private Disposable mUpstream;
        private volatile boolean mDisposed;

        LifeObserver(Observer<? super T> downstream, LifecycleOwner owner) {
            mDownstream = downstream;
            mLifecycle = owner.getLifecycle();
        }

        @Override
        public void onSubscribe(Disposable d) {
            mUpstream = d;
            mDownstream.onSubscribe(this);
            if (mLifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
                dispose();
            } else if (!mDisposed) {
                mLifecycle.addObserver(this);
            }
        }

        @Override
        public void onNext(T t) {
            if (!mDisposed) {
                mDownstream.onNext(t);
            }
        }

        @Override
        public void onError(Throwable e) {
            if (!mDisposed) {
                mLifecycle.removeObserver(this);
                mDownstream.onError(e);
            }
        }

        @Override
        public void onComplete() {
            if (!mDisposed) {
                mLifecycle.removeObserver(this);
                mDownstream.onComplete();
            }
        }

        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_DESTROY) {
                dispose();
            }
        }

        @Override
        public void dispose() {
            if (!mDisposed) {
                mDisposed = true;
                mUpstream.dispose();
                mLifecycle.removeObserver(this);
            }
        }

        @Override
        public boolean isDisposed() {
            return mDisposed;
        }
    }
}
