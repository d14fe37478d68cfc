/*
 * Base database callback whose three handlers only log a banner plus the detail: the error text,
 * completion, or the result object. Subclasses override only the handlers they need.
 */
package com.torbelor.bipark.njnagarden.callback;

import com.torbelor.bipark.njnagarden.utils.Logger;

/**
 * description：数据库查询结果回调方法
 */
public abstract class DbCallback<T> implements IDbCallback<T> {

    private static Logger logger = Logger.getLogger();

    @Override
    public void onDbError(String e) {
        logger.e("---------------db error-----------------");
        // The text may be null, since ModuleModel passes Throwable.getMessage() here.
        logger.e("database error:" + e);
    }

    @Override
    public void onDbComplete() {
        logger.e("---------------db complete-----------------");
    }

    @Override
    public void onDbSuccess(T t) {
        logger.e("---------------db success-----------------");
        logger.e(t);
    }

}
