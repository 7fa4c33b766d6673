/*
 * Reads a USB thermometer's calibration block, shows its zero-point and span values in ten edit
 * fields beside the live reading, and writes edited values back. onResume drains the input
 * endpoint and sends DFG on a worker thread, filling dfg; the UI thread then fills the fields and
 * starts a 300 ms timer whose ticks send MMM, fill msr and post a display update. The calibrate
 * button stops the timer, and a worker sends DFS, patches the fields into dfg, resends the block
 * and waits for a one-byte reply. Every exchange on Main's connection holds the activity's lock,
 * while cali_flag and caliexe_flag gate cycle restarts and repeated presses.
 */
package jp.co.miriria.android.usbttemp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The UI thread, the worker threads and the timer thread all share these fields. tv, et, ll and iv
 * are scratch handles that whichever method runs overwrites, and every USB exchange rewrites txd,
 * rxd, rxc and txc, which is why each exchange runs inside synchronized(Calibration.this). The
 * connection and endpoints are Main's static fields, read afresh on every use, and a null
 * connection is treated as not connected.
 */
public class Calibration extends Activity {
    // ログタグ
    private static String TAG = "Calibration";

    // Activity
    Intent         intent;

    // ハンドラ
    Handler        handler = new Handler();
    /**
     * setMeasureTimer creates this on the thread that calls it, which is the UI thread at every
     * call site here. The timer thread posts each display update through it, so the views are
     * touched on that thread.
     */
    Handler        MeasureHandler;
    /**
     * The last display update a tick posted. The next tick removes it first, so an update the UI
     * thread has not yet run is replaced instead of queuing behind a newer one.
     */
    Runnable       MeasureRunnable;

    // View
    ImageView      iv, ivv;
    /**
     * Scratch layout handle, reassigned by each method that touches a layout.
     */
    LinearLayout   ll;
    /**
     * Declared as TextView but also given EditText views, a subclass, as in enableControl and
     * initCalibrationDisp.
     */
    TextView       tv;
    /**
     * Scratch handle for the edit fields; the save worker in click_calibration_calibration
     * reassigns it as well.
     */
    EditText       et;

    // 変数定義
    InputMethodManager imm;
    /**
     * Default locale taken once in onCreate; setLanguage compares it with Locale.JAPAN.
     */
    Locale             locale;
    Resources          res;
    /**
     * Default shared preferences: the display settings, the language flag and the
     * measurement-cycle setting that the calibrate wait uses.
     */
    SharedPreferences  sp;
    /**
     * The reading as the exact BigDecimal of the double; bdTo holds it rounded to two decimals for
     * display.
     */
    BigDecimal         bd;
    BigDecimal         bdTo;

    // メジャータイマー
    Timer          MeasureTimer;

    // 送受信変数定義
    int     rxc  = -1;
    /**
     * Bytes written by the last out transfer, or a negative value when bulkTransfer fails.
     * txCommand compares it with the command length, and the save compares it with 256 after the
     * block is resent.
     */
    int     txc  = -1;
    /**
     * Counts one-byte ACK polls after the block is resent; 100 polls end in a timeout.
     */
    int     timeout = 0;
    /**
     * txCommand replaces this with the command's bytes, so the starting 256-byte array is dropped
     * at the first command.
     */
    byte[]  txd = new byte[256];
    /**
     * Scratch receive buffer. Every in transfer writes from index 0, and txCommand copies from it
     * into dfg or msr.
     */
    byte[]  rxd = new byte[256];
    /**
     * The device's 256-byte parameter block as DFG returned it. The save worker patches the ten
     * fields' bytes into it and sends it back whole, and the field listeners restore rejected text
     * from it. Until a DFG reply arrives it is all zero.
     */
    byte[]  dfg = new byte[256];
    /**
     * The 42-byte MMM reply: the ranges' raw words at 3..10 and five groups of three words at
     * 11..40.
     */
    byte[]  msr = new byte[256];
    /**
     * Result of the last MMM exchange, written by the timer thread under the lock and read by the
     * posted display update.
     */
    boolean com_result = false;
    /**
     * True between onResume and onPause. While it is false, setMeasureTimer refuses to start and
     * ticks skip the exchange.
     */
    boolean cali_flag = true;
    /**
     * True from disableControl until enableControl; while it is set, calibrate presses return at
     * once.
     */
    boolean caliexe_flag = false;

