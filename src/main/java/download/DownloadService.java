/*
 * Runs several file downloads in parallel for a bound client. The binder's startDownload takes one
 * parameter set per worker slot from the download manager, starts a DownloadTask per slot and
 * stores it in taskList at the index equal to its id. Results come back through the anonymous
 * listener. A success or error records the file and refills the slot with the manager's next
 * parameter set. A failure hands the slot to a DownloadRetry thread, which restarts the same file
 * once the network is back. The listener object's monitor guards slot updates and the clear in
 * cancelDownload.
 */
package download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadService extends Service
{

    /**
     * Static, so every task and every probe request shares one client; getOkHttpClientInstance
     * creates it on first call and returns the same instance afterwards.
     */
    private static OkHttpClient m_OkHttpClientInstance = null;

    private DownloadTask downloadTask;
    /**
     * Slot list whose index equals the id given to each DownloadTask, so callbacks find their slot
     * by id. A null entry marks a slot the manager has no more work for; an empty list means
     * cancelled or never started.
     */
    private ArrayList<DownloadTask> taskList;

    /**
     * Callback sink shared by all tasks. Its own object is the lock: DownloadNext synchronizes on
     * it, FinishHandler is a synchronized method of it, and cancelDownload and DownloadRetry lock
     * it by name.
     */
    private DownloadListener listener = new DownloadListener()
    {
        private DownloadManager downloadMgr = DownloadManager.getInstance();
        public void DownloadNext(int id, long downloadSize)
        {
            synchronized (this)
            {
                // A callback that arrives after cancelDownload emptied the list finds no slot and
                // does nothing.
                if(taskList == null || id >= taskList.size())
                    return;
                DownloadTask task = taskList.get(id);

                if (task == null)
                    return;

                int downloadIndex = task.GetDownloadIndex();
                int mapIndex = task.GetMapIndex();
                String path = task.GetDownloadUrl();
                // Reports the finished file before asking for the next one. downloadSize is in
                // kilobytes; on an error callback it is 0, because doInBackground resets it and
                // returns before setting it.
                downloadMgr.RecordDownloadInfo(downloadSize, downloadIndex, mapIndex, path);
                String[] taskParams = downloadMgr.GetDownloadParams();
                // Null means the manager has no more work, so the slot is emptied and
                // FinishHandler checks the remaining slots.
                if(taskParams == null)
                {
                    taskList.set(id, null);
                    FinishHandler();
                    return;
                }
                DownloadTask newTask = new DownloadTask(DownloadService.this.listener, id);
                newTask.SetInfo(taskParams);
                if(taskList.size() > 0)
                {
                    taskList.set(id, newTask);
                }

                // Once the manager reports completion, the new task stays in its slot but is not
                // started.
                if(downloadMgr.HasFinish())
                    return;

                newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        public void Retry(int taskId)
        {
            new DownloadRetry(taskId).start();
        }

        // Sends a synchronous GET, the builder's default method, and returns true only for a 2xx
        // answer; an IOException gives false. It blocks, and is called from DownloadRetry and the
        // polling thread rather than the main thread.
        public boolean enableConnectToUrl(String url)
        {
            Request headRequest = new Request.Builder().url(url).build();

            OkHttpClient client = getOkHttpClientInstance();

            Call call = client.newCall(headRequest);
            boolean canConnect = false;
            try
            {
                Response headResponse = call.execute();
                if (headResponse.isSuccessful())
                {
                    canConnect = true;
                }
                headResponse.close();
            }
            catch (IOException e)
            {
                Log.i("UDTryConnect", "try connect exception:" + e.toString());
            }
            return canConnect;
        }

        // Returns when every slot is null. While at least one slot still holds a task, it starts a
        // thread that probes the manager's CDN URL every 10 s until the manager reports
        // completion; the probe's result is not used. Example: slots [null, t1, t2] start one such
        // thread, and each later call that still finds a task starts another.
        private synchronized void FinishHandler()
        {
            if (taskList == null)
                return;

            boolean allFinish = true;
            for(int i = 0; i < taskList.size(); ++i)
            {
                if (taskList.get(i) != null)
                {
                    allFinish = false;
                    break;
                }
            }
            if (allFinish)
                return;

            // Poll the CDN until the download manager reports completion
            new Thread()
            {
                public void run()
                {
                    while (!downloadMgr.HasFinish())
                    {
                        try {
                            sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        String url = downloadMgr.GetCdn();
                        listener.enableConnectToUrl(url);
                    }
                }
            }.start();
        }

        public OkHttpClient getOkHttpClientInstance()
        {
            if (m_OkHttpClientInstance == null) {
                m_OkHttpClientInstance = new OkHttpClient();
            }
            return m_OkHttpClientInstance;
        }

        public void onProgress(int progress)
        {

        }

        public void onSuccess(long downloadSize, int downloadIndex, int mapIndex, int id)
        {
            DownloadNext(id, downloadSize);
        }

        // A failed transfer is retried on a new DownloadRetry thread for the same slot.
        public void onFailed(int taskId)
        {
            Retry(taskId);
        }

        // Treated like success: the slot moves on to the next file, so a file whose length request
        // returned 0 is skipped rather than retried.
        public void onError(int taskId, long downloadSize)
        {
            DownloadNext(taskId, downloadSize);
        }

        public void onPaused()
        {
            downloadTask = null;
        }

        public void onCanceled()
        {
            downloadTask = null;
        }
    };

    public static final int NET_NOT_AVAILABLE = 0;
    public static final int NET_WIFI = 1;

    private Context m_Context = this;
    private DownloadBinder mBinder = new DownloadBinder();

    /**
     * Returns -1 for a null context and NET_NOT_AVAILABLE when there is no active network. Wi-Fi
     * gives NET_WIFI, mobile data gives 2 or 3, and any other network type gives
     * NET_NOT_AVAILABLE.
     */
    public static int GetNetworkState(Context context)
    {
        if(context == null)
        {
            return -1;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null)
        {
            return NET_NOT_AVAILABLE;
        }
        int netType = activeNetInfo.getType();
        if (netType == ConnectivityManager.TYPE_WIFI)
        {
            return NET_WIFI;
        }
        else if (netType == ConnectivityManager.TYPE_MOBILE)
        {
            int netSubType = activeNetInfo.getSubtype();
            TelephonyManager telephonyManager =
                    (TelephonyManager) context.getSystemService(Service.TELEPHONY_SERVICE);
            // Only UMTS while not roaming gives 2; any other mobile subtype, or roaming, gives 3.
            // Example: an LTE connection returns 3.
            if(netSubType == TelephonyManager.NETWORK_TYPE_UMTS &&
                    !telephonyManager.isNetworkRoaming())
            {
                return 2;
            }
            else
            {
                return 3;
            }
        }
        return NET_NOT_AVAILABLE;
    }

    public static boolean IsNewworkAvailable(Context context)
    {
        if(context == null)
        {
            return false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo == null)
        {
            return false;
        }
        return activeNetInfo.isAvailable();
    }

    public DownloadService()
    {

    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    /**
     * Returned by onBind, so bound clients call these methods directly on their own thread.
     */
    public class DownloadBinder extends Binder
    {
        /**
         * Set true by startDownload once a task is queued, and set false only by cancelDownload.
         */
        private boolean m_Downloading = false;

        DownloadBinder()
        {

        }

        private void SetDownloading(boolean  downloading)
        {
            m_Downloading = downloading;
        }

        public boolean IsDownloading()
        {
            return m_Downloading;
        }

        public void startDownload()
        {
            DownloadManager mgr = DownloadManager.getInstance();
            // Creates one slot per thread in the manager's thread count and stops early if the
            // manager runs out of work. Example: a count of 4 with only 2 parameter sets yields
            // slots 0 and 1, and the loop breaks at i = 2.
            int taskNum = mgr.GetThreadNum();

            for (int i = 0; i < taskNum; ++i)
            {
                DownloadTask task = new DownloadTask(listener, i);
                String[] taskParams = mgr.GetDownloadParams();
                if(taskParams == null)
                {
                    Log.i("UnityDownload", "Get download params failed");
                    break;
                }
                task.SetInfo(taskParams);
                if(taskList == null)
                {
                    taskList = new ArrayList<DownloadTask>();
                }
                taskList.add(task);
                // THREAD_POOL_EXECUTOR lets the tasks run at the same time, whereas AsyncTask's
                // default executor would run them one after another.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            if (taskList != null && taskList.size() > 0)
            {
                SetDownloading(true);
            }
        }

        /**
         * Flags each running task. A paused task stops at its next chunk and keeps its partial
         * file, which a later download resumes from.
         */
        public void pauseDownload()
        {
            if (taskList != null)
            {
                for (DownloadTask task : taskList)
                {
                    if (task != null)
                        task.pauseDownload();
                }
            }
        }

        /**
         * Flags every task as cancelled, which also deletes its file, and empties the slot list so
         * later callbacks find nothing. It then stops the service.
         */
        public void cancelDownload()
        {
            if (taskList != null && taskList.size() > 0)
            {
                for (DownloadTask task : taskList)
                {
                    if (task != null)
                        task.cancelDownload();
                }

                // Emptied under the lock that guards setting a slot, so none is set on it.
                synchronized (listener)
                {
                    taskList.clear();
                }
            }

            stopSelf();

            SetDownloading(false);
        }

    }

    /**
     * Restarts one slot's current file after a failure. It runs on its own thread because it
     * probes the server and may wait for the network.
     */
    public class DownloadRetry extends Thread
    {
        private int taskId;
        public DownloadRetry(int id)
        {
            taskId = id;
        }

        public void run()
        {
            DownloadManager mgr = DownloadManager.getInstance();
            if (mgr.HasFinish())
                return;

            if (taskList == null || taskList.size() <= 0)
                return;

            DownloadTask task = taskList.get(taskId);
            if (task == null)
                return;

            // Probes the task's own URL; the result decides between restarting at once and
            // waiting.
            boolean serverEnable = listener.enableConnectToUrl(task.GetDownloadUrl());
            if (serverEnable && m_Context != null && IsNewworkAvailable(m_Context))
            {
                try {
                    // Rebuilds the parameters in SetInfo's order (url, path, downloadIndex,
                    // mapIndex) so the new task targets the same file. Its doInBackground then
                    // resumes from the bytes already on disk.
                    String[] taskInfo = {task.GetDownloadUrl(), task.GetDownloadPath(),
                            String.valueOf(task.GetDownloadIndex()),
                            String.valueOf(task.GetMapIndex())};
                    DownloadTask newTask = new DownloadTask(listener, taskId);
                    newTask.SetInfo(taskInfo);
                    taskList.set(taskId, newTask);
                    if (mgr.HasFinish())
                        return;

                    newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (Exception e) {
                    Log.i("DownloadRetry", "DownloadTask Error!!!");
                }
            }
            else
            {
                Log.i("UD" + taskId, String.format("network:%s, server_enabled:%s",
                        IsNewworkAvailable(m_Context), serverEnable));
                // Wait until the network comes back, then restart the task
                while (true)
                {
                    // serverEnable is the value measured before the wait and is not checked again
                    // inside the loop. If the network is back already, the task restarts at once.
                    if (m_Context == null)
                        return;
                    if (IsNewworkAvailable(m_Context) && serverEnable)
                        break;

                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    if (mgr.HasFinish())
                        return;

                    // After each 5 s sleep, an available network is enough to leave the loop; the
                    // server is not probed again.
                    if (IsNewworkAvailable(m_Context))
                        break;
                }
                String[] taskInfo = {task.GetDownloadUrl(), task.GetDownloadPath(),
                        String.valueOf(task.GetDownloadIndex()),
                        String.valueOf(task.GetMapIndex())};
                DownloadTask newTask = new DownloadTask(listener, taskId);
                newTask.SetInfo(taskInfo);
                synchronized (listener)
                {
                    // cancelDownload may have emptied the list while this thread waited.
                    if (taskId >= taskList.size())
                        return;
                    taskList.set(taskId, newTask);
                }

                if (mgr.HasFinish())
                    return;

                newTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
}
