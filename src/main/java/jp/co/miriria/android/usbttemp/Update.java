/*
 * Runs a three-step firmware update for a USB thermometer over Main's shared connection: it reads
 * the device's version, lets the user pick a hex file from external storage, then sends that file
 * to the device one byte at a time in boot mode. update_state gates the steps: 0 allows the
 * version query, 1 the file pick and 2 the update, while 3 marks a running transfer and blocks the
 * back key and help. USB exchanges run on worker threads that share the tx and rx buffers and
 * counters, and every view change is posted through handlers to the UI thread. setFupToast shows
 * each message and, by matching its text, switches the screen to the success or abort layout. A
 * detach broadcast closes the screen at any point.
 */
package jp.co.miriria.android.usbttemp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.usb.UsbManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Updateアクティビティ内部クラス定義
 *
 */
public class Update extends Activity implements FileListDialog.onFileListDialogListener {
	/*** Debug Console ***/
	private static String TAG = "Firmupdate";

	/*** Thread Definition ***/
	Handler handler = new Handler();

	/*** Dialog ***/
	private static final int DIALOG_UPDATE = 0;

	/*** Global Variable ***/
	SharedPreferences sp;
	Locale locale;
	Intent intent;
	/**
	 * Step reached: 0 start, 1 version read, 2 valid file chosen, 3 transfer running; each button
	 * compares against this before acting.
	 */
	int update_state = 0;
	/**
	 * Raw version byte from the device; it is displayed divided by ten, so 23 shows as "v2.3", and
	 * compared with the two digits in the file name.
	 */
	int current_ver = 0x00;
	int retry_cnt = 1;
	/**
	 * Single-byte sends use only index 0; txCommand replaces this array with the command's bytes.
	 */
	byte[] usbtx_buffer = new byte[3];
	/**
	 * Every read lands at index 0, where the version, ack and checksum replies are taken from.
	 */
	byte[] usbrx_buffer = new byte[256];
	/**
	 * Image of device flash indexed directly by hex record offsets; only the first 0x7000 bytes
	 * are cleared and sent.
	 */
	byte[] flash_buffer = new byte[0x8000];
	/**
	 * Byte counts of the last bulkTransfer on each direction, -1 on failure.
	 */
	int txc = -1;
	int rxc = -1;
	File updatefile;
	/**
	 * The reader chain is held in fields so the exception path in update() can close br.
	 */
	BufferedReader br;
	FileInputStream fis;
	InputStreamReader isr;
	String line;

	/*** View ***/
	Resources res;
	TextView tv;
	ImageView iv;
	ProgressBar progressbar;
	LinearLayout ll;

