/*
 * Downloads one URL into one file on an AsyncTask worker, resuming from the bytes the file already
 * holds. SetInfo must supply the url, the path and two indexes before execution. doInBackground
 * asks the server for the full length, compares it with the local file, then fetches the remainder
 * with a Range header. onPostExecute turns the resulting TYPE_ code into one listener callback on
 * the main thread, and the copy loop checks the pause and cancel flags after each read.
 */
package download;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTask extends AsyncTask<String, Integer, Integer>
{

    /**
     * Result codes of doInBackground; onPostExecute maps each to one listener call, and
     * TYPE_FAILED is retried after 5 s.
     */
    public static final int TYPE_SUCCESS = 0;
    public static final int TYPE_FAILED = 1;
    public static final int TYPE_PAUSED = 2;
    public static final int TYPE_CANCELED = 3;
    public static final int TYPE_ERROR = 4;

    private DownloadListener listener;

    private boolean isCanceled = false;

    private boolean isPaused = false;

    private int lastProgress;

    /**
     * Completed size in kilobytes; it is reset to 0 at the start of every run and set only on the
     * two success paths.
     */
    private long downloadSize;

    private String downloadUrl;

    private String downloadPath;

    private int downloadIndex;

    private int mapIndex;

    /**
     * Slot index in the service's task list, passed back in every callback.
     */
    private int id;

    public DownloadTask(DownloadListener listener, int id)
    {
        this.listener = listener;
        this.id = id;
        this.downloadSize = 0;
    }

    // Stored in kilobytes
    private void SetDownloadSize(long totalLength)
    {
        // Integer division truncates: 1,500,000 bytes gives 1464 KB.
        downloadSize = totalLength/1024;
    }

    public int GetId()
    {
        return id;
    }

    public int GetDownloadIndex()
    {
        return downloadIndex;
    }

    public int GetMapIndex()
    {
        return mapIndex;
    }

    /**
     * Expects url, path, downloadIndex and mapIndex, with the indexes as decimal strings. Fewer
     * than four entries leaves every field unchanged. A bad number leaves that index and any later
     * one at its old value, which is 0 for a new task.
     */
    public void SetInfo(String[] params)
    {
        if(params == null || params.length < 4)
        {
            Log.i("UnityDownload", "Set download info failed, params array error");
            return;
        }
        downloadUrl = params[0];
        downloadPath = params[1];
        try {
            downloadIndex = Integer.valueOf(params[2]);
            mapIndex = Integer.valueOf(params[3]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public long GetDownloadSize()
    {
        return downloadSize;
    }

    public String GetDownloadPath()
    {
        return downloadPath;
    }

    public String GetDownloadUrl()
    {
        return downloadUrl;
    }

    @Override
    protected Integer doInBackground(String... params)
    {
        InputStream is = null;
        RandomAccessFile saveFile = null;
        File file = null;
        try
        {

            Log.i("UnityDownload", String.format("[%d]start download: %s", id, downloadUrl));

            long downloadedLength = 0;
            downloadSize = 0;

            file = new File(downloadPath);
            if (file.exists())
            {
                // The file's length is the resume offset; for example, 4096 bytes on disk give the
                // header bytes=4096- below.
                downloadedLength = file.length();
            }
            // A network failure throws IOException, which the outer catch turns into TYPE_FAILED.
            // OkHttp reports -1 for an unknown length, which matches neither case below, so the
            // ranged request still goes out.
            long contentLength = getContentLength(downloadUrl);
            Log.i("UD" + id, "Get content Length");

            if (contentLength == 0)
            {
                // Zero means the length request failed or the remote file is empty; the listener
                // then moves on without retrying.
                Log.i("UD" + id, "TYPE_ERROR");
                return TYPE_ERROR;
            }
            else if (contentLength == downloadedLength)
            {
                // Already complete: for example, 2048 bytes both local and remote report success
                // with size 2 and make no second request.
                Log.i("UD" + id, "TYPE_SUCCESS");
                SetDownloadSize(contentLength);
                return TYPE_SUCCESS;
            }

            // Resume from the bytes already on disk
            Request request = new Request.Builder()
                    .addHeader("RANGE", "bytes=" + downloadedLength + "-")
                    .url(downloadUrl)
                    .build();

            Log.i("UD" + id, "new req");


            OkHttpClient client = listener.getOkHttpClientInstance();
            Response response = client.newCall(request).execute();

            Log.i("UD" + id, "new rsp");

            if (response != null && response.isSuccessful())
            {
                is = response.body().byteStream();
                // Mode "rw" creates the file when it is absent.
                saveFile = new RandomAccessFile(file, "rw");
                // An answer other than 206 ignored the range and holds the whole file, which then
                // replaces the bytes on disk.
                if (response.code() != 206)
                {
                    downloadedLength = 0;
                    saveFile.setLength(0);
                }
                // Writes start after the kept bytes, or at 0 when the file was truncated above.
                saveFile.seek(downloadedLength);
                // Because the buffer is 1 KB, a pause or cancel takes effect within one read.
                byte[] b = new byte[1024];
                int len;

                Log.i("UD" + id, "start rsp while:");
                try
                {
                    while ((len = is.read(b)) != -1)
                    {
                        // The chunk just read is not written; the finally block closes the streams
                        // and, for a cancel, deletes the file.
                        if (isCanceled)
                        {
                            Log.i("UnityDownloadBad", String.format("task[%d]is canceled", id));
                            return TYPE_CANCELED;
                        }
                        else if (isPaused)
                        {
                            Log.i("UnityDownloadBad", String.format("task[%d]is paused", id));
                            return TYPE_PAUSED;
                        }
                        else
                        {
                            saveFile.write(b, 0, len);
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.i("UD" + id, "while exception:" + e.toString());
                    // The file is incomplete; a retry resumes from what was written.
                    return TYPE_FAILED;
                }
                response.body().close();

                // The size comes from the length getContentLength reported, not from the bytes
                // written; for example, 3,145,728 gives 3072.
                SetDownloadSize(contentLength);

                return TYPE_SUCCESS;
            }
            // An error status for the range: nothing is written and the task is retried.
            response.close();
        }
        catch (IOException e)
        {
            Log.i("UD" + id, "catch exception:" + e.toString());
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (is != null)
                {
                    is.close();
                }
                if (saveFile != null)
                {
                    saveFile.close();
                }
                if (isCanceled && file != null)
                {
                    file.delete();
                }
            }
            catch (Exception e)
            {
                Log.i("UD" + id, "finally exception:" + e.toString());
                e.printStackTrace();
            }
        }
        // Reached after an IOException or an error status. onPostExecute then has the listener
        // retry after a wait.
        Log.i("UD" + id, "failed");
        return TYPE_FAILED;
    }

    /**
     * Forwards a value only when it exceeds the last one sent, so the listener sees a rising
     * sequence.
     */
    @Override
    protected void onProgressUpdate(Integer... values)
    {
        int progress = values[0];
        if (progress > lastProgress)
        {
            listener.onProgress(progress);
            lastProgress = progress;
        }
    }

    @Override
    protected void onPostExecute(Integer status)
    {
        // Runs on the main thread after doInBackground returns.
        switch (status)
        {
            case TYPE_SUCCESS:
                Log.i("UnityDownload", "Task id:" + id +
                ", downloadIndex:" + downloadIndex +
                        ", mapIndex:" + mapIndex);
                // A task cancelled after finishing does not report success, so its slot takes no
                // next file.
                if (isCanceled)
                    break;
                listener.onSuccess(downloadSize, downloadIndex, mapIndex, id);
                break;
            case TYPE_FAILED:
                // Spaces retries 5 s apart, waiting on a thread of its own, not the main thread.
                new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            Log.i("UD" + id, "Start sleep");
                            Thread.sleep(5000);
                        }
                        catch (Exception e)
                        {
                            Log.i("UD" + id, "Sleep exception:" + e.toString());
                            e.printStackTrace();
                        }
                        listener.onFailed(id);
                    }
                }.start();
                break;
            case TYPE_PAUSED:
                listener.onPaused();
                break;
            case TYPE_CANCELED:
                listener.onCanceled();
                break;
            case TYPE_ERROR:
                Log.i("UnityDownloadFailed", String.format("TaskId[%d]TypeError", id));
                listener.onError(id, downloadSize);
            default:
                break;
        }
    }

    /**
     * Only sets the flag. The copy loop returns TYPE_PAUSED at its next read, and the file keeps
     * its bytes.
     */
    public void pauseDownload()
    {
        isPaused = true;
    }

    /**
     * Sets the flag and, when url and path are set, deletes the file at once; a running copy loop
     * returns TYPE_CANCELED at its next read.
     */
    public void cancelDownload()
    {
        isCanceled = true;
        if (downloadUrl != null && downloadUrl != ""
                && downloadPath != null && downloadPath != "")
        {
            File file = new File(downloadPath);
            if (file.exists())
            {
                file.delete();
            }
        }
    }

    /**
     * Uses a plain GET and reads only the reported length before closing the body. A non-2xx
     * answer gives 0, and an IOException propagates to doInBackground.
     */
    private long getContentLength(String downloadUrl) throws IOException
    {
        Request request = new Request.Builder()
                .url(downloadUrl)
                .build();

        OkHttpClient client = listener.getOkHttpClientInstance();
        Response response = client.newCall(request).execute();

        if (response != null && response.isSuccessful())
        {
            long contentLength = response.body().contentLength();
            response.body().close();
            return contentLength;
        }
        response.close();
        return 0;
    }

}
