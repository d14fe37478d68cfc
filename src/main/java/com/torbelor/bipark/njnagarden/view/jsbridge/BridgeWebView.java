/*
 * Two-way call bridge between the page and native code over a named JavaScript interface. Page
 * calls arrive through send, run on the main thread, and look up a registered handler, whose
 * answer goes back through the page's _reply. Native calls through callHandler get a numbered
 * callback id, and the page's answer arrives in reply, which runs and forgets that callback.
 */
package com.torbelor.bipark.njnagarden.view.jsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.torbelor.bipark.njnagarden.utils.GsonUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * description：网页与原生的桥。网页经window.NativeBridge的send/reply调用原生，
 * 原生经window.bridge._call/_reply调用网页（网页一侧见assets/dist/index.html）
 */
public class BridgeWebView extends WebView {

    /**
     * Both maps are touched only on the main thread, through registerHandler, callHandler and the
     * posted runnables, so plain HashMaps are used.
     */
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    /**
     * The counter increases before each use, so ids are native_1, native_2 and so on, unique
     * within this view.
     */
    private long uniqueId = 0;

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registering this view as NativeBridge exposes only its @JavascriptInterface methods,
        // send and reply, to the page.
        addJavascriptInterface(this, "NativeBridge");
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        String callbackId = "native_" + (++uniqueId);
        callbacks.put(callbackId, callBack);
        dispatch("_call", handlerName, data, callbackId);
    }

    /**
     * 网页调用原生方法（JavaBridge线程，转到主线程执行）
     */
    @JavascriptInterface
    public void send(final String handlerName, final String data, final String callbackId) {
        // JavaScript interface calls arrive on a WebView background thread, so the work is posted
        // to the main thread, where handlers may touch views.
        post(new Runnable() {
            @Override
            public void run() {
                BridgeHandler handler = handlers.get(handlerName);
                // An unregistered name is dropped silently, and the page gets no reply for that
                // callbackId.
                if (handler != null) {
                    handler.handler(data, new CallBackFunction() {
                        @Override
                        public void onCallBack(String answer) {
                            dispatch("_reply", callbackId, answer);
                        }
                    });
                }
            }
        });
    }

    /**
     * 网页对callHandler的应答
     */
    @JavascriptInterface
    public void reply(final String callbackId, final String data) {
        post(new Runnable() {
            @Override
            public void run() {
                // The callback is removed as it is read, so a duplicate reply for the same id is
                // ignored.
                CallBackFunction callBack = callbacks.remove(callbackId);
                if (callBack != null) {
                    callBack.onCallBack(data);
                }
            }
        });
    }

    private void dispatch(String function, String... args) {
        // Gson quotes and escapes the arguments; for example, _reply with cb_3 and ok becomes
        // bridge._reply.apply(bridge, ["cb_3","ok"]), which is skipped if the page has not defined
        // window.bridge.
        evaluateJavascript("window.bridge && bridge." + function + ".apply(bridge, " + GsonUtil.toJson(args) + ")", null);
    }
}
