/*
 * Reads an optional JSON config file from the app's private files directory and applies its
 * is_debug and server_path values to the global NConstants settings.
 */
package com.baidu.mgame.onesdk.utils;

import android.content.Context;
import android.util.Log;

import com.baidu.mgame.onesdk.crash.FileStorage;
import com.baidu.mgame.onesdk.net.NConstants;

import java.io.File;

import org.json.JSONObject;

public class ConfigUtils {

    public static void initConfigFromLocalFile(Context context) {
        String path = context.getFilesDir().getPath() + "/onesdk_config.json";
        
        File file = new File(path);
        
        // A missing file is only logged by its path; keys absent from the file leave the current
        // NConstants values unchanged.
        if (file.exists()) {
            
            try {
                String configString = FileStorage.getInstance(context).readFile(file);

                Log.e("TAG", configString);
                
                JSONObject json = new JSONObject(configString);
                
                if (json.has("is_debug")) {
                    boolean isDebug = json.getBoolean("is_debug");
                    NConstants.DEBUG = isDebug;
                }
                
                if (json.has("server_path")) {
                    String serverPath = json.getString("server_path");
                    NConstants.SERVER_HOST = serverPath;
                    // Both the stored host and refreshHost get the new path; if an exception is
                    // thrown partway, is_debug may already be applied while server_path is not.
                    NConstants.refreshHost(serverPath);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            
        } else {
            Log.e("TAG", file.getAbsolutePath());
        }
    }
}
