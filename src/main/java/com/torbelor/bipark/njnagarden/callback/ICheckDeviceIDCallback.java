/*
 * Result of a device ID check: granted with the ID, or denied.
 */
package com.torbelor.bipark.njnagarden.callback;

/**
 * description：检查设备ID回调方法
 */
public interface ICheckDeviceIDCallback {

    void granted(String deviceId);

    void deny();

}