	/**
	 * USB Detach受信
	 */
	public final BroadcastReceiver usbrcv = new BroadcastReceiver() {
		// No state check is made, so a detach closes the screen even while a transfer runs.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				Main.setToast(getString(R.string.fup_abort_usbdetach), getApplicationContext(), false);
				finish();
			}
		}
	};

	@Override
	/**
	 * onCreate
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		Log.d(TAG, "onCreate()");

		/** SharedPreference */
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		locale = Locale.getDefault();

		/***** UsbManager *****/
		// Register UsbReceiver in order to catch DETACHED event
		registerReceiver(usbrcv, new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED));
	}

	@Override
	/**
	 * onResume
	 */
	public void onResume() {
		// Runs on every resume, so the display preferences and the step-1 button are applied again
		// after returning from help.
		super.onResume();
		Log.d(TAG, "onResume()");

		// initialize
		initUpdateDisp();
	}

	@Override
	/**
	 * onPause
	 */
	protected void onPause() {
		// Releases the keep-screen-on flag that initUpdateDisp adds on each resume.
		super.onPause();
		Log.d(TAG, "onPause()");

		/** 画面を常に点灯させない解除 */
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	/**
	 * onStop
	 */
	protected void onStop() {
		super.onStop();
		Log.d(TAG, "onStop()");
	}

	@Override
	/**
	 * onDestroy
	 */
	protected void onDestroy() {
		// Releases the receiver registered in onCreate, keeping the pair balanced per instance.
		super.onDestroy();
		Log.d(TAG, "onDestroy()");

		/***** UsbManager *****/
		// Unregister UsbReceiver
		unregisterReceiver(usbrcv);
	}

	@Override
	/**
	 * Keyevent処リスナ
	 * 
	 * @param KeyEvent event
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				if (update_state >= 3) {
					// Updating
					Main.setToast(getString(R.string.fup_running), getApplicationContext(), false);
				} else {
					finish();
				}
				// Returning true consumes the key, so the default back handling never also closes
				// the screen during a transfer.
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/*
	 * ******************** Help ********************
	 */
	public void click_help(View v) {
		Log.d(TAG, "click_help()");
		// Help opens only when no transfer is running.
		if (update_state < 3) {
			intent = new Intent(this, Help.class);
			startActivity(intent);
			Setting.setNotify(this);
		}
	}

	/*
	 * ******************** Update CurrVer ********************
	 */
	public void click_update_currentver(View v) {
		Log.d(TAG, "click_update_currentver()");
		// Needs an open connection and state 0; once a version is read the state becomes 1, so
		// further taps do nothing.
		if (Main.usbcon == null) {
			return;
		}

		if (update_state != 0) {
			return;
		}

		Setting.setNotify(getApplicationContext());

		Thread thread = new Thread(new Runnable() {
			public void run() {
				boolean got = false;
				// The exchange runs on this thread, and only the display is posted. It locks the
				// activity, so that a second tap waits for the first exchange to end.
				synchronized (Update.this) {
					try {
						// 受信バッファクリア
						do {
							// Drains stale input: reads up to 256 bytes with a 100 ms timeout
							// until a read returns 0 or -1, so the VER reply starts at
							// usbrx_buffer[0].
							rxc = Main.usbcon.bulkTransfer(Main.usbep_in, usbrx_buffer, 256, 100);

							// ウエイト
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}

						} while (rxc != 0 && rxc != -1);

						// コマンド送信:ver
						got = txCommand("VER", 1);
					} catch (NullPointerException e) {
						// Main drops the connection when the thermometer is pulled out, and this
						// screen closes.
					}
				}
				// Copied into a final local for the posted runnable.
				final boolean received = got;
				handler.post(new Runnable() {
					public void run() {
						synchronized (this) {
							if (received) {
								// Example: a reply byte of 23 gives current_ver 23 and the label
								// "v2.3".
								current_ver = usbrx_buffer[0];

								// 現在のバージョン表示
								tv = (TextView) findViewById(R.id.text_update_currentver);
								tv.setText("v" + String.format("%.1f", (float) current_ver / 10));

								// Step2:Update Firmware ボタン表示
								ll = (LinearLayout) findViewById(R.id.layout_step1_update);
								// Greys step 1 and highlights step 2; state 1 then enables the
								// file pick.
								ll.setBackgroundResource(R.drawable.button_disable);
								ll = (LinearLayout) findViewById(R.id.layout_step2_update);
								ll.setBackgroundResource(R.drawable.button_water);
								update_state = 1;

							} else {
								// State stays 0, so another tap retries the query.
								Main.setToast(getString(R.string.fup_err_nocommandack), getApplicationContext(), false);
							}
						}
					}
				});
			}
		});
		thread.start();
	}

	/*
	 * ******************** Find Firmware File ********************
	 */
	public void click_update_updatefile(View v) {
		Log.d(TAG, "click_update_updatefile()");
		// Only allowed once the version has been read.
		if (update_state != 1) {
			return;
		}

		FileListDialog dialog = new FileListDialog(this);
		dialog.setOnFileListDialogListener(this);
		dialog.setDirectorySelect(false);
		dialog.setDirectoryOnly(false);
		dialog.setDirectoryMode(true);
		// Browsing starts at the external storage root; the chosen file comes back through
		// onClickFileList.
		dialog.show(Environment.getExternalStorageDirectory().getPath(), R.drawable.setting_update_update);
		Setting.setNotify(this);

		return;
	}

	/**
	 * ダイアログリスナ
	 * 
	 * @param File f
	 */
	@Override
	public void onClickFileList(File f) {
		String filepart1 = "";
		String filever = "";
		String filepart2 = "";

		// Names shorter than 25 characters make substring throw, which is reported as an invalid
		// file.
		updatefile = f;
		String filename = updatefile.getName();
		try {
			// Get filename
			filepart1 = filename.substring(0, 8);
			filever = filename.substring(19, 21);
			filepart2 = filename.substring(22, 25);
		} catch (Exception e) {
			Main.setToast(getString(R.string.fup_err_updatefileinvalid), getApplicationContext(), false);
			return;
		}

		// Get correct firmware filename
		if (filepart1.equals("usbttemp") && filever.matches("[0-9]{2}") && filepart2.equals("hex")) {
			// ファイル名ok
			tv = (TextView) findViewById(R.id.text_update_updatefile);
			tv.setText(filename);

			// 最新ファームかチェック
			if (Integer.parseInt(filever) >= current_ver) {
				// Step3:Update ボタン表示
				ll = (LinearLayout) findViewById(R.id.layout_step2_update);
				ll.setBackgroundResource(R.drawable.button_disable);
				ll = (LinearLayout) findViewById(R.id.layout_step3_update);
				ll.setBackgroundResource(R.drawable.button_purple);
				update_state = 2;
			} else {
				Main.setToast(getString(R.string.fup_err_noupdateneeded), getApplicationContext(), false);
				return;
			}

		} else {
			Main.setToast(getString(R.string.fup_err_updatefileinvalid), getApplicationContext(), false);
			return;
		}

		return;
	}

	/*
	 * ******************** Update Firmware ********************
	 */
	public void click_update_update(View v) {
		Log.d(TAG, "click_update_update()");
		// The update starts only from the caution dialog's OK button.
		if (update_state == 2) {
			Setting.setNotify(this);

			// caution!(download, orientation fix)
			showDialogBox(DIALOG_UPDATE);
		}
	}

	/**
	 * Update画面の回転無効
	 * 
	 * @return true:画面反転している
	 */
	private boolean isScreenReverse() {
		// Reports whether the display is rotated 180 or 270 degrees; the caution dialog uses it to
		// lock the current orientation.
		boolean b = false;
		Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		// getRotationをリフレクションで取得
		Method rotation = null;
		// getRotation is looked up among the methods declared on the display's runtime class; if
		// it is absent or the call fails, the screen counts as not reversed.
		for (Method method : display.getClass().getDeclaredMethods()) {
			if (method.getName().equals("getRotation")) {
				rotation = method;
				break;
			}
		}
		if (rotation == null) {
			return false;
		}

		int value;
		try {
			value = (Integer) rotation.invoke(display, (Object[]) null);
		} catch (Exception e) {
			return false;
		}

		if (value == Surface.ROTATION_180 || value == Surface.ROTATION_270) {
			b = true;
		}

		return b;
	}

	/**
	 * Firmware Update
	 */
	public void update() {
		Log.d(TAG, "update()");

		// ProgressBar表示
		ll = (LinearLayout) findViewById(R.id.layout_progressbar);
		// Makes the progress bar visible and resets the text; each retry passes through here
		// again.
		ll.setVisibility(View.VISIBLE);
		progressbar = (ProgressBar) findViewById(R.id.progressbar_update);
		progressbar.setMax(100);

		tv = (TextView) findViewById(R.id.text_update_update);
		tv.setText("updating...000%");

		// Setting state 3 blocks the back key and the help button until the update ends.
		update_state = 3;

		// Step3:Update ボタン表示
		ll = (LinearLayout) findViewById(R.id.layout_step3_update);
		ll.setBackgroundResource(R.drawable.button_disable);

		// The transfer, from FUP on, runs on this thread, so that the screen stays responsive.
		Thread th = new Thread(new Runnable() {
			public void run() {
				try {
					// Enter Bootmode
					if (!txCommand("FUP", 1)) {
						setFupToast(getString(R.string.fup_abort_nocommandack));
						return;
					}

					// The checksum sums every byte sent, header and data alike, wrapping as a
					// signed byte.
					byte checksum = 0;
					int bufread_size = 16;
					// 0x7000 / 16 = 1792 blocks of 16 bytes.
					int usb_prog_size = (0x8000 - 0x1000) / bufread_size;

					// ClearBuffer
					for (int i = 0; i < (0x8000 - 0x1000); i++) {
						flash_buffer[i] = (byte) 0xFF;
					}

					/* ファイル存在チェック */
					fis = new FileInputStream(updatefile);
					isr = new InputStreamReader(fis, "UTF-8");
					br = new BufferedReader(isr);

					// Lines of three or more characters are read as hex records, ":LLAAAATT"
					// followed by data; only type-0 records with data are stored.
					while ((line = br.readLine()) != null) {
						if (line.length() > 2) {
							/* レコード長 */
							int reclen = Integer.parseInt(line.substring(1, 3), 16) & 0xFF;
							int offset = Integer.parseInt(line.substring(3, 7), 16) & 0xFFFF;
							int rectyp = Integer.parseInt(line.substring(7, 9)) & 0xFF;

							if (rectyp == 0 && reclen != 0) {
								for (int i = 0; i < reclen; i++) {
									// An offset past the buffer or a bad hex digit throws and ends
									// in the exception abort below.
									flash_buffer[offset + i] = (byte) (Integer.parseInt(
											line.substring(9 + 2 * i, 9 + 2 * (i + 1)), 16) & 0xFF);
								}
							}
						}
					}

					br.close();
					isr.close();
					fis.close();

					// retry_cnt picks the message: 1 start, 2 "retry:2/3", and 3 or more aborts
					// before anything is written.
					if (retry_cnt == 1) {
						setFupToast(getString(R.string.fup_start));
					} else if (retry_cnt >= 3) {
						setFupToast(getString(R.string.fup_abort_retryng));
						return;
					} else {
						setFupToast(getString(R.string.fup_retry) + ":" + retry_cnt + "/3");
					}

					setFupProgress(0);

					/* Flash Write */
					for (int i = 0; i < usb_prog_size; i++) {
						// Blocks that are entirely 0xFF are not sent, but progress still advances.
						int offset = i * bufread_size;

						/* 16byte分のデータ有無チェック */
						int cnt = 0;
						for (int j = 0; j < bufread_size; j++) {
							// Compared as a byte, so that blank (0xFF) blocks are skipped.
							if (flash_buffer[offset + j] != (byte) 0xFF) {
								cnt++;
							}
						}

						/* データ未設定時は、転送しない */
						if (cnt == 0) {
							setFupProgress(i * 100 / usb_prog_size);
							continue;
						}

						// Each block goes out as 19 single-byte transfers (length 16, address
						// high, address low, then 16 data bytes), and every byte must be answered
						// with 'A'; for example, offset 0x100 sends 0x10, 0x01, 0x00 first.
						for (int j = 0; j < 3 + bufread_size; j++) {
							if (j == 0) {
								usbtx_buffer[0] = (byte) bufread_size; // FlashWrite単位
							} else if (j == 1) {
								usbtx_buffer[0] = (byte) ((offset >> 8) & 0xFF); // FlashAddress
							} else if (j == 2) {
								usbtx_buffer[0] = (byte) (offset & 0xFF); // FlashAddress
							} else {
								usbtx_buffer[0] = flash_buffer[offset + (j - 3)]; // Sendbuffer
							}

							/* Checksum計算 */
							checksum += usbtx_buffer[0];

							/* USB Write */
							txc = Main.usbcon.bulkTransfer(Main.usbep_out, usbtx_buffer, 1, 100);

							/* USB Read待ち */
							waitReply();

							/* 受信データチェック（"A"(0x41):ACK） */
							if (txc != 1 || rxc != 1 || usbrx_buffer[0] != (byte) 0x41) {
								setFupToast(getString(R.string.fup_abort_nodataack));
								return;
							}
						}

						/* プログレスバー更新 */
						setFupProgress(i * 100 / usb_prog_size);
					}

					// A 0x00 byte ends the data phase; the device then replies with one byte
					// compared with checksum / 2, for example a checksum of 100 expecting 50.
					usbtx_buffer[0] = 0x00;

					/* USB Write */
					txc = Main.usbcon.bulkTransfer(Main.usbep_out, usbtx_buffer, 1, 100);

					/* USB Read待ち */
					waitReply();

					/* 受信データチェック（メモリ読み込み結果） */
					if (rxc == 1 && (byte) (checksum / 2) == usbrx_buffer[0]) {
						setFupProgress(100);
						// Sends 'A' to confirm the match; no reply is read.
						usbtx_buffer[0] = 0x41;

						/* USB Write */
						txc = Main.usbcon.bulkTransfer(Main.usbep_out, usbtx_buffer, 1, 100);
						setFupToast(getString(R.string.fup_successful));

						// The state goes back to 0, so the whole sequence starts again from step
						// 1. After an abort, setFupToast puts it back to 2, so that the update
						// may be tried again and the back key and the help button work.
						update_state = 0;
						// Releases the orientation lock set by the caution dialog.
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

					} else {
						// Sends 0x4E to report the mismatch; the device must acknowledge with 'A'
						// before the retry.
						usbtx_buffer[0] = 0x4E;

						/* USB Write */
						txc = Main.usbcon.bulkTransfer(Main.usbep_out, usbtx_buffer, 1, 100);

						/* USB Read待ち */
						waitReply();

						/* 受信データ判定(0x41=ACKの場合) */
						if (txc != 1 || rxc != 1 || usbrx_buffer[0] != (byte) 0x41) {
							setFupToast(getString(R.string.fup_abort_nodataack));
							return;
						}

						// The count rises only after a checksum mismatch that the device
						// acknowledges. update() then starts again and reports "retry n/3", and
						// once the count reaches 3 the run aborts before writing.
						retry_cnt++;
						// update() is posted to the UI thread because it changes views; it
						// restarts from FUP and reads the file again.
						handler.post(new Runnable() {
							public void run() {
								update();
							}
						});
						return;
					}
				} catch (Exception e) {
					// A file that failed to parse is closed here.
					try {
						// Covers file, parse and USB errors; if br was never opened, the failed
						// close is swallowed.
						br.close();
					} catch (Exception x) {
					}
					setFupToast(getString(R.string.fup_abort_updateexception));
					return;
				}
			}
		});
		th.start();

		return;
	}

	/**
	 * USB Read待ち: one byte into usbrx_buffer, 100 reads at most (about 10 s). rxc is the last
	 * read's count.
	 */
	private void waitReply() {
		// Each read waits up to 100 ms before the 1 ms pause.
		for (int wait = 0; wait < 100; wait++) {
			rxc = Main.usbcon.bulkTransfer(Main.usbep_in, usbrx_buffer, 1, 100);
			if (rxc >= 1) {
				break;
			} else {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * USBコマンド送信
	 * 
	 * @param String command
	 * @return true:コマンド応答正常
	 */
	public boolean txCommand(String command, int res_cnt) {
		int rxc_total = 0;
		int loop_cnt = 0;

		// byte変換
		try {
			// For ASCII commands the byte count equals command.length(), which both the send
			// length and the success check rely on.
			usbtx_buffer = command.getBytes("UTF-8");
		} catch (Exception e) {
		}

		// 送信
		txc = Main.usbcon.bulkTransfer(Main.usbep_out, usbtx_buffer, command.length(), 100);
		rxc_total = 0;

		// データ受信(最大100回)
		while (true) {
			// Each poll writes from index 0, so partial replies overwrite one another; polling
			// stops at exactly res_cnt bytes or after 100 polls.
			rxc = Main.usbcon.bulkTransfer(Main.usbep_in, usbrx_buffer, res_cnt, 100);
			// Received byte counts are added up over the polls. A failed read (-1) adds nothing.
			rxc_total += Math.max(rxc, 0);
			loop_cnt++;
			if (rxc_total == res_cnt || loop_cnt == 100) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}

		// 戻り値
		if (txc == command.length() && rxc_total == res_cnt)
			return true;

		Log.e(TAG, "FIRM-UPDATE ERR(get data fail):txc=" + txc + ",rxc=" + rxc_total);
		return false;
	}

	/*
	 * ******************** Toast ********************
	 */
	Handler toast_handler = new Handler();

	/**
	 * The runnable runs on the UI thread; start and retry messages only show a toast, since only
	 * the strings matched below change the layout.
	 */
	public void setFupToast(final String text) {
		toast_handler.post(new Runnable() {
			public void run() {
				Main.setToast(text, getApplicationContext(), false);

				// On success, step 1 turns blue again to match the state reset to 0, and the
				// result text is shown in green.
				if (text.equals(getString(R.string.fup_successful))) {
					ll = (LinearLayout) findViewById(R.id.layout_step1_update);
					ll.setBackgroundResource(R.drawable.button_blue);

					ll = (LinearLayout) findViewById(R.id.layout_progressbar);
					ll.setVisibility(View.GONE);
					tv = (TextView) findViewById(R.id.text_update_result);
					tv.setText(text);
					tv.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.green1));

					ll = (LinearLayout) findViewById(R.id.layout_result);
					ll.setVisibility(View.VISIBLE);

				} else if (text.equals(getString(R.string.fup_abort_nocommandack))
						|| text.equals(getString(R.string.fup_abort_nodataack))
						|| text.equals(getString(R.string.fup_abort_retryng))
						|| text.equals(getString(R.string.fup_abort_updateexception))) {
					// Every abort hides the progress bar, shows the reason and sets state 2, so
					// step 3 can be started again.
					ll = (LinearLayout) findViewById(R.id.layout_progressbar);
					ll.setVisibility(View.GONE);
					tv = (TextView) findViewById(R.id.text_update_result);
					tv.setText(text);

					ll = (LinearLayout) findViewById(R.id.layout_result);
					ll.setVisibility(View.VISIBLE);

					tv = (TextView) findViewById(R.id.text_update_update);
					tv.setText("abort...");
					update_state = 2;

				}
			}
		});
	}

	/*
	 * ******************** ProgressBar ********************
	 */
	Handler bar_handler = new Handler();

	/**
	 * Posted from the transfer thread; for example, block 896 of 1792 gives 50 and the text
	 * "updating...050%".
	 */
	public void setFupProgress(final int num) {
		bar_handler.post(new Runnable() {
			public void run() {
				progressbar.setProgress(num);
				tv = (TextView) findViewById(R.id.text_update_update);
				tv.setText("updating..." + String.format("%1$03d", num) + "%");
			}
		});
	}

	/**
	 * Update画面init
	 */
	public void initUpdateDisp() {
		/** ファームUpdate画面の拡大（ステータスバーを表示させない） */
		if (sp.getBoolean("sp_setting_display_fullscreen", false)) {
			// Follows the full-screen preference on every resume, so a change made in settings
			// takes effect here.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		res = getResources();

		/** 背景色の決定 */
		ll = (LinearLayout) findViewById(R.id.layout_update);
		// The grey background preference also switches the three step subtitles to their grey
		// images.
		if (sp.getBoolean("sp_setting_display_bgcolor", false)) {
			ll.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.gray2));
			iv = (ImageView) findViewById(R.id.subtitle_step1_update);
			iv.setImageResource(R.drawable.subtitle_step1_gray);
			iv = (ImageView) findViewById(R.id.subtitle_step2_update);
			iv.setImageResource(R.drawable.subtitle_step2_gray);
			iv = (ImageView) findViewById(R.id.subtitle_step3_update);
			iv.setImageResource(R.drawable.subtitle_step3_gray);
		} else {
			ll.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.white));
			iv = (ImageView) findViewById(R.id.subtitle_step1_update);
			iv.setImageResource(R.drawable.subtitle_step1_white);
			iv = (ImageView) findViewById(R.id.subtitle_step2_update);
			iv.setImageResource(R.drawable.subtitle_step2_white);
			iv = (ImageView) findViewById(R.id.subtitle_step3_update);
			iv.setImageResource(R.drawable.subtitle_step3_white);
		}

		/** 画面を常に点灯 */
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// update start
		if (Main.usbcon != null) {
			// Step 1 is highlighted only when connected and the battery is above 50%;
			// click_update_currentver itself checks just the connection and the state.
			if (getBatteryLevel() > 50) {
				// Step1:Start ボタン表示
				ll = (LinearLayout) findViewById(R.id.layout_step1_update);
				ll.setBackgroundResource(R.drawable.button_blue);
			}
		} else {
			Main.setToast(getString(R.string.usb_pleaseconnect), this, true);
		}

		/** 言語設定 */
		setLanguage();
	}

	public void setLanguage() {
		// For any locale other than Japan the preference is forced off, so only the English help
		// is shown there.
		if (!Locale.JAPAN.equals(locale)) {
			/** 言語設定 */
			sp.edit().putBoolean("sp_setting_display_language", false).apply();
		}

		if (sp.getBoolean("sp_setting_display_language", false)) {
			/** jpn */
			tv = (TextView) findViewById(R.id.text_update_help);
			tv.setText(getString(R.string.jpn_help));
		} else {
			/** eng */
			tv = (TextView) findViewById(R.id.text_update_help);
			tv.setText(getString(R.string.eng_help));
		}
	}

	/**
	 * getBatteryLevel
	 * 
	 * @return int
	 */
	public int getBatteryLevel() {
		// A null receiver returns the last sticky battery broadcast without registering anything.
		Intent batteryIntent = getApplicationContext().registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = 0;
		int scale = 0;

		if (batteryIntent != null) {
			level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		}

		// Scales to a percentage, for example level 45 of scale 50 giving 90.
		return (level * 100) / scale;
	}

	/**
	 * Dialog Box ダイアログ表示
	 *
	 * @param id
	 */
	public void showDialogBox(int id) {
		if (id == DIALOG_UPDATE) {
			// The OK button locks the orientation and starts update(); cancel leaves the state at
			// 2.
			new AlertDialog.Builder(
					new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog))
					.setTitle(R.string.fup_caution_title)
					.setMessage(R.string.fup_caution)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// orientationの fix(portrait/landscape)
							Configuration config = getResources().getConfiguration();

							// 横固定
							if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
								if (isScreenReverse()) {
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);// =
																												// 8
								} else {
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);// =
																										// 0
								}
								// 縦固定
							} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
								if (isScreenReverse()) {
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);// =
																												// 9
								} else {
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);// =
																										// 1
								}
							}

							// Firmware更新開始
							update();
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}
}
