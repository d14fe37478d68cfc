/*
 * Runtime-retained class annotation holding the layout resource id; BaseWebViewActivity reads it
 * by reflection in onCreate and passes it to setContentView.
 */
package com.torbelor.bipark.njnagarden.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * description：Activity的布局，BaseWebViewActivity在运行时读取
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ActivityInject {

    int contentViewId();

}
