/*
 * Reads the thermometer's 256-byte parameter block over the connection that Main holds open, and
 * shows it as hex. onResume posts readParameter to the main thread's handler, but only when
 * Main.usbcon is set. readParameter first drains stale input, then sends DFG and gathers the reply
 * in up to five reads before formatting it.
 */
package jp.co.miriria.android.usbttemp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

/**
 * Shows the thermometer's 256-byte parameter block (DFG) read-only, 16 bytes a line in hex.
 */
public class Parameter extends Activity {
	private static String TAG = "Parameter";

	Handler handler = new Handler();
	Intent intent;
	TextView tv;
	/**
	 * Byte count of the latest bulk read; bulkTransfer gives -1 on failure or timeout.
	 */
	int rxc = -1;
	/**
	 * Drain buffer only; what lands in it is thrown away.
	 */
	byte[] rxd = new byte[256];
	byte[] dfg = new byte[256];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parameter);
		Log.d(TAG, "onCreate()");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");

		if (Main.usbcon == null) {
			Main.setToast(getString(R.string.usb_pleaseconnect), this, true);
			return;
		}
		handler.post(new Runnable() {
			public void run() {
				readParameter();
			}
		});
	}

	public void click_help(View v) {
		Log.d(TAG, "click_help()");
		intent = new Intent(this, Help.class);
		startActivity(intent);
		Setting.setNotify(this);
	}

	/**
	 * パラメータの読み出し(DFG)と表示
	 */
	public void readParameter() {
		// 受信バッファクリア
		do {
			// Repeats until a read returns 0 or -1, so leftover bytes are not taken as the start
			// of the DFG reply.
			rxc = Main.usbcon.bulkTransfer(Main.usbep_in, rxd, 256, 100);
		} while (rxc != 0 && rxc != -1);

		// コマンド送信:DFG, the reply may come in pieces
		Main.usbcon.bulkTransfer(Main.usbep_out, "DFG".getBytes(), 3, 100);
		int n = 0;
		for (int i = 0; i < 5 && n < 256; i++) {
			// Each read appends at offset n. A read of 0 or -1 adds nothing but still uses one of
			// the five tries.
			rxc = Main.usbcon.bulkTransfer(Main.usbep_in, dfg, n, 256 - n, 100);
			if (rxc > 0) {
				n += rxc;
			}
		}
		// A short reply leaves the text view as it was.
		if (n != 256) {
			Log.e(TAG, "PARAMETER ERR(get data fail):rxc=" + n);
			Main.setToast(getString(R.string.fup_err_nocommandack), this, true);
			return;
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 256; i++) {
			if (i % 16 == 0) {
				// Each row starts with the offset of its first byte; i = 0x90 gives "90:".
				sb.append(String.format("%02X:", i));
			}
			sb.append(String.format(" %02X", dfg[i] & 0xFF));
			if (i % 16 == 15) {
				sb.append('\n');
			}
		}
		tv = (TextView) findViewById(R.id.text_parameter);
		tv.setText(sb);
	}
}
