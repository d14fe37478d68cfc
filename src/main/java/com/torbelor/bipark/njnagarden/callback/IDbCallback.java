/*
 * Database result contract; ModuleModel calls success then complete, or error alone.
 */
package com.torbelor.bipark.njnagarden.callback;

/**
 * description：数据库查询结果回调
 */
public interface IDbCallback<T> {

    void onDbError(String e);

    void onDbComplete();

    void onDbSuccess(T t);

}
