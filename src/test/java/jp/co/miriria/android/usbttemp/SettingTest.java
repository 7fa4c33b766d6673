/*
 * Drives the Setting screen under Robolectric through its rows and fields, and checks three
 * things: what lands in the preferences held in sp, what each row then shows, and which button
 * drawable backs the row. Each test builds a new screen with open(), which keeps the controller so
 * a test can pause the screen later. tap clicks a row through the parent of its text view,
 * background reads the drawable resource behind that row, and edit types a value and confirms it
 * with the IME done action. Some tests preset preferences before open() so the screen reads them
 * when it is created. The search, update and click-feedback tests lean on the Thermometer shadow
 * and on Robolectric's media player and vibrator shadows.
 */
package jp.co.miriria.android.usbttemp;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sp, app, text, string, toast, press, start and companion helpers used below come from Host,
 * since none of them is declared or imported here.
 */
public class SettingTest extends Host {
    /**
     * Held from the last open() so a test can drive later lifecycle steps, as the pause in the
     * field-saving test does.
     */
    ActivityController<Setting> controller;

    /**
     * setup() takes the activity through create, start and resume until it is visible, so its rows
     * already show values read from the preferences.
     */
    Setting open() {
        controller = Robolectric.buildActivity(Setting.class).setup();
        return controller.get();
    }

    /** Taps the row that holds the given text view. */
    static void tap(Activity a, int id) {
        ((View) a.findViewById(id).getParent()).performClick();
    }

    /**
     * Gives the resource id that the row's background drawable was made from, e.g.
     * R.drawable.button_green, so tests compare button colours by resource rather than by pixels.
     */
    static int background(Activity a, int id) {
        return shadowOf(((View) a.findViewById(id).getParent()).getBackground()).getCreatedFromResId();
    }

    /**
     * Returns true when the field still holds the typed text after the done action. False means
     * the screen replaced it, as it does with the stored value for input it refuses.
     */
    boolean edit(Setting s, int id, String value) {
        EditText et = s.findViewById(id);
        et.setText(value);
        et.onEditorAction(EditorInfo.IME_ACTION_DONE);
        return value.equals(et.getText().toString());
    }

    @Test
    public void everyToggleFlipsItsPreferenceAndRedrawsItsRow() {
        Setting s = open();
        // Each entry holds the text view id, the preference key, the value the key reads as before
        // the tap, and whether the row's background must change too.
        Object[][] toggles = {
                { R.id.text_setting_display_mode, "sp_setting_display_mode", true, false },
                { R.id.text_setting_display_fullscreen, "sp_setting_display_fullscreen", false, true },
                { R.id.text_setting_display_bgcolor, "sp_setting_display_bgcolor", false, false },
                { R.id.text_setting_display_alwayson, "sp_setting_display_alwayson", true, true },
                { R.id.text_setting_measurement_counttype, "sp_setting_measurement_counttype", true, false },
                { R.id.text_setting_measurement_timerrecord, "sp_setting_measurement_timerrecord", false, true },
                { R.id.text_setting_measurement_autooff, "sp_setting_measurement_autooff", true, true },
                { R.id.text_setting_alert_alert, "sp_setting_alert_alert", false, true },
                { R.id.text_setting_notification_sound, "sp_setting_notification_sound", true, true },
                { R.id.text_setting_notification_vibe, "sp_setting_notification_vibe", true, true },
                { R.id.text_setting_notification_voice, "sp_setting_notification_voice", false, true } };
        // All taps land on one screen in table order, so each check runs with the toggles above it
        // already flipped.
        for (Object[] t : toggles) {
            int id = (Integer) t[0];
            String key = (String) t[1], before = text(s, id);
            int colour = background(s, id);
            tap(s, id);
            // t[2] doubles as getBoolean's default, so a key that was never written reads t[2] and
            // fails; only a stored !t[2] passes. E.g. display_mode starts true and must read false
            // after one tap.
            assertEquals(key, !(Boolean) t[2], sp.getBoolean(key, (Boolean) t[2]));
            assertNotEquals(key, before, text(s, id));
            // Rows marked false here, such as display_mode and bgcolor, are checked for their text
            // only.
            if ((Boolean) t[3]) {
                assertNotEquals(key, colour, background(s, id));
            }
        }
    }

