/*
 * Download listener: a start signal, progress updates, then either the saved file path or an error
 * text.
 */
package com.torbelor.bipark.njnagarden.callback;

/**
 * description：文件下载监听回调接口
 */
public interface DownloadCallback {

    void onStartDownload();

    void onProgress(int progress);

    void onFinishDownload(String filePath);

    void onFail(String errorInfo);

}
