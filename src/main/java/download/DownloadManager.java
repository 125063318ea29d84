/*
 * Holds a process-wide download queue: SetDownloadInfo loads a JSON plan of per-map resource lists
 * plus an update list, and GetDownloadParams hands out one resource at a time as a CDN URL, local
 * path, resource index and map index, moving through the maps in order and ending with the update
 * list. Finished files go to RecordDownloadInfo, which groups their indexes by map slot and
 * appends "path@size" entries to a ';'-separated download.cache file. UpdateFile removes entries
 * from that file. GetDownloadInfo reports progress as JSON and then drops the recorded indexes, so
 * UpdateDownloadInfo should run before it to refresh the count.
 */
package download;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadManager {
    /**
     * Runs UpdateFile on its own thread so removing cache entries does not block the caller; the
     * removal still waits for the manager's lock.
     */
    public class UpdateCacheThread extends Thread {
        private JSONObject jsonObj;
        public UpdateCacheThread (JSONObject jObj) {
            this.jsonObj = jObj;
        }

        @Override
        public void run() {
            UpdateFile(this.jsonObj, null);
        }
    }
    
    /**
     * Resource paths handed out always carry this segment and RES_FILE_SUFFIX; GetDownloadParams
     * adds whichever is missing.
     */
    private final String PROJECT_RES_PATH = "/client/androidbundle/rdata/";
    private final String RES_FILE_SUFFIX = ".syrd";
    /**
     * Separator between entries in the download.cache file; every entry is written with a trailing
     * one.
     */
    private final String SEP_SYMBOL = ";";

    // download file base info
    private JSONArray m_MapJsonArr;
    /**
     * Resources downloaded after every map, kept without empty entries; null when the plan's
     * update_list was empty.
     */
    private ArrayList<String> m_UpdateList;
    /**
     * At 50 or above, GetDownloadParams drops the resource path's leading slash when joining it to
     * the CDN URL.
     */
    private int m_EngineVer = 0;

    // custome param - download info
    private ArrayList<ArrayList<Integer>> m_RecordList;
    /**
     * "path@size" strings of files finished since the last report; GetDownloadInfo sends them and
     * then sets the field to null, and RecordDownloadInfo creates it again.
     */
    private ArrayList<String> m_HasDownloadList;
    /**
     * Number of recorded indexes as last computed by UpdateDownloadInfo; reset to 0 by
     * SetDownloadInfo.
     */
    private int m_DownloadCount = 0;
    /**
     * Sum of recorded file sizes since the last SetDownloadInfo.
     */
    private long m_DownloadSize = 0;

    // base info
    private String m_PathPrefix;
    /**
     * Removed from resource paths to form local paths; with "rdata" appended, it is also removed
     * from the cache path.
     */
    private String m_IgnoreStr;
    private String m_CdnUrl;
    private String m_CurMapId;
    /**
     * Resources of the current map, or the update list itself once the maps run out; null when
     * nothing remains.
     */
    private ArrayList<String> m_CurResList;
    private boolean m_Finished = false;
    private boolean m_WithoutWifi;
    /**
     * Stays -1 until a plan is loaded; GetThreadNum reports -1 as 1.
     */
    private int m_ThreadNum = -1;
    /**
     * Next position to hand out in m_CurResList.
     */
    private int m_DownloadIndex = 0;
    /**
     * Position in m_MapJsonArr of the current map; -1 before the first map and while the update
     * list is current.
     */
    private int m_MapIndex;
    /**
     * Set once the update list, or nothing, has become the current list, so the next refill yields
     * null.
     */
    private boolean m_ReachEnd = false;
    private static DownloadManager m_Instance;

    /**
     * Package-private; outside the package, the single instance comes from getInstance.
     */
    DownloadManager() {
    }

    private boolean CheckStrInValid(String str) {
        if (str == null || str.isEmpty()) {
            return true;
        }

        return false;
    }

    private synchronized void ClearDownloadInfo() {
        if (m_RecordList != null && m_RecordList.size() > 0) {
            m_RecordList.clear();
        }
    }

    /**
     * Builds the cache file path. For example, prefix "/sd/" and ignore string
     * "/client/androidbundle/" give "/sd/client/androidbundle/rdata/download.cache", which loses
     * "/client/androidbundle/rdata" and becomes "/sd/download.cache".
     */
    private String GetDownloadCachePath() {
        String prefix = m_PathPrefix;

        // Drops one trailing slash so the prefix does not double the slash that starts
        // PROJECT_RES_PATH.
        if (m_PathPrefix.lastIndexOf("/") != -1 && m_PathPrefix.lastIndexOf("/") == m_PathPrefix.length() - 1) {
            prefix = m_PathPrefix.substring(0, m_PathPrefix.length() - 1);
        }

        String result = (prefix + PROJECT_RES_PATH + "download.cache").replace(m_IgnoreStr + "rdata", "");
        return result;
    }

    /**
     * Reads the whole file as UTF-8; any failure, such as a missing file, is logged and yields an
     * empty string.
     */
    private String ReadFile(String path) {
        String res="";
        try{
            File f = new File(path);
            FileInputStream fin = new FileInputStream(f);
            int length = fin.available();
            byte [] buffer = new byte[length];
            fin.read(buffer);
            res = new String(buffer, "UTF-8");
            fin.close();
        }
        catch(Exception e){
            Log.e("xjhx", e.toString());
        }
        return res;
    }

    /**
     * Advances to the next map whose arr is non-empty and makes it current, starting at its first
     * resource. Once the maps are used up, the update list becomes current with map index -1 and
     * m_ReachEnd set; the call after that leaves no current list.
     */
    private synchronized void UpdateResList() {
        if (m_ReachEnd) {
            m_CurResList = null;
            return;
        }
        m_DownloadIndex = 0;
        if (m_MapJsonArr != null && m_MapJsonArr.length() > 0) {
            // Steps past the map just finished; from -1 this reaches the first map.
            m_MapIndex++;
        }
        boolean getData = false;
        // Entries without map_id or arr, with an empty arr, or that fail to parse are skipped by
        // moving on to the next index.
        while(!getData && m_MapJsonArr != null && m_MapIndex >= 0 && m_MapIndex < m_MapJsonArr.length()) {
            JSONArray jsonRes = null;
            try {
                JSONObject jsonItem = m_MapJsonArr.getJSONObject(m_MapIndex);
                if (jsonItem != null && !jsonItem.isNull("map_id") && !jsonItem.isNull("arr")) {
                    try {
                        jsonRes = jsonItem.getJSONArray("arr");
                        m_CurMapId = jsonItem.getString("map_id");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (jsonRes != null && jsonRes.length() > 0) {
                        m_CurResList = new ArrayList<>();

                        for (int i=0; i<jsonRes.length(); i++) {
                            String path = jsonRes.getString(i);
                            m_CurResList.add(path);
                        }

                        getData = true;
                    }
                } else {
                    m_MapIndex++;
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!getData) {
                m_MapIndex++;
            }
        }

        if (getData) {
            return;
        }
        // The update list becomes current as the same list object, with map index -1 marking it.
        if (m_UpdateList != null && m_UpdateList.size() > 0) {
            m_CurResList = m_UpdateList;
            m_MapIndex = -1;
        } else {
            m_CurResList = null;
        }
        m_ReachEnd = true;
    }

    public static synchronized DownloadManager getInstance(){
        if (m_Instance == null) {
            m_Instance = new DownloadManager();
        }
        return m_Instance;
    }

    /**
     * str is matched literally. replacement follows Matcher replacement rules, where "$" and "\" are
     * special.
     */
    private String replaceRecord(String string, String str, String replacement) {
        Pattern pat = Pattern.compile(Pattern.quote(str));
        Matcher m = pat.matcher(string);
        StringBuffer sb = new StringBuffer();

        while (m.find()) {
            m.appendReplacement(sb, replacement);
        }
        m.appendTail(sb);

        return sb.toString();
    }

    public synchronized String GetCdn() {
        return m_CdnUrl;
    }

    /**
     * Returns {"download_cache_list": [...]} with every non-empty entry from the cache file; a
     * missing file gives an empty array.
     */
    public String GetDownloadCacheInfo() {
        JSONObject sendObj = new JSONObject();
        ArrayList<String> jsonArr = GetFileContent();
        try {
            sendObj.put("download_cache_list", new JSONArray(jsonArr));
        } catch (Exception e) {
            Log.e("xjhx", e.toString());
        }
        return sendObj.toString();
    }

    /**
     * Reports the current map id, the count and size totals and the files finished since the last
     * call, then drops the per-map records; call UpdateDownloadInfo first so download_count
     * includes them.
     */
    public synchronized String GetDownloadInfo() {
        JSONObject sendObj = new JSONObject();
        if (m_CurMapId.isEmpty() && m_CurResList.isEmpty()) {
            return sendObj.toString();
        }
        try {
            if (m_MapJsonArr != null) {
                int totalSize = m_MapJsonArr.length();
                int curSize = m_RecordList == null ? 0 : m_RecordList.size();
                // Reports the map name only while m_MapIndex is a map below the number of recorded
                // maps. Otherwise (the update list's -1 included) it reports "update".
                if (totalSize > 0 && curSize <= totalSize && m_MapIndex >= 0 && m_MapIndex < curSize) {
                    try {
                        JSONObject jsonItem = m_MapJsonArr.getJSONObject(m_MapIndex);
                        if (jsonItem != null && !jsonItem.isNull("map_id")) {
                            m_CurMapId = jsonItem.getString("map_id");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    m_CurMapId = "update";
                }
            } else {
                // Without maps, the id becomes "update" only when an update list exists; otherwise
                // it is left unchanged.
                if (m_UpdateList != null && m_UpdateList.size() > 0) {
                    m_CurMapId = "update";
                }
            }
            sendObj.put("map_id", m_CurMapId);
            sendObj.put("download_count", m_DownloadCount);
            sendObj.put("download_size", m_DownloadSize);
            // Sent files are handed over once; the field stays null until RecordDownloadInfo
            // records another file.
            if (!m_HasDownloadList.isEmpty()) {
                sendObj.put("download_file", new JSONArray(m_HasDownloadList));
                m_HasDownloadList = null;
            }
            Log.i("UnityDownloadInfoTime", "put list:" + System.currentTimeMillis());
        } catch (Exception e) {
            Log.e("xjhx", e.toString());
        }
        String str = sendObj.toString();
        // Clears the per-map records only after the JSON is built, because their count chose the
        // map_id above.
        ClearDownloadInfo();

        return str;
    }

    /**
     * Hands out the next resource as [CDN URL, local path, index within its list, map index],
     * refilling from the next map when the current list is used up; returns null once the update
     * list is exhausted.
     */
    public synchronized String[] GetDownloadParams() {
        if (m_CurResList == null && m_ReachEnd) {
            return null;
        }
        String fileUrl = "";
        int nResIndex = -1;
        // Repeats until a resource is found, refilling from the next map each time the current
        // list runs out.
        while (fileUrl == "") {
            if (m_CurResList != null && m_DownloadIndex < m_CurResList.size()) {
                fileUrl = m_CurResList.get(m_DownloadIndex);
                nResIndex = m_DownloadIndex;
                m_DownloadIndex++;
            } else {
                UpdateResList();
                if (m_ReachEnd && m_CurResList == null) {
                    return null;
                }
            }
        }

        String[] rtnArr = new String[4];
        // For example, "a/b" becomes "/client/androidbundle/rdata/a/b.syrd", while a path that
        // already holds both parts is kept as is.
        if (fileUrl.indexOf(PROJECT_RES_PATH) == -1) {
            fileUrl = PROJECT_RES_PATH + fileUrl;
        }
        if (fileUrl.indexOf(RES_FILE_SUFFIX) == -1) {
            fileUrl = fileUrl + RES_FILE_SUFFIX;
        }

        String urlpath = m_CdnUrl + fileUrl;
        if (m_EngineVer >= 50) {
            urlpath = m_CdnUrl + fileUrl.substring(1);
        }
        // The local path is the prefix plus the resource path, with every occurrence of the ignore
        // string removed.
        String localpath = m_PathPrefix + fileUrl.replace(m_IgnoreStr, "");
        rtnArr[0] = urlpath;
        rtnArr[1] = localpath;
        rtnArr[2] = String.valueOf(nResIndex);
        // A value of -1 here means the resource came from the update list, which
        // RecordDownloadInfo maps to a slot of its own.
        rtnArr[3] = String.valueOf(m_MapIndex);

        return rtnArr;
    }

    /**
     * Splits the cache file on ';' and drops empty pieces, such as those that ";;" produces.
     */
    public ArrayList<String> GetFileContent() {
        ArrayList<String> res = new ArrayList<String>();
        String str = ReadFile(GetDownloadCachePath());

        if (!str.isEmpty()) {
            String [] text = str.split(SEP_SYMBOL);
            if (text.length > 0) {
                for (int index = 0; index < text.length; index++) {
                    if (!text[index].isEmpty()) {
                        res.add(text[index]);
                    }
                }
            }
        }

        return res;
    }

    public int GetThreadNum() {
        int rtnVal = m_ThreadNum;
        if (m_ThreadNum == -1) {
            rtnVal = 1;
        }

        return rtnVal;
    }

    public boolean HasFinish() {
        return m_Finished;
    }

    public Boolean IsWithoutWifi() {
        return m_WithoutWifi;
    }

    /**
     * Records one finished file: adds its size and stores fileIndex under the map slot for
     * mapIndex. For a non-null path, it also queues "path@size" for the next report and appends
     * that entry to the cache file.
     */
    public synchronized void RecordDownloadInfo(long filesize, int fileIndex, int mapIndex, String filepath) {
        m_DownloadSize += filesize;

        if (m_RecordList == null) {
            m_RecordList = new ArrayList<>();
        }
        int curSize = m_RecordList.size();
        int allRecordSize = 0;
        if (m_MapJsonArr != null) {
            allRecordSize = m_MapJsonArr.length();
        }
        // A file from the update list (mapIndex -1) takes the slot at the current record count
        // while that count does not exceed the number of maps; for example, 3 maps and 1 recorded
        // slot put it in new slot 1. Past that point, mapIndex stays -1 and the last slot is used.
        if (mapIndex == -1 && curSize <= allRecordSize) {
            mapIndex = curSize;
        }
        // Pads with empty lists up to mapIndex; for example, mapIndex 2 with 0 slots adds 3 lists.
        int itemLen = mapIndex - curSize;
        if (itemLen >= 0) {
            for (int i=0; i<=itemLen; i++) {
                m_RecordList.add(new ArrayList<>());
            }
        }

        int mapId = mapIndex;
        if ((mapIndex == -1) && m_RecordList.size() > 0) {
            mapId = m_RecordList.size() - 1;
        }
        ArrayList<Integer> itemArr = m_RecordList.get(mapId);
        itemArr.add(fileIndex);

        if (m_HasDownloadList == null) {
            m_HasDownloadList = new ArrayList<>();
        }
        if (filepath != null) {
            String fileinfo = String.format("%s@%d", filepath, filesize);
            m_HasDownloadList.add(fileinfo);
            // The cache entry drops the CDN URL and resource directory, so a file path of the CDN
            // URL plus "client/androidbundle/rdata/x.syrd" with size 512 is stored as
            // "x.syrd@512;".
            WriteFile((fileinfo.replace(m_CdnUrl + "client/androidbundle/rdata/", "") + ";"), true);
        }
    }

    /**
     * Loads a download plan. Path prefix, ignore string, CDN URL and engine version are taken only
     * if not set already, while maps, update list, thread count, counters and position are
     * replaced on each call. A missing required key such as map_id, res_index or update_list stops
     * at that point with the exception logged, leaving the fields set so far changed.
     */
    public void SetDownloadInfo(JSONObject jsonObj) {
        if (jsonObj == null) {
            Log.e("xjhx", "jsonObj is null, cannot set download info!");
            return;
        }
        try {
            if (CheckStrInValid(m_PathPrefix)) {
                m_PathPrefix = jsonObj.getString("path_prefix");
            }
            if (CheckStrInValid(m_IgnoreStr)) {
                m_IgnoreStr = jsonObj.getString("ignore_str");
            }
            if (CheckStrInValid(m_CdnUrl)) {
                m_CdnUrl = jsonObj.getString("cdn");
            }
            if (m_EngineVer == 0) {
                m_EngineVer = jsonObj.getInt("engine_ver");
            }
            m_MapJsonArr = null;
            if (!jsonObj.isNull("res_map")) {
                try {
                    m_MapJsonArr = jsonObj.getJSONArray("res_map");
                } catch (Exception e) {
                }
            }
            m_WithoutWifi = false;
            if (!jsonObj.isNull("without_wifi")) {
                m_WithoutWifi = jsonObj.getBoolean("without_wifi");
            }

            m_DownloadCount = 0;
            m_DownloadSize = 0;
            m_HasDownloadList = new ArrayList<>();
            m_CurMapId = jsonObj.getString("map_id");
            // res_index only takes effect when there are no maps, because UpdateResList restarts
            // at index 0 for the first map.
            m_DownloadIndex = jsonObj.getInt("res_index");
            if (m_DownloadIndex < 0) {
                m_DownloadIndex = 0;
            }
            m_ThreadNum = 1;
            // A missing thread_num, or a value below 1, leaves one thread.
            if (!jsonObj.isNull("thread_num") && jsonObj.getInt("thread_num") >= 1) {
                m_ThreadNum = jsonObj.getInt("thread_num");
            }
            m_MapIndex = -1;
            m_ReachEnd = false;
            JSONArray jsonRes = jsonObj.getJSONArray("update_list");
            // An empty "update_list" leaves no update list, not the one of an earlier call.
            m_UpdateList = null;
            if (jsonRes.length() > 0) {
                m_UpdateList = new ArrayList<>();
                for (int i=0; i<jsonRes.length(); i++) {
                    if (!jsonRes.get(i).toString().isEmpty()) {
                        m_UpdateList.add(jsonRes.get(i).toString());
                    }
                }
            }
            // With maps present the queue starts at the first usable map and the update list comes
            // last. Without maps the update list, even none, is used directly as the only list.
            if (m_MapJsonArr != null && m_MapJsonArr.length() > 0) {
                UpdateResList();
            } else {
                m_CurResList = m_UpdateList;
                m_CurMapId = "update";
                m_ReachEnd = true;
            }
            m_Finished = false;
        } catch (Exception e) {
            Log.e("xjhx", e.toString());
        }
    }

    public synchronized void SetFinish() {
        m_Finished = true;
    }

    /**
     * Overwrites prefix, ignore string and engine version unconditionally, and SetDownloadInfo
     * then keeps the non-empty ones; a missing key stops at that key, with the earlier values
     * already set.
     */
    public void SetPathInfo(final JSONObject jsonObj) {
        if (jsonObj == null) {
            return;
        }
        try {
            m_PathPrefix = jsonObj.getString("path_prefix");
            m_IgnoreStr = jsonObj.getString("ignore_str");
            m_EngineVer = jsonObj.getInt("engine_ver");
        } catch (Exception e) {
            Log.e("xjhx", "Get path info failed:" + e.toString());
        }
    }

    /**
     * Recomputes download_count as the number of file indexes across all map slots; with no
     * records, the previous count stays.
     */
    public synchronized void UpdateDownloadInfo() {
        if (m_RecordList == null || m_RecordList.size() <= 0) {
            return;
        }
        int count = 0;
        for (int i=0; i<m_RecordList.size(); i++) {
            ArrayList<Integer> recordItem = m_RecordList.get(i);
            if (recordItem != null) {
                count += recordItem.size();
            }
        }
        m_DownloadCount = count;
    }

    /**
     * With jsonObj, removes each update_cache_list entry (matched together with its trailing ';')
     * from the cache file and rewrites the file; without jsonObj, appends str. Removing every
     * entry leaves empty content, which WriteFile turns into deleting the file.
     */
    public synchronized void UpdateFile (JSONObject jsonObj, String str) {
        if (jsonObj != null) {
            ArrayList<String> jsonArr = null;
            try {
                JSONArray jsonRes = jsonObj.getJSONArray("update_cache_list");
                if (jsonRes.length() > 0) {
                    jsonArr = new ArrayList<>();
                    for (int i=0; i<jsonRes.length(); i++) {
                        if (!jsonRes.get(i).toString().isEmpty()) {
                            jsonArr.add(jsonRes.get(i).toString());
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("xjhx", e.toString());
            }
            if (jsonArr != null && jsonArr.size() > 0) {
               String content = ReadFile(GetDownloadCachePath());
               if (content == null && content == "") {
                   return;
               }
               for (int i=0; i<jsonArr.size(); i++) {
                   content = replaceRecord(content, jsonArr.get(i) + ";", "");
               }
               WriteFile(content, false);
            }
        } else {
            if (str != null && !str.isEmpty()) {
                WriteFile(str, true);
            }
        }
    }

    /**
     * Appends to or overwrites the cache file; an overwrite with empty input deletes an existing
     * file instead of leaving an empty one. Errors are logged.
     */
    public synchronized void WriteFile(String sInput, boolean isAppend) {
        String strPath = GetDownloadCachePath();
        try{
            File f = new File(strPath);
            if (isAppend || !sInput.isEmpty() || !f.exists()) {
                FileOutputStream fout = new FileOutputStream(f, isAppend);
                byte[] bytes = sInput.getBytes();
                fout.write(bytes);
                fout.close();
            } else {
                f.delete();
            }
        }
        catch(Exception e){
            Log.e("xjhx", e.toString());
        }
    }
}