    @Test
    public void dependentTogglesFollowTheirRules() {
        Setting s = open();
        // Timer-off refuses its first tap and leaves the key unset.
        tap(s, R.id.text_setting_measurement_timeroff);
        assertFalse(sp.getBoolean("sp_setting_measurement_timeroff", false));
        // Once count type and timer record have flipped, the same tap turns timer-off on and shows
        // the green button.
        tap(s, R.id.text_setting_measurement_counttype);
        tap(s, R.id.text_setting_measurement_timerrecord);
        tap(s, R.id.text_setting_measurement_timeroff);
        assertTrue(sp.getBoolean("sp_setting_measurement_timeroff", false));
        assertEquals(R.drawable.button_green, background(s, R.id.text_setting_measurement_timeroff));

        // With the alert off, the vibration row stays at 0 and the SMS row requests no permission.
        tap(s, R.id.text_setting_alert_vibe);
        tap(s, R.id.text_setting_alert_alertsms);
        assertEquals(0, sp.getInt("sp_setting_alert_vibe", 0));
        assertNull(shadowOf(s).getLastRequestedPermission());
        // After the alert is switched on, the vibration row steps through sensor, terminal and
        // off, one step per tap.
        tap(s, R.id.text_setting_alert_alert);
        for (int want : new int[] { R.string.eng_setting_sensor, R.string.eng_setting_terminal, R.string.eng_setting_off }) {
            tap(s, R.id.text_setting_alert_vibe);
            assertEquals(string(want), text(s, R.id.text_setting_alert_vibe));
        }

        // With the notification sound turned off, the recording row starts no activity.
        tap(s, R.id.text_setting_notification_sound);
        tap(s, R.id.text_setting_sound_rec);
        assertNull(shadowOf(s).getNextStartedActivity());

        // Flipping display mode hides both the alert section and the sound-recording section.
        tap(s, R.id.text_setting_display_mode);
        assertEquals(View.GONE, s.findViewById(R.id.layout_setting_alert).getVisibility());
        assertEquals(View.GONE, s.findViewById(R.id.layout_setting_sound_rec).getVisibility());
    }

