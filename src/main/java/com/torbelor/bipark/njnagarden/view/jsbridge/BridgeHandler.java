/*
 * Native handler that the page calls by name, and it answers through the function it is given.
 */
package com.torbelor.bipark.njnagarden.view.jsbridge;

/**
 * description：网页调用的原生方法，结果经function返回网页
 */
public interface BridgeHandler {

    void handler(String data, CallBackFunction function);

}
