/*
 * Callbacks through which a downloader reports progress, per-file success, failure, errors, pause,
 * cancel and next downloads, and obtains a URL check and an OkHttp client.
 */
package download;

import okhttp3.OkHttpClient;

public interface DownloadListener {
    void onProgress(int fileIndex);

    void onSuccess(long fileSize, int fileIndex, int mapIndex, int threadIndex);

    void onFailed(int threadIndex);

    void onError(int errorCode, long threadIndex);

    void onPaused();

    void onCanceled();

    void DownloadNext(int fileIndex, long filesize);

    boolean enableConnectToUrl(String pathUrl);

    OkHttpClient getOkHttpClientInstance();
}
