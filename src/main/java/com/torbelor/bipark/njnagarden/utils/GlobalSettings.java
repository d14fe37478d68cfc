package com.torbelor.bipark.njnagarden.utils;

/**
 * description：全局设置
 */
public class GlobalSettings {

    /**
     * The app's database folder, ending with a separator; App.onCreate sets it.
     */
    public static String DB_PATH;

    /**
     * 更新服务器地址：GET version 返回最新版本号，GET apk 返回安装包
     */
    public static String UPDATE_URL = "http://localhost:8089/";

}
