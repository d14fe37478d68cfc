/*
 * Base HTTP callback whose handlers log a banner plus the detail, with the error text at error
 * level and the result at info level. Subclasses override only the handlers they care about.
 */
package com.torbelor.bipark.njnagarden.callback;

import com.torbelor.bipark.njnagarden.utils.Logger;

/**
 * description：http数据请求回调
 */
public abstract class RequestCallback<T> implements IRequestCallback<T> {

    private static Logger logger = Logger.getLogger();

    @Override
    public void requestComplete() {
        logger.i("--------------http request complete---------------");
    }

    @Override
    public void requestError(String e) {
        logger.i("--------------http request error---------------");
        logger.e(e);
    }

    @Override
    public void requestSuccess(T t) {
        logger.i("--------------http request success---------------");
        logger.i(t);
    }

}
