/*
 * Shows the help screen and adapts it to the device and the user's settings. onCreate loads the
 * layout and reads the default locale once. Every onResume runs initSettingDisp, which applies the
 * full-screen and keep-screen-on preferences, shows the Japanese help block only for the Japan
 * locale and reveals the debug, calibration and parameter sections when one particular other
 * package is installed. It then calls setLanguage to fill the help texts. onPause always drops the
 * keep-screen-on flag, so the flag holds only while this screen is in front.
 */
package jp.co.miriria.android.usbttemp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

public class Help extends Activity {
	private static String TAG = "Help";
	TextView tv;
	LinearLayout ll;
	SharedPreferences sp;
	Resources res;
	Locale locale;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		// Logcat
		Log.d(TAG, "onCreate()");
		// 設定パラメータ
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		// 言語判別
		locale = Locale.getDefault();	
	}
	
	/**
	 * Everything is reapplied on each resume, so preference changes made on another screen take
	 * effect when this one returns.
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Logcat
		Log.d(TAG, "onResume()");  
		// デフォルトアクション（設定変更を継承）
        initSettingDisp();	
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Logcat
		Log.d(TAG, "onPause()");
        // ディスプレイ常時点灯解除
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Logcat
		Log.d(TAG, "onStop()");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Logcat
		Log.d(TAG, "onDestroy()");
	}
	
	// 設定値の表示を行う
    public void initSettingDisp(){
    	// 日本語のヘルプ本文の表示・非表示の設定
    	ll = (LinearLayout) findViewById(R.id.layout_help_language);
    	// The comparison is exact on both language and country, so only a ja_JP default locale
    	// shows the block; the locale was read once in onCreate.
    	if(Locale.JAPAN.equals(locale)){
        	ll.setVisibility(View.VISIBLE);
    	}else{
    		ll.setVisibility(View.GONE);
    	}
    	// 画面向き設定（値は未使用）
    	sp.getBoolean("sp_setting_display_mode",true);
    	// フルスクリーン表示有効？
    	if(sp.getBoolean("sp_setting_display_fullscreen",false)){
    		// 状態バー、バーチャルボタン非表示
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}else{
    		// 状態バー、バーチャルボタン表示
        	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    	}
    	// ディスプレイ常時点灯有効？
    	if(sp.getBoolean("sp_setting_display_alwayson",true)){
            // ディスプレイ常時点灯有効
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
    	}else{
    		// ディスプレイ常時点灯無効（OSデフォルト）
    		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	}
        // リソース（ラベルテキスト表示用）
    	res = this.getResources(); 	
    	
    	/* --------------------------------------- */
        // DARK or LIGHT
    	/* --------------------------------------- */
    	ll = (LinearLayout) findViewById(R.id.layout_help);
    	sp.getBoolean("sp_setting_display_bgcolor",false);
    	
    	/* --------------------------------------- */
        // DEBUG Menu
    	/* --------------------------------------- */
    	final PackageManager pm = this.getPackageManager();
        // Scans every installed package and reveals the debug text and the calibration and
        // parameter sections, in both the settings help and the standalone help, only when one
        // package name matches. This method never hides those views again.
        List<ApplicationInfo> apps = pm.getInstalledApplications( 0 );
        for(ApplicationInfo info : apps){
            if(info.packageName.equals("jp.co.miriria.android.ogamaster")){

                // --------------------------------------- //
                // ヘルプ（デバッグ）
                // --------------------------------------- //
                tv = (TextView) findViewById(R.id.help_debug);
                tv.setVisibility(View.VISIBLE);

                // --------------------------------------- //
                // 校正機能
                // --------------------------------------- //
                ll = (LinearLayout) findViewById(R.id.help_setting_calibration);
                ll.setVisibility(View.VISIBLE);
                ll = (LinearLayout) findViewById(R.id.help_setting_parameter);
                ll.setVisibility(View.VISIBLE);

                // --------------------------------------- //
                // ヘルプ（校正機能）
                // --------------------------------------- //
                ll = (LinearLayout) findViewById(R.id.help_calibration);
                ll.setVisibility(View.VISIBLE);

                // --------------------------------------- //
                // ヘルプ（パラメータ）
                // --------------------------------------- //
                ll = (LinearLayout) findViewById(R.id.help_parameter);
                ll.setVisibility(View.VISIBLE);
            }
        }

        /* --------------------------------------- */
        // LANGUAGE
        /* --------------------------------------- */
        setLanguage();
    	
    }

    // ヘルプ本文の言語を設定する
    public void setLanguage(){

        /* --------------------------------------- */
        // 日本語以外はsetting_languageを無効化
        /* --------------------------------------- */
        if(!Locale.JAPAN.equals(locale)){
            // Outside the Japan locale the stored preference is overwritten with false, so the
            // English texts are chosen below and the setting stays off for other screens too.
            // apply() updates the in-memory value at once, so the read just below already sees
            // false.
            sp.edit().putBoolean("sp_setting_display_language", false).apply();
        }

        /* --------------------------------------- */
        // ヘルプ本文の表示
        /* --------------------------------------- */
        if(sp.getBoolean("sp_setting_display_language",false)){
            // 日本語
            tv = (TextView) findViewById(R.id.text_help_status);
            // Both branches fill the same six TextViews and differ only in their string resources,
            // so a new help section has to be added to both.
            tv.setText(getString(R.string.jpn_help_status));
            tv = (TextView) findViewById(R.id.text_help_main);
            tv.setText(getString(R.string.jpn_help_main));
            tv = (TextView) findViewById(R.id.text_help_setting);
            tv.setText(getString(R.string.jpn_help_setting));

            tv = (TextView) findViewById(R.id.text_help_firmwareupdate);
            tv.setText(getString(R.string.jpn_help_firmwareupdate));
            tv = (TextView) findViewById(R.id.text_help_calibration);
            tv.setText(getString(R.string.jpn_help_calibration));
            tv = (TextView) findViewById(R.id.text_help_parameter);
            tv.setText(getString(R.string.jpn_help_parameter));

        } else {
            // 英語
            tv = (TextView) findViewById(R.id.text_help_status);
            tv.setText(getString(R.string.eng_help_status));
            tv = (TextView) findViewById(R.id.text_help_main);
            tv.setText(getString(R.string.eng_help_main));
            tv = (TextView) findViewById(R.id.text_help_setting);
            tv.setText(getString(R.string.eng_help_setting));

            tv = (TextView) findViewById(R.id.text_help_firmwareupdate);
            tv.setText(getString(R.string.eng_help_firmwareupdate));
            tv = (TextView) findViewById(R.id.text_help_calibration);
            tv.setText(getString(R.string.eng_help_calibration));
            tv = (TextView) findViewById(R.id.text_help_parameter);
            tv.setText(getString(R.string.eng_help_parameter));
        }
    }
	
}
