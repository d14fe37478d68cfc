/*
 * Supplies one reusable Rx transformer that App and VersionRequest apply with compose, keeping
 * blocking file and network work off the main thread.
 */
package com.torbelor.bipark.njnagarden.utils;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * description：Rx线程切换
 */
public class RxHelp {

    /**
     * Work runs on Schedulers.io(), results arrive on the main thread.
     */
    public static <T> Observable.Transformer<T, T> onlineSchedule() {
        return new Observable.Transformer<T, T>() {
            @Override
            public Observable<T> call(Observable<T> observable) {
                // subscribeOn sets where the Callable runs, and observeOn moves onNext and onError
                // delivery so subscribers can touch views.
                return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
            }
        };
    }
}
