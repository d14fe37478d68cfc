/*
 * Abstract base whose subclasses supply the greenDAO DAO they work with.
 */
package com.torbelor.bipark.njnagarden.base;

import org.greenrobot.greendao.AbstractDao;

/**
 * description：数据库操作基类
 */
public abstract class BaseDao<T> {

    public abstract AbstractDao getDao();

}
