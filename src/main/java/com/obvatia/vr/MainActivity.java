/*
 * Launcher screen that finds streaming servers on the local network and hands one to GameActivity.
 * onResume creates a Timer and a fresh Scanner and schedules one UI refresh. The Scanner reports
 * through onServerFound, which may start a promo-code check and posts run() to update the status,
 * button and help views by server count. Connecting goes through onConnectClick and startGame,
 * which may warn about an outdated server, stop the scanner and pass the server's address and
 * parameters as intent extras. onPause cancels the timer and quits the scanner.
 */
package com.obvatia.vr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvatia.communication.Scanner;
import com.obvatia.communication.ServerHelper;
import com.obvatia.config.PromoCheckListener;
import com.obvatia.config.PromoCheckTask;
import com.obvatia.config.Settings;
import com.obvatia.config.SettingsActivity;
import com.obvatia.config.Version;
import com.mivonor.communication.Server;
import com.mivonor.communication.ServerFoundListener;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements ServerFoundListener, Runnable, PromoCheckListener {

    private static final String TAG = "MainActivity";
    private Timer mTimer;
    private Scanner mScanner;
    private TextView mStatusTextView;
    private Button mConnectButton;
    private Button mHelpButton;
    private ProgressBar mProgressBar;
    private ImageView mLogoView;
    /**
     * This holds the last server count shown, so run() vibrates only when the count changes.
     */
    private int mServerCount;
    /**
     * Only one PromoCheckTask may run at a time; onPromoCheckCompleted clears this flag.
     */
    private boolean mPromoCheckRunning;
    /**
     * This is the server waiting on the outdated-version dialog. While it is non-null, startGame
     * skips the dialog, so the OK button can proceed.
     */
    private Server mSavedServer;

    public void onConnectClick(View sender) {
        // run() and onResume also call this with a null view to connect automatically. With zero
        // servers it only logs. With several servers it opens a chooser unless isGearVR is true;
        // in that case the first server is used, as it is when exactly one exists.
        List<Server> list = mScanner.getServersList();
        if (list.size() == 0) {
            Log.e(TAG, "No wifi server found");
        }
        else if (list.size() > 1 && !Version.isGearVR(this)) {
            Log.e(TAG, "More than one server found");
            showDialog();
        }
        else {
            startGame(list.get(0));
        }
    }

    public void onHelpClick(View v) {
        Log.i(TAG, "onHelpClick");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_help_message);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void onPremiumClick(View v) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.obvatia.premiumvr&referrer=utm_source%3Ddemoversion")));
    }

    public void onSettingsClick(View sender) {
        startActivity(new Intent(this, SettingsActivity.class));
    }



    @Override
    public void onServerFound() {
        Log.i(TAG, "onServerFound");
        List<Server> servers = mScanner.getServersList();
        for (int i = 0; i < servers.size(); ++i) {
            Server server = servers.get(i);
            // check if it has the promotional code
            String promoCode = server.getStringValue(ServerHelper.PROMOCODE);
            // Servers without a promo code are skipped, and so is every server when the install
            // already has unlimited play. The flag is set at once, so at most the first eligible
            // server in a pass gets a task.
            if (promoCode != null && !Settings.hasUnlimitedPlay(this, server) && !mPromoCheckRunning) {
                mPromoCheckRunning = true;
                PromoCheckTask task = new PromoCheckTask(promoCode, this, this);
                task.execute();
            }
        }

        // The status refresh is posted to the UI thread because run() changes views.
        runOnUiThread(this);
    }

    @Override
    public void run() {
        // A refresh can be posted after the activity starts finishing, or before a scanner exists.
        // Both cases return without touching the views.
        if (isFinishing() || mScanner == null) {
            return;
        }

        List<Server> servers = mScanner.getServersList();

        int serversCount = servers.size();
        if (serversCount != mServerCount) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // A 1 ms vibration marks each change in the count, for example from 0 servers to 1 or
            // from 2 to 1.
            v.vibrate(1);
            mServerCount = serversCount;
        }

        Resources res = getResources();
        switch (serversCount) {
            case 0:
                switchConnectStatus(false);
                mStatusTextView.setText(R.string.no_pc_found);
                mHelpButton.setVisibility(View.VISIBLE);
                break;
            case 1:
                switchConnectStatus(true);
                mStatusTextView.setText(res.getString(R.string.wifi, servers.get(0).getName()));
                mHelpButton.setVisibility(View.GONE);
                if (Version.isGearVR(this)) {
                    // With isGearVR true, finding a server connects at once instead of waiting for
                    // a tap.
                    onConnectClick(null);
                }
                break;
            default:
                switchConnectStatus(true);
                mStatusTextView.setText(res.getString(R.string.n_servers_found, serversCount));
                mHelpButton.setVisibility(View.GONE);
                if (Version.isGearVR(this)) {
                    onConnectClick(null);
                }
                break;
        }
    }

    @Override
    public void onPromoCheckCompleted(boolean success) {
        mPromoCheckRunning = false;
        if (success) {
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_ALARM, 100);
            tg.startTone(ToneGenerator.TONE_SUP_PIP, 1000);
        }
        onServerFound();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String packageName = getPackageName();
        Log.i(TAG, "package name=" + packageName);

        setContentView(R.layout.activity_main);

        mConnectButton = findViewById(R.id.button_connect);
        mStatusTextView = findViewById(R.id.textview_status);
        mProgressBar = findViewById(R.id.progressbar_connect);
        mLogoView = findViewById(R.id.imageview_logo);
        mHelpButton = findViewById(R.id.button_help);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        View premiumButton = findViewById(R.id.button_premium);
        SharedPreferences prefs = Settings.getPreferences(this);
        boolean drawSuccess = prefs.getBoolean("draw_success", false);
        boolean promoCode = prefs.getBoolean(Settings.PROMO_CODE_ENABLED, false);
        boolean earlyInstall = prefs.contains(Settings.EARLY_INSTALL);
        // The premium button shows only for a non-premium package with no promo code and no
        // EARLY_INSTALL key, and only after a session has stored draw_success. For example, a
        // fresh install with no game session keeps it hidden.
        boolean hidePremium = Version.isPremium(this) || promoCode || earlyInstall || !drawSuccess;
        premiumButton.setVisibility(hidePremium ? View.GONE : View.VISIBLE);

        // Each resume creates a new Timer because onPause cancels the old one, and a cancelled
        // Timer accepts no more tasks.
        mTimer = new Timer();

        startNewScan();

        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        // This is only a warning; scanning starts whatever the network type.
        if (info == null || info.getType() != ConnectivityManager.TYPE_WIFI) {
            Toast.makeText(this, R.string.connect_to_wifi, Toast.LENGTH_LONG).show();
        }

        if (Version.isGearVR(this)) {
            // If the trial timer ended the last game, the flag GameActivity set closes this screen
            // too instead of reconnecting.
            if (Settings.isDisconnectFromTimer()) {
                finish();
            } else
                onConnectClick(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");

        mTimer.cancel();
        mScanner.quit();
    }

    private void showOldPCVersionDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.please_update_pc)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // mSavedServer is still set here, so startGame passes its dialog check and
                        // then clears the field.
                        startGame(mSavedServer);
                    }
                })
                .show();
    }

    private void startGame(Server server) {
        // mSavedServer is set before the dialog, so the OK button's second call falls through to
        // launch. With isGearVR true there is no dialog, only a toast, and the game starts anyway.
        if (!ServerHelper.isLatestServerVersion(server) && mSavedServer == null && !Version.isGearVR(this)) {
            mSavedServer = server;
            showOldPCVersionDialog();
            return;
        }
        if (!ServerHelper.isLatestServerVersion(server) && Version.isGearVR(this)) {
            Toast.makeText(this, R.string.please_update_pc, Toast.LENGTH_LONG).show();
        }
        mSavedServer = null;

        mScanner.quit();
        Intent intent = new Intent(this, GameActivity.class);
        intent.putExtra(GameActivity.EXTRA_SERVER_IP, server.getAddress());
        intent.putExtra(GameActivity.EXTRA_SERVER_PARAMS, server.getHashMap());
        startActivity(intent);
    }

    private void startNewScan() {
        // Each call replaces mScanner, so getServersList only sees servers found since this
        // resume.
        mScanner = new Scanner(this, this);
        mScanner.start();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "Timer task run");
                runOnUiThread(MainActivity.this);
            }
        };
        // This is a one-shot refresh after Scanner.SCAN_DELAY milliseconds, so the screen shows
        // its no-server state even if the scanner never reports.
        mTimer.schedule(task, Scanner.SCAN_DELAY);
    }

    private void showError(final String text) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("Error");

        // set dialog message
        alertDialogBuilder
                .setMessage(text);
        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show alert
        alertDialog.show();
    }

    private void switchConnectStatus(boolean connectionFound) {
        if (connectionFound) {
            mProgressBar.setVisibility(View.GONE);
            mLogoView.setVisibility(View.VISIBLE);
        }
        else {
            mProgressBar.setVisibility(View.VISIBLE);
            mLogoView.setVisibility(View.GONE);
        }
        // Connect is enabled exactly when run() has at least one server listed.
        mConnectButton.setEnabled(connectionFound);
    }

    private void showDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
        builderSingle.setTitle(R.string.select_device_title_text);
        // Rows are added in scanner-list order. onClick uses the tapped position, which, as an
        // index into the list as read at tap time.
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_singlechoice);
        Resources res = getResources();
        if (mScanner != null) {
            List<Server> servers = mScanner.getServersList();
            for (int i = 0; i < servers.size(); i++) {
                arrayAdapter.add(res.getString(R.string.wifi, servers.get(i).getName()));
            }
        }
        builderSingle.setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        List<Server> list = mScanner.getServersList();
                        if (list.size() == 0) {
                            Log.e(TAG, "No wifi server found");
                        } else {
                            if (list.size() > 1) {
                                Log.e(TAG, "More than one server found");
                            }
                            startGame(list.get(which));
                        }
                    }
                });
        builderSingle.show();
    }
}
