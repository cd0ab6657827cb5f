/*
 * Posts one analytics event as JSON over HTTP on AsyncTask's background thread. Only the response
 * code is used, and it is logged.
 */
package com.obvatia.vr;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackerTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "TrackerTask";

    private String mUserId;
    private String mKey;
    private int mValue;

    public TrackerTask(String userId, String key, int value) {
        mUserId = userId;
        mKey = key;
        mValue = value;
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            URL url = new URL("http://analytics.example/api/Analytics");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("UserId", mUserId);
            jsonObject.put("Key", mKey);
            // Value is sent as a string, so 5 becomes "5".
            jsonObject.put("Value", "" + mValue);

            // Content-Length is the UTF-8 byte count, which can exceed the character count for
            // non-ASCII ids or keys.
            byte[] toSend = jsonObject.toString().getBytes("UTF-8");
            connection.setRequestProperty("Content-Length", "" + toSend.length);
            OutputStream os = connection.getOutputStream();
            os.write(toSend);
            os.close();
            // Reading the response code completes the request. IO and JSON failures are printed
            // and swallowed, so callers never learn of them.
            int responseCode = connection.getResponseCode();
            Log.i(TAG, "response code=" + responseCode);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }
}
