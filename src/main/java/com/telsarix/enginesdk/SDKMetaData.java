/*
 * Loads the engine metadata JSON from the app assets once into a static object and looks up
 * per-file last-modified times in it. loadSDKMetaData must succeed before getLastModifiedTime is
 * called, because lookups throw IllegalArgumentException while nothing is loaded; the SDKContext
 * constructor performs the load.
 */
package com.telsarix.enginesdk;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

class SDKMetaData {
    public static final String KEY_LAST_MODIFIED_TIME = "mtime";
    static JSONObject ENGINE_PACKAGE_META_DATA = null;

    static long getLastModifiedTime(String filePath) throws IllegalArgumentException, NoSuchElementException {
        if (ENGINE_PACKAGE_META_DATA == null || SDKUtils.isEmptyString(filePath))
            throw new IllegalArgumentException("Meta data or file path is invalid.");

        // File normalizes the path, for example by dropping a trailing separator, so metadata keys
        // must be in that form.
        String path = new File(filePath).getPath();
        try {
            // A missing key makes get throw JSONException, which is reported as
            // NoSuchElementException.
            JSONObject file = (JSONObject) ENGINE_PACKAGE_META_DATA.get(path);
            return file.getLong(KEY_LAST_MODIFIED_TIME);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
            throw new NoSuchElementException("Meta data file has not data of [" + path + "]");
        }
    }

    /* package */
    static int loadSDKMetaData(Context context) throws IOException, JSONException {
        if (ENGINE_PACKAGE_META_DATA == null) {
            if(context == null) throw new IllegalArgumentException("Invalid Context.");
            InputStream in = context.getAssets().open(SDKContext.ASSET_INTERNAL_PATH_OF_ENGINE
                    + "engine_meta.json");
            if(in.available()<=0)  throw new IOException("Engine Meta Data Size is invalid.");
            StringBuilder sb = new StringBuilder();
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            char[] read = new char[1024];
            int numOfRead;

            while ((numOfRead = br.read(read)) != -1) {
                // A full buffer is appended whole; a shorter read appends only its filled part, so
                // stale characters from the previous read are never added.
                if(numOfRead == 1024) sb.append(read);
                else sb.append(read, 0, numOfRead);
            }
            br.close();
            String engineData = sb.toString();
            if(SDKUtils.isEmptyString(engineData)) throw new IOException("Engine Meta Data is empty.");

            ENGINE_PACKAGE_META_DATA = new JSONObject(engineData);
        }

        // Always returns 0; failures surface as exceptions.
        return 0;
    }
}
