/*
 * Runs the settings screen: every option is kept in the default SharedPreferences, and the screen
 * is redrawn from those values. Toggle handlers flip or cycle one stored value and then call
 * initSettingDisp. That method recolours buttons, shows or hides rows, sets window flags and
 * refills the text fields, then calls setlanguage to label everything in Japanese or English. Edit
 * fields are saved by the chkValue methods, which run on the keyboard's done action or on focus
 * loss; the shared field et remembers the last focused field so that chkValueLast can save it on
 * pause. Sound rows go through the ringtone picker and onActivityResult, and setNotify plays the
 * click feedback.
 */
package jp.co.miriria.android.usbttemp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

//*****************************************************************************
public class Setting extends Activity {

    //「共通定義」
    private static String TAG = "Setting";      //デバッグ用クラス名
    /**
     * Ids that showDialogBox tests to choose between the search confirmation and the
     * reset-to-defaults confirmation. The two ids are checked by separate ifs, so a value matching
     * neither opens no dialog at all.
     */
    private static final int DIALOG_SEARCH = 0;
    private static final int DIALOG_INITIALIZE = 1;

    //変数
    Intent intent;                              //インテント
	/**
	 * Opened in onCreate and used by every handler; onActivityResult fetches it again before
	 * writing. Every edit here uses apply(), which updates the in-memory values at once and writes
	 * to disk in the background, so a read right after a write already sees the new value.
	 */
	SharedPreferences sp;                       //プリファレンス
    /**
     * Scratch reference that initSettingDisp, setlanguage and onActivityResult point at one label
     * after another; no method relies on what it held before.
     */
    TextView tv;                                //テキスト
    /**
     * Unlike the other view fields, et carries state between calls. Each focus listener points it
     * at its own field on gaining focus, setSettingInputListner and initSettingDisp both leave it
     * on the SMS guard time field, and chkValueLast compares it with every edit field to decide
     * which one to check and save on pause.
     */
    EditText et;                                //編集テキスト
	/**
	 * Scratch reference for row layouts, reassigned before each use; its value after a method
	 * returns only tells which row was touched last.
	 */
	LinearLayout ll;                            //リニアレイアウト
    Resources res;
	/**
	 * Holds the title image, which initSettingDisp makes focusable and focuses so that no edit
	 * field keeps the focus after a redraw.
	 */
	ImageView iv;                               //イメージ
    /**
     * Asked by click_setting_alert_alertsms before SMS alerts can be switched; when its
     * requestPermission call returns true the toggle is skipped, and onRequestPermissionsResult
     * clicks the row again after a grant.
     */
    Permission per;
    /**
     * Default locale read once in onCreate. initSettingDisp and setlanguage compare it with
     * Locale.JAPAN to decide whether the language row is shown and whether Japanese labels may be
     * used; a locale change made later is not seen by this instance.
     */
    Locale locale;

    //プリファレンス・定数
	final int SOUND_OPERATION = 1;
	/**
	 * Request codes for the ringtone picker, one per sound row, starting with SOUND_OPERATION = 1
	 * and ending at SOUND_LOWERLIMIT = 5. onActivityResult maps each code back to the URI and
	 * title keys it writes, and it treats any code it does not match as SOUND_LOWERLIMIT.
	 */
	final int SOUND_REC = 2;
	final int SOUND_TIMER = 3;
	final int SOUND_UPPERLIMIT = 4;
	final int SOUND_LOWERLIMIT = 5;

    //音声コントロール
    static MediaPlayer mp;


    //*****************************************************************************
    //onCreate
    //*****************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only wiring happens here: the layout, the preferences, the locale and the listeners. The
        // drawing of stored values is left to onResume, so the screen is redrawn every time it
        // comes back to the foreground and shows preference changes made while it was away.
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate()");
		
