package com.torbelor.bipark.njnagarden.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rx.Observable;
import rx.functions.Action0;
import rx.subjects.Subject;
import rx.subjects.UnicastSubject;

/**
 * description：事件总线，以整数code区分事件
 */
public class Rxbus {

    private static volatile Rxbus instance;

    private final Map<Integer, Subject<Object, Object>> subjects = new ConcurrentHashMap<>();

    public static Rxbus getInstance() {
        if (instance == null) {
            synchronized (Rxbus.class) {
                if (instance == null) {
                    instance = new Rxbus();
                }
            }
        }
        return instance;
    }

    /**
     * One listener a code: a new registration (a recreated MainActivity) completes the one before it.
     * A registration keeps what is posted to it until its subscriber arrives, so an event posted
     * before a subscribeOn(Schedulers.io()) subscription is made still reaches it. Once its
     * subscriber unsubscribes, the bus lets go of it.
     */
    public Observable register(final int code) {
        final Subject<Object, Object> subject = UnicastSubject.create().toSerialized();
        Subject<Object, Object> previous = subjects.put(code, subject);
        if (previous != null) {
            previous.onCompleted();
        }
        return subject.doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                subjects.remove(code, subject);
            }
        });
    }

    public void post(int code, Object event) {
        Subject<Object, Object> subject = subjects.get(code);
        if (subject != null) {
            subject.onNext(event);
        }
    }
}