    @Test
    public void alertSmsAsksForSendSmsFirstAndFlipsOnceGranted() {
        // The alert is stored as on before the screen is built, so the SMS row is live from the
        // start.
        sp.edit().putBoolean("sp_setting_alert_alert", true).apply();
        Setting s = open();
        // The tap only requests SEND_SMS; the preference stays false until a grant comes back.
        tap(s, R.id.text_setting_alert_alertsms);
        assertEquals(Manifest.permission.SEND_SMS, shadowOf(s).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(sp.getBoolean("sp_setting_alert_alertsms", false));
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // The shadow grants the permission and the result is handed over with request code 1; only
        // then does the row store true and show on.
        s.onRequestPermissionsResult(1, new String[] { Manifest.permission.SEND_SMS },
                new int[] { PackageManager.PERMISSION_GRANTED });
        assertTrue(sp.getBoolean("sp_setting_alert_alertsms", false));
        assertEquals(string(R.string.eng_setting_on), text(s, R.id.text_setting_alert_alertsms));
    }

    @Test
    public void backgroundColourApplies() {
        Setting s = open();
        // One tap turns the screen's background to gray2 and the system subtitle text to white.
        tap(s, R.id.text_setting_display_bgcolor);
        assertEquals(app.getColor(R.color.gray2), ((ColorDrawable) s.findViewById(R.id.layout_setting).getBackground()).getColor());
        assertEquals(app.getColor(R.color.white), s.<android.widget.TextView>findViewById(R.id.text_subtitle_system).getCurrentTextColor());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void theLanguageRowSwitchesToJapaneseInJapan() {
        // Under the ja-rJP locale the language row is visible, yet the screen still starts in
        // English.
        Setting s = open();
        assertEquals(View.VISIBLE, s.findViewById(R.id.layout_setting_language).getVisibility());
        assertEquals(string(R.string.eng_subtitle_system), text(s, R.id.text_subtitle_system));
        // Tapping the language row relabels the screen in Japanese, including the silent title on
        // the operation-sound row.
        tap(s, R.id.text_setting_display_language);
        assertEquals(string(R.string.jpn_subtitle_system), text(s, R.id.text_subtitle_system));
        assertEquals(string(R.string.jpn_silent), text(s, R.id.text_setting_sound_operation));
    }

    @Test
    public void fieldsSaveWithinRangeAndOtherwisePutTheStoredValueBack() {
        Setting s = open();
        // field, preference, below its range, above it, a value within it
        Object[][] fields = {
                { R.id.text_setting_measurement_msrcycle, "sp_setting_measurement_msrcycle", "299", "10001", "10000" },
                { R.id.text_setting_measurement_reccycle, "sp_setting_measurement_reccycle", "0", "1001", "1000" },
                { R.id.text_setting_measurement_timervalue_h, "sp_setting_measurement_timervalue_h", "-1", "100", "99" },
                { R.id.text_setting_measurement_timervalue_m, "sp_setting_measurement_timervalue_m", "-1", "60", "59" },
                { R.id.text_setting_measurement_timervalue_s, "sp_setting_measurement_timervalue_s", "-1", "60", "0" },
                { R.id.text_setting_measurement_autoofftime, "sp_setting_measurement_autoofftime", "0", "61", "1" },
                { R.id.text_setting_alert_smsgardtime, "sp_setting_alert_smsgardtime", "0", "61", "60" } };
        // For each field, every refused input shows error_outofrange and puts back the text read
        // before editing, and then the in-range value is saved. E.g. msrcycle refuses 299 and
        // 10001 but stores 10000.
        for (Object[] f : fields) {
            int id = (Integer) f[0];
            String stored = text(s, id);
            // Besides each field's own bounds, the empty string, a lone minus sign and
            // 99999999999, which is past Integer.MAX_VALUE (2147483647), are refused everywhere.
            for (String bad : new String[] { (String) f[2], (String) f[3], "", "-", "99999999999" }) {
                assertFalse(bad, edit(s, id, bad));
                assertEquals(string(R.string.error_outofrange), toast());
                assertEquals(stored, text(s, id));
            }
            assertTrue(edit(s, id, (String) f[4]));
            // With -1 as the default, a key that was never written fails even where the saved
            // value is 0, as it is for timervalue_s.
            assertEquals(Integer.parseInt((String) f[4]), sp.getInt((String) f[1], -1));
        }
        // The free-text fields take any text and store it as a string.
        assertTrue(edit(s, R.id.text_setting_alert_smsmessage, "too hot"));
        assertEquals("too hot", sp.getString("sp_setting_alert_smsmessage", ""));
        assertTrue(edit(s, R.id.text_setting_alert_smsnumber, "+81312345678"));
        assertEquals("+81312345678", sp.getString("sp_setting_alert_smsnumber", ""));

        // Moving focus to another field, with no done action, saves reccycle as well.
        EditText reccycle = s.findViewById(R.id.text_setting_measurement_reccycle);
        reccycle.requestFocus();
        reccycle.setText("60");
        s.findViewById(R.id.text_setting_measurement_autoofftime).requestFocus();
        assertEquals(60, sp.getInt("sp_setting_measurement_reccycle", 0));
    }

    @Test
    public void theAlarmLimitsCheckEachOther() {
        // The alert is preset on so the limit fields take input.
        sp.edit().putBoolean("sp_setting_alert_alert", true).apply();
        Setting s = open();
        // The upper limit refuses -10 and 251 and keeps 30. The lower limit then refuses 30, which
        // equals the upper one, refuses -41 and keeps 29.
        assertFalse(edit(s, R.id.text_setting_alert_upperlimit, "-10"));
        assertFalse(edit(s, R.id.text_setting_alert_upperlimit, "251"));
        assertTrue(edit(s, R.id.text_setting_alert_upperlimit, "30"));
        assertFalse(edit(s, R.id.text_setting_alert_lowerlimit, "30"));
        assertFalse(edit(s, R.id.text_setting_alert_lowerlimit, "-41"));
        assertTrue(edit(s, R.id.text_setting_alert_lowerlimit, "29"));
        // A lone minus is refused, and an upper limit of 29 equals the lower one and is refused
        // too, so the stored pair stays 30 and 29.
        assertFalse(edit(s, R.id.text_setting_alert_lowerlimit, "-"));
        assertFalse(edit(s, R.id.text_setting_alert_upperlimit, "29"));
        assertEquals(30, sp.getInt("sp_setting_alert_upperlimit", 0));
        assertEquals(29, sp.getInt("sp_setting_alert_lowerlimit", 0));
    }

    @Test
    public void tappingARowOrLeavingTheScreenSavesTheFieldBeingEdited() {
        Setting s = open();
        // Typed text without a done action is saved and redrawn as soon as another row is tapped.
        EditText autooff = s.findViewById(R.id.text_setting_measurement_autoofftime);
        autooff.requestFocus();
        autooff.setText("45");
        tap(s, R.id.text_setting_display_bgcolor);
        assertEquals(45, sp.getInt("sp_setting_measurement_autoofftime", 0));
        assertEquals("45", text(s, R.id.text_setting_measurement_autoofftime));

        // Pausing the screen through the controller also saves the field being edited.
        autooff.requestFocus();
        autooff.setText("50");
        controller.pause();
        assertEquals(50, sp.getInt("sp_setting_measurement_autoofftime", 0));
    }

    @Test
    public void soundRowsStoreThePickedToneOrSilent() {
        // Registering the media info lets Robolectric's media player load this URI, with a 100 ms
        // duration and no preparation delay.
        Uri chime = Uri.parse("content://media/internal/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, chime), new ShadowMediaPlayer.MediaInfo(100, 0));
        Setting s = open();
        // The operation-sound row starts the system ringtone picker and waits for its result.
        tap(s, R.id.text_setting_sound_operation);
        Intent picker = shadowOf(s).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        // An OK result carrying a picked URI stores that URI and a title other than silent, and
        // the row shows that title.
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
        assertEquals(chime.toString(), sp.getString("sp_setting_sound_operation_uri", ""));
        String title = sp.getString("sp_setting_sound_operation_title", "silent");
        assertNotEquals("silent", title);
        assertEquals(title, text(s, R.id.text_setting_sound_operation));

        // An OK result with no picked URI stores an empty URI and the title silent.
        tap(s, R.id.text_setting_sound_lowerlimit);
        picker = shadowOf(s).getNextStartedActivityForResult().intent;
        shadowOf(s).receiveResult(picker, Activity.RESULT_OK, new Intent());
        assertEquals("", sp.getString("sp_setting_sound_lowerlimit_uri", null));
        assertEquals("silent", sp.getString("sp_setting_sound_lowerlimit_title", null));
    }

    @Test
    public void searchSendsSonAndThenSof() {
        // Unlike the test with no thermometer, start() runs first, so confirming the dialog starts
        // the search.
        start();
        Setting s = open();
        tap(s, R.id.text_setting_system_search);
        press(DialogInterface.BUTTON_POSITIVE);
        // The Thermometer shadow sets search on the SON command and clears it on SOF, so this
        // reads back the command the screen sent.
        assertTrue(Thermometer.search);
        assertEquals(R.drawable.button_red, background(s, R.id.text_setting_system_search));
        assertEquals(string(R.string.eng_setting_system_search_ing), text(s, R.id.text_setting_system_search));
        tap(s, R.id.text_setting_system_search);
        assertFalse(Thermometer.search);
        assertEquals(R.drawable.button_gray, background(s, R.id.text_setting_system_search));
    }

    @Test
    public void stoppingTheSearchWithTheThermometerPulledOutKeepsItOn() {
        start();
        Setting s = open();
        tap(s, R.id.text_setting_system_search);
        press(DialogInterface.BUTTON_POSITIVE);
        // Idling the main looper delivers the detach broadcast that unplug sends.
        Thermometer.unplug(app);
        shadowOf(s.getMainLooper()).idle();
        // With the thermometer gone, the stop is refused: the preference stays true and the button
        // stays red.
        tap(s, R.id.text_setting_system_search);
        assertTrue(sp.getBoolean("sp_setting_search", false));
        assertEquals(R.drawable.button_red, background(s, R.id.text_setting_system_search));

        // Once the thermometer is back, the tap sends SOF and the row returns to gray.
        start();
        Thermometer.search = true; // the thermometer searches still
        tap(s, R.id.text_setting_system_search);
        assertFalse(Thermometer.search);
        assertEquals(R.drawable.button_gray, background(s, R.id.text_setting_system_search));
    }

    @Test
    public void searchWithoutAThermometerAsksToConnect() {
        // No start() runs here, so the confirmed search ends in bt_pleaseconnect and nothing is
        // stored.
        Setting s = open();
        tap(s, R.id.text_setting_system_search);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(string(R.string.bt_pleaseconnect), toast());
        assertFalse(sp.getBoolean("sp_setting_search", false));
    }

    @Test
    public void defaultsAreWrittenOnYesAndKeptOnCancel() {
        // Non-default values are stored first so that a reset can be seen.
        sp.edit().putInt("sp_setting_measurement_msrcycle", 500).putBoolean("sp_setting_notification_voice", true).apply();
        Setting s = open();
        tap(s, R.id.text_setting_system_default);
        // Cancelling the confirm dialog keeps the stored 500.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(500, sp.getInt("sp_setting_measurement_msrcycle", 0));
        // A value being typed gives way to its default too
        EditText reccycle = s.findViewById(R.id.text_setting_measurement_reccycle);
        reccycle.requestFocus();
        reccycle.setText("20");
        tap(s, R.id.text_setting_system_default);
        // Confirming writes the defaults: msrcycle 300, reccycle 10 in place of the typed 20, and
        // voice off. The rows then redraw with those values.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(300, sp.getInt("sp_setting_measurement_msrcycle", 0));
        assertEquals(10, sp.getInt("sp_setting_measurement_reccycle", 0));
        assertFalse(sp.getBoolean("sp_setting_notification_voice", true));
        assertEquals("300", text(s, R.id.text_setting_measurement_msrcycle));
        assertEquals(string(R.string.eng_setting_off), text(s, R.id.text_setting_notification_voice));
    }

    @Test
    public void systemRowsOpenTheirScreensAndTheCompanionShowsTwoOfThem() {
        Setting s = open();
        // Calibration is hidden on a plain start, and the update row opens Update.
        assertEquals(View.GONE, s.findViewById(R.id.layout_setting_system_calibration).getVisibility());
        s.findViewById(R.id.layout_setting_system_update).performClick();
        assertEquals(Update.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

        // companion() runs before a second screen is built; that screen shows the calibration and
        // parameter rows, each of which opens its own screen.
        companion();
        s = open();
        s.findViewById(R.id.layout_setting_system_calibration).performClick();
        assertEquals(Calibration.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
        s.findViewById(R.id.layout_setting_system_parameter).performClick();
        assertEquals(Parameter.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clickFeedbackPlaysTheOperationSoundAndVibratesWhenTheyAreOn() {
        Uri chime = Uri.parse("content://media/internal/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, chime), new ShadowMediaPlayer.MediaInfo(100, 0));
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        sp.edit().putString("sp_setting_sound_operation_uri", chime.toString())
                .putBoolean("sp_setting_notification_sound", false).putBoolean("sp_setting_notification_vibe", false).apply();
        // mp is static and outlives earlier tests, so it is cleared before checking that setNotify
        // creates none.
        Setting.mp = null;
        // With sound and vibration both off, setNotify neither plays nor vibrates.
        Setting.setNotify(app);
        assertNull(Setting.mp);
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        sp.edit().putBoolean("sp_setting_notification_sound", true).putBoolean("sp_setting_notification_vibe", true).apply();
        // With both on, the same call starts a player and vibrates for 70 ms.
        Setting.setNotify(app);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(Setting.mp).getState());
        assertEquals(70, shadowOf(vibrator).getMilliseconds());
    }
}
