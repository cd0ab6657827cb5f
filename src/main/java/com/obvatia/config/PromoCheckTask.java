/*
 * Validates a promo code against a remote HTTP endpoint off the UI thread and records success in
 * the app's preferences. doInBackground posts the code and device model as JSON and returns null
 * or the exception that ended the attempt. onPostExecute turns that into a toast and an optional
 * listener callback on the UI thread. The stored keys are what Settings.hasUnlimitedPlay and
 * MainActivity read later.
 */
package com.obvatia.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.obvatia.vr.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PromoCheckTask extends AsyncTask<Void, Void, Exception> {

    private static final String TAG = "PromoCheckTask";
    private static final String PROMO_URL = "https://promo.example/api/Promocodes/Authorize";
    private String mPromoCode;
    private Context mContext;
    private PromoCheckListener mListener;

    public PromoCheckTask(String promoCode, Context context, PromoCheckListener listener) {
        mPromoCode = promoCode;
        mContext = context;
        mListener = listener;
    }

    @Override
    protected Exception doInBackground(Void... params) {

        try {
            URL url = new URL(PROMO_URL);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.addRequestProperty("Content-Type", "application/json");
            conn.addRequestProperty("Accept", "application/json");

            JSONObject root = new JSONObject();
            root.put("PromoCode", mPromoCode);
            // DeviceId carries Build.MODEL, the device's model name.
            root.put("DeviceId", Build.MODEL);

            String jsonString = root.toString();
            OutputStream os = conn.getOutputStream();
            os.write(jsonString.getBytes("UTF-8"));
            os.close();

            conn.connect();

            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                Log.i(TAG, "OK");
                SharedPreferences prefs = Settings.getPreferences(mContext);
                prefs.edit().putBoolean(Settings.PROMO_CODE_ENABLED, true).apply();
                // EARLY_INSTALL is the key whose mere presence grants unlimited play in Settings.
                // PROMO_CODE_ENABLED hides the premium button in MainActivity.
                prefs.edit().putBoolean(Settings.EARLY_INSTALL, true).apply();
            } else {
                return new IOException("Invalid response code " + responseCode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return ex;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Exception result) {
        boolean success = (result == null);
        if (success) {
            Toast.makeText(mContext, R.string.promo_code_success, Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(mContext, R.string.promo_code_failure, Toast.LENGTH_LONG).show();
        }
        // The listener is optional; SettingsFragment passes null and relies on the toast alone.
        if (mListener != null) {
            mListener.onPromoCheckCompleted(success);
        }
    }
}