		//「設定読込」
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_setting);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        locale = Locale.getDefault();
        // setSettingInputListner is called only after setContentView because it finds the edit
        // fields with findViewById, which returns null before a layout is set.
        per = new Permission();

        //「リスナー設定」
        setSettingInputListner();
    }

    
    //*****************************************************************************
    //onResume
    //*****************************************************************************
	public void onResume() {
		super.onResume();
        Log.d(TAG,"onResume()");
		// Redraws from the stored values on every resume. This also adds back the keep-screen-on
		// flag that onPause clears, and it refreshes a sound label after onActivityResult, which
		// runs just before onResume when the picker returns.
		initSettingDisp();
	}
    
    
    //*****************************************************************************
    //onPause
    //*****************************************************************************
	protected void onPause() {
		super.onPause();
        // The field being edited may still hold unsaved text, because its focus listener only runs
        // when the focus moves; chkValueLast checks and stores that text before the screen is
        // left. The keep-screen-on flag is then cleared so that it only applies between resume and
        // pause.
        Log.d(TAG,"onPause()");

        //「最終値チェック」
        chkValueLast();
        
        //「常時ONの解像」
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    //*****************************************************************************
    //onStop
    //*****************************************************************************
	protected void onStop() {
		super.onStop();
        Log.d(TAG,"onStop()");
    }

    
    //*****************************************************************************
    //onDestroy
    //*****************************************************************************
	protected void onDestroy() {
		// Only logs. The MediaPlayer instances made by setNotify are released by their own
		// completion listener or by its catch block, not by this activity.
		super.onDestroy();
        Log.d(TAG,"onDestroy()");
    }
    
    
    //*****************************************************************************
    //click_help
    //*****************************************************************************
	public void click_help(View v) {
        // Opens the help screen and then plays the click feedback, so the sound and vibration
        // start while the help screen is launching.
        Log.d(TAG,"click_help()");

        //「画面遷移」
		intent = new Intent(this,Help.class);
		startActivity(intent);

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_display_mode
    //*****************************************************************************
    public void click_setting_display_mode(View v) {
        // Flips the stored display mode. With no stored value the default true is read, so the
        // first click after installing writes false. The same default true appears in
        // initSettingDisp, setlanguage and setDefault; all of these must stay equal, or the first
        // click and the first drawing disagree.
        Log.d(TAG,"click_setting_display_mode()");
        //「設定更新」
        if (sp.getBoolean("sp_setting_display_mode",true)) {
            sp.edit().putBoolean("sp_setting_display_mode",false).apply();
        } else {
            sp.edit().putBoolean("sp_setting_display_mode",true).apply();
        }
        // The redraw makes the change visible. In mode false, initSettingDisp sets ten rows to
        // GONE: record cycle, timer value, count type, timer record, timer off, alert, and the
        // recording, timer, upper and lower sound rows.
        initSettingDisp();

        //「通知機能」
        setNotify(this);
    }
    
    
    //*****************************************************************************
    //click_display_language
    //*****************************************************************************
    public void click_setting_display_language(View v) {
        // Flips the stored language choice, whose default is false. Under a locale other than
        // Locale.JAPAN the language row is hidden, and setlanguage writes false back before
        // reading the value, so a flip made there would not last past the redraw.
        Log.d(TAG,"click_setting_display_mode()");
        //「設定更新」
        if (sp.getBoolean("sp_setting_display_language",false)) {
            sp.edit().putBoolean("sp_setting_display_language",false).apply();
        } else {
            sp.edit().putBoolean("sp_setting_display_language",true).apply();
        }
        initSettingDisp();

        //「通知機能」
        setNotify(this);
    }
    
    
    //*****************************************************************************
    //click_setting_display_fullscreen
    //*****************************************************************************
    public void click_setting_display_fullscreen(View v) {
        // Flips the fullscreen option, default false; the redraw adds or clears FLAG_FULLSCREEN on
        // this window and colours the row purple when it is on.
        Log.d(TAG,"click_setting_display_fullscreen()");

        //「設定更新」
        if (sp.getBoolean("sp_setting_display_fullscreen",false)) {
            sp.edit().putBoolean("sp_setting_display_fullscreen",false).apply();
        } else {
            sp.edit().putBoolean("sp_setting_display_fullscreen",true).apply();
        }
        initSettingDisp();

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_display_bgcolor
    //*****************************************************************************
    public void click_setting_display_bgcolor(View v) {
        // Flips between two colour schemes. True paints the root layout gray2 with white section
        // subtitles; false paints it white with gray2 subtitles.
        Log.d(TAG,"click_setting_display_bgcolor()");

        //「設定更新」
        if (sp.getBoolean("sp_setting_display_bgcolor",false)) {
            sp.edit().putBoolean("sp_setting_display_bgcolor",false).apply();
        } else {
            sp.edit().putBoolean("sp_setting_display_bgcolor",true).apply();
        }
        initSettingDisp();

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_display_alwayson
    //*****************************************************************************
    public void click_setting_display_alwayson(View v) {
        // Flips keep-screen-on, default true. The redraw sets or clears FLAG_KEEP_SCREEN_ON at
        // once, so the choice already applies while this screen is showing.
        Log.d(TAG,"click_setting_display_alwayson()");
        //「設定更新」
        if (sp.getBoolean("sp_setting_display_alwayson",true)) {
            sp.edit().putBoolean("sp_setting_display_alwayson",false).apply();
        } else {
            sp.edit().putBoolean("sp_setting_display_alwayson",true).apply();
        }
        initSettingDisp();

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_measurement_counttype
    //*****************************************************************************
    public void click_setting_measurement_counttype(View v) {
        // Flips the count type, default true. Timer off can only be chosen while this is false, so
        // switching back to true greys the timer off row on the next redraw; the timer off value
        // itself stays stored.
        Log.d(TAG,"click_setting_measurement_counttype()");
        //「設定更新」
        if (sp.getBoolean("sp_setting_measurement_counttype",true)) {
            sp.edit().putBoolean("sp_setting_measurement_counttype",false).apply();
        } else {
            sp.edit().putBoolean("sp_setting_measurement_counttype",true).apply();
        }
        initSettingDisp();

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_measurement_timerrecord
    //*****************************************************************************
    public void click_setting_measurement_timerrecord(View v) {
        // Flips timer recording, default false. Like the count type, it is part of the timer off
        // gate: that row turns green only while this is true and the count type is false.
        Log.d(TAG,"click_setting_measurement_timerrecord()");
        //「設定更新」
        if (sp.getBoolean("sp_setting_measurement_timerrecord",false)) {
            sp.edit().putBoolean("sp_setting_measurement_timerrecord",false).apply();
        } else {
            sp.edit().putBoolean("sp_setting_measurement_timerrecord",true).apply();
        }
        initSettingDisp();

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_measurement_timeroff
    //*****************************************************************************
    public void click_setting_measurement_timeroff(View v) {
        // The click is ignored unless the count type is false and timer recording is true, which
        // is the same condition initSettingDisp uses to colour the row. For example, with count
        // type true and timer record true the first test returns at once, nothing is written and
        // no click feedback plays.
        Log.d(TAG,"click_setting_measurement_timeroff()");

        //「モードチェック」
        if (sp.getBoolean("sp_setting_measurement_counttype",true) ||
                sp.getBoolean("sp_setting_measurement_timerrecord",false) == false) {
            return;
        }

        //「設定更新」
        if (sp.getBoolean("sp_setting_measurement_timeroff",false)) {
            sp.edit().putBoolean("sp_setting_measurement_timeroff",false).apply();
        } else {
            sp.edit().putBoolean("sp_setting_measurement_timeroff",true).apply();
        }
        initSettingDisp();

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_measurement_autooff
    //*****************************************************************************
    public void click_setting_measurement_autooff(View v) {
        // Flips automatic off, default true. The redraw also enables or disables the minutes
        // field, so that value can only be typed while the option is on.
        Log.d(TAG,"click_setting_measurement_autooff()");
        //「設定更新」
        if (sp.getBoolean("sp_setting_measurement_autooff",true)) {
            sp.edit().putBoolean("sp_setting_measurement_autooff",false).apply();
        } else {
            sp.edit().putBoolean("sp_setting_measurement_autooff",true).apply();
        }
        initSettingDisp();

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_alert_alert
    //*****************************************************************************
    public void click_setting_alert_alert(View v) {
        // Master switch for the alert section, default false. The vibe and SMS handlers return
        // early while it is off, and the redraw disables the upper, lower and SMS fields, so their
        // stored values stay as they are but cannot be edited.
        Log.d(TAG,"click_setting_alert_alert()");

        //「設定更新」
        if (sp.getBoolean("sp_setting_alert_alert",false)) {
            sp.edit().putBoolean("sp_setting_alert_alert",false).apply();
        } else {
            sp.edit().putBoolean("sp_setting_alert_alert",true).apply();
        }
        initSettingDisp();

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_alert_vibe
    //*****************************************************************************
    public void click_setting_alert_vibe(View v) {
        // Cycles the alert vibe mode 0, 1, 2 and back to 0; any other stored number falls into the
        // last branch and becomes 0. While the alert switch is off nothing changes and no click
        // feedback plays.
        Log.d(TAG,"click_setting_alert_vibe()");

        //「設定チェック」
        if (!sp.getBoolean("sp_setting_alert_alert",false)) {
            return;
        }

        //「設定更新」
        if (sp.getInt("sp_setting_alert_vibe",0) == 0) {
            sp.edit().putInt("sp_setting_alert_vibe",1).apply();
        }
        else if (sp.getInt("sp_setting_alert_vibe",0) == 1) {
            sp.edit().putInt("sp_setting_alert_vibe",2).apply();
        }
        else {
            sp.edit().putInt("sp_setting_alert_vibe",0).apply();
        }
        // setlanguage labels mode 0 with the off text, 1 with the sensor text and any other value
        // with the terminal text; initSettingDisp turns the button purple for any value but 0.
        initSettingDisp();

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_alert_alertsms
    //*****************************************************************************
    public void click_setting_alert_alertsms(View v) {
        // Needs both the alert master switch and the SMS permission. When requestPermission
        // returns true the handler stops without toggling; after a grant,
        // onRequestPermissionsResult clicks the row again, so the toggle runs on that second pass.
        Log.d(TAG,"click_setting_alert_alertsms()");

        //「設定チェック」
        if (!sp.getBoolean("sp_setting_alert_alert",false)) {
            return;
        }

        //「パーミッションチェック」
        if (per.requestPermission(Permission.SEND_SMS_PERMISSION,Setting.this)) {
            return;
        }

        //「設定更新」
        if (sp.getBoolean("sp_setting_alert_alertsms",false)) {
            sp.edit().putBoolean("sp_setting_alert_alertsms",false).apply();
        } else {
            sp.edit().putBoolean("sp_setting_alert_alertsms",true).apply();
        }
        // When SMS is on, the redraw enables the message, number and guard time fields only while
        // the alert switch is also on. When SMS is off, those fields are disabled whatever the
        // alert switch says.
        initSettingDisp();

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_notification_sound
    //*****************************************************************************
    public void click_setting_notification_sound(View v) {
        // Flips the click sound, default true. Besides muting setNotify, turning it off greys the
        // notification sound row and all five sound rows, and it makes the five picker handlers
        // return before the picker opens.
        Log.d(TAG,"click_setting_notification_sound()");
        //「設定更新」
        if (sp.getBoolean("sp_setting_notification_sound",true)) {
            sp.edit().putBoolean("sp_setting_notification_sound",false).apply();
        } else {
            sp.edit().putBoolean("sp_setting_notification_sound",true).apply();
        }
        initSettingDisp();

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_notification_vibe
    //*****************************************************************************
    public void click_setting_notification_vibe(View v) {
        // Flips the 70 ms click vibration in setNotify, default true. The setNotify call just
        // below already reads the new value, so switching it on vibrates at once and switching it
        // off is already silent.
        Log.d(TAG,"click_setting_notification_vibe()");
        //「設定更新」
        if (sp.getBoolean("sp_setting_notification_vibe",true)) {
            sp.edit().putBoolean("sp_setting_notification_vibe",false).apply();
        } else {
            sp.edit().putBoolean("sp_setting_notification_vibe",true).apply();
        }
        initSettingDisp();

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_notification_voice
    //*****************************************************************************
    public void click_setting_notification_voice(View v) {
        // Flips the voice notification option, default false; on this screen it only changes the
        // row colour and label.
        Log.d(TAG,"click_setting_notification_voice()");

        //「設定更新」
        if (sp.getBoolean("sp_setting_notification_voice",false)) {
            sp.edit().putBoolean("sp_setting_notification_voice",false).apply();
        } else {
            sp.edit().putBoolean("sp_setting_notification_voice",true).apply();
        }
        initSettingDisp();

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_sound_operation
    //*****************************************************************************
    public void click_setting_sound_operation(View v) {
        // Opens the system ringtone picker for the click sound. The picker offers the silent and
        // default entries, starts on the stored choice and lists notification sounds only, while
        // the other four sound rows list every ringtone type.
        Log.d(TAG,"click_setting_sound_operation()");

        //「設定チェック」
        if (!sp.getBoolean("sp_setting_notification_sound",true)) {
            return;
        }

        //「アラームピッカー設定」
        intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // The silent entry is offered, so the user can clear the sound; a silent choice reaches
        // onActivityResult with RESULT_OK like any other pick.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
        // EXISTING_URI preselects the stored choice; the stored URI is empty until something has
        // been picked or after a reset.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,Uri.parse(sp.getString("sp_setting_sound_operation_uri","")));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_NOTIFICATION);
        // The result arrives later in onActivityResult with SOUND_OPERATION as the request code.
        // The click feedback below therefore still uses the sound that was stored before this
        // pick.
        startActivityForResult(intent,SOUND_OPERATION);

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_sound_rec
    //*****************************************************************************
    public void click_setting_sound_rec(View v) {
        // Same picker flow as the operation sound, but for the recording sound: every ringtone
        // type is listed and SOUND_REC is the request code, so the pick is stored under the rec
        // keys.
        Log.d(TAG,"click_setting_sound_rec()");

        //「設定チェック」
        if (!sp.getBoolean("sp_setting_notification_sound",true)) {
            return;
        }

        //「アラームピッカー設定」
        intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,Uri.parse(sp.getString("sp_setting_sound_rec_uri","")));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_ALL);
        startActivityForResult(intent,SOUND_REC);

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_sound_timer
    //*****************************************************************************
    public void click_setting_sound_timer(View v) {
        // Picker for the timer sound, listing every ringtone type; the result comes back under
        // SOUND_TIMER and is stored under the timer keys.
        Log.d(TAG,"click_setting_sound_timer()");

        //「設定チェック」
        if (!sp.getBoolean("sp_setting_notification_sound",true)) {
            return;
        }

        //「アラームピッカー設定」
        intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,Uri.parse(sp.getString("sp_setting_sound_timer_uri","")));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_ALL);
        startActivityForResult(intent,SOUND_TIMER);

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_sound_upperlimit
    //*****************************************************************************
    public void click_setting_sound_upperlimit(View v) {
        // Picker for the upper limit sound; SOUND_UPPERLIMIT routes the result to the upper limit
        // keys.
        Log.d(TAG,"click_setting_sound_upperlimit()");

        //「設定チェック」
        if (!sp.getBoolean("sp_setting_notification_sound",true)) {
            return;
        }

        //「アラームピッカー設定」
        intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,Uri.parse(sp.getString("sp_setting_sound_upperlimit_uri","")));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_ALL);
        startActivityForResult(intent,SOUND_UPPERLIMIT);

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_sound_lowerlimit
    //*****************************************************************************
    public void click_setting_sound_lowerlimit(View v) {
        // Picker for the lower limit sound. onActivityResult's final else branch handles
        // SOUND_LOWERLIMIT, since no other code in this class is left for it.
        Log.d(TAG,"click_setting_sound_lowerlimit()");

        //「設定チェック」
        if (!sp.getBoolean("sp_setting_notification_sound",true)) {
            return;
        }

        //「アラームピッカー設定」
        intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT,true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT,true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,Uri.parse(sp.getString("sp_setting_sound_lowerlimit_uri","")));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,RingtoneManager.TYPE_ALL);
        startActivityForResult(intent,SOUND_LOWERLIMIT);

        //「通知機能」
        setNotify(this);
    }


    //*****************************************************************************
    //click_setting_system_search
    //*****************************************************************************
    public void click_setting_system_search(View v) {
        // Works as a two-state switch stored in sp_setting_search. While the switch is true, a
        // click sends one command at once and clears it; while it is false, a confirmation dialog
        // must be accepted before the other command is sent. Here the click feedback plays before
        // any Bluetooth traffic.
        Log.d(TAG,"click_setting_system_search()");
        //「通知機能」
        setNotify(this);

        //「コマンド送信」
        if (sp.getBoolean("sp_setting_search",false)) {
            try {
                // When Main.alert_vibe_sensor is true, nothing is written or read, yet the code
                // below still clears the stored flag and turns the button gray.
                if (Main.alert_vibe_sensor != true){
                    // Sends the UTF-8 bytes of the three-character command. A failed write or read
                    // jumps to the catch, which leaves the stored flag true and the button red.
                    Main.btout.write("SOF".getBytes("UTF-8"));
                    // This read waits up to 100 ms for the device's reply (Main.btin). The reply
                    // itself is not looked at here.
                    Main.btin.read(Main.rcv_buf);
                }

                //「レイアウト・データ設定」
                ll = (LinearLayout)findViewById(R.id.layout_setting_system_search);
                // Reached only without an IOException. The gray button and the false flag keep the
                // screen and the stored state together, and setlanguage relabels the row from the
                // in-progress text to the launch text.
                ll.setBackgroundResource(R.drawable.button_gray);
                sp.edit().putBoolean("sp_setting_search",false).apply();
                setlanguage();
            }
            catch (IOException ex) {
                Log.e(TAG,"BT ERR(send exception)");
                // Asks the user to connect through Main.setToast. The search state is left
                // unchanged, so the next click takes this same branch again.
                Main.setToast(getString(R.string.bt_pleaseconnect),getApplicationContext(),true);
            }
        }
        else {
            //「メッセージ設定」
            showDialogBox(DIALOG_SEARCH);
        }
    }


    //*****************************************************************************
    //click_setting_system_default
    //*****************************************************************************
    public void click_setting_system_default(View v) {
        // Nothing is reset until the dialog's yes button is pressed; the click feedback plays
        // first, so the tap is acknowledged even if the dialog is then cancelled.
        Log.d(TAG,"click_setting_system_default()");
        //「通知機能」
        setNotify(this);

        //「メッセージ設定」
        showDialogBox(DIALOG_INITIALIZE);
    }


    //*****************************************************************************
    //click_setting_system_firmupdate
    //*****************************************************************************
    public void click_setting_system_firmupdate(View v) {
        // Plays the click feedback, then opens the update screen; no stored value changes here.
        Log.d(TAG,"click_setting_system_firmupdate()");
        //「通知機能」
        setNotify(this);

        //「画面遷移」
        intent = new Intent(this, Update.class);
        startActivity(intent);
    }

    //*****************************************************************************
    //click_setting_system_calibration
    //*****************************************************************************
    public void click_setting_system_calibration(View v) {
        // initSettingDisp makes this row visible only when the package named in its loop is
        // installed, and it never hides the row again.
        Log.d(TAG,"click_setting_system_calibration()");
        //「通知機能」
        setNotify(this);

        //「画面遷移」
        intent = new Intent(this, Calibration.class);
        startActivity(intent);
    }

    //*****************************************************************************
    //click_setting_system_parameter
    //*****************************************************************************
    public void click_setting_system_parameter(View v) {
        // Shown under the same package condition as the calibration row; the click only plays
        // feedback and opens the parameter screen.
        Log.d(TAG, "click_setting_system_parameter()");
        //「通知機能」
        setNotify(this);

        //「画面遷移」
        intent = new Intent(this, Parameter.class);
        startActivity(intent);
    }


    //*****************************************************************************
    //initSettingDisp
    //*****************************************************************************
	public void initSettingDisp() {

        //「*** 表示 ***」
        //表示言語
        ll = (LinearLayout) findViewById(R.id.layout_setting_language);
        // The language row is shown only when the captured locale equals Locale.JAPAN, which needs
        // both the Japanese language and the Japan country. A locale of Japanese with another
        // region, or with no region, does not match and gets the layout without that row.
        if (Locale.JAPAN.equals(locale)) {
            ll.setVisibility(View.VISIBLE);
        } else {
            ll.setVisibility(View.GONE);
        }

        //表示モード -> 記録周期、タイマ値、カウントモード、タイマ記録、アラーム、アラーム音を表示・非表示
        if (sp.getBoolean("sp_setting_display_mode",true)) {
            // Mode true shows each listed row and mode false sets it to GONE. GONE, unlike
            // INVISIBLE, takes the row out of the layout so the remaining rows close up. Hidden
            // fields keep their stored values.
            ll = (LinearLayout) findViewById(R.id.layout_setting_reccycle);
            ll.setVisibility(View.VISIBLE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_timervalue);
            ll.setVisibility(View.VISIBLE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_counttype);
            ll.setVisibility(View.VISIBLE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_timerrecord);
            ll.setVisibility(View.VISIBLE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_timeroff);
            ll.setVisibility(View.VISIBLE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert);
            ll.setVisibility(View.VISIBLE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_rec);
            ll.setVisibility(View.VISIBLE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_timer);
            ll.setVisibility(View.VISIBLE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_upperlimit);
            ll.setVisibility(View.VISIBLE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_lowerlimit);
            ll.setVisibility(View.VISIBLE);
        }
        else {
            // Rows not listed here, such as the measurement cycle, auto off and the operation
            // sound, stay visible in both modes.
            ll = (LinearLayout) findViewById(R.id.layout_setting_reccycle);
            ll.setVisibility(View.GONE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_timervalue);
            ll.setVisibility(View.GONE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_counttype);
            ll.setVisibility(View.GONE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_timerrecord);
            ll.setVisibility(View.GONE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_timeroff);
            ll.setVisibility(View.GONE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert);
            ll.setVisibility(View.GONE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_rec);
            ll.setVisibility(View.GONE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_timer);
            ll.setVisibility(View.GONE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_upperlimit);
            ll.setVisibility(View.GONE);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_lowerlimit);
            ll.setVisibility(View.GONE);
        }

        //全画面表示
        if (sp.getBoolean("sp_setting_display_fullscreen",false)) {
            // FLAG_FULLSCREEN hides the status bar for this window only. Clearing it in the other
            // branch lets the redraw that follows the toggle undo fullscreen at once.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        //背景色
        res = this.getResources();
        // Root layout whose background follows the bgcolor option. The six section subtitles get
        // the opposite colour so that they stay readable on either background.
        ll = (LinearLayout) findViewById(R.id.layout_setting);
        if (sp.getBoolean("sp_setting_display_bgcolor",false)) {
            ll.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.gray2));
            tv = (TextView) findViewById(R.id.text_subtitle_display);
            tv.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
            tv = (TextView) findViewById(R.id.text_subtitle_measurement);
            tv.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
            tv = (TextView) findViewById(R.id.text_subtitle_alert);
            tv.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
            tv = (TextView) findViewById(R.id.text_subtitle_notification);
            tv.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
            tv = (TextView) findViewById(R.id.text_subtitle_sound);
            tv.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
            tv = (TextView) findViewById(R.id.text_subtitle_system);
            tv.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
        } else {
            ll.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.white));
            tv = (TextView) findViewById(R.id.text_subtitle_display);
            tv.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray2));
            tv = (TextView) findViewById(R.id.text_subtitle_measurement);
            tv.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray2));
            tv = (TextView) findViewById(R.id.text_subtitle_alert);
            tv.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray2));
            tv = (TextView) findViewById(R.id.text_subtitle_notification);
            tv.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray2));
            tv = (TextView) findViewById(R.id.text_subtitle_sound);
            tv.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray2));
            tv = (TextView) findViewById(R.id.text_subtitle_system);
            tv.setTextColor(ContextCompat.getColor(getApplicationContext(),R.color.gray2));
        }

        //全画面表示
        ll = (LinearLayout) findViewById(R.id.layout_setting_display_fullscreen);
        // Throughout this method, each option row uses its own colour when on and the shared
        // button_disable drawable when off or not selectable.
        if (sp.getBoolean("sp_setting_display_fullscreen",false)) {
            ll.setBackgroundResource(R.drawable.button_purple);
        }
        else {
            ll.setBackgroundResource(R.drawable.button_disable);
        }
        //常時ON
        if (sp.getBoolean("sp_setting_display_alwayson",true)) {
            ll = (LinearLayout) findViewById(R.id.layout_setting_display_alwayson);
            ll.setBackgroundResource(R.drawable.button_orange);
            // onPause clears this flag again, so keep-screen-on only holds between resume and
            // pause, and each resume adds it back while the option stays on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            ll = (LinearLayout) findViewById(R.id.layout_setting_display_alwayson);
            ll.setBackgroundResource(R.drawable.button_disable);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        //「*** 計測 ***」
        //タイマ記録
        if (sp.getBoolean("sp_setting_measurement_timerrecord",false)) {
            ll = (LinearLayout) findViewById(R.id.layout_setting_timerrecord);
            ll.setBackgroundResource(R.drawable.button_green);
        }
        else {
            ll = (LinearLayout) findViewById(R.id.layout_setting_timerrecord);
            ll.setBackgroundResource(R.drawable.button_disable);
        }
        //タイマ値到達でOFF
        if (sp.getBoolean("sp_setting_measurement_timeroff",false)) {
            // Timer off is drawn green only when it is stored true, timer recording is on and the
            // count type is false. Example: timeroff true, timerrecord true and counttype true
            // give the disabled look; the stored true remains and shows green again once the count
            // type is switched to false.
            if (sp.getBoolean("sp_setting_measurement_timerrecord",false)
                    && !sp.getBoolean("sp_setting_measurement_counttype", true)) {
                ll = (LinearLayout) findViewById(R.id.layout_setting_timeroff);
                ll.setBackgroundResource(R.drawable.button_green);
            } else {
                ll = (LinearLayout) findViewById(R.id.layout_setting_timeroff);
                ll.setBackgroundResource(R.drawable.button_disable);
            }
        }
        else {
            ll = (LinearLayout) findViewById(R.id.layout_setting_timeroff);
            ll.setBackgroundResource(R.drawable.button_disable);
        }
        //自動OFF
        if (sp.getBoolean("sp_setting_measurement_autooff",true)) {
            // The minutes field is enabled or disabled together with the colours, so it takes no
            // typing while auto off is off.
            ll = (LinearLayout) findViewById(R.id.layout_setting_measurement_autooff);
            ll.setBackgroundResource(R.drawable.button_gray);
            ll = (LinearLayout) findViewById(R.id.layout_setting_measurement_autoofftime);
            ll.setBackgroundResource(R.drawable.button_gray);
            et = (EditText) findViewById(R.id.text_setting_measurement_autoofftime);
            et.setEnabled(true);
        }
        else {
            ll = (LinearLayout) findViewById(R.id.layout_setting_measurement_autooff);
            ll.setBackgroundResource(R.drawable.button_disable);
            ll = (LinearLayout) findViewById(R.id.layout_setting_measurement_autoofftime);
            ll.setBackgroundResource(R.drawable.button_disable);
            et = (EditText) findViewById(R.id.text_setting_measurement_autoofftime);
            et.setEnabled(false);
        }

        //「アラーム表示」
        if (sp.getBoolean("sp_setting_alert_alert",false)) {
            // First pass: every alert-section button gets its on colour and the alert fields are
            // enabled. The two blocks after this one then correct the vibe and SMS controls from
            // their own stored values, so the order of these three blocks matters.
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_alert);
            ll.setBackgroundResource(R.drawable.button_yellow);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_vibe);
            ll.setBackgroundResource(R.drawable.button_purple);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_upperlimit);
            ll.setBackgroundResource(R.drawable.button_red);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_lowerlimit);
            ll.setBackgroundResource(R.drawable.button_water);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_alertsms);
            ll.setBackgroundResource(R.drawable.button_blue);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_smsmessage);
            ll.setBackgroundResource(R.drawable.button_blue);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_smsnumber);
            ll.setBackgroundResource(R.drawable.button_blue);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_smsgardtime);
            ll.setBackgroundResource(R.drawable.button_blue);
            et = (EditText) findViewById(R.id.text_setting_alert_upperlimit);
            et.setEnabled(true);
            et = (EditText) findViewById(R.id.text_setting_alert_lowerlimit);
            et.setEnabled(true);
            et = (EditText) findViewById(R.id.text_setting_alert_smsmessage);
            et.setEnabled(true);
            et = (EditText) findViewById(R.id.text_setting_alert_smsnumber);
            et.setEnabled(true);
            et = (EditText) findViewById(R.id.text_setting_alert_smsgardtime);
            et.setEnabled(true);
        }
        else {
            // With the master switch off, every alert control is disabled, the SMS fields
            // included. The SMS block below cannot enable them again, because its enabling branch
            // also requires the alert switch.
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_alert);
            ll.setBackgroundResource(R.drawable.button_disable);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_vibe);
            ll.setBackgroundResource(R.drawable.button_disable);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_upperlimit);
            ll.setBackgroundResource(R.drawable.button_disable);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_lowerlimit);
            ll.setBackgroundResource(R.drawable.button_disable);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_alertsms);
            ll.setBackgroundResource(R.drawable.button_disable);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_smsmessage);
            ll.setBackgroundResource(R.drawable.button_disable);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_smsnumber);
            ll.setBackgroundResource(R.drawable.button_disable);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_smsgardtime);
            ll.setBackgroundResource(R.drawable.button_disable);
            et = (EditText) findViewById(R.id.text_setting_alert_upperlimit);
            et.setEnabled(false);
            et = (EditText) findViewById(R.id.text_setting_alert_lowerlimit);
            et.setEnabled(false);
            et = (EditText) findViewById(R.id.text_setting_alert_smsmessage);
            et.setEnabled(false);
            et = (EditText) findViewById(R.id.text_setting_alert_smsnumber);
            et.setEnabled(false);
            et = (EditText) findViewById(R.id.text_setting_alert_smsgardtime);
            et.setEnabled(false);
        }

        //「バイブ」自動設定
        if (sp.getBoolean("sp_setting_alert_alert",false)) {
            // Corrects the purple set above: with vibe mode 0 the vibe button goes back to the
            // disabled look even while the alert is on.
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_vibe);
            if (sp.getInt("sp_setting_alert_vibe",0) == 0) {
                ll.setBackgroundResource(R.drawable.button_disable);
            }
            else{
                ll.setBackgroundResource(R.drawable.button_purple);
            }
        }

        //「アラーム送信」自動設定
        if (sp.getBoolean("sp_setting_alert_alertsms",false)) {
            // SMS on with the alert off does nothing here and keeps the disabled look from the
            // alert-off block. SMS on with the alert on sets the same on styling that the alert-on
            // block applied.
            if (sp.getBoolean("sp_setting_alert_alert",false)) {
                ll = (LinearLayout) findViewById(R.id.layout_setting_alert_alertsms);
                ll.setBackgroundResource(R.drawable.button_blue);
                ll = (LinearLayout) findViewById(R.id.layout_setting_alert_smsmessage);
                ll.setBackgroundResource(R.drawable.button_blue);
                ll = (LinearLayout) findViewById(R.id.layout_setting_alert_smsnumber);
                ll.setBackgroundResource(R.drawable.button_blue);
                ll = (LinearLayout) findViewById(R.id.layout_setting_alert_smsgardtime);
                ll.setBackgroundResource(R.drawable.button_blue);
                et = (EditText) findViewById(R.id.text_setting_alert_smsmessage);
                et.setEnabled(true);
                et = (EditText) findViewById(R.id.text_setting_alert_smsnumber);
                et.setEnabled(true);
                et = (EditText) findViewById(R.id.text_setting_alert_smsgardtime);
                et.setEnabled(true);
            }
        }
        else {
            // SMS off gives the SMS row and its three fields the disabled look even while the
            // alert is on; the upper and lower limit fields keep whatever the alert block set.
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_alertsms);
            ll.setBackgroundResource(R.drawable.button_disable);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_smsmessage);
            ll.setBackgroundResource(R.drawable.button_disable);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_smsnumber);
            ll.setBackgroundResource(R.drawable.button_disable);
            ll = (LinearLayout) findViewById(R.id.layout_setting_alert_smsgardtime);
            ll.setBackgroundResource(R.drawable.button_disable);
            et = (EditText) findViewById(R.id.text_setting_alert_smsmessage);
            et.setEnabled(false);
            et = (EditText) findViewById(R.id.text_setting_alert_smsnumber);
            et.setEnabled(false);
            et = (EditText) findViewById(R.id.text_setting_alert_smsgardtime);
            et.setEnabled(false);
        }

        //「通知機能」
        //通知音
        if (sp.getBoolean("sp_setting_notification_sound",true)) {
            // Each sound row gets its own colour while click sounds are on; off greys all of them,
            // matching the early return in the five picker handlers.
            ll = (LinearLayout) findViewById(R.id.layout_setting_notification_sound);
            ll.setBackgroundResource(R.drawable.button_orange);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_operation);
            ll.setBackgroundResource(R.drawable.button_yellow);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_rec);
            ll.setBackgroundResource(R.drawable.button_orange);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_timer);
            ll.setBackgroundResource(R.drawable.button_green);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_upperlimit);
            ll.setBackgroundResource(R.drawable.button_red);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_lowerlimit);
            ll.setBackgroundResource(R.drawable.button_water);
        }
        else {
            ll = (LinearLayout) findViewById(R.id.layout_setting_notification_sound);
            ll.setBackgroundResource(R.drawable.button_disable);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_operation);
            ll.setBackgroundResource(R.drawable.button_disable);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_rec);
            ll.setBackgroundResource(R.drawable.button_disable);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_timer);
            ll.setBackgroundResource(R.drawable.button_disable);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_upperlimit);
            ll.setBackgroundResource(R.drawable.button_disable);
            ll = (LinearLayout) findViewById(R.id.layout_setting_sound_lowerlimit);
            ll.setBackgroundResource(R.drawable.button_disable);
        }

        //通知バイブ
        if (sp.getBoolean("sp_setting_notification_vibe",true)) {
            // The click vibration row is purple when on and disabled when off, default true, the
            // same default setNotify reads.
            ll = (LinearLayout) findViewById(R.id.layout_setting_notification_vibe);
            ll.setBackgroundResource(R.drawable.button_purple);
        }
        else {
            ll = (LinearLayout) findViewById(R.id.layout_setting_notification_vibe);
            ll.setBackgroundResource(R.drawable.button_disable);
        }

        //通知音声
        if (sp.getBoolean("sp_setting_notification_voice",false)) {
            // The voice row only reflects its stored value, default false; no other control
            // depends on it.
            ll = (LinearLayout) findViewById(R.id.layout_setting_notification_voice);
            ll.setBackgroundResource(R.drawable.button_green);
        }
        else {
            ll = (LinearLayout) findViewById(R.id.layout_setting_notification_voice);
            ll.setBackgroundResource(R.drawable.button_disable);
        }

        //「*** 初期値設定 ***」
        // The field being edited gives up its focus first, so that its listener checks and saves
        // the typed value before the stored values are shown.
        leaveEditedField();
        //計測周期
        et = (EditText) findViewById(R.id.text_setting_measurement_msrcycle);
        // The values are written from storage on every redraw, so text that was rejected or left
        // half-typed goes back to the stored value. The fallbacks used here (300, 10, 0, 10, 0,
        // 10, 90, -10, 10) match the chk methods and setDefault, so an unset key and a reset show
        // the same numbers.
        et.setText(String.valueOf(sp.getInt("sp_setting_measurement_msrcycle", 300)));

        //記録周期
        et = (EditText) findViewById(R.id.text_setting_measurement_reccycle);
        et.setText(String.valueOf(sp.getInt("sp_setting_measurement_reccycle",10)));

        //タイマ値
        et = (EditText) findViewById(R.id.text_setting_measurement_timervalue_h);
        et.setText(String.valueOf(sp.getInt("sp_setting_measurement_timervalue_h",0)));
        et = (EditText) findViewById(R.id.text_setting_measurement_timervalue_m);
        et.setText(String.valueOf(sp.getInt("sp_setting_measurement_timervalue_m",10)));
        et = (EditText) findViewById(R.id.text_setting_measurement_timervalue_s);
        et.setText(String.valueOf(sp.getInt("sp_setting_measurement_timervalue_s",0)));

        //自動OFF
        et = (EditText) findViewById(R.id.text_setting_measurement_autoofftime);
        et.setText(String.valueOf(sp.getInt("sp_setting_measurement_autoofftime",10)));

        //上限アラーム
        et = (EditText) findViewById(R.id.text_setting_alert_upperlimit);
        et.setText(String.valueOf(sp.getInt("sp_setting_alert_upperlimit",90)));

        //下限アラーム
        et = (EditText) findViewById(R.id.text_setting_alert_lowerlimit);
        et.setText(String.valueOf(sp.getInt("sp_setting_alert_lowerlimit",-10)));

        //アラームメッセージ
        et = (EditText) findViewById(R.id.text_setting_alert_smsmessage);
        // The message fallback matches setDefault, so a never-set key and a reset both show the
        // same text.
        et.setText(String.valueOf(sp.getString("sp_setting_alert_smsmessage","temp1 alert !")));

        //アラーム電話番号
        et = (EditText) findViewById(R.id.text_setting_alert_smsnumber);
        // The phone number starts empty; chkValueSmsnumber stores whatever text is typed, with no
        // format check.
        et.setText(String.valueOf(sp.getString("sp_setting_alert_smsnumber","")));

        //アラーム送信ガードタイム
        et = (EditText) findViewById(R.id.text_setting_alert_smsgardtime);
        et.setText(String.valueOf(sp.getInt("sp_setting_alert_smsgardtime",10)));

        //「フォーカス開放」
        et = (EditText) findViewById(R.id.text_setting_measurement_msrcycle);
        // The focus is cleared from every edit field after the values are filled. A field that
        // still had the focus runs its listener, which only rechecks the stored value just
        // written.
        et.clearFocus();
        et = (EditText) findViewById(R.id.text_setting_measurement_reccycle);
        et.clearFocus();
        et = (EditText) findViewById(R.id.text_setting_measurement_timervalue_h);
        et.clearFocus();
        et = (EditText) findViewById(R.id.text_setting_measurement_timervalue_m);
        et.clearFocus();
        et = (EditText) findViewById(R.id.text_setting_measurement_timervalue_s);
        et.clearFocus();
        et = (EditText) findViewById(R.id.text_setting_measurement_autoofftime);
        et.clearFocus();
        et = (EditText) findViewById(R.id.text_setting_alert_upperlimit);
        et.clearFocus();
        et = (EditText) findViewById(R.id.text_setting_alert_lowerlimit);
        et.clearFocus();
        et = (EditText) findViewById(R.id.text_setting_alert_smsmessage);
        et.clearFocus();
        et = (EditText) findViewById(R.id.text_setting_alert_smsnumber);
        et.clearFocus();
        // After this step et refers to the SMS guard time field, so chkValueLast in onPause checks
        // that field unless another field gains the focus first.
        et = (EditText) findViewById(R.id.text_setting_alert_smsgardtime);
        et.clearFocus();
        iv = (ImageView) findViewById(R.id.title_setting);
        iv.setFocusable(true);
        // Making the title image focusable and giving it the focus leaves no edit field focused
        // after a redraw.
        iv.requestFocus();

        //「アップデートチェック」
        List<ApplicationInfo> appInfoList = getPackageManager().getInstalledApplications(0);
        for (ApplicationInfo i : appInfoList) {
            if (i.packageName.equals("jp.co.miriria.android.ogamaster")) {
                DisplayMetrics met = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(met);
                // Margin of 2 scaled pixels turned into pixels. With scaledDensity 1.5 it is
                // Math.round(3.0) = 3 px, and with 2.75 it is Math.round(5.5) = 6 px, on all four
                // sides.
                int d = Math.round(2 * met.scaledDensity);

                ll = (LinearLayout) findViewById(R.id.layout_setting_system_update);
                // The width matches the parent, the height wraps the content, and the third
                // argument is the layout weight 19 inside the parent LinearLayout. New params
                // replace any margins from the layout file, which is why setMargins follows.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,19);
                lp.setMargins(d, d, d, d);
                ll.setLayoutParams(lp);
                ll = (LinearLayout) findViewById(R.id.layout_setting_system_calibration);
                ll.setVisibility(View.VISIBLE);
                ll = (LinearLayout) findViewById(R.id.layout_setting_system_parameter);
                ll.setVisibility(View.VISIBLE);
            }
        }

        // The search row is red while sp_setting_search is true, the same state that
        // click_setting_system_search and the search dialog write.
        if (sp.getBoolean("sp_setting_search",false)) {
            ll = (LinearLayout) findViewById(R.id.layout_setting_system_search);
            ll.setBackgroundResource(R.drawable.button_red);
        } else {
            ll = (LinearLayout) findViewById(R.id.layout_setting_system_search);
            ll.setBackgroundResource(R.drawable.button_gray);
        }
        // The labels are set last, so the text shows the same stored values the colours were just
        // drawn from.
        setlanguage();
	}


    //****************************************************************************
    //setlanguage
    //*****************************************************************************
    public void setlanguage(){
        // Forces the language flag to false outside Locale.JAPAN before reading it, so only that
        // locale can show the Japanese strings. The write is stored, so a true saved under a
        // Japanese locale is lost once the screen runs under another locale.
        if (!Locale.JAPAN.equals(locale)) {
            sp.edit().putBoolean("sp_setting_display_language",false).apply();
        }
        // Two parallel branches fill the same views, from jpn_ string resources here and from eng_
        // ones below. A view added to one branch must be added to the other, or it keeps the text
        // set by whichever branch ran before.
        if (sp.getBoolean("sp_setting_display_language",false)) {
            tv = (TextView) findViewById(R.id.text_subtitle_display);
            tv.setText(getString(R.string.jpn_subtitle_display));
            tv = (TextView) findViewById(R.id.text_subtitle_measurement);
            tv.setText(getString(R.string.jpn_subtitle_measurement));
            tv = (TextView) findViewById(R.id.text_subtitle_alert);
            tv.setText(getString(R.string.jpn_subtitle_alert));
            tv = (TextView) findViewById(R.id.text_subtitle_notification);
            tv.setText(getString(R.string.jpn_subtitle_notification));
            tv = (TextView) findViewById(R.id.text_subtitle_sound);
            tv.setText(getString(R.string.jpn_subtitle_sound));
            tv = (TextView) findViewById(R.id.text_subtitle_system);
            tv.setText(getString(R.string.jpn_subtitle_system));

            tv = (TextView) findViewById(R.id.text_setting_help);
            tv.setText(getString(R.string.jpn_help));

            tv = (TextView) findViewById(R.id.text_setting_display_mode_title);
            tv.setText(getString(R.string.jpn_setting_display_mode_title));
            tv = (TextView) findViewById(R.id.text_setting_display_mode);
            // Mode true shows the pro text and false the simple text, with the same default true
            // as the toggle and the visibility block.
            if (sp.getBoolean("sp_setting_display_mode",true)) {
                tv.setText(getString(R.string.jpn_setting_display_mode_pro));
            } else {
                tv.setText(getString(R.string.jpn_setting_display_mode_simple));
            }

            tv = (TextView) findViewById(R.id.text_setting_display_fullscreen_title);
            tv.setText(getString(R.string.jpn_setting_display_fullscreen_title));
            tv = (TextView) findViewById(R.id.text_setting_display_fullscreen);
            if (sp.getBoolean("sp_setting_display_fullscreen",false)) {
                tv.setText(getString(R.string.jpn_setting_on));
            } else {
                tv.setText(getString(R.string.jpn_setting_off));
            }

            tv = (TextView) findViewById(R.id.text_setting_display_bgcolor_title);
            tv.setText(getString(R.string.jpn_setting_display_bgcolor_title));
            tv = (TextView) findViewById(R.id.text_setting_display_bgcolor);
            if (sp.getBoolean("sp_setting_display_bgcolor",false)) {
                tv.setText(getString(R.string.jpn_setting_display_bgcolor_gray));
            } else {
                tv.setText(getString(R.string.jpn_setting_display_bgcolor_white));
            }

            tv = (TextView) findViewById(R.id.text_setting_display_language_title);
            tv.setText(getString(R.string.jpn_setting_display_language_title));
            tv = (TextView) findViewById(R.id.text_setting_display_language);
            // The language value text is fixed in each branch, because the branch itself is the
            // chosen language.
            tv.setText(getString(R.string.jpn_setting_display_language_jpn));

            tv = (TextView) findViewById(R.id.text_setting_display_alwayson_title);
            tv.setText(getString(R.string.jpn_setting_display_alwayson_title));
            tv = (TextView) findViewById(R.id.text_setting_display_alwayson);
            if (sp.getBoolean("sp_setting_display_alwayson",true)) {
                tv.setText(getString(R.string.jpn_setting_on));
            } else {
                tv.setText(getString(R.string.jpn_setting_off));
            }

            tv = (TextView) findViewById(R.id.text_setting_measurement_msrcycle_title);
            tv.setText(getString(R.string.jpn_setting_measurement_msrcycle_title));
            tv = (TextView) findViewById(R.id.text_setting_measurement_reccycle_title);
            tv.setText(getString(R.string.jpn_setting_measurement_reccycle_title));
            tv = (TextView) findViewById(R.id.text_setting_measurement_timervalue_title);
            tv.setText(getString(R.string.jpn_setting_measurement_timervalue_title));
            tv = (TextView) findViewById(R.id.text_setting_measurement_counttype_title);
            tv.setText(getString(R.string.jpn_setting_measurement_counttype_title));
            tv = (TextView) findViewById(R.id.text_setting_measurement_counttype);
            if (sp.getBoolean("sp_setting_measurement_counttype",true)) {
                tv.setText(getString(R.string.jpn_setting_measurement_counttype_up));
            } else {
                tv.setText(getString(R.string.jpn_setting_measurement_counttype_down));
            }

            tv = (TextView) findViewById(R.id.text_setting_measurement_timerrecord_title);
            tv.setText(getString(R.string.jpn_setting_measurement_timerrecord_title));
            tv = (TextView) findViewById(R.id.text_setting_measurement_timerrecord);
            if (sp.getBoolean("sp_setting_measurement_timerrecord",false)) {
                tv.setText(getString(R.string.jpn_setting_on));
            } else {
                tv.setText(getString(R.string.jpn_setting_off));
            }

            tv = (TextView) findViewById(R.id.text_setting_measurement_timeroff_title);
            tv.setText(getString(R.string.jpn_setting_measurement_timeroff_title));
            tv = (TextView) findViewById(R.id.text_setting_measurement_timeroff);
            if (sp.getBoolean("sp_setting_measurement_timeroff",false)) {
                tv.setText(getString(R.string.jpn_setting_on));
            } else {
                tv.setText(getString(R.string.jpn_setting_off));
            }

            tv = (TextView) findViewById(R.id.text_setting_measurement_autooff_title);
            tv.setText(getString(R.string.jpn_setting_measurement_autooff_title));
            tv = (TextView) findViewById(R.id.text_setting_measurement_autooff);
            if (sp.getBoolean("sp_setting_measurement_autooff",true)) {
                tv.setText(getString(R.string.jpn_setting_on));
            } else {
                tv.setText(getString(R.string.jpn_setting_off));
            }
            tv = (TextView) findViewById(R.id.text_setting_measurement_autoofftime_title);
            tv.setText(getString(R.string.jpn_setting_measurement_autoofftime_title));

            tv = (TextView) findViewById(R.id.text_setting_alert_alert_title);
            tv.setText(getString(R.string.jpn_setting_alert_alert_title));
            tv = (TextView) findViewById(R.id.text_setting_alert_alert);
            if (sp.getBoolean("sp_setting_alert_alert",false)) {
                tv.setText(getString(R.string.jpn_setting_on));
            } else {
                tv.setText(getString(R.string.jpn_setting_off));
            }

            tv = (TextView) findViewById(R.id.text_setting_alert_vibe_title);
            tv.setText(getString(R.string.jpn_setting_alert_vibe_title));
            tv = (TextView) findViewById(R.id.text_setting_alert_vibe);
            // The stored int is read twice for three labels; 2 and any unexpected value share the
            // terminal text.
            if (sp.getInt("sp_setting_alert_vibe",0) == 0) {
                tv.setText(getString(R.string.jpn_setting_off));
            }
            else if (sp.getInt("sp_setting_alert_vibe",0) == 1) {
                tv.setText(getString(R.string.jpn_setting_sensor));
            }
            else {
                tv.setText(getString(R.string.jpn_setting_terminal));
            }

            tv = (TextView) findViewById(R.id.text_setting_alert_upperlimit_title);
            tv.setText(getString(R.string.jpn_setting_alert_upperlimit_title));
            tv = (TextView) findViewById(R.id.text_setting_alert_lowerlimit_title);
            tv.setText(getString(R.string.jpn_setting_alert_lowerlimit_title));

            tv = (TextView) findViewById(R.id.text_setting_alert_alertsms_title);
            tv.setText(getString(R.string.jpn_setting_alert_alertsms_title));
            tv = (TextView) findViewById(R.id.text_setting_alert_alertsms);
            if (sp.getBoolean("sp_setting_alert_alertsms",false)) {
                tv.setText(getString(R.string.jpn_setting_on));
            } else {
                tv.setText(getString(R.string.jpn_setting_off));
            }
            tv = (TextView) findViewById(R.id.text_setting_alert_smsmessage_title);
            tv.setText(getString(R.string.jpn_setting_alert_smsmessage_title));
            tv = (TextView) findViewById(R.id.text_setting_alert_smsnumber_title);
            tv.setText(getString(R.string.jpn_setting_alert_smsnumber_title));
            tv = (TextView) findViewById(R.id.text_setting_alert_smsgardtime_title);
            tv.setText(getString(R.string.jpn_setting_alert_smsgardtime_title));

            tv = (TextView) findViewById(R.id.text_setting_notification_sound_title);
            tv.setText(getString(R.string.jpn_setting_notification_sound_title));
            tv = (TextView) findViewById(R.id.text_setting_notification_sound);
            if (sp.getBoolean("sp_setting_notification_sound",true)) {
                tv.setText(getString(R.string.jpn_setting_on));
            } else {
                tv.setText(getString(R.string.jpn_setting_off));
            }

            tv = (TextView) findViewById(R.id.text_setting_notification_vibe_title);
            tv.setText(getString(R.string.jpn_setting_notification_vibe_title));
            tv = (TextView) findViewById(R.id.text_setting_notification_vibe);
            if (sp.getBoolean("sp_setting_notification_vibe",true)) {
                tv.setText(getString(R.string.jpn_setting_on));
            } else {
                tv.setText(getString(R.string.jpn_setting_off));
            }

            tv = (TextView) findViewById(R.id.text_setting_notification_voice_title);
            tv.setText(getString(R.string.jpn_setting_notification_voice_title));
            tv = (TextView) findViewById(R.id.text_setting_notification_voice);
            if (sp.getBoolean("sp_setting_notification_voice",false)) {
                tv.setText(getString(R.string.jpn_setting_on));
            } else {
                tv.setText(getString(R.string.jpn_setting_off));
            }

            tv = (TextView) findViewById(R.id.text_setting_sound_operation_title);
            tv.setText(getString(R.string.jpn_setting_sound_operation_title));
            tv = (TextView) findViewById(R.id.text_setting_sound_operation);
            // A stored title equal to silent, which is also the fallback when nothing was picked,
            // is replaced by the Japanese silent string. Any other title is the ringtone's own
            // name saved by onActivityResult and is shown unchanged.
            if (sp.getString("sp_setting_sound_operation_title","silent").equals("silent")) {
                tv.setText(getString(R.string.jpn_silent));
            }
            else{
                tv.setText(sp.getString("sp_setting_sound_operation_title","silent"));
            }

            tv = (TextView) findViewById(R.id.text_setting_sound_rec_title);
            tv.setText(getString(R.string.jpn_setting_sound_rec_title));
            tv = (TextView) findViewById(R.id.text_setting_sound_rec);
            if (sp.getString("sp_setting_sound_rec_title","silent").equals("silent")) {
                tv.setText(getString(R.string.jpn_silent));
            }
            else{
                tv.setText(sp.getString("sp_setting_sound_rec_title","silent"));
            }

            tv = (TextView) findViewById(R.id.text_setting_sound_timer_title);
            tv.setText(getString(R.string.jpn_setting_sound_timer_title));
            tv = (TextView) findViewById(R.id.text_setting_sound_timer);
            if (sp.getString("sp_setting_sound_timer_title","silent").equals("silent")) {
                tv.setText(getString(R.string.jpn_silent));
            }
            else{
                tv.setText(sp.getString("sp_setting_sound_timer_title","silent"));
            }

            tv = (TextView) findViewById(R.id.text_setting_sound_upperlimit_title);
            tv.setText(getString(R.string.jpn_setting_sound_upperlimit_title));
            tv = (TextView) findViewById(R.id.text_setting_sound_upperlimit);
            if (sp.getString("sp_setting_sound_upperlimit_title","silent").equals("silent")) {
                tv.setText(getString(R.string.jpn_silent));
            }
            else{
                tv.setText(sp.getString("sp_setting_sound_upperlimit_title","silent"));
            }

            tv = (TextView) findViewById(R.id.text_setting_sound_lowerlimit_title);
            tv.setText(getString(R.string.jpn_setting_sound_lowerlimit_title));
            tv = (TextView) findViewById(R.id.text_setting_sound_lowerlimit);
            if (sp.getString("sp_setting_sound_lowerlimit_title","silent").equals("silent")) {
                tv.setText(getString(R.string.jpn_silent));
            }
            else{
                tv.setText(sp.getString("sp_setting_sound_lowerlimit_title","silent"));
            }

            tv = (TextView) findViewById(R.id.text_setting_system_search_title);
            tv.setText(getString(R.string.jpn_setting_system_search_title));
            tv = (TextView) findViewById(R.id.text_setting_system_search);
            // While a search is active the row reads as in progress; otherwise it shows the shared
            // launch text used by the other action rows.
            if (sp.getBoolean("sp_setting_search",false)) {
                tv.setText(getString(R.string.jpn_setting_system_search_ing));
            }
            else {
                tv.setText(getString(R.string.jpn_setting_launch));
            }

            tv = (TextView) findViewById(R.id.text_setting_system_default_title);
            tv.setText(getString(R.string.jpn_setting_system_default_title));
            tv = (TextView) findViewById(R.id.text_setting_system_default);
            tv.setText(getString(R.string.jpn_setting_launch));

            tv = (TextView) findViewById(R.id.text_setting_system_firmupdate_title);
            tv.setText(getString(R.string.jpn_setting_system_firmupdate_title));
            tv = (TextView) findViewById(R.id.text_setting_system_firmupdate);
            tv.setText(getString(R.string.jpn_setting_launch));

            tv = (TextView) findViewById(R.id.text_setting_system_calibration_title);
            tv.setText(getString(R.string.jpn_setting_system_calibration_title));
            tv = (TextView) findViewById(R.id.text_setting_system_calibration);
            tv.setText(getString(R.string.jpn_setting_launch));

            tv = (TextView) findViewById(R.id.text_setting_system_parameter_title);
            tv.setText(getString(R.string.jpn_setting_system_parameter_title));
            tv = (TextView) findViewById(R.id.text_setting_system_parameter);
            tv.setText(getString(R.string.jpn_setting_launch));
        }
        else {
            // English branch: it sets the same views as the Japanese branch from eng_ resources,
            // except for the sound values noted below.
            tv = (TextView) findViewById(R.id.text_subtitle_display);
            tv.setText(getString(R.string.eng_subtitle_display));
            tv = (TextView) findViewById(R.id.text_subtitle_measurement);
            tv.setText(getString(R.string.eng_subtitle_measurement));
            tv = (TextView) findViewById(R.id.text_subtitle_alert);
            tv.setText(getString(R.string.eng_subtitle_alert));
            tv = (TextView) findViewById(R.id.text_subtitle_notification);
            tv.setText(getString(R.string.eng_subtitle_notification));
            tv = (TextView) findViewById(R.id.text_subtitle_sound);
            tv.setText(getString(R.string.eng_subtitle_sound));
            tv = (TextView) findViewById(R.id.text_subtitle_system);
            tv.setText(getString(R.string.eng_subtitle_system));

            tv = (TextView) findViewById(R.id.text_setting_help);
            tv.setText(getString(R.string.eng_help));

            tv = (TextView) findViewById(R.id.text_setting_display_mode_title);
            tv.setText(getString(R.string.eng_setting_display_mode_title));
            tv = (TextView) findViewById(R.id.text_setting_display_mode);
            if (sp.getBoolean("sp_setting_display_mode",true)) {
                tv.setText(getString(R.string.eng_setting_display_mode_pro));
            } else {
                tv.setText(getString(R.string.eng_setting_display_mode_simple));
            }

            tv = (TextView) findViewById(R.id.text_setting_display_fullscreen_title);
            tv.setText(getString(R.string.eng_setting_display_fullscreen_title));
            tv = (TextView) findViewById(R.id.text_setting_display_fullscreen);
            if (sp.getBoolean("sp_setting_display_fullscreen",false)) {
                tv.setText(getString(R.string.eng_setting_on));
            } else {
                tv.setText(getString(R.string.eng_setting_off));
            }

            tv = (TextView) findViewById(R.id.text_setting_display_bgcolor_title);
            tv.setText(getString(R.string.eng_setting_display_bgcolor_title));
            tv = (TextView) findViewById(R.id.text_setting_display_bgcolor);
            if (sp.getBoolean("sp_setting_display_bgcolor",false)) {
                tv.setText(getString(R.string.eng_setting_display_bgcolor_gray));
            } else {
                tv.setText(getString(R.string.eng_setting_display_bgcolor_white));
            }

            tv = (TextView) findViewById(R.id.text_setting_display_language_title);
            tv.setText(getString(R.string.eng_setting_display_language_title));
            tv = (TextView) findViewById(R.id.text_setting_display_language);
            tv.setText(getString(R.string.eng_setting_display_language_eng));

            tv = (TextView) findViewById(R.id.text_setting_display_alwayson_title);
            tv.setText(getString(R.string.eng_setting_display_alwayson_title));
            tv = (TextView) findViewById(R.id.text_setting_display_alwayson);
            if (sp.getBoolean("sp_setting_display_alwayson",true)) {
                tv.setText(getString(R.string.eng_setting_on));
            } else {
                tv.setText(getString(R.string.eng_setting_off));
            }

            tv = (TextView) findViewById(R.id.text_setting_measurement_msrcycle_title);
            tv.setText(getString(R.string.eng_setting_measurement_msrcycle_title));
            tv = (TextView) findViewById(R.id.text_setting_measurement_reccycle_title);
            tv.setText(getString(R.string.eng_setting_measurement_reccycle_title));
            tv = (TextView) findViewById(R.id.text_setting_measurement_timervalue_title);
            tv.setText(getString(R.string.eng_setting_measurement_timervalue_title));
            tv = (TextView) findViewById(R.id.text_setting_measurement_counttype_title);
            tv.setText(getString(R.string.eng_setting_measurement_counttype_title));
            tv = (TextView) findViewById(R.id.text_setting_measurement_counttype);
            if (sp.getBoolean("sp_setting_measurement_counttype",true)) {
                tv.setText(getString(R.string.eng_setting_measurement_counttype_up));
            } else {
                tv.setText(getString(R.string.eng_setting_measurement_counttype_down));
            }

            tv = (TextView) findViewById(R.id.text_setting_measurement_timerrecord_title);
            tv.setText(getString(R.string.eng_setting_measurement_timerrecord_title));
            tv = (TextView) findViewById(R.id.text_setting_measurement_timerrecord);
            if (sp.getBoolean("sp_setting_measurement_timerrecord",false)) {
                tv.setText(getString(R.string.eng_setting_on));
            } else {
                tv.setText(getString(R.string.eng_setting_off));
            }

            tv = (TextView) findViewById(R.id.text_setting_measurement_timeroff_title);
            tv.setText(getString(R.string.eng_setting_measurement_timeroff_title));
            tv = (TextView) findViewById(R.id.text_setting_measurement_timeroff);
            if (sp.getBoolean("sp_setting_measurement_timeroff",false)) {
                tv.setText(getString(R.string.eng_setting_on));
            } else {
                tv.setText(getString(R.string.eng_setting_off));
            }

            tv = (TextView) findViewById(R.id.text_setting_measurement_autooff_title);
            tv.setText(getString(R.string.eng_setting_measurement_autooff_title));
            tv = (TextView) findViewById(R.id.text_setting_measurement_autooff);
            if (sp.getBoolean("sp_setting_measurement_autooff",true)) {
                tv.setText(getString(R.string.eng_setting_on));
            } else {
                tv.setText(getString(R.string.eng_setting_off));
            }
            tv = (TextView) findViewById(R.id.text_setting_measurement_autoofftime_title);
            tv.setText(getString(R.string.eng_setting_measurement_autoofftime_title));

            tv = (TextView) findViewById(R.id.text_setting_alert_alert_title);
            tv.setText(getString(R.string.eng_setting_alert_alert_title));
            tv = (TextView) findViewById(R.id.text_setting_alert_alert);
            if (sp.getBoolean("sp_setting_alert_alert",false)) {
                tv.setText(getString(R.string.eng_setting_on));
            } else {
                tv.setText(getString(R.string.eng_setting_off));
            }

            tv = (TextView) findViewById(R.id.text_setting_alert_vibe_title);
            tv.setText(getString(R.string.eng_setting_alert_vibe_title));
            tv = (TextView) findViewById(R.id.text_setting_alert_vibe);
            if (sp.getInt("sp_setting_alert_vibe",0) == 0) {
                tv.setText(getString(R.string.eng_setting_off));
            }
            else if (sp.getInt("sp_setting_alert_vibe",0) == 1) {
                tv.setText(getString(R.string.eng_setting_sensor));
            }
            else {
                tv.setText(getString(R.string.eng_setting_terminal));
            }

            tv = (TextView) findViewById(R.id.text_setting_alert_upperlimit_title);
            tv.setText(getString(R.string.eng_setting_alert_upperlimit_title));
            tv = (TextView) findViewById(R.id.text_setting_alert_lowerlimit_title);
            tv.setText(getString(R.string.eng_setting_alert_lowerlimit_title));

            tv = (TextView) findViewById(R.id.text_setting_alert_alertsms_title);
            tv.setText(getString(R.string.eng_setting_alert_alertsms_title));
            tv = (TextView) findViewById(R.id.text_setting_alert_alertsms);
            if (sp.getBoolean("sp_setting_alert_alertsms",false)) {
                tv.setText(getString(R.string.eng_setting_on));
            } else {
                tv.setText(getString(R.string.eng_setting_off));
            }
            tv = (TextView) findViewById(R.id.text_setting_alert_smsmessage_title);
            tv.setText(getString(R.string.eng_setting_alert_smsmessage_title));
            tv = (TextView) findViewById(R.id.text_setting_alert_smsnumber_title);
            tv.setText(getString(R.string.eng_setting_alert_smsnumber_title));
            tv = (TextView) findViewById(R.id.text_setting_alert_smsgardtime_title);
            tv.setText(getString(R.string.eng_setting_alert_smsgardtime_title));

            tv = (TextView) findViewById(R.id.text_setting_notification_sound_title);
            tv.setText(getString(R.string.eng_setting_notification_sound_title));
            tv = (TextView) findViewById(R.id.text_setting_notification_sound);
            if (sp.getBoolean("sp_setting_notification_sound",true)) {
                tv.setText(getString(R.string.eng_setting_on));
            } else {
                tv.setText(getString(R.string.eng_setting_off));
            }

            tv = (TextView) findViewById(R.id.text_setting_notification_vibe_title);
            tv.setText(getString(R.string.eng_setting_notification_vibe_title));
            tv = (TextView) findViewById(R.id.text_setting_notification_vibe);
            if (sp.getBoolean("sp_setting_notification_vibe",true)) {
                tv.setText(getString(R.string.eng_setting_on));
            } else {
                tv.setText(getString(R.string.eng_setting_off));
            }

            tv = (TextView) findViewById(R.id.text_setting_notification_voice_title);
            tv.setText(getString(R.string.eng_setting_notification_voice_title));
            tv = (TextView) findViewById(R.id.text_setting_notification_voice);
            if (sp.getBoolean("sp_setting_notification_voice",false)) {
                tv.setText(getString(R.string.eng_setting_on));
            } else {
                tv.setText(getString(R.string.eng_setting_off));
            }

            tv = (TextView) findViewById(R.id.text_setting_sound_operation_title);
            tv.setText(getString(R.string.eng_setting_sound_operation_title));
            tv = (TextView) findViewById(R.id.text_setting_sound_operation);
            // Unlike the Japanese branch, stored titles are shown as they are, so a sound that was
            // never picked shows the literal fallback silent.
            tv.setText(sp.getString("sp_setting_sound_operation_title","silent"));

            tv = (TextView) findViewById(R.id.text_setting_sound_rec_title);
            tv.setText(getString(R.string.eng_setting_sound_rec_title));
            tv = (TextView) findViewById(R.id.text_setting_sound_rec);
            tv.setText(sp.getString("sp_setting_sound_rec_title","silent"));

            tv = (TextView) findViewById(R.id.text_setting_sound_timer_title);
            tv.setText(getString(R.string.eng_setting_sound_timer_title));
            tv = (TextView) findViewById(R.id.text_setting_sound_timer);
            tv.setText(sp.getString("sp_setting_sound_timer_title","silent"));

            tv = (TextView) findViewById(R.id.text_setting_sound_upperlimit_title);
            tv.setText(getString(R.string.eng_setting_sound_upperlimit_title));
            tv = (TextView) findViewById(R.id.text_setting_sound_upperlimit);
            tv.setText(sp.getString("sp_setting_sound_upperlimit_title","silent"));

            tv = (TextView) findViewById(R.id.text_setting_sound_lowerlimit_title);
            tv.setText(getString(R.string.eng_setting_sound_lowerlimit_title));
            tv = (TextView) findViewById(R.id.text_setting_sound_lowerlimit);
            tv.setText(sp.getString("sp_setting_sound_lowerlimit_title","silent"));

            tv = (TextView) findViewById(R.id.text_setting_system_search_title);
            tv.setText(getString(R.string.eng_setting_system_search_title));
            tv = (TextView) findViewById(R.id.text_setting_system_search);
            if (sp.getBoolean("sp_setting_search",false)) {
                tv.setText(getString(R.string.eng_setting_system_search_ing));
            }
            else {
                tv.setText(getString(R.string.eng_setting_launch));
            }

            tv = (TextView) findViewById(R.id.text_setting_system_default_title);
            tv.setText(getString(R.string.eng_setting_system_default_title));
            tv = (TextView) findViewById(R.id.text_setting_system_default);
            tv.setText(getString(R.string.eng_setting_launch));

            tv = (TextView) findViewById(R.id.text_setting_system_firmupdate_title);
            tv.setText(getString(R.string.eng_setting_system_firmupdate_title));
            tv = (TextView) findViewById(R.id.text_setting_system_firmupdate);
            tv.setText(getString(R.string.eng_setting_launch));

            tv = (TextView) findViewById(R.id.text_setting_system_calibration_title);
            tv.setText(getString(R.string.eng_setting_system_calibration_title));
            tv = (TextView) findViewById(R.id.text_setting_system_calibration);
            tv.setText(getString(R.string.eng_setting_launch));

            tv = (TextView) findViewById(R.id.text_setting_system_parameter_title);
            tv.setText(getString(R.string.eng_setting_system_parameter_title));
            tv = (TextView) findViewById(R.id.text_setting_system_parameter);
            tv.setText(getString(R.string.eng_setting_launch));
        }
    }


    //*****************************************************************************
    //setSettingInputListner
    //*****************************************************************************
    public void setSettingInputListner(){

        //「計測周期」
        et = (EditText) findViewById(R.id.text_setting_measurement_msrcycle);
        // Each field gets two listeners: the keyboard's done action and the loss of focus both run
        // the field's check, so a value is checked and saved whichever way the user leaves the
        // field.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only this field also compares the action id with IME_FLAG_NO_ENTER_ACTION and
                // returns the check's result. A rejected value returns true and consumes the
                // action, while the other fields always return false and let the default handling
                // go on.
                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_FLAG_NO_ENTER_ACTION) {
                    return chkValueMsrcycle(v);
                } else {
                    return false;
                }
            }
        });
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining the focus records this field in et for chkValueLast; losing it checks
                // and saves the text.
                if (hasFocus) {
                    et = (EditText) findViewById(R.id.text_setting_measurement_msrcycle);
                } else {
                    // v is this same field, so a rejected value is written back into it by the
                    // check.
                    chkValueMsrcycle((TextView) v);
                }
            }
        });

        //「記録周期」
        et = (EditText) findViewById(R.id.text_setting_measurement_reccycle);
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // Done runs the check, but the listener still returns false, so TextView's default
                // done handling goes ahead even after a rejection.
                if (id == EditorInfo.IME_ACTION_DONE) {
                    chkValueReccycle(v);
                }
                return false;
            }
        });
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Each focus listener sets et by looking its field up by id rather than using
                    // v; both refer to the same view.
                    et = (EditText) findViewById(R.id.text_setting_measurement_reccycle);
                } else {
                    chkValueReccycle((TextView) v);
                }
            }
        });

        //「タイマ値h」
        et = (EditText) findViewById(R.id.text_setting_measurement_timervalue_h);
        // Hours field: done or focus loss runs chkValueTimervalueh, which accepts 0 to 99.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    chkValueTimervalueh(v);
                }
                return false;
            }
        });
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    et = (EditText) findViewById(R.id.text_setting_measurement_timervalue_h);
                } else {
                    chkValueTimervalueh((TextView) v);
                }
            }
        });

        //「タイマ値m」
        et = (EditText) findViewById(R.id.text_setting_measurement_timervalue_m);
        // Minutes field: the check accepts 0 to 59 and falls back to 10.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    chkValueTimervaluem(v);
                }
                return false;
            }
        });
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    et = (EditText) findViewById(R.id.text_setting_measurement_timervalue_m);
                } else {
                    chkValueTimervaluem((TextView) v);
                }
            }
        });

        //「タイマ値s」
        et = (EditText) findViewById(R.id.text_setting_measurement_timervalue_s);
        // Seconds field: the check accepts 0 to 59 and falls back to 0.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    chkValueTimervalues(v);
                }
                return false;
            }
        });
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    et = (EditText) findViewById(R.id.text_setting_measurement_timervalue_s);
                } else {
                    chkValueTimervalues((TextView) v);
                }
            }
        });

        //「自動OFF・分」
        et = (EditText) findViewById(R.id.text_setting_measurement_autoofftime);
        // Auto off minutes: the check accepts 1 to 60; while auto off is off, initSettingDisp
        // disables this field.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    chkValueAutoofftime(v);
                }
                return false;
            }
        });
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    et = (EditText) findViewById(R.id.text_setting_measurement_autoofftime);
                } else {
                    chkValueAutoofftime((TextView) v);
                }
            }
        });

        //「上限アラー」
        et = (EditText) findViewById(R.id.text_setting_alert_upperlimit);
        // Upper limit: its check compares against the stored lower limit, so the two limit fields
        // depend on each other.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    chkValueUpperlimit(v);
                }
                return false;
            }
        });
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    et = (EditText) findViewById(R.id.text_setting_alert_upperlimit);
                } else {
                    chkValueUpperlimit((TextView) v);
                }
            }
        });

        //「下限アラーム」
        et = (EditText) findViewById(R.id.text_setting_alert_lowerlimit);
        // Lower limit: its check compares against the stored upper limit, the mirror of the upper
        // field.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    chkValueLowerlimit(v);
                }
                return false;
            }
        });
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    et = (EditText) findViewById(R.id.text_setting_alert_lowerlimit);
                } else {
                    chkValueLowerlimit((TextView) v);
                }
            }
        });

        //「アラームメッセージ」
        et = (EditText) findViewById(R.id.text_setting_alert_smsmessage);
        // SMS message: the check stores any text, so these listeners can never reject it.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    chkValueSmsmessage(v);
                }
                return false;
            }
        });
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    et = (EditText) findViewById(R.id.text_setting_alert_smsmessage);
                } else {
                    chkValueSmsmessage((TextView) v);
                }
            }
        });

        //「アラーム電話番号」
        et = (EditText) findViewById(R.id.text_setting_alert_smsnumber);
        // SMS number: stored as typed, with no checks.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    chkValueSmsnumber(v);
                }
                return false;
            }
        });
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    et = (EditText) findViewById(R.id.text_setting_alert_smsnumber);
                } else {
                    chkValueSmsnumber((TextView) v);
                }
            }
        });

        //「アラームのガードタイム」
        et = (EditText) findViewById(R.id.text_setting_alert_smsgardtime);
        // SMS guard time: the check accepts 1 to 60, the same range as auto off.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                if (id == EditorInfo.IME_ACTION_DONE) {
                    chkValueSmsgardtime(v);
                }
                return false;
            }
        });
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    et = (EditText) findViewById(R.id.text_setting_alert_smsgardtime);
                } else {
                    chkValueSmsgardtime((TextView) v);
                }
            }
        });
    }


    //********************************************************************************
    //chkValueMsrcycle
    //********************************************************************************
    public boolean chkValueMsrcycle(TextView v) {
        // Returns true when the text was rejected and put back to the stored value, and false when
        // the new value was saved. Only this field's done listener uses the result; the other
        // callers ignore it.
        int tmpint;
        String tmpstr;

        //「チェック」
        tmpstr = v.getText().toString();
        // Text that is no whole number of at most nine digits (empty, a lone minus sign, too
        // long) is rejected like an out-of-range value. The other fields check the same way.
        if (!tmpstr.matches("-?[0-9]{1,9}")) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            // On a bad format, the stored value, or 300 when none is stored, goes back into the
            // field together with the out-of-range toast, so the field does not keep text that was
            // not saved.
            v.setText(String.valueOf(sp.getInt("sp_setting_measurement_msrcycle",300)));
            return true;
        }

        //「設定」
        tmpint = Integer.parseInt(v.getText().toString());
        // At most nine digits keeps parseInt within int: 999999999 and -999999999 are far inside
        // the 2147483647 limit. The accepted range is 300 to 10000 inclusive, so 250 is reset
        // while 300 and 10000 are saved.
        if (tmpint < 300 || tmpint > 10000) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            v.setText(String.valueOf(sp.getInt("sp_setting_measurement_msrcycle",300)));
            return true;
        }
        else {
            //「設定書き込み」
            sp.edit().putInt("sp_setting_measurement_msrcycle", tmpint).apply();
            // Stored with apply(), so the next read in this process, for example by
            // initSettingDisp, already sees the new value.
            return false;
        }
    }

    
    //********************************************************************************
    //chkValueReccycle
    //********************************************************************************
    public boolean chkValueReccycle(TextView v) {
        int tmpint;
        String tmpstr;

        //「チェック」
        tmpstr = v.getText().toString();
        if (!tmpstr.matches("-?[0-9]{1,9}")) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            v.setText(String.valueOf(sp.getInt("sp_setting_measurement_reccycle",10)));
            return true;
        }

        //「設定」
        tmpint = Integer.parseInt(v.getText().toString());
        // Accepts 1 to 1000 inclusive. 0 and -5 pass the format check but fail here, and the field
        // goes back to the stored value or 10.
        if (tmpint < 1 || tmpint > 1000) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            v.setText(String.valueOf(sp.getInt("sp_setting_measurement_reccycle",10)));
            return true;
        }
        else {
            //「設定書き込み」
            sp.edit().putInt("sp_setting_measurement_reccycle", tmpint).apply();
            return false;
        }
    }


    //********************************************************************************
    //chkValueTimervalueh
    //********************************************************************************
    public boolean chkValueTimervalueh(TextView v) {
        int tmpint;
        String tmpstr;

        //「チェック」
        tmpstr = v.getText().toString();
        if (!tmpstr.matches("-?[0-9]{1,9}")) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            v.setText(String.valueOf(sp.getInt("sp_setting_measurement_timervalue_h",0)));
            return true;
        }

        //「設定」
        tmpint = Integer.parseInt(v.getText().toString());
        // Hours accept 0 to 99, while minutes and seconds below accept 0 to 59. Each part is
        // checked and stored alone, so a total such as 0 h 0 m 0 s is not rejected by these
        // checks.
        if (tmpint < 0 || tmpint > 99) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            v.setText(String.valueOf(sp.getInt("sp_setting_measurement_timervalue_h",0)));
            return true;
        }
        else {
            //「設定書き込み」
            sp.edit().putInt("sp_setting_measurement_timervalue_h", tmpint).apply();
            return false;
        }
    }


    //********************************************************************************
    //chkValueTimervaluem
    //********************************************************************************
    public boolean chkValueTimervaluem(TextView v) {
        int tmpint;
        String tmpstr;

        //「チェック」
        tmpstr = v.getText().toString();
        if (!tmpstr.matches("-?[0-9]{1,9}")) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            v.setText(String.valueOf(sp.getInt("sp_setting_measurement_timervalue_m",10)));
            return true;
        }

        //「設定」
        tmpint = Integer.parseInt(v.getText().toString());
        // Minutes accept 0 to 59; 60 is reset to the stored value or 10.
        if (tmpint < 0 || tmpint > 59) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            v.setText(String.valueOf(sp.getInt("sp_setting_measurement_timervalue_m",10)));
            return true;
        }
        else {
            //「設定書き込み」
            sp.edit().putInt("sp_setting_measurement_timervalue_m", tmpint).apply();
            return false;
        }
    }


    //********************************************************************************
    //chkValueTimervalues
    //********************************************************************************
    public boolean chkValueTimervalues(TextView v) {
        int tmpint;
        String tmpstr;

        //「チェック」
        tmpstr = v.getText().toString();
        if (!tmpstr.matches("-?[0-9]{1,9}")) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            v.setText(String.valueOf(sp.getInt("sp_setting_measurement_timervalue_s",0)));
            return true;
        }

        //「設定」
        tmpint = Integer.parseInt(v.getText().toString());
        // Seconds also accept 0 to 59, with 0 as the fallback when nothing is stored.
        if (tmpint < 0 || tmpint > 59) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            v.setText(String.valueOf(sp.getInt("sp_setting_measurement_timervalue_s",0)));
            return true;
        }
        else {
            //「設定書き込み」
            sp.edit().putInt("sp_setting_measurement_timervalue_s", tmpint).apply();
            return false;
        }
    }


    //********************************************************************************
    //chkValueAutoofftime
    //********************************************************************************
    public boolean chkValueAutoofftime(TextView v) {
        int tmpint;
        String tmpstr;

        //「チェック」
        tmpstr = v.getText().toString();
        if (!tmpstr.matches("-?[0-9]{1,9}")) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            v.setText(String.valueOf(sp.getInt("sp_setting_measurement_autoofftime",10)));
            return true;
        }

        //「設定」
        tmpint = Integer.parseInt(v.getText().toString());
        // Auto off accepts 1 to 60 inclusive with fallback 10, so a 0 typed here is reset and
        // never stored.
        if (tmpint < 1 || tmpint > 60) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            v.setText(String.valueOf(sp.getInt("sp_setting_measurement_autoofftime",10)));
            return true;
        }
        else {
            //「設定書き込み」
            sp.edit().putInt("sp_setting_measurement_autoofftime", tmpint).apply();
            return false;
        }
    }


    //********************************************************************************
    //chkValueUpperlimit
    //********************************************************************************
    public boolean chkValueUpperlimit(TextView v) {
        int tmpint;
        String tmpstr;

        //「チェック」
        tmpstr = v.getText().toString();
        if (!tmpstr.matches("-?[0-9]{1,9}")) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            v.setText(String.valueOf(sp.getInt("sp_setting_alert_upperlimit",90)));
            return true;
        }

        //「設定」
        tmpint = Integer.parseInt(v.getText().toString());
        // The upper limit must be strictly above the stored lower limit and at most 250. The
        // comparison uses the stored lower value, not the lower field's text: with -10 stored, -10
        // is rejected, -9 and 250 are saved, and 251 is rejected.
        if (tmpint <= sp.getInt("sp_setting_alert_lowerlimit",-10) || tmpint > 250) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            v.setText(String.valueOf(sp.getInt("sp_setting_alert_upperlimit",90)));
            return true;
        }
        else {
            //「設定書き込み」
            sp.edit().putInt("sp_setting_alert_upperlimit", tmpint).apply();
            return false;
        }
    }


    //********************************************************************************
    //chkValueLowerlimit
    //********************************************************************************
    public boolean chkValueLowerlimit(TextView v) {
        int tmpint;
        String tmpstr;

        //「チェック」
        tmpstr = v.getText().toString();
        if (!tmpstr.matches("-?[0-9]{1,9}")) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            v.setText(String.valueOf(sp.getInt("sp_setting_alert_lowerlimit",-10)));
            return true;
        }

        //「設定」
        tmpint = Integer.parseInt(v.getText().toString());
        // Lower must be at least -40 and strictly below the stored upper limit: with 90 stored,
        // -40 and 89 are saved while -41 and 90 are reset. Because each check reads the other's
        // stored value, moving both limits above the current upper needs the upper changed first,
        // for example upper 100 and then lower 95.
        if (tmpint < -40 || tmpint >= sp.getInt("sp_setting_alert_upperlimit",90)) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            v.setText(String.valueOf(sp.getInt("sp_setting_alert_lowerlimit",-10)));
            return true;
        }
        else {
            //「設定書き込み」
            sp.edit().putInt("sp_setting_alert_lowerlimit", tmpint).apply();
            return false;
        }
    }


    //********************************************************************************
    //chkValueSmsmessage
    //********************************************************************************
    public boolean chkValueSmsmessage(TextView v) {
        //「設定書き込み」
        sp.edit().putString("sp_setting_alert_smsmessage", v.getText().toString()).apply();
        // Stores the text as typed, an empty string included, and always returns false, so no
        // toast or reset comes from it.
        return false;
    }


    //********************************************************************************
    //chkValueSmsnumber
    //********************************************************************************
    public boolean chkValueSmsnumber(TextView v) {
        //「設定書き込み」
        sp.edit().putString("sp_setting_alert_smsnumber", v.getText().toString()).apply();
        // Stores the number text as typed; no format or length check is made here.
        return false;
    }


    //********************************************************************************
    //chkValueSmsgardtime
    //********************************************************************************
    public boolean chkValueSmsgardtime(TextView v) {
        int tmpint;
        String tmpstr;

        //「チェック」
        tmpstr = v.getText().toString();
        if (!tmpstr.matches("-?[0-9]{1,9}")) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            v.setText(String.valueOf(sp.getInt("sp_setting_alert_smsgardtime",10)));
            return true;
        }

        //「設定」
        tmpint = Integer.parseInt(v.getText().toString());
        // Guard time accepts 1 to 60 inclusive with fallback 10, the same range as the auto off
        // time.
        if (tmpint < 1 || tmpint > 60) {
            //「テキスト設定」
            Main.setToast(getString(R.string.error_outofrange),getApplicationContext(),true);
            v.setText(String.valueOf(sp.getInt("sp_setting_alert_smsgardtime",10)));
            return true;
        }
        else {
            //「設定書き込み」
            sp.edit().putInt("sp_setting_alert_smsgardtime", tmpint).apply();
            return false;
        }
    }


    //********************************************************************************
    //leaveEditedField
    //********************************************************************************
    // Takes the focus from the field being edited, whose focus listener then checks and saves it.
    public void leaveEditedField() {
        // findFocus on the decor view returns the focused view anywhere in the window, or null.
        // instanceof is false for null, so with nothing focused the method does nothing.
        View focused = getWindow().getDecorView().findFocus();
        if (focused instanceof EditText) {
            // Only edit fields are cleared; a focused button or the title image is left alone, so
            // no check runs for them.
            focused.clearFocus();
        }
    }


    //********************************************************************************
    //chkValueLast
    //********************************************************************************
    public void chkValueLast() {
        //「チェック」
        if (et == findViewById(R.id.text_setting_measurement_msrcycle)) {
            // Compares et by identity with each field, looked up again by id. At most one branch
            // matches, and if et refers to none of these fields nothing is checked.
            chkValueMsrcycle(et);
        }
        else if (et == findViewById(R.id.text_setting_measurement_reccycle)) {
            chkValueReccycle(et);
        }
        else if (et == findViewById(R.id.text_setting_measurement_timervalue_h)) {
            chkValueTimervalueh(et);
        }
        else if (et == findViewById(R.id.text_setting_measurement_timervalue_m)) {
            chkValueTimervaluem(et);
        }
        else if (et == findViewById(R.id.text_setting_measurement_timervalue_s)) {
            chkValueTimervalues(et);
        }
        else if (et == findViewById(R.id.text_setting_measurement_autoofftime)) {
            chkValueAutoofftime(et);
        }
        else if (et == findViewById(R.id.text_setting_alert_upperlimit)) {
            chkValueUpperlimit(et);
        }
        else if (et == findViewById(R.id.text_setting_alert_lowerlimit)) {
            chkValueLowerlimit(et);
        }
        else if (et == findViewById(R.id.text_setting_alert_smsmessage)) {
            // The message and number branches only store the text, because those checks accept
            // anything.
            chkValueSmsmessage(et);
        }
        else if (et == findViewById(R.id.text_setting_alert_smsnumber)) {
            chkValueSmsnumber(et);
        }
        else if (et == findViewById(R.id.text_setting_alert_smsgardtime)) {
            chkValueSmsgardtime(et);
        }
    }
    
    
    //*****************************************************************************
    //setNotify
    //*****************************************************************************
    public static void setNotify(Context con) {
        // Static and given a Context, so it can be called without an instance of this screen; it
        // opens the preferences from that Context instead of using the sp field, which belongs to
        // an instance.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(con);
        if (sp.getBoolean("sp_setting_notification_sound",true)) {
            // A sound plays only when click sounds are on and an operation sound URI is stored;
            // after a reset the URI is cleared, and only the vibration remains.
            if (sp.getString("sp_setting_sound_operation_uri","").equals("") == false) {
                try {
                    // A new MediaPlayer is made for each click. The completion listener releases
                    // each one. If playback fails before start, the catch releases it and the
                    // click stays silent.
                    mp = new MediaPlayer();
                    mp.setDataSource(con, Uri.parse((sp.getString("sp_setting_sound_operation_uri",""))));
                    mp.setLooping(false);
                    // Uses the notification stream, so the click follows the notification volume
                    // rather than the media volume.
                    mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                    // prepare() is synchronous and blocks the calling thread until the source is
                    // ready, which for this class's click handlers is the UI thread; a missing or
                    // unreadable sound fails here and goes to the catch.
                    mp.prepare();
                    mp.start();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            // リソースの解放
                            mp.reset();
                            // The listener's parameter hides the static mp, so the player that
                            // finished is the one released, even if a later click has already
                            // replaced the static reference.
                            mp.release();
                        }
                    });
                } catch (Exception e) {
                    // 音なし
                    mp.release();
                }
            }
        }

        // The vibration does not depend on the sound setting: vibrate(70) runs for 70 milliseconds
        // whenever the click vibe option is on, default true.
        if (sp.getBoolean("sp_setting_notification_vibe",true)) {
            Vibrator vib = (Vibrator) con.getSystemService(Context.VIBRATOR_SERVICE);
            vib.vibrate(70);
        }
    }


    //********************************************************************************
    //onActivityResult
    //********************************************************************************
    protected void onActivityResult(int requestCode,int resultCode,Intent intent) {
        // Only RESULT_OK is handled; a cancelled picker leaves the stored URI and title as they
        // were. The intent parameter hides the intent field.
        if(resultCode == RESULT_OK)
        {
            // The picked URI is read before branching; the picker can return it as null for the
            // silent entry. Any exception inside the try blocks below, such as uri.toString() on
            // null, makes the catch store an empty URI and the title silent.
            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // This ringtone's getTitle becomes the label on the row and is stored next to the URI.
            Ringtone ringtone = RingtoneManager.getRingtone(Setting.this,uri);
            // sp is fetched again, giving the same default preferences the rest of the class uses.
            sp = PreferenceManager.getDefaultSharedPreferences(Setting.this);

            // Each request code selects a pair of keys, one URI and one title. The row label is
            // refreshed here only on success; after a failure the catch writes only the keys, and
            // the onResume redraw that follows this callback shows the new title.
            if (requestCode == SOUND_OPERATION) {
                Log.i(TAG, "onActivityResult_sound_operation()");
                try {
                    // URI and title go through separate apply() calls, and both are in memory at
                    // once, so the label read just below already sees the new title.
                    sp.edit().putString("sp_setting_sound_operation_uri",uri.toString()).apply();
                    sp.edit().putString("sp_setting_sound_operation_title",ringtone.getTitle(Setting.this)).apply();
                    tv = (TextView)findViewById(R.id.text_setting_sound_operation);
                    tv.setText(sp.getString("sp_setting_sound_operation_title","silent"));
                }
                catch (Exception e) {
                    sp.edit().putString("sp_setting_sound_operation_uri","").apply();
                    sp.edit().putString("sp_setting_sound_operation_title","silent").apply();
                }
            }
            else if (requestCode == SOUND_REC) {
                // Recording sound: the same pair of writes, under the rec keys.
                Log.i(TAG, "onActivityResult_sound_rec()");
                try {
                    sp.edit().putString("sp_setting_sound_rec_uri",uri.toString()).apply();
                    sp.edit().putString("sp_setting_sound_rec_title",ringtone.getTitle(Setting.this)).apply();
                    tv = (TextView)findViewById(R.id.text_setting_sound_rec);
                    tv.setText(sp.getString("sp_setting_sound_rec_title","silent"));
                }
                catch (Exception e) {
                    sp.edit().putString("sp_setting_sound_rec_uri","").apply();
                    sp.edit().putString("sp_setting_sound_rec_title","silent").apply();
                }
            }
            else if (requestCode == SOUND_TIMER) {
                Log.i(TAG, "onActivityResult_sound_timer()");
                try {
                    sp.edit().putString("sp_setting_sound_timer_uri",uri.toString()).apply();
                    sp.edit().putString("sp_setting_sound_timer_title",ringtone.getTitle(Setting.this)).apply();
                    tv = (TextView)findViewById(R.id.text_setting_sound_timer);
                    tv.setText(sp.getString("sp_setting_sound_timer_title","silent"));
                }
                catch (Exception e) {
                    sp.edit().putString("sp_setting_sound_timer_uri","").apply();
                    sp.edit().putString("sp_setting_sound_timer_title","silent").apply();
                }
            }
            else if (requestCode == SOUND_UPPERLIMIT) {
                Log.i(TAG, "onActivityResult_sound_upperlimit()");
                try {
                    sp.edit().putString("sp_setting_sound_upperlimit_uri",uri.toString()).apply();
                    sp.edit().putString("sp_setting_sound_upperlimit_title",ringtone.getTitle(Setting.this)).apply();
                    tv = (TextView)findViewById(R.id.text_setting_sound_upperlimit);
                    tv.setText(sp.getString("sp_setting_sound_upperlimit_title","silent"));
                }
                catch (Exception e) {
                    sp.edit().putString("sp_setting_sound_upperlimit_uri","").apply();
                    sp.edit().putString("sp_setting_sound_upperlimit_title","silent").apply();
                }
            }
            else {
                // Any request code not matched above ends here and is treated as the lower limit
                // sound; startActivityForResult in this class only uses codes 1 to 5.
                Log.i(TAG, "onActivityResult_sound_lowerlimit()");
                try {
                    sp.edit().putString("sp_setting_sound_lowerlimit_uri",uri.toString()).apply();
                    sp.edit().putString("sp_setting_sound_lowerlimit_title",ringtone.getTitle(Setting.this)).apply();
                    tv = (TextView)findViewById(R.id.text_setting_sound_lowerlimit);
                    tv.setText(sp.getString("sp_setting_sound_lowerlimit_title","silent"));
                }
                catch (Exception e) {
                    sp.edit().putString("sp_setting_sound_lowerlimit_uri","").apply();
                    sp.edit().putString("sp_setting_sound_lowerlimit_title","silent").apply();
                }
            }
        }
    }


    //*****************************************************************************
    //setDefault
    //*****************************************************************************
    public void setDefault() {
        // Writes the defaults for the options this screen draws, except sp_setting_search, using
        // the same fallbacks as the reads elsewhere, so a reset looks like a first start.
        sp.edit().putBoolean("sp_setting_display_mode",true).apply();
        sp.edit().putBoolean("sp_setting_display_fullscreen",false).apply();
        sp.edit().putBoolean("sp_setting_display_bgcolor",false).apply();
        sp.edit().putBoolean("sp_setting_display_language",false).apply();
        sp.edit().putBoolean("sp_setting_display_alwayson",true).apply();

        // The numeric defaults lie inside the check ranges: 300 within 300 to 10000, 10 within 1
        // to 1000, 10 minutes within 0 to 59, 10 within 1 to 60, and a lower limit of -10 below an
        // upper limit of 90.
        sp.edit().putInt("sp_setting_measurement_msrcycle",300).apply();
        sp.edit().putInt("sp_setting_measurement_reccycle",10).apply();
        sp.edit().putInt("sp_setting_measurement_timervalue_h",0).apply();
        sp.edit().putInt("sp_setting_measurement_timervalue_m",10).apply();
        sp.edit().putInt("sp_setting_measurement_timervalue_s",0).apply();
        sp.edit().putBoolean("sp_setting_measurement_counttype",true).apply();
        sp.edit().putBoolean("sp_setting_measurement_timerrecord",false).apply();
        sp.edit().putBoolean("sp_setting_measurement_timeroff",false).apply();
        sp.edit().putBoolean("sp_setting_measurement_autooff",true).apply();
        sp.edit().putInt("sp_setting_measurement_autoofftime",10).apply();

        // Alert vibe goes back to 0, its off state, and SMS sending to off, so a reset does not
        // ask for the SMS permission.
        sp.edit().putBoolean("sp_setting_alert_alert",false).apply();
        sp.edit().putInt("sp_setting_alert_vibe",0).apply();
        sp.edit().putInt("sp_setting_alert_upperlimit",90).apply();
        sp.edit().putInt("sp_setting_alert_lowerlimit",-10).apply();
        sp.edit().putBoolean("sp_setting_alert_alertsms",false).apply();
        sp.edit().putString("sp_setting_alert_smsmessage","temp1 alert !").apply();
        sp.edit().putString("sp_setting_alert_smsnumber","").apply();
        sp.edit().putInt("sp_setting_alert_smsgardtime",10).apply();

        sp.edit().putBoolean("sp_setting_notification_sound",true).apply();
        sp.edit().putBoolean("sp_setting_notification_vibe",true).apply();
        sp.edit().putBoolean("sp_setting_notification_voice",false).apply();

        // Clearing each sound URI and setting its title to silent matches what onActivityResult
        // writes on failure; setNotify plays nothing for an empty operation URI.
        sp.edit().putString("sp_setting_sound_operation_uri","").apply();
        sp.edit().putString("sp_setting_sound_operation_title","silent").apply();
        sp.edit().putString("sp_setting_sound_rec_uri","").apply();
        sp.edit().putString("sp_setting_sound_rec_title","silent").apply();
        sp.edit().putString("sp_setting_sound_timer_uri","").apply();
        sp.edit().putString("sp_setting_sound_timer_title","silent").apply();
        sp.edit().putString("sp_setting_sound_upperlimit_uri","").apply();
        sp.edit().putString("sp_setting_sound_upperlimit_title","silent").apply();
        sp.edit().putString("sp_setting_sound_lowerlimit_uri","").apply();
        sp.edit().putString("sp_setting_sound_lowerlimit_title","silent").apply();
    }


    //*****************************************************************************
    //Permission request
    //*****************************************************************************
    @Override
    public void onRequestPermissionsResult(int requestCode ,@NonNull String[] permissions ,@NonNull int[] grantResults)
    {
        // requestCodeを元にリクエストの判別をします
        if ( (requestCode == Permission.SEND_SMS_PERMISSION) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) )
        {
            // Reached only when the SMS request code comes back with its first result granted; a
            // denial or an empty result array does nothing and leaves the SMS option unchanged.
            Log.i("Permission", "SEND_SMS granted");
            ll = (LinearLayout)findViewById(R.id.layout_setting_alert_alertsms);
            // performClick fires the row's click handler as if it were tapped, so the SMS toggle
            // is tried again now that the permission is held.
            ll.performClick();
        }
    }
    
    
    //*****************************************************************************
    //showDialogBox
    //*****************************************************************************
    public void showDialogBox(int id){
        // Both dialogs use the Holo light dialog theme through a ContextThemeWrapper, whatever
        // theme the activity itself uses.
        if (id == DIALOG_SEARCH) {
            new AlertDialog.Builder(new ContextThemeWrapper(Setting.this, android.R.style.Theme_Holo_Light_Dialog))
                    .setTitle(R.string.search_confirm_title)
                    .setMessage(R.string.search_confirm)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Unlike the direct path in click_setting_system_search, this path
                                // catches every Exception and has no alert_vibe_sensor test. The
                                // red button and the true flag are written only after the write
                                // and the read succeed.
                                Main.btout.write("SON".getBytes("UTF-8"));
                                // The reply read into Main.rcv_buf is not examined; only an
                                // exception decides between success and the toast.
                                Main.btin.read(Main.rcv_buf);
                                ll = (LinearLayout)findViewById(R.id.layout_setting_system_search);
                                ll.setBackgroundResource(R.drawable.button_red);
                                sp.edit().putBoolean("sp_setting_search", true).apply();
                                setlanguage();
                            } catch (Exception e) {
                                Log.e(TAG, "BT ERR(send exception)");
                                // On failure the flag and the button stay as they were, and the
                                // user is asked to connect.
                                Main.setToast(getString(R.string.bt_pleaseconnect),getApplicationContext(),true);
                            }
                            // dismiss runs after success and after failure, so the dialog closes
                            // on yes either way.
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancel only closes the dialog; nothing is sent or written.
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
        // A separate if rather than else: both ids are tested, and an id that is neither opens
        // nothing.
        if (id == DIALOG_INITIALIZE) {
            new AlertDialog.Builder(new ContextThemeWrapper(Setting.this, android.R.style.Theme_Holo_Light_Dialog))
                    .setTitle(R.string.default_confirm_title)
                    .setMessage(R.string.default_confirm)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Defaults are written first and then redrawn, so every widget shows
                            // the reset values. The field being edited is left before, so that
                            // its default is written over what was typed.
                            leaveEditedField();
                            setDefault();
                            initSettingDisp();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }
    }
}
//****** END  *****************************************************************
