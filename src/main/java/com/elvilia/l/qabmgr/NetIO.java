/*
 * Network and file helpers: plain HTTP fetches into byte arrays, saving responses as files, small
 * file-system utilities, and APK installs through the system DownloadManager. The fetch helpers
 * chain httpConn into writeData2File, which uses creatDir and creatFile, and they return null on
 * failure instead of throwing. The DownloadManager path shares static state. downloadFromUrl
 * records each queued id with its file name in dlIN. The receiver from makeDownloadReciver looks
 * that id up when the completion broadcast arrives and opens the installer. downloadRes2WDir needs
 * the static activity to be set first.
 */
package com.elvilia.l.qabmgr;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class NetIO {
    //连接超时
    public static final int conTimeout = 3000;

    public static Activity activity;
    public static String dlName;
    /**
     * Holds only the id of the latest request; completion lookups go through dlIN instead.
     */
    public static long dlId = -1;
    public static final String wdir = "wui";
    /**
     * Maps each DownloadManager id to the file name saved under the public Downloads folder;
     * entries are added here but never removed.
     */
    public static HashMap<Long, String> dlIN = new HashMap<>();
    private static final String dlAction = "rhDlAction";

    /**
     * 通过http取得返回信息
     */
    public static byte[] httpConn(String url) {
        return httpConn(url, "GET", null);
    }

    /**
     * Returns the whole response body only for status 200; any other status or any exception gives
     * null, which callers treat as failure.
     */
    public static byte[] httpConn(String url, String method, String data) {
        byte[] bs = null;

        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(conTimeout);
            conn.setReadTimeout(conTimeout);
            conn.setRequestMethod(method);
            conn.setRequestProperty("User-agent", "Chrome 10.0.612.3 Mozilla/5.0 (X11; U; Linux i686; en-US) AppleWebKit/534.15 (KHTML, like Gecko) Ubuntu/10.04 Chromium/10.0.612.3 Chrome/10.0.612.3 Safari/534.15");
            conn.setRequestProperty("Content-Type", "text/html; charset=utf-8");
            // A body is written only for POST with non-null data; a GET or a POST without data
            // sends none.
            if (method.equals("POST") && data != null) {
                conn.setDoOutput(true);
                conn.connect();

                PrintWriter out = new PrintWriter(conn.getOutputStream());
                out.print(data);
                out.flush();
                out.close();
            }
            if (conn.getResponseCode() == 200) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] bf = new byte[512];
                // Copies in 512-byte chunks until read returns -1, so the whole body is buffered
                // in memory.
                for (int i = 0; (i = in.read(bf)) != -1; ) {
                    bos.write(bf, 0, i);
                }
                in.close();
                bos.close();
                conn.disconnect();
                bs = bos.toByteArray();
            } else {
                Log.v("RHAD", "url connection error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bs;
    }

    public static File downloadRes(String url, String dir) {
        String fname = url.substring(url.lastIndexOf("/") + 1);
        byte[] data = NetIO.httpConn(url);
        File file = null;
        if (data != null) {
            file = NetIO.writeData2File(dir, fname, data);
            file = file != null && file.exists() ? file : null;
        }
        return file;
    }

    /**
     * 保存到应用可写私有目录
     * @param url
     * @return File
     */
    public static File downloadRes2WDir(String url) {
        String fname = url.substring(url.lastIndexOf("/") + 1);
        byte[] data = NetIO.httpConn(url);
        File file = null;
        if (data != null) {
            // Uses the app-private folder from Context.getDir and appends a separator so
            // writeData2File can concatenate the name.
            file = NetIO.writeData2File(activity.getDir(wdir, Context.MODE_PRIVATE).getPath() + File.separator, fname, data);
            file = file != null && file.exists() ? file : null;
        }
        return file;
    }

    /**
     * 从文件中读数据
     */
    public static byte[] readDataFromFile( String dir, String filename) {
        byte[] bs  = null;
        try {
            File f = new File(dir + filename);
            if(f.exists()) {
                FileInputStream fin = new FileInputStream(f);
                bs = new byte[fin.available()];
                fin.read(bs);
                fin.close();
            } else {
                bs  = null;
                Log.e("RHAD", filename + " not exists");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }

        return bs;
    }

    /**
     * 创建文件, 并写数据
     * @param dir 文件夹路径
     * @param fileName 文件名
     * @param data 要写的内容
     */
    public static File writeData2File( String dir, String fileName, byte[] data) {
        OutputStream os = null;
        File file = null;
        try {
            // The folder is made first, since creatFile does not create missing parents.
            creatDir(dir);

            file = creatFile(dir + fileName);
            os = new FileOutputStream(file);
            os.write(data);
            os.flush();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if(os!=null) {
                try {
                    os.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return file;
    }

    /**
     * 创建文件夹，没有的话
     * @param filedir 文件夹路径
     */
    public static void creatDir( String filedir) {
        int i = 1;
        // Walks the "/" positions left to right and makes each prefix that ends just before one;
        // for "/data/x/y/" it checks "/data", "/data/x" and "/data/x/y", so every level, the last
        // included, needs a trailing "/".
        while(i>0 && i<filedir.length()) {
            String dir = filedir.substring(0, filedir.indexOf("/", i));
            i = filedir.indexOf("/", i) + 1;

            if(!isFileExist(dir)) {
                new File( dir).mkdir();
            }
        }
    }

    /**
     * 创建文件filename
     * @param filename 文件路径
     * @return 文件对象, 失败时为null
     */
    public static File creatFile(String filename) {
        File f = null;
        try {
            f = new File(filename);
            // An existing file is kept here; the FileOutputStream in writeData2File then truncates
            // and overwrites it.
            f.createNewFile();

        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
        return f;
    }

    /**
     * 判断文件是否存在
     * @param filename 文件路径
     * @return true-存在， false-不存在
     */
    public static boolean isFileExist( String filename) {
        File f = new File( filename);
        return f.exists();
    }

    /**
     * 删除文件夹及其子文件
     */
    public static boolean deleteFile(File f) {
        if(!f.exists()) {
            return false;
        }
        // Children are deleted before their folder because File.delete fails on a non-empty
        // directory; the result reflects only the top-level delete.
        if(f.isFile()) {
            return f.delete();
        }
        File[] fs = f.listFiles();
        for (File f2 : fs) {
            deleteFile(f2);
        }
        return f.delete();
    }

    public static void downloadFromUrl(Context context, String url) {
        // Overwrites dlName and dlId on each call, so they describe only the latest request.
        NetIO.dlName = url.substring(url.lastIndexOf("/") + 1);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // Saved by name under the public Downloads folder; the completion receiver rebuilds this
        // same path from dlIN.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, dlName);
        request.setTitle("获取中");
        request.setDescription("此任务会消耗流量，请稍等...");
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        request.setMimeType("application/vnd.android.package-archive");

        DownloadManager dlm = (DownloadManager) context.getSystemService(
                Context.DOWNLOAD_SERVICE);
        NetIO.dlId = dlm.enqueue(request);
        dlIN.put(dlId, dlName);
    }

    /**
     * 返回广播接收器, 注意一个onReceive只能回调一个id
     * @param context 广播接受Context
     */
    public static BroadcastReceiver makeDownloadReciver(Context context) {
        IntentFilter iFilter = new IntentFilter( DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        BroadcastReceiver bRcv = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("RHAD", "BroadcastService接收到了广播");

                // Id of the finished download; -1 when the extra is missing, which matches no dlIN
                // entry.
                long dlId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                String p = dlIN.get(dlId);
                if(p != null) {
                    File file = new File( Environment.getExternalStorageDirectory()
                            + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + p);
                    if (file.exists()) {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            Uri uri = RHFileProvider.getUriForFile(context, context.getPackageName()
                                    + ".RHFileProvider", file);
                            intent2.setDataAndType(uri,
                                    "application/vnd.android.package-archive");
                            context.startActivity(intent2);
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri uri = RHFileProvider.getUriForFile(context, context.getPackageName()
                                    +".RHFileProvider", file);
                            intent2.setDataAndType(uri,
                                    "application/vnd.android.package-archive");
                            context.startActivity(intent2);
                        } else {
                            intent2.setDataAndType(Uri.fromFile(file),
                                    "application/vnd.android.package-archive");
                            context.startActivity(intent2);
                        }
                    }
                }
                // Runs after any completion broadcast, whether or not its id is known, so this
                // receiver handles at most one broadcast.
                unregisterReciver(context, this);
            }
        };
        registerReciver(context, bRcv, iFilter);
        return bRcv;
    }

    private static void registerLocalReciver(Context context,
                                             BroadcastReceiver bRcv, IntentFilter iFilter) {
        LocalBroadcastManager.getInstance(context).registerReceiver(bRcv, iFilter);
    }

    private static void registerReciver(Context context,
                                             BroadcastReceiver bRcv, IntentFilter iFilter) {
        context.registerReceiver(bRcv, iFilter);
    }

    private static void unregisterReciver(Context context,
                                              BroadcastReceiver bRcv) {
        context.unregisterReceiver(bRcv);
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it, usually a browser.
     */
    public static void openUrlUseBrowser(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(uri);
        context.startActivity(intent);
    }
}
