/*
 * Two-outcome result of a permission request: granted or denied.
 */
package com.torbelor.bipark.njnagarden.callback;

/**
 * description：权限申请回调方法
 */
public interface ICheckPermissionCallback {

    void granted();

    void deny();

}
