/*
 * Adapts an ErrorListener into an RxJava Consumer, so subclasses can pass mOnError to doOnError or
 * call accept on it directly; the listener is captured once, at construction.
 */
package com.syrabex.gorillatracks.services.network.wrappers;

import com.syrabex.gorillatracks.services.network.ErrorListener;

import io.reactivex.functions.Consumer;

public abstract class BaseWrapper {
    protected final Consumer<Throwable> mOnError;

    BaseWrapper(final ErrorListener onError) {
        mOnError = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                onError.onError(throwable);
            }
        };
    }
}
