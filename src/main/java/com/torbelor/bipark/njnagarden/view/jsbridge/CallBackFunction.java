/*
 * Single-method callback that receives a bridge call's answer as a string.
 */
package com.torbelor.bipark.njnagarden.view.jsbridge;

/**
 * description：桥接调用的应答
 */
public interface CallBackFunction {

    void onCallBack(String data);

}
