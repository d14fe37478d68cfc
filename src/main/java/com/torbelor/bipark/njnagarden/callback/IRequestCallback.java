/*
 * HTTP request result contract: error text, completion, or the typed result.
 */
package com.torbelor.bipark.njnagarden.callback;

/**
 * description：http数据请求回调
 */
public interface IRequestCallback<T> {

    void requestError(String e);

    void requestComplete();

    void requestSuccess(T t);

}
