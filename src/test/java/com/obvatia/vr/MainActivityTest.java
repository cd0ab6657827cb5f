/*
 * Drives MainActivity's discovery screen and its settings. Discovery answers are sent over UDP
 * with TestPc while the main looper runs, and the tests read the status text, the visibility and
 * enabled state of the views, and the intents the activity starts. Connecting starts GameActivity
 * with the chosen PC's address and its discovery fields. The settings tests open SettingsActivity
 * from the menu item and work on its first fragment, checking that its switches write the
 * preferences the stream reads and that promo codes are refused.
 */
package com.obvatia.vr;

import static com.obvatia.vr.TestPc.LATEST;
import static com.obvatia.vr.TestPc.answerUntil;
import static com.obvatia.vr.TestPc.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mivonor.config.Settings;
import com.obvatia.config.SettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void close() {
        // Every test calls launch(), so the controller is always set here.
        controller.pause().stop().destroy();
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.textview_status)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private void findTwoPcs() throws Exception {
        // The status shows the single PC's name first. Only once that is seen does the second PC
        // answer, so the status moves on to two servers found.
        answerUntil("127.0.0.1", "name=Alpha;" + LATEST + "tracking=3;frame-formats=jpeg;",
                () -> status().equals(activity.getString(R.string.wifi, "Alpha")));
        answerUntil("127.0.0.2", "name=Beta;" + LATEST + "tracking=0;frame-formats=jpeg;",
                () -> status().equals(activity.getString(R.string.n_servers_found, 2)));
    }

    private void assertStartsGameWith(String ip) {
        Intent intent = nextStarted();
        assertEquals(GameActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ip, intent.getStringExtra(GameActivity.EXTRA_SERVER_IP));
        // The server's discovery fields travel as a serializable map, and frame-formats comes
        // through unchanged.
        Map<?, ?> params = (Map<?, ?>) intent.getSerializableExtra(GameActivity.EXTRA_SERVER_PARAMS);
        assertEquals("jpeg", params.get("frame-formats"));
    }

    @Test
    public void findsNoPcThenOneThenTwo() throws Exception {
        launch();
        // This toast is shown at launch, before any PC answers.
        assertEquals(activity.getString(R.string.connect_to_wifi), ShadowToast.getTextOfLatestToast());
        waitFor(() -> status().equals(activity.getString(R.string.no_pc_found)));
        assertFalse(activity.findViewById(R.id.button_connect).isEnabled());
        // While no PC is found, help and the progress bar are visible and the logo is hidden;
        // finding a PC swaps these.
        assertTrue(shown(R.id.button_help) && shown(R.id.progressbar_connect) && !shown(R.id.imageview_logo));
        click(R.id.button_connect);
        // The click starts nothing while no PC is known.
        assertNull(nextStarted());

        findTwoPcs();
        assertTrue(activity.findViewById(R.id.button_connect).isEnabled());
        assertTrue(!shown(R.id.button_help) && !shown(R.id.progressbar_connect) && shown(R.id.imageview_logo));
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // The vibrator ran for 1 ms when PCs were found.
        assertEquals(1, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void connectsToTheOnePcFound() throws Exception {
        launch();
        answerUntil("127.0.0.1", "name=Alpha;" + LATEST + "frame-formats=jpeg;",
                () -> activity.findViewById(R.id.button_connect).isEnabled());
        click(R.id.button_connect);
        assertStartsGameWith("127.0.0.1");
    }

    @Test
    public void connectsToThePcPickedAmongSeveral() throws Exception {
        launch();
        findTwoPcs();
        click(R.id.button_connect);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.select_device_title_text), shadowOf(dialog).getTitle().toString());
        // Item 1 is the second PC to answer, Beta, so the game must start with 127.0.0.2.
        shadowOf(dialog).clickOnItem(1);
        assertStartsGameWith("127.0.0.2");
    }

    @Test
    public void asksToUpdateAnOldPcBeforeConnecting() throws Exception {
        launch();
        // The version differs from LATEST only in its lowest part (5 instead of 6), which is
        // enough to make the app ask for an update.
        answerUntil("127.0.0.1", "name=Old;serverver=" + ((1 << 16) + (3 << 8) + 5) + ";frame-formats=jpeg;",
                () -> activity.findViewById(R.id.button_connect).isEnabled());
        click(R.id.button_connect);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.please_update_pc), shadowOf(dialog).getMessage().toString());
        // Nothing starts while the dialog is showing; only the positive button goes on.
        assertNull(nextStarted());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The main looper is idled so the work the click set off runs before the started intent is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertStartsGameWith("127.0.0.1");
    }

    /**
     * Walks the view tree depth-first and returns the first TextView whose text equals the given
     * string, or null.
     */
    private static View findByText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private PreferenceFragment openSettings() {
        // The settings entry is found by its text among the window's views and clicked.
        findByText(activity.getWindow().getDecorView(), activity.getString(R.string.settings)).performClick();
        Intent intent = nextStarted();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The settings screen's preferences live in its first fragment.
        return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
    }

    @Test
    public void settingsSwitchesAreWhatTheStreamReads() {
        launch();
        PreferenceFragment settings = openSettings();
        // The version preference's title is the app name followed by " 1.4.1".
        assertEquals(activity.getString(R.string.app_name) + " 1.4.1",
                settings.findPreference("app_version").getTitle().toString());
        // Both switches start on, the default when nothing has been written.
        assertTrue(Settings.shouldSplitScreen(activity));
        assertTrue(Settings.getPreferences(activity).getBoolean("track_head", true));

        ListView list = settings.getView().findViewById(android.R.id.list);
        // Clicking list rows 0 and 1 flips split screen and head tracking, so those rows are the
        // two switches.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 0);
        assertFalse(Settings.shouldSplitScreen(activity));
        assertFalse(Settings.getPreferences(activity).getBoolean("track_head", true));
    }

    private void assertRefusedAndFree() throws Exception {
        waitFor(() -> activity.getString(R.string.promo_code_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(com.obvatia.config.Settings.hasUnlimitedPlay(activity, null));
        // A refused code leaves the enabled flag unwritten, not merely false.
        assertFalse(Settings.getPreferences(activity).contains(com.obvatia.config.Settings.PROMO_CODE_ENABLED));
    }

    @Test
    public void promoCodesAreRefusedHereAndTheAppStaysFree() throws Exception {
        launch();
        EditTextPreference code = (EditTextPreference) openSettings().findPreference("promo_code");
        // The change listener returns false, so the typed code is never stored.
        assertFalse(code.getOnPreferenceChangeListener().onPreferenceChange(code, "TYPED"));
        assertRefusedAndFree();

        // The toast is cleared so the second wait cannot pass on the toast left by the first
        // refusal.
        ShadowToast.reset();
        // A promo code sent in a discovery answer is refused the same way.
        TestPc.answer("127.0.0.1", "name=Alpha;" + LATEST + "frame-formats=jpeg;promocode=SENT;");
        assertRefusedAndFree();
    }

    @Test
    public void helpShowsTheHelpDialog() {
        launch();
        click(R.id.button_help);
        assertEquals(activity.getString(R.string.dialog_help_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void premiumButtonShowsOnceAStreamWasDrawnAndOpensTheStore() {
        launch();
        assertFalse(shown(R.id.button_premium));
        Settings.getPreferences(activity).edit().putBoolean("draw_success", true).apply();
        // Pausing and resuming makes the activity read draw_success again, since it was set after
        // launch.
        controller.pause().resume();
        assertTrue(shown(R.id.button_premium));
        click(R.id.button_premium);
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store intent is a VIEW whose data names the premium app's id.
        assertTrue(store.getDataString().contains("id=com.obvatia.premiumvr"));
    }
}
