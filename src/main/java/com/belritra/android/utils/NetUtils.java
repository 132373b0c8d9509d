package com.belritra.android.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Utils for managing network and for text file reading
 */
public class NetUtils {
    /**
     * Tests if there is an established connection
     *
     * @param context App context
     * @return True if there is connectivity, false otherwise
     */
    public static boolean isOnline(Context context) {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            boolean online = conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable()
                            && conMgr.getActiveNetworkInfo().isConnected();
            if(!online){
                    //If connection is unavailable, a running tracetool service is also treated as being online.
                    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
                    for (ActivityManager.RunningServiceInfo service : services) {
                            if (service.process.equals("service.tracetool")
                                            || service.service.getClassName().equals("service.tracetool.SocketService")) {
                                    return true;
                            }
                    }
                    return false;
            }
            return online;
    }

    /**
     * Given an input stream from a text file, reads and return its contents
     *
     * @param inputStream
     * @return file contents
     */
    public static String readTextFile(InputStream inputStream) {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte buf[] = new byte[1024];
            int len;
            try {
                    while ((len = inputStream.read(buf)) != -1) {
                            outputStream.write(buf, 0, len);
                    }
                    outputStream.close();
                    inputStream.close();
            } catch (IOException e) {
                    throw new RuntimeException(e);
            }
            return outputStream.toString();
    }

    /**
     * Load the raw resource with the given id and return the textual contents
     *
     * @param context app context
     * @param path id of the raw resource to read
     * @return file contents
     */
    public static String readTextFile(Context context, int path) {
            InputStream fileInputStream = context.getResources().openRawResource(path);
            return readTextFile(fileInputStream);
    }
}
