package com.torbelor.bipark.njnagarden.utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.subjects.Subject;
import rx.subjects.UnicastSubject;

/**
 * description：事件总线，以整数code区分事件
 */
public class Rxbus {

    private static volatile Rxbus instance;

    private final List<Registration> registrations = new CopyOnWriteArrayList<>();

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
     * Each registration keeps what is posted to it until its subscriber arrives, so an event
     * posted before a subscribeOn(Schedulers.io()) subscription is made still reaches it.
     */
    public Observable register(int code) {
        Registration registration = new Registration(code);
        registrations.add(registration);
        return registration.subject;
    }

    public void post(int code, Object event) {
        for (Registration registration : registrations) {
            if (registration.code == code) {
                registration.subject.onNext(event);
            }
        }
    }

    private static class Registration {
        final int code;
        final Subject<Object, Object> subject = UnicastSubject.create().toSerialized();

        Registration(int code) {
            this.code = code;
        }
    }
}
