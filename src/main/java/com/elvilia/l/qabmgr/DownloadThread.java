/*
 * Fetches a list of URLs one by one on a background thread, either saving each as a file or
 * reading its body as bytes, and reports to an Android Handler. Each URL is tried up to
 * tryTimesMax times. After it succeeds or runs out of tries, one message goes out whose obj maps
 * that URL to its File or byte array. After the last URL, a final message carries the caller's
 * arg1 and a null obj.
 */
package com.elvilia.l.qabmgr;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.HashMap;

public class DownloadThread implements Runnable {
    /**
     * Target folder for TYPE_DOWNLOAD; when null, files go to the app-private writable folder
     * instead.
     */
    private String dir;
    private int curInd;

    int type;

    /**
     * 下载文件
     */
    public static final int TYPE_DOWNLOAD = 1;

    /**
     * GET请求数据
     */
    public static final int TYPE_GET_DATA = 2;

    //用户自动重试一定次数
    int tryTimesMax = 3;
    int tryTimes = 0;

    /**
     * Message code reused for every message; arg2 is passed through unchanged, while arg1 only
     * reaches the final message.
     */
    int what;
    int arg1;
    int arg2;
    Handler handler;

    boolean stop = false;

    String url;
    String[] urls;

    //多请求下载结束
    public static final int MULTI_DOWNLOAD_END = 20190318;

    public DownloadThread(int what, int arg1, int arg2, int type, String url, Handler handler) {
        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.type = type;
        this.url = url;
        urls = new String[]{url};
        this.handler = handler;
        curInd = 0;
    }

    public DownloadThread(int what, int arg1, int arg2, int type, String[] urls, Handler handler) {
        this.what = what;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.type = type;
        this.urls = urls;
        this.handler = handler;
        curInd = 0;
    }

    public void start() {
        if (urls == null || urls.length == 0) {
            Log.e("RHAD", "无效的urls");
            return;
        }

        new Thread(this).start();
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getDir() {
        return dir;
    }

    private void sendMsg(int what, int arg1, int arg2, Object obj) {
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = what;
            message.arg1 = arg1;
            message.arg2 = arg2;
            message.obj = obj;
            message.sendToTarget();
        }
    }

    /**
     * arg1 encodes the outcome: 1 for success, 0 once the tries are used up.
     */
    private void sendResult(boolean success, Object obj) {
        sendMsg(what, success ? 1 : 0, arg2, obj);
    }

    private File download(String url) {
        return url == null ? null :
                dir == null ? NetIO.downloadRes2WDir(url) : NetIO.downloadRes(url, dir);
    }

    private byte[] getData(String url) {
        return NetIO.httpConn(url);
    }

    @Override
    public void run() {
        fetchAll();
    }

    private void fetchAll() {
        while (!stop) {
            HashMap<String, Object> map = new HashMap<>();

            String url = urls[curInd];
            Object object = null;
            boolean success = true;
            // A null entry skips the fetch but leaves success true, so it is reported as a success
            // with an empty map and the loop moves to the next index.
            if (url != null) {
                switch (type) {
                    case TYPE_GET_DATA:
                        object = getData(url);
                        success = object != null;
                        break;
                    case TYPE_DOWNLOAD:
                        object = download(url);
                        success = object != null;
                        break;
                }
                map.put(url, object);
            }

            if (success) {
                sendResult(success, map);
                tryTimes = 0;

                curInd++;
                if (curInd > urls.length - 1) {
                    stop = true;
                    sendMsg(what, arg1, arg2, null);
                }
            } else {
                // With tryTimesMax 3, failures one and two send nothing and retry the same index
                // at once; the third sends a failure result and advances.
                tryTimes++;
                //尝试一定次数
                if (tryTimes >= tryTimesMax) {
                    sendResult(success, map);
                    tryTimes = 0;

                    curInd++;
                    if (curInd > urls.length - 1) {
                        stop = true;
                        sendMsg(what, arg1, arg2, null);
                    }
                }
            }
        }
    }
}