    // USB切断時ブロードキャストレシーバ定義
    public final BroadcastReceiver usbrcv = new BroadcastReceiver() {
        // Registered in onCreate and unregistered in onDestroy. A detach broadcast for any USB
        // device makes it show a toast and close the screen; the device is not checked.
        public void onReceive(Context context, Intent intent) {
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                Main.setToast(getString(R.string.usb_detach), getApplicationContext(), false);
                // Finishing leads to onPause, which cancels the cycle, and later to onDestroy,
                // which unregisters this receiver.
                finish();
            }
        }
    };

    // 計測用変数定義
    char   range = 0x00;
    /**
     * Temperature from Main.culTemp for the active range; NaN marks a reading that is shown as E.
     * The display appends °C to it.
     */
    double temp = 0;
    /**
     * Four signed 16-bit words from msr, one per range; Main.getRange picks which one culTemp
     * uses.
     */
    int[]  ad = new int[4];

    //*******************************************************************************************************************
    // onCreate処理
    //*******************************************************************************************************************
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the layout, finds the shared views and registers the detach receiver once per
        // instance. Controls, values and the timer are set up in onResume, which follows this and
        // runs again each time the screen returns.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        // キーボード初期状態を非表示に設定
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // レイアウト設定
        setContentView(R.layout.activity_calibration);

        // 変数定義
        sp  = PreferenceManager.getDefaultSharedPreferences(this);
        // ivv is the focus sink and window-token source that initCalibrationDisp uses to hide the
        // soft keyboard, so it has to be found before the first onResume.
        ivv = (ImageView)findViewById(R.id.title_calibration);
        imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        locale = Locale.getDefault();

        // ブロードキャストレシーバ設定
        registerReceiver(usbrcv, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));

        // リスナ設定
        setCalibrationInputListner();

        // 言語設定
        setLanguage();
    }

    //*******************************************************************************************************************
    // onResume処理
    //*******************************************************************************************************************
    @Override
    public void onResume(){
        // Each resume reapplies the display settings and then, with a connection, reloads the
        // block from the device. When that load succeeds, values edited but not saved before a
        // pause are replaced by the device's.
        super.onResume();
        Log.d(TAG, "onResume()");

        // 画面初期設定
        initCalibrationDisp();
        // onPause stopped the measure cycle; from here on it may start again.
        cali_flag = true;

        // Without a connection the controls stay disabled as initCalibrationDisp left them, no
        // read is made and no cycle starts; nothing here retries.
        if (Main.usbcon == null) {
            Main.setToast(getString(R.string.usb_pleaseconnect), this, true);
        } else {
            // 初期パラメータ取得
            new Thread(new Runnable() {
                // Runs off the UI thread because the drain loop and the DFG exchange block for at
                // least 100 ms per read.
                @Override
                public void run() {
                    // Stays false if the exchange fails or the connection disappears mid-read, and
                    // then the post below changes nothing.
                    boolean got = false;
                    // The exchange runs on this thread, and only the display is posted. It locks
                    // the activity, as a calibration and the measure cycle do, so that their
                    // transfers never mix.
                    synchronized(Calibration.this) {
                        try {
                            // 受信バッファクリア
                            do {
                                // Drains stale bytes: reads of up to 256 bytes repeat until one
                                // returns 0 or -1, so leftovers from an earlier MMM are not
                                // counted as the DFG reply. With 42 stale bytes, the first read
                                // returns 42, the loop runs again, the next read times out with
                                // -1, and the loop ends after two passes.
                                rxc = Main.usbcon.bulkTransfer(Main.usbep_in,rxd,256,100);
                                try { Thread.sleep(100); } catch (InterruptedException e) { }
                            } while (rxc != 0 && rxc != -1);

                            // DFG must answer with exactly 256 bytes; txCommand copies them into
                            // dfg as they arrive.
                            got = txCommand("DFG",256);
                        } catch (NullPointerException e) {
                            // Main drops the connection when the thermometer is pulled out, and
                            // this screen closes.
                        }
                    }
                    // Copied into a final local so the posted Runnable can read it.
                    final boolean received = got;
                    // handler was created while the activity was constructed on the main thread,
                    // so this Runnable runs there.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Here this is the posted Runnable, so the block holds that object's
                            // monitor, not the activity lock that the USB threads take.
                            synchronized(this) {
                                // Only on success are the fields filled, the controls enabled and
                                // the cycle started.
                                if (received) {
                                    // L1 ZeroPoint
                                    et = (EditText)findViewById(R.id.text_calibration_null_range1);
                                    // Each value is a big-endian signed pair: the high byte keeps
                                    // its sign when promoted, and the low byte is masked. For
                                    // 0xFF, 0x9C, -1 << 8 is -256, and OR 0x9C gives -100; for
                                    // 0x01, 0x2C it gives 300.
                                    et.setText(String.valueOf((dfg[146] << 8) | (dfg[147] & 0xFF)));

                                    // L1 Span
                                    et = (EditText)findViewById(R.id.text_calibration_span_range1);
                                    et.setText(String.valueOf((dfg[148] << 8) | (dfg[149] & 0xFF)));

                                    // L2 ZeroPoint
                                    et = (EditText)findViewById(R.id.text_calibration_null_range2);
                                    // Each range's pair sits 16 bytes after the previous one: zero
                                    // points at 146, 162, 178, 194 and 210, each span two bytes
                                    // later. The save worker writes back to the same offsets.
                                    et.setText(String.valueOf((dfg[162] << 8) | (dfg[163] & 0xFF)));

                                    // L2 Span
                                    et = (EditText)findViewById(R.id.text_calibration_span_range2);
                                    et.setText(String.valueOf((dfg[164] << 8) | (dfg[165] & 0xFF)));

                                    // L3 ZeroPoint
                                    et = (EditText)findViewById(R.id.text_calibration_null_range3);
                                    et.setText(String.valueOf((dfg[178] << 8) | (dfg[179] & 0xFF)));

                                    // L3 Span
                                    et = (EditText)findViewById(R.id.text_calibration_span_range3);
                                    et.setText(String.valueOf((dfg[180] << 8) | (dfg[181] & 0xFF)));

                                    // L4 ZeroPoint
                                    et = (EditText)findViewById(R.id.text_calibration_null_range4);
                                    et.setText(String.valueOf((dfg[194] << 8) | (dfg[195] & 0xFF)));

                                    // L4 Span
                                    et = (EditText)findViewById(R.id.text_calibration_span_range4);
                                    et.setText(String.valueOf((dfg[196] << 8) | (dfg[197] & 0xFF)));

                                    // ZeroPoint
                                    et = (EditText)findViewById(R.id.text_calibration_null_entire);
                                    et.setText(String.valueOf((dfg[210] << 8) | (dfg[211] & 0xFF)));

                                    // Span
                                    et = (EditText)findViewById(R.id.text_calibration_span_entire);
                                    et.setText(String.valueOf((dfg[212] << 8) | (dfg[213] & 0xFF)));

                                    // enableControl clears caliexe_flag and opens the calibrate
                                    // button before the cycle starts. setMeasureTimer drains the
                                    // input endpoint on this thread, sleeping 100 ms per pass, so
                                    // this post takes at least that long.
                                    enableControl();
                                    setMeasureTimer();
                                }
                            }
                        }
                    });
                }
            }).start();
        }
    }

    //*******************************************************************************************************************
    // onPause処理
    //*******************************************************************************************************************
    @Override
    protected void onPause() {
        // Cancelling the timer stops further ticks. A tick already running finishes its exchange,
        // and its display update may still run after this. initCalibrationDisp restores the
        // keep-screen-on flag from the setting on resume.
        super.onPause();

        Log.d(TAG, "onPause()");

        // スクリーンOFF有効化
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 測定タイマー停止
        clrMeasureTimer();
        // Until onResume, timer ticks skip the MMM exchange and no cycle starts.
        cali_flag = false;
    }

    //*******************************************************************************************************************
    // onStop処理
    //*******************************************************************************************************************
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    //*******************************************************************************************************************
    // onDestroy処理
    //*******************************************************************************************************************
    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate. The receiver stays active while the activity is
        // paused or stopped, so a detach in that time still closes it.
        super.onDestroy();
        Log.d(TAG, "onDestroy()");

        // ブロードキャストレシーバ解除
        unregisterReceiver(usbrcv);
    }


    //*******************************************************************************************************************
    // Help
    //*******************************************************************************************************************
    public void click_help(View v){
        // Opening Help pauses this screen and stops the cycle; coming back resumes it, which
        // reloads the block from the device.
        Log.d(TAG, "click_help()");
        intent = new Intent(this, Help.class);
        startActivity(intent);

        // 通知音
        Setting.setNotify(this);
    }

    //*******************************************************************************************************************
    // Calibration
    //*******************************************************************************************************************
    public void click_calibration_calibration(View v){
        // Saves the ten fields to the device. On the UI thread it validates the fields, disables
        // the controls and stops the cycle; a worker then takes the activity lock, sends DFS,
        // writes the block back and reports through posts. Success restarts the cycle and leaves
        // the controls for the cycle's first good reading to enable; failure or timeout goes
        // through showFailure, which enables them at once.
        Log.d(TAG, "click_calibration_calibration()");

        // 複数押し対策
        if (caliexe_flag) {
            // disableControl below sets caliexe_flag before the worker starts, so a second press
            // during a save returns here.
            return;
        }

        // Without a connection the press does nothing.
        if (Main.usbcon != null) {
            // A field edited without Done is checked as Done checks it: out-of-range text is put
            // back to the device value before anything is sent.
            for (int id : new int[] { R.id.text_calibration_null_range1, R.id.text_calibration_span_range1,
                    R.id.text_calibration_null_range2, R.id.text_calibration_span_range2,
                    R.id.text_calibration_null_range3, R.id.text_calibration_span_range3,
                    R.id.text_calibration_null_range4, R.id.text_calibration_span_range4,
                    R.id.text_calibration_null_entire, R.id.text_calibration_span_entire }) {
                ((EditText) findViewById(id)).onEditorAction(EditorInfo.IME_ACTION_DONE);
            }

            // コントロールの無効化
            disableControl();

            // 測定タイマーを停止する
            clrMeasureTimer();

            // 測定停止の通知音
            Setting.setNotify(this);

            // 測定ボタンの表示を変更
            tv = (TextView)findViewById(R.id.text_calibration_calibration);
            // The label then changes to successful, failure or timeout as the worker reports.
            tv.setText("calibrating...");

            // 校正処理
            new Thread(new Runnable() {
                // Runs the save off the UI thread because it sleeps and blocks on transfers for
                // seconds.
                @Override
                public void run() {
                    // The exchange runs on this thread, and only the display is posted. It locks
                    // the activity, so that a measure cycle still on the line ends first.
                    synchronized(Calibration.this) {
                        // Inside the lock it first sleeps for twice the measurement-cycle setting,
                        // 600 ms with the default 300, and then sends DFS, whose reply must be
                        // exactly one byte.
                        try {
                            // 計測周期の2倍待つ
                            try { Thread.sleep(sp.getInt("sp_setting_measurement_msrcycle",300) * 2 ); } catch (InterruptedException e) {}

                            // 校正値保存
                            if (txCommand("DFS",1)) {
                                // ZeroPoint(L1)
                                et = (EditText) findViewById(R.id.text_calibration_null_range1);
                                // Encodes each field as a big-endian pair at the offsets DFG
                                // filled, so an unchanged field is written back as it was read:
                                // -100 gives high (byte)0xFF and low (byte)0x9C. The Done pass
                                // before the worker started left every field holding a parseable
                                // integer, and the rest of the 256-byte block goes back unchanged.
                                dfg[146] = (byte)((Integer.parseInt(et.getText().toString()) >> 8) & 0xFF);
                                dfg[147] = (byte)((Integer.parseInt(et.getText().toString())     ) & 0xFF);

                                // Span(L1)
                                et = (EditText) findViewById(R.id.text_calibration_span_range1);
                                // Each span uses the same encoding, two bytes after the zero point
                                // of its own 16-byte range group.
                                dfg[148] = (byte)((Integer.parseInt(et.getText().toString()) >> 8) & 0xFF);
                                dfg[149] = (byte)((Integer.parseInt(et.getText().toString())     ) & 0xFF);

                                // ZeroPoint(L2)
                                et = (EditText) findViewById(R.id.text_calibration_null_range2);
                                dfg[162] = (byte)((Integer.parseInt(et.getText().toString()) >> 8) & 0xFF);
                                dfg[163] = (byte)((Integer.parseInt(et.getText().toString())     ) & 0xFF);

                                // Span(L2)
                                et = (EditText) findViewById(R.id.text_calibration_span_range2);
                                dfg[164] = (byte)((Integer.parseInt(et.getText().toString()) >> 8) & 0xFF);
                                dfg[165] = (byte)((Integer.parseInt(et.getText().toString())     ) & 0xFF);

                                // ZeroPoint(L3)
                                et = (EditText) findViewById(R.id.text_calibration_null_range3);
                                dfg[178] = (byte)((Integer.parseInt(et.getText().toString()) >> 8) & 0xFF);
                                dfg[179] = (byte)((Integer.parseInt(et.getText().toString())     ) & 0xFF);

                                // Span(L3)
                                et = (EditText) findViewById(R.id.text_calibration_span_range3);
                                dfg[180] = (byte)((Integer.parseInt(et.getText().toString()) >> 8) & 0xFF);
                                dfg[181] = (byte)((Integer.parseInt(et.getText().toString())     ) & 0xFF);

                                // ZeroPoint(L4)
                                et = (EditText) findViewById(R.id.text_calibration_null_range4);
                                dfg[194] = (byte)((Integer.parseInt(et.getText().toString()) >> 8) & 0xFF);
                                dfg[195] = (byte)((Integer.parseInt(et.getText().toString())     ) & 0xFF);

                                // Span(L4)
                                et = (EditText) findViewById(R.id.text_calibration_span_range4);
                                dfg[196] = (byte)((Integer.parseInt(et.getText().toString()) >> 8) & 0xFF);
                                dfg[197] = (byte)((Integer.parseInt(et.getText().toString())     ) & 0xFF);

                                // ZeroPoint
                                et = (EditText) findViewById(R.id.text_calibration_null_entire);
                                // The overall pair is the last group, at 210..213.
                                dfg[210] = (byte)((Integer.parseInt(et.getText().toString()) >> 8) & 0xFF);
                                dfg[211] = (byte)((Integer.parseInt(et.getText().toString())     ) & 0xFF);

                                // Span
                                et = (EditText) findViewById(R.id.text_calibration_span_entire);
                                dfg[212] = (byte)((Integer.parseInt(et.getText().toString()) >> 8) & 0xFF);
                                dfg[213] = (byte)((Integer.parseInt(et.getText().toString())     ) & 0xFF);

                                // データの送信
                                txc = Main.usbcon.bulkTransfer(Main.usbep_out,dfg,256,100);

                                // ACK待ち(判定ループ用カウンタ初期化)
                                timeout = 0;
                                // Polls for the acknowledgement. Each pass makes a one-byte read
                                // with a 100 ms timeout and then sleeps 100 ms, so 100 passes with
                                // no byte give up after roughly 10 to 20 seconds.
                                do {
                                    // Any single byte ends the wait; its value is not examined.
                                    rxc = Main.usbcon.bulkTransfer(Main.usbep_in,rxd,1,100);
                                    if (rxc == 1) {
                                        // Success also needs the resend to have written all 256
                                        // bytes; a short or failed write is reported as failure
                                        // even after a reply byte arrives.
                                        if (txc == 256) {
                                            // The success post restarts the cycle but does not
                                            // call enableControl; the controls open on the first
                                            // tick whose exchange succeeds.
                                            handler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Main.setToast(getString(R.string.successful), getApplicationContext(), true);

                                                    tv = (TextView) findViewById(R.id.text_calibration_calibration);
                                                    tv.setText("successful");

                                                    // 測定タイマーセット
                                                    setMeasureTimer();
                                                }
                                            });
                                        } else {
                                            Log.e(TAG, "CALIBRATION ERR(set data fail)");

                                            // A reply byte came back, but the block was not
                                            // written whole.
                                            showFailure("failure");
                                        }
                                        // Leaves the exchange, skipping the timeout handling
                                        // below.
                                        return;
                                    }
                                    try { Thread.sleep(100); } catch (InterruptedException e) { }
                                    timeout++;
                                } while (timeout != 100);

                                // タイムアウト処理
                                Log.e(TAG, "PARAMETER-SET ERR(ack timeout)");
                                // Reached when 100 polls saw no byte; showFailure reopens the
                                // controls and restarts the cycle.
                                showFailure("timeout");

                            } else {
                                // The DFS reply failed, so dfg is left unpatched and nothing is
                                // written.
                                Log.e(TAG, "CALIBRATION ERR(set data fail)");

                                showFailure("failure");
                            }
                        } catch (NullPointerException e) {
                            // Main drops the connection when the thermometer is pulled out, and
                            // this screen closes.
                        }
                    }
                }
            }).start();
        }
    }

    //*******************************************************************************************************************
    // 校正失敗表示(showFailure)
    //*******************************************************************************************************************
    // Shows a failed save's result on the UI thread, and gives the controls and the measure cycle
    // back for another try.
    public void showFailure(final String result) {
        // Called from worker threads, so everything is posted. enableControl comes first, so the
        // calibrate button opens even when setMeasureTimer declines to start because the screen is
        // paused or unplugged.
        handler.post(new Runnable() {
            @Override
            public void run() {
                tv = (TextView) findViewById(R.id.text_calibration_calibration);
                tv.setText(result);
                enableControl();
                setMeasureTimer();
            }
        });
    }

    //*******************************************************************************************************************
    // コマンド送信(txCommand)
    //*******************************************************************************************************************
    public boolean txCommand(String txstr, int rxlen) {
        // Sends an ASCII command and collects a reply of exactly rxlen bytes, into dfg for DFG and
        // into msr for any other command. It makes at most five reads, sleeping 100 ms between
        // them, and returns true only when the whole command went out and rxlen bytes arrived.
        // Callers hold the activity lock, since txd, rxd, rxc and txc are shared. Example: MMM
        // with rxlen 42, whose first read returns 32, asks next for 10, and 10 more bytes end the
        // loop with true.
        int  rxc_total = 0;
        int  reads = 0;
        try {
            // The commands here are ASCII, so there are txstr.length() UTF-8 bytes; that is the
            // length sent and the value later compared with txc.
            txd = txstr.getBytes("UTF-8");
        } catch (Exception e) { }

        // データの送信
        txc = Main.usbcon.bulkTransfer(Main.usbep_out, txd, txstr.length(), 100);

        // データの受信
        do {
            try {
                // The reply may arrive in pieces. Each read asks for the bytes still missing and
                // appends them at offset rxc_total.
                rxc = Main.usbcon.bulkTransfer(Main.usbep_in, rxd, rxlen - rxc_total, 100);
            } catch (Exception e) { }
            // Each read fills rxd from index 0, so its bytes are copied to the running offset; a
            // negative rxc copies nothing.
            for(int n=0;n<rxc;n++){
                if (txstr.equals("DFG")) { dfg[rxc_total + n] = rxd[n]; } else { msr[rxc_total + n] = rxd[n]; }
            }
            // A read that timed out (-1) adds nothing.
            rxc_total += Math.max(rxc, 0);
            // Counts every read, timed-out ones included, so a silent device ends the loop after
            // five.
            reads++;

            // Another read follows only while bytes are still missing and fewer than five reads
            // were made; the last pass skips the sleep.
            if (rxc_total != rxlen && reads != 5) {
                try { Thread.sleep(100); } catch (InterruptedException e) { }
            } else break;
        } while (true);

        // rxc_total never exceeds rxlen, because each read asks only for what is missing, so
        // equality means the full reply. For MMM, three reads of 14 bytes total 42 and succeed;
        // four reads of 10 followed by a timeout leave 40 and fail.
        if (txc == txstr.length() && rxc_total == rxlen) {
            Log.i(TAG, "txc=" + txc + ",rxc=" + rxc_total);
            return true;
        } else {
            Log.e(TAG, "CALIBRATION ERR(get data fail):txc=" + txc + ",rxc=" + rxc_total);
            return false;
        }
    }

    //*******************************************************************************************************************
    // 測定タイマーセット(setMeasureTimer)
    //*******************************************************************************************************************
    public void setMeasureTimer(){
        // Paused or unplugged, no cycle starts: onResume starts one again. A cycle still running
        // is stopped first, so that only one timer ever runs.
        if (!cali_flag || Main.usbcon == null) {
            return;
        }
        // Cancels the earlier Timer, so at most one timer drives the cycle.
        clrMeasureTimer();
        Log.i(TAG, "SET MEASURE-TIMER");
        // 受信バッファクリア
        do {
            // Same drain as in onResume, but it runs on the calling thread without the activity
            // lock; reads repeat until one returns 0 or -1.
            rxc = Main.usbcon.bulkTransfer(Main.usbep_in,rxd,256,100);
            try { Thread.sleep(100); } catch (InterruptedException e) { }
        } while (rxc != 0 && rxc != -1);

        // A new Timer and Handler are created on every call.
        MeasureTimer = new Timer();
        // The Handler binds to the calling thread's looper, which is the UI thread's at every call
        // site in this class.
        MeasureHandler = new Handler();
        // The first tick runs at once, and each later one is timed 300 ms from the start of the
        // one before. Ticks of one Timer run one at a time on its own thread, so a tick held up by
        // the lock delays the following ones instead of overlapping them.
        MeasureTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Waits here while an onResume load or a save holds the lock, so an MMM exchange
                // never interleaves with theirs.
                synchronized(Calibration.this) {
                    Log.i(TAG, "MEASURE CYCLE");
                    // When the exchange is skipped, com_result keeps the previous result, and the
                    // update below redraws from the msr already held.
                    if (Main.usbcon != null && cali_flag) {
                        // 測定データの送受信
                        com_result = txCommand("MMM",42);
                    }

                    // Drops an update the UI thread has not yet run. On the first tick
                    // MeasureRunnable is null, and any exception is swallowed.
                    try { MeasureHandler.removeCallbacks(MeasureRunnable); } catch (Exception e) { }
                    MeasureHandler.post(MeasureRunnable = new Runnable() {
                        public void run() {
                            // A failed exchange leaves the screen and the controls as they were.
                            if (com_result) {
                                // コントロールの有効化
                                enableControl();

                                // Raw words for the four ranges, big-endian and signed like the
                                // block's values: msr[3] 0x0F with msr[4] 0xA0 gives 4000.
                                ad[0] = ((msr[3] << 8) | (msr[4]  & 0xFF));
                                ad[1] = ((msr[5] << 8) | (msr[6]  & 0xFF));
                                ad[2] = ((msr[7] << 8) | (msr[8]  & 0xFF));
                                ad[3] = ((msr[9] << 8) | (msr[10] & 0xFF));

                                // Five groups of six bytes from offset 11. Group n holds shift,
                                // zero point and span at 11+6n, 13+6n and 15+6n, so n = 4 reads
                                // bytes 35 to 40, inside the 42-byte reply. The values go to
                                // Main's static arrays.
                                for (int n = 0; n < 5; n++) {
                                    Main.cali_shift[n] = ((msr[n*6 + 11] << 8) | (msr[n*6 + 12] & 0xFF));
                                    Main.cali_null[n] = ((msr[n*6 + 13] << 8) | (msr[n*6 + 14] & 0xFF));
                                    Main.cali_span[n] = ((msr[n*6 + 15] << 8) | (msr[n*6 + 16] & 0xFF));
                                }

                                // L1 ZeroPoint 初期化
                                tv = (TextView) findViewById(R.id.text_measure_null_range1);
                                // Every measurement cell is blanked first, so after this pass only
                                // the cells of the current range and the overall pair show
                                // anything.
                                tv.setText("");

                                // L1 Span 初期化
                                tv = (TextView) findViewById(R.id.text_measure_span_range1);
                                tv.setText("");

                                // L2 ZeroPoint 初期化
                                tv = (TextView) findViewById(R.id.text_measure_null_range2);
                                tv.setText("");

                                // L2 Span 初期化
                                tv = (TextView) findViewById(R.id.text_measure_span_range2);
                                tv.setText("");

                                // L3 ZeroPoint 初期化
                                tv = (TextView) findViewById(R.id.text_measure_null_range3);
                                tv.setText("");

                                // L3 Span 初期化
                                tv = (TextView) findViewById(R.id.text_measure_span_range3);
                                tv.setText("");

                                // L4 ZeroPoint 初期化
                                tv = (TextView) findViewById(R.id.text_measure_null_range4);
                                tv.setText("");

                                // L4 Span 初期化
                                tv = (TextView) findViewById(R.id.text_measure_span_range4);
                                tv.setText("");

                                // ZeroPoint 初期化
                                tv = (TextView) findViewById(R.id.text_measure_null_entire);
                                tv.setText("");

                                // Span 初期化
                                tv = (TextView) findViewById(R.id.text_measure_span_entire);
                                tv.setText("");

                                // [ERR] 未接続判定
                                if ((ad[0] == 0x0000 && ad[1] == 0x0000 && ad[2] == 0x0000 && ad[3] == 0x0000) ||
                                    (ad[0] == 0x1000 && ad[1] == 0x1000 && ad[2] == 0x1000 && ad[3] == 0x1000)) {
                                    // L1 ZeroPoint
                                    tv = (TextView) findViewById(R.id.text_measure_null_range1);
                                    // Reached when all four words are 0x0000 or all are 0x1000
                                    // (4096): {4096, 4096, 4096, 4096} lands here, but {4096,
                                    // 4096, 4096, 0} does not. Every cell shows E.
                                    tv.setText("E");

                                    // L1 Span
                                    tv = (TextView) findViewById(R.id.text_measure_span_range1);
                                    tv.setText("E");

                                    // L2 ZeroPoint
                                    tv = (TextView) findViewById(R.id.text_measure_null_range2);
                                    tv.setText("E");

                                    // L2 Span
                                    tv = (TextView) findViewById(R.id.text_measure_span_range2);
                                    tv.setText("E");

                                    // L3 ZeroPoint
                                    tv = (TextView) findViewById(R.id.text_measure_null_range3);
                                    tv.setText("E");

                                    // L3 Span
                                    tv = (TextView) findViewById(R.id.text_measure_span_range3);
                                    tv.setText("E");

                                    // L4 ZeroPoint
                                    tv = (TextView) findViewById(R.id.text_measure_null_range4);
                                    tv.setText("E");

                                    // L4 Span
                                    tv = (TextView) findViewById(R.id.text_measure_span_range4);
                                    tv.setText("E");

                                    // ZeroPoint
                                    tv = (TextView) findViewById(R.id.text_measure_null_entire);
                                    tv.setText("E");

                                    // Span
                                    tv = (TextView) findViewById(R.id.text_measure_span_entire);
                                    tv.setText("E");
                                    // Skips the range choice and the temperature; the controls
                                    // stay enabled from enableControl above.
                                    return;
                                }

                                // 温度計測
                                range = Main.getRange(ad);
                                // range indexes ad and selects the rows below, which handle only 0
                                // to 3.
                                temp = Main.culTemp(range, ad[range]);
                                // A NaN from culTemp shows E in every cell, as in the no-sensor
                                // case.
                                if (Double.isNaN(temp)) {
                                    // L1 ZeroPoint
                                    tv = (TextView) findViewById(R.id.text_measure_null_range1);
                                    tv.setText("E");

                                    // L1 Span
                                    tv = (TextView) findViewById(R.id.text_measure_span_range1);
                                    tv.setText("E");

                                    // L2 ZeroPoint
                                    tv = (TextView) findViewById(R.id.text_measure_null_range2);
                                    tv.setText("E");

                                    // L2 Span
                                    tv = (TextView) findViewById(R.id.text_measure_span_range2);
                                    tv.setText("E");

                                    // L3 ZeroPoint
                                    tv = (TextView) findViewById(R.id.text_measure_null_range3);
                                    tv.setText("E");

                                    // L3 Span
                                    tv = (TextView) findViewById(R.id.text_measure_span_range3);
                                    tv.setText("E");

                                    // L4 ZeroPoint
                                    tv = (TextView) findViewById(R.id.text_measure_null_range4);
                                    tv.setText("E");

                                    // L4 Span
                                    tv = (TextView) findViewById(R.id.text_measure_span_range4);
                                    tv.setText("E");

                                    // ZeroPoint
                                    tv = (TextView) findViewById(R.id.text_measure_null_entire);
                                    tv.setText("E");

                                    // Span
                                    tv = (TextView) findViewById(R.id.text_measure_span_entire);
                                    tv.setText("E");
                                    return;
                                } else {
                                    // 小数点以下2桁に四捨五入
                                    bd = new BigDecimal(temp);
                                    // Rounds half up to two decimals from the exact value of the
                                    // double: 25.125 is exact in binary and shows as 25.13, and
                                    // -5.5 shows as -5.50.
                                    bdTo = bd.setScale(2, BigDecimal.ROUND_HALF_UP);

                                    // The limits use the unrounded value: above 250 shows H, below
                                    // -40 shows L, and exactly 250 or -40 shows a number. 250.004
                                    // shows H even though it would round to 250.00.
                                    if (temp > 250) {
                                        // For a range outside 0 to 3 no branch runs, and tv still
                                        // refers to the overall span cell blanked above.
                                        if (range == 0) {
                                            // L1 ZeroPoint
                                            tv = (TextView)findViewById(R.id.text_measure_null_range1);
                                        } else if (range == 1) {
                                            // L2 ZeroPoint
                                            tv = (TextView)findViewById(R.id.text_measure_null_range2);
                                        } else if (range == 2) {
                                            // L3 ZeroPoint
                                            tv = (TextView)findViewById(R.id.text_measure_null_range3);
                                        } else if (range == 3) {
                                            // L4 ZeroPoint
                                            tv = (TextView)findViewById(R.id.text_measure_null_range4);
                                        }
                                        tv.setText("H");

                                        // ZeroPoint
                                        tv = (TextView)findViewById(R.id.text_measure_null_entire);
                                        // The overall zero-point cell mirrors the range's own.
                                        tv.setText("H");

                                        if (range == 0) {
                                            // L1 Span
                                            tv = (TextView)findViewById(R.id.text_measure_span_range1);
                                        } else if (range == 1) {
                                            // L2 Span
                                            tv = (TextView)findViewById(R.id.text_measure_span_range2);
                                        } else if (range == 2) {
                                            // L3 Span
                                            tv = (TextView)findViewById(R.id.text_measure_span_range3);
                                        } else if (range == 3) {
                                            // L4 Span
                                            tv = (TextView)findViewById(R.id.text_measure_span_range4);
                                        }
                                        tv.setText("H");

                                        // Span
                                        tv = (TextView)findViewById(R.id.text_measure_span_entire);
                                        tv.setText("H");
                                    } else if (temp < -40) {
                                        // Below -40 the same four cells show L instead.
                                        if (range == 0) {
                                            // L1 ZeroPoint
                                            tv = (TextView)findViewById(R.id.text_measure_null_range1);
                                        } else if (range == 1) {
                                            // L2 ZeroPoint
                                            tv = (TextView)findViewById(R.id.text_measure_null_range2);
                                        } else if (range == 2) {
                                            // L3 ZeroPoint
                                            tv = (TextView)findViewById(R.id.text_measure_null_range3);
                                        } else if (range == 3) {
                                            // L4 ZeroPoint
                                            tv = (TextView)findViewById(R.id.text_measure_null_range4);
                                        }
                                        tv.setText("L");

                                        // ZeroPoint
                                        tv = (TextView)findViewById(R.id.text_measure_null_entire);
                                        tv.setText("L");

                                        if (range == 0) {
                                            // L1 Span
                                            tv = (TextView)findViewById(R.id.text_measure_span_range1);
                                        } else if (range == 1) {
                                            // L2 Span
                                            tv = (TextView)findViewById(R.id.text_measure_span_range2);
                                        } else if (range == 2) {
                                            // L3 Span
                                            tv = (TextView)findViewById(R.id.text_measure_span_range3);
                                        } else if (range == 3) {
                                            // L4 Span
                                            tv = (TextView)findViewById(R.id.text_measure_span_range4);
                                        }
                                        tv.setText("L");

                                        // Span
                                        tv = (TextView)findViewById(R.id.text_measure_span_entire);
                                        tv.setText("L");
                                    } else {
                                        // In range, the value goes to the active range's two cells
                                        // and to the overall two; the other ranges' cells stay
                                        // blank.
                                        if (range == 0) {
                                            // L1 ZeroPoint
                                            tv = (TextView)findViewById(R.id.text_measure_null_range1);
                                            tv.setText(bdTo +"\u00B0C");

                                            // ZeroPoint
                                            tv = (TextView)findViewById(R.id.text_measure_null_entire);
                                            tv.setText(bdTo +"\u00B0C");

                                            // L1 Span
                                            tv = (TextView)findViewById(R.id.text_measure_span_range1);
                                            tv.setText(bdTo +"\u00B0C");

                                            // Span
                                            tv = (TextView)findViewById(R.id.text_measure_span_entire);
                                            tv.setText(bdTo +"\u00B0C");

                                            // L1 ZeroPoint
                                            et = (EditText)findViewById(R.id.text_calibration_null_range1);
                                            et.setEnabled(true);

                                            // L1 Span
                                            et = (EditText)findViewById(R.id.text_calibration_span_range1);
                                            et.setEnabled(true);

                                            // ZeroPoint
                                            et = (EditText)findViewById(R.id.text_calibration_null_entire);
                                            et.setEnabled(true);

                                            // Span
                                            et = (EditText)findViewById(R.id.text_calibration_span_entire);
                                            et.setEnabled(true);
                                        } else if (range == 1) {
                                            // L2 ZeroPoint
                                            tv = (TextView)findViewById(R.id.text_measure_null_range2);
                                            // Range 1 uses the L2 cells and fields; ranges 2 and 3
                                            // follow with L3 and L4.
                                            tv.setText(bdTo +"\u00B0C");

                                            // ZeroPoint
                                            tv = (TextView)findViewById(R.id.text_measure_null_entire);
                                            tv.setText(bdTo +"\u00B0C");

                                            // L2 Span
                                            tv = (TextView)findViewById(R.id.text_measure_span_range2);
                                            tv.setText(bdTo +"\u00B0C");

                                            // Span
                                            tv = (TextView)findViewById(R.id.text_measure_span_entire);
                                            tv.setText(bdTo +"\u00B0C");

                                            // L2 ZeroPoint
                                            et = (EditText)findViewById(R.id.text_calibration_null_range2);
                                            et.setEnabled(true);

                                            // L2 Span
                                            et = (EditText)findViewById(R.id.text_calibration_span_range2);
                                            et.setEnabled(true);

                                            // ZeroPoint
                                            et = (EditText)findViewById(R.id.text_calibration_null_entire);
                                            et.setEnabled(true);

                                            // Span
                                            et = (EditText)findViewById(R.id.text_calibration_span_entire);
                                            et.setEnabled(true);
                                        } else if (range == 2) {
                                            // L3 ZeroPoint
                                            tv = (TextView)findViewById(R.id.text_measure_null_range3);
                                            tv.setText(bdTo +"\u00B0C");

                                            // ZeroPoint
                                            tv = (TextView)findViewById(R.id.text_measure_null_entire);
                                            tv.setText(bdTo +"\u00B0C");

                                            // L3 Span
                                            tv = (TextView)findViewById(R.id.text_measure_span_range3);
                                            tv.setText(bdTo +"\u00B0C");

                                            // Span
                                            tv = (TextView)findViewById(R.id.text_measure_span_entire);
                                            tv.setText(bdTo +"\u00B0C");

                                            // L3 ZeroPoint
                                            et = (EditText)findViewById(R.id.text_calibration_null_range3);
                                            et.setEnabled(true);

                                            // L3 Span
                                            et = (EditText)findViewById(R.id.text_calibration_span_range3);
                                            et.setEnabled(true);

                                            // ZeroPoint
                                            et = (EditText)findViewById(R.id.text_calibration_null_entire);
                                            et.setEnabled(true);

                                            // Span
                                            et = (EditText)findViewById(R.id.text_calibration_span_entire);
                                            et.setEnabled(true);
                                        } else if (range == 3) {
                                            // L4 ZeroPoint
                                            tv = (TextView)findViewById(R.id.text_measure_null_range4);
                                            tv.setText(bdTo +"\u00B0C");

                                            // ZeroPoint
                                            tv = (TextView)findViewById(R.id.text_measure_null_entire);
                                            tv.setText(bdTo +"\u00B0C");

                                            // L4 Span
                                            tv = (TextView)findViewById(R.id.text_measure_span_range4);
                                            tv.setText(bdTo +"\u00B0C");

                                            // Span
                                            tv = (TextView)findViewById(R.id.text_measure_span_entire);
                                            tv.setText(bdTo +"\u00B0C");

                                            // L4 ZeroPoint
                                            et = (EditText)findViewById(R.id.text_calibration_null_range4);
                                            et.setEnabled(true);

                                            // L4 Span
                                            et = (EditText)findViewById(R.id.text_calibration_span_range4);
                                            et.setEnabled(true);

                                            // ZeroPoint
                                            et = (EditText)findViewById(R.id.text_calibration_null_entire);
                                            et.setEnabled(true);

                                            // Span
                                            et = (EditText)findViewById(R.id.text_calibration_span_entire);
                                            et.setEnabled(true);
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
            }
        }, 0, 300);
    }

    //*******************************************************************************************************************
    // 測定タイマー解除(clrMeasureTimer)
    //*******************************************************************************************************************
    public void clrMeasureTimer(){
        // Timer.cancel stops ticks that have not started but lets a running tick finish, so one
        // more display update may still be posted. Before the first setMeasureTimer, MeasureTimer
        // is null and the exception is swallowed.
        Log.i(TAG, "CLEAR MEASURE-TIMER");
        try {
            MeasureTimer.cancel();
        } catch (Exception e) { }
    }

    //*******************************************************************************************************************
    // 画面初期化(initCalibrationDisp)
    //*******************************************************************************************************************
    public void initCalibrationDisp() {
        // ステータスバーを非表示
        if (sp.getBoolean("sp_setting_display_fullscreen",false)) {
            // The display settings are reapplied on every resume and after each accepted field
            // entry, so changed settings show on return.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Resources取得
        res = getResources();

        // 背景色変更
        ll = (LinearLayout) findViewById(R.id.layout_calibration);
        // The gray and white settings swap both the layout colour and the three step images, which
        // keeps them matched.
        if (sp.getBoolean("sp_setting_display_bgcolor",false)) {
            ll.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray2));

            // サブtitle背景色
            iv = (ImageView)findViewById(R.id.subtitle_step1_calibration);
            iv.setImageResource(R.drawable.subtitle_step1_gray);

            iv = (ImageView)findViewById(R.id.subtitle_step2_calibration);
            iv.setImageResource(R.drawable.subtitle_step2_gray);

            iv = (ImageView)findViewById(R.id.subtitle_step3_calibration);
            iv.setImageResource(R.drawable.subtitle_step3_gray);
        } else {
            ll.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));

            // サブtitle背景色
            iv = (ImageView)findViewById(R.id.subtitle_step1_calibration);
            iv.setImageResource(R.drawable.subtitle_step1_white);

            iv = (ImageView)findViewById(R.id.subtitle_step2_calibration);
            iv.setImageResource(R.drawable.subtitle_step2_white);

            iv = (ImageView)findViewById(R.id.subtitle_step3_calibration);
            iv.setImageResource(R.drawable.subtitle_step3_white);
        }

        // スクリーンOFF設定
        if (sp.getBoolean("sp_setting_display_alwayson",true)) {
            // On by default; onPause clears it again.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // ソフトキーボードを非表示にする
        imm.hideSoftInputFromWindow(ivv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // The title image takes focus, so no edit field keeps focus or the keyboard after this
        // runs.
        ivv.requestFocus();

        // USB未接続時はコントロールを無効化
        if (Main.usbcon == null) {
            // With no connection, all ten fields are disabled and unfocusable and the button is
            // greyed; they reopen only through enableControl.
            Main.setToast(getString(R.string.usb_pleaseconnect), this, true);

            // L1 ZeroPoint
            tv = (EditText)findViewById(R.id.text_calibration_null_range1);
            // tv is a TextView field holding the EditText here; disabling through it works because
            // EditText is a TextView.
            tv.setEnabled(false);
            tv.setFocusable(false);

            // L1 Span
            tv = (EditText)findViewById(R.id.text_calibration_span_range1);
            tv.setEnabled(false);
            tv.setFocusable(false);

            // L2 ZeroPoint
            tv = (EditText)findViewById(R.id.text_calibration_null_range2);
            tv.setEnabled(false);
            tv.setFocusable(false);

            // L2 Span
            tv = (EditText)findViewById(R.id.text_calibration_span_range2);
            tv.setEnabled(false);
            tv.setFocusable(false);

            // L3 ZeroPoint
            tv = (EditText)findViewById(R.id.text_calibration_null_range3);
            tv.setEnabled(false);
            tv.setFocusable(false);

            // L3 Span
            tv = (EditText)findViewById(R.id.text_calibration_span_range3);
            tv.setEnabled(false);
            tv.setFocusable(false);

            // L4 ZeroPoint
            tv = (EditText) findViewById(R.id.text_calibration_null_range4);
            tv.setEnabled(false);
            tv.setFocusable(false);

            // L4 Span
            tv = (EditText) findViewById(R.id.text_calibration_span_range4);
            tv.setEnabled(false);
            tv.setFocusable(false);

            // ZeroPoint
            tv = (EditText) findViewById(R.id.text_calibration_null_entire);
            tv.setEnabled(false);
            tv.setFocusable(false);

            // Span
            tv = (EditText) findViewById(R.id.text_calibration_span_entire);
            tv.setEnabled(false);
            tv.setFocusable(false);

            // 測定ボタン背景をグレーアウト
            ll = (LinearLayout)findViewById(R.id.layout_calibration_calibration);
            // Only the background changes here; click_calibration_calibration refuses the press
            // through its own connection check.
            ll.setBackgroundResource(R.drawable.button_disable);
        }

        // 言語設定
        setLanguage();
    }

    //*******************************************************************************************************************
    // 言語設定(setLanguage)
    //*******************************************************************************************************************
    public void setLanguage() {
        // Any default locale other than Locale.JAPAN, which is Japanese with country JP, forces
        // the language setting off and stores that. Japanese without a country does not equal it,
        // so it is forced off too.
        if (!Locale.JAPAN.equals(locale)) {
            // apply writes to disk later but updates the in-memory value at once, so the read
            // below sees false.
            sp.edit().putBoolean("sp_setting_display_language",false).apply();
        }

        // ヘルプ
        if (sp.getBoolean("sp_setting_display_language",false)) {
            // This method switches the language of the help label only.
            tv = (TextView) findViewById(R.id.text_calibration_help);
            tv.setText(getString(R.string.jpn_help));
        } else {
            tv = (TextView) findViewById(R.id.text_calibration_help);
            tv.setText(getString(R.string.eng_help));
        }
    }

    //*******************************************************************************************************************
    // コントロール有効化(enableControl)
    //*******************************************************************************************************************
    public void enableControl() {
        // Each pass picks one range's zero-point field and then its span field, with n = 4 as the
        // overall pair. n never leaves 0..4, so tv is always assigned.
        for (int n = 0; n < 5; n++) {
            // ZeroPoint
            if (n == 0) {
                tv = (EditText) findViewById(R.id.text_calibration_null_range1);
            } else if (n == 1) {
                tv = (EditText) findViewById(R.id.text_calibration_null_range2);
            } else if (n == 2) {
                tv = (EditText) findViewById(R.id.text_calibration_null_range3);
            } else if (n == 3) {
                tv = (EditText) findViewById(R.id.text_calibration_null_range4);
            } else if (n == 4) {
                tv = (EditText) findViewById(R.id.text_calibration_null_entire);
            }
            tv.setEnabled(true);
            // Needed because setFocusable(false) in disableControl and initCalibrationDisp also
            // clears focusability in touch mode, which setFocusable(true) does not bring back.
            tv.setFocusableInTouchMode(true);
            tv.setFocusable(true);

            // Span
            if (n == 0) {
                tv = (EditText) findViewById(R.id.text_calibration_span_range1);
            } else if (n == 1) {
                tv = (EditText) findViewById(R.id.text_calibration_span_range2);
            } else if (n == 2) {
                tv = (EditText) findViewById(R.id.text_calibration_span_range3);
            } else if (n == 3) {
                tv = (EditText) findViewById(R.id.text_calibration_span_range4);
            } else if (n == 4) {
                tv = (EditText) findViewById(R.id.text_calibration_span_entire);
            }
            tv.setEnabled(true);
            tv.setFocusableInTouchMode(true);
            tv.setFocusable(true);
        }

        // 校正ボタン背景色変更
        ll = (LinearLayout)findViewById(R.id.layout_calibration_calibration);
        ll.setBackgroundResource(R.drawable.button_orange);
        ll.setClickable(true);
        // Cleared last; from here a calibrate press is accepted again.
        caliexe_flag = false;
    }

    //*******************************************************************************************************************
    // コントロール無効化(disableControl)
    //*******************************************************************************************************************
    public void disableControl() {
        // Set before anything else, so the guard in click_calibration_calibration holds for the
        // whole save.
        caliexe_flag = true;
        for (int n = 0; n < 5; n++) {
            // ZeroPoint
            if (n == 0) {
                tv = (EditText) findViewById(R.id.text_calibration_null_range1);
            } else if (n == 1) {
                tv = (EditText) findViewById(R.id.text_calibration_null_range2);
            } else if (n == 2) {
                tv = (EditText) findViewById(R.id.text_calibration_null_range3);
            } else if (n == 3) {
                tv = (EditText) findViewById(R.id.text_calibration_null_range4);
            } else if (n == 4) {
                tv = (EditText) findViewById(R.id.text_calibration_null_entire);
            }
            tv.setEnabled(false);
            tv.setFocusable(false);

            // Span
            if (n == 0) {
                tv = (EditText) findViewById(R.id.text_calibration_span_range1);
            } else if (n == 1) {
                tv = (EditText) findViewById(R.id.text_calibration_span_range2);
            } else if (n == 2) {
                tv = (EditText) findViewById(R.id.text_calibration_span_range3);
            } else if (n == 3) {
                tv = (EditText) findViewById(R.id.text_calibration_span_range4);
            } else if (n == 4) {
                tv = (EditText) findViewById(R.id.text_calibration_span_entire);
            }
            tv.setEnabled(false);
            tv.setFocusable(false);
        }

        // 校正ボタン背景色変更
        ll = (LinearLayout)findViewById(R.id.layout_calibration_calibration);
        ll.setBackgroundResource(R.drawable.button_disable);
        // Made unclickable as well as greyed, unlike initCalibrationDisp, which changes only the
        // background.
        ll.setClickable(false);
    }

    //*******************************************************************************************************************
    // 設定入力(setCalibrationInputListner)
    //*******************************************************************************************************************
    public void setCalibrationInputListner(){
        // ZeroPoint(L1)
        et = (EditText)findViewById(R.id.text_calibration_null_range1);
        // On Done, text that is empty, not an integer or outside -32767..32767 gets a toast, is
        // replaced by the L1 zero point decoded from dfg[146..147], and the action is consumed.
        // Accepted text, or any other action, refreshes the display and returns false. "40000" and
        // "-32768" are rejected, while "-100" is kept; until a DFG reply arrives, a rejected entry
        // shows 0.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Whitespace-only text is not empty here; it fails to parse below and is
                    // restored there.
                    if (v.getText().toString().equals("")){
                        Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                        v.setText(String.valueOf((dfg[146] << 8) | (dfg[147] & 0xFF)));
                        return true;
                    } else {
                        try {
                            // Text too long for an int, such as 99999999999, throws and is caught
                            // below like any other non-number.
                            if (-32767 > Integer.parseInt(v.getText().toString()) || 32767 < Integer.parseInt(v.getText().toString())) {
                                Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                                v.setText(String.valueOf((dfg[146] << 8) | (dfg[147] & 0xFF)));
                                return true;
                            }
                        } catch (Exception e) {
                            Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                            v.setText(String.valueOf((dfg[146] << 8) | (dfg[147] & 0xFF)));
                            return true;
                        }
                    }
                }
                // 画面の更新
                initCalibrationDisp();
                // Returning false leaves the action to the editor's default handling as well.
                return false;
            }

        });

        // Span(L1)
        et = (EditText)findViewById(R.id.text_calibration_span_range1);
        // Same checks for the L1 span, restoring from dfg[148..149], the bytes the save writes
        // this field into.
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (v.getText().toString().equals("")){
                        Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                        v.setText(String.valueOf((dfg[148] << 8) | (dfg[149] & 0xFF)));
                        return true;
                    } else {
                        try {
                            if (-32767 > Integer.parseInt(v.getText().toString()) || 32767 < Integer.parseInt(v.getText().toString())) {
                                Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                                v.setText(String.valueOf((dfg[148] << 8) | (dfg[149] & 0xFF)));
                                return true;
                            }
                        } catch (Exception e) {
                            Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                            v.setText(String.valueOf((dfg[148] << 8) | (dfg[149] & 0xFF)));
                            return true;
                        }
                    }
                }
                // 画面の更新
                initCalibrationDisp();
                return false;
            }

        });

        // ZeroPoint(L2)
        et = (EditText)findViewById(R.id.text_calibration_null_range2);
        // Same checks for the L2 zero point, restoring from dfg[162..163].
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (v.getText().toString().equals("")){
                        Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                        v.setText(String.valueOf((dfg[162] << 8) | (dfg[163] & 0xFF)));
                        return true;
                    } else {
                        try {
                            if (-32767 > Integer.parseInt(v.getText().toString()) || 32767 < Integer.parseInt(v.getText().toString())) {
                                Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                                v.setText(String.valueOf((dfg[162] << 8) | (dfg[163] & 0xFF)));
                                return true;
                            }
                        } catch (Exception e) {
                            Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                            v.setText(String.valueOf((dfg[162] << 8) | (dfg[163] & 0xFF)));
                            return true;
                        }
                    }
                }
                // 画面の更新
                initCalibrationDisp();
                return false;
            }

        });

        // Span(L2)
        et = (EditText)findViewById(R.id.text_calibration_span_range2);
        // Same checks for the L2 span, restoring from dfg[164..165].
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (v.getText().toString().equals("")){
                        Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                        v.setText(String.valueOf((dfg[164] << 8) | (dfg[165] & 0xFF)));
                        return true;
                    } else {
                        try {
                            if (-32767 > Integer.parseInt(v.getText().toString()) || 32767 < Integer.parseInt(v.getText().toString())) {
                                Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                                v.setText(String.valueOf((dfg[164] << 8) | (dfg[165] & 0xFF)));
                                return true;
                            }
                        } catch (Exception e) {
                            Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                            v.setText(String.valueOf((dfg[164] << 8) | (dfg[165] & 0xFF)));
                            return true;
                        }
                    }
                }
                // 画面の更新
                initCalibrationDisp();
                return false;
            }

        });

        // ZeroPoint(L3)
        et = (EditText)findViewById(R.id.text_calibration_null_range3);
        // Same checks for the L3 zero point, restoring from dfg[178..179].
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (v.getText().toString().equals("")){
                        Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                        v.setText(String.valueOf((dfg[178] << 8) | (dfg[179] & 0xFF)));
                        return true;
                    } else {
                        try {
                            if (-32767 > Integer.parseInt(v.getText().toString()) || 32767 < Integer.parseInt(v.getText().toString())) {
                                Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                                v.setText(String.valueOf((dfg[178] << 8) | (dfg[179] & 0xFF)));
                                return true;
                            }
                        } catch (Exception e) {
                            Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                            v.setText(String.valueOf((dfg[178] << 8) | (dfg[179] & 0xFF)));
                            return true;
                        }
                    }
                }
                // 画面の更新
                initCalibrationDisp();
                return false;
            }

        });

        // Span(L3)
        et = (EditText)findViewById(R.id.text_calibration_span_range3);
        // Same checks for the L3 span, restoring from dfg[180..181].
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (v.getText().toString().equals("")){
                        Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                        v.setText(String.valueOf((dfg[180] << 8) | (dfg[181] & 0xFF)));
                        return true;
                    } else {
                        try {
                            if (-32767 > Integer.parseInt(v.getText().toString()) || 32767 < Integer.parseInt(v.getText().toString())) {
                                Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                                v.setText(String.valueOf((dfg[180] << 8) | (dfg[181] & 0xFF)));
                                return true;
                            }
                        } catch (Exception e) {
                            Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                            v.setText(String.valueOf((dfg[180] << 8) | (dfg[181] & 0xFF)));
                            return true;
                        }
                    }
                }
                // 画面の更新
                initCalibrationDisp();
                return false;
            }

        });

        // ZeroPoint(L4)
        et = (EditText)findViewById(R.id.text_calibration_null_range4);
        // Same checks for the L4 zero point, restoring from dfg[194..195].
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (v.getText().toString().equals("")){
                        Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                        v.setText(String.valueOf((dfg[194] << 8) | (dfg[195] & 0xFF)));
                        return true;
                    } else {
                        try {
                            if (-32767 > Integer.parseInt(v.getText().toString()) || 32767 < Integer.parseInt(v.getText().toString())) {
                                Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                                v.setText(String.valueOf((dfg[194] << 8) | (dfg[195] & 0xFF)));
                                return true;
                            }
                        } catch (Exception e) {
                            Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                            v.setText(String.valueOf((dfg[194] << 8) | (dfg[195] & 0xFF)));
                            return true;
                        }
                    }
                }
                // 画面の更新
                initCalibrationDisp();
                return false;
            }

        });

        // Span(L4)
        et = (EditText)findViewById(R.id.text_calibration_span_range4);
        // Same checks for the L4 span, restoring from dfg[196..197].
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (v.getText().toString().equals("")){
                        Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                        v.setText(String.valueOf((dfg[196] << 8) | (dfg[197] & 0xFF)));
                        return true;
                    } else {
                        try {
                            if (-32767 > Integer.parseInt(v.getText().toString()) || 32767 < Integer.parseInt(v.getText().toString())) {
                                Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                                v.setText(String.valueOf((dfg[196] << 8) | (dfg[197] & 0xFF)));
                                return true;
                            }
                        } catch (Exception e) {
                            Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                            v.setText(String.valueOf((dfg[196] << 8) | (dfg[197] & 0xFF)));
                            return true;
                        }
                    }
                }
                // 画面の更新
                initCalibrationDisp();
                return false;
            }

        });

        // ZeroPoint
        et = (EditText) findViewById(R.id.text_calibration_null_entire);
        // Same checks for the overall zero point, restoring from dfg[210..211].
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (v.getText().toString().equals("")){
                        Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                        v.setText(String.valueOf((dfg[210] << 8) | (dfg[211] & 0xFF)));
                        return true;
                    } else {
                        try {
                            if (-32767 > Integer.parseInt(v.getText().toString()) || 32767 < Integer.parseInt(v.getText().toString())) {
                                Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                                v.setText(String.valueOf((dfg[210] << 8) | (dfg[211] & 0xFF)));
                                return true;
                            }
                        } catch (Exception e) {
                            Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                            v.setText(String.valueOf((dfg[210] << 8) | (dfg[211] & 0xFF)));
                            return true;
                        }
                    }
                }
                // 画面の更新
                initCalibrationDisp();
                return false;
            }

        });

        // Span
        et = (EditText)findViewById(R.id.text_calibration_span_entire);
        // Same checks for the overall span, restoring from dfg[212..213].
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (v.getText().toString().equals("")){
                        Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                        v.setText(String.valueOf((dfg[212] << 8) | (dfg[213] & 0xFF)));
                        return true;
                    } else {
                        try {
                            if (-32767 > Integer.parseInt(v.getText().toString()) || 32767 < Integer.parseInt(v.getText().toString())) {
                                Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                                v.setText(String.valueOf((dfg[212] << 8) | (dfg[213] & 0xFF)));
                                return true;
                            }
                        } catch (Exception e) {
                            Main.setToast(getString(R.string.error_outofrange), getApplicationContext(), true);
                            v.setText(String.valueOf((dfg[212] << 8) | (dfg[213] & 0xFF)));
                            return true;
                        }
                    }
                }
                // 画面の更新
                initCalibrationDisp();
                // Every accepted entry calls initCalibrationDisp, so during the calibrate button's
                // Done pass each valid field reapplies the display settings once.
                return false;
            }

        });
    }
}
