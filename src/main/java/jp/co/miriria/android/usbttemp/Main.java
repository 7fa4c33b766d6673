package jp.co.miriria.android.usbttemp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Start screen. It opens the USB thermometer and holds the connection, the calibration words and
 * the temperature rules that the other screens share.
 */
public class Main extends Activity {
	/**
	 * Any detach closes the connection, even one for another device, since the intent's device is
	 * not checked.
	 */
	private static String TAG = "Main";
	private static final String ACTION_USB_PERMISSION = "jp.co.miriria.android.usbttemp.USB_PERMISSION";

	/*** USB (null while no thermometer is open) ***/
	static UsbDeviceConnection usbcon;
	static UsbEndpoint usbep_in;
	static UsbEndpoint usbep_out;
	// The same two endpoints as streams, for Setting's search: always there, each call goes
	// through the connection open then, and a write that is not taken whole throws IOException
	static final OutputStream btout = new OutputStream() {
		@Override
		public void write(int b) throws IOException {
			// The single byte goes through the array write, so it meets the same null and
			// whole-write checks.
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// usbcon is checked on every call, so after closeUsb a write throws instead of
			// reaching a closed connection.
			if (usbcon == null || usbcon.bulkTransfer(usbep_out, b, off, len, 100) != len) {
				throw new IOException("USB write failed");
			}
		}
	};
	static final InputStream btin = new InputStream() {
		@Override
		public int read() {
			byte[] b = new byte[1];
			// A timeout reads as -1, the stream's end mark. The & 0xFF keeps bytes 0x80..0xFF from
			// turning negative and meeting -1.
			return read(b, 0, 1) == 1 ? b[0] & 0xFF : -1;
		}

		@Override
		public int read(byte[] b, int off, int len) {
			// A timeout or failure comes back as bulkTransfer's negative count, and readers take
			// it as the end of the stream.
			return usbcon == null ? -1 : usbcon.bulkTransfer(usbep_in, b, off, len, 100);
		}
	};
	static byte[] rcv_buf = new byte[256];
	static boolean alert_vibe_sensor = false;

	/*** Calibration words of L1..L4 and the entire group, filled by Calibration from MMM ***/
	static int[] cali_shift = new int[5];
	/**
	 * Index 0..3 is L1..L4 and 4 is the entire group, as culTemp reads them. Until Calibration
	 * fills them they are all zero, and culTemp then gives 0.
	 */
	static int[] cali_null = new int[5];
	static int[] cali_span = new int[5];

	Intent intent;
	TextView tv;
	UsbManager um;

	/**
	 * USB Detach / Permission受信
	 */
	public final BroadcastReceiver usbrcv = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
				closeUsb();
			} else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
				// A denied permission opens nothing. Only the status is refreshed.
				openUsb();
			}
			setStatus();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.d(TAG, "onCreate()");

		um = (UsbManager) getSystemService(Context.USB_SERVICE);
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
		filter.addAction(ACTION_USB_PERMISSION);
		// The receiver is registered in onCreate and removed in onDestroy, so a detach is seen
		// while another screen is in front.
		registerReceiver(usbrcv, filter);

		// ストレージ権限の要求
		new Permission().requestPermission(Permission.EXTERNAL_STORAGE_PERMISSION, this);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");
		// The connection is static and shared by all screens. It is only reopened when none is
		// held, which covers a thermometer plugged in while away.
		if (usbcon == null) {
			openUsb();
		}
		setStatus();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy()");
		unregisterReceiver(usbrcv);
	}

	public void click_data(View v) {
		Log.d(TAG, "click_data()");
		intent = new Intent(this, Data.class);
		startActivity(intent);
		Setting.setNotify(this);
	}

	public void click_setting(View v) {
		Log.d(TAG, "click_setting()");
		intent = new Intent(this, Setting.class);
		startActivity(intent);
		Setting.setNotify(this);
	}

	public void click_help(View v) {
		Log.d(TAG, "click_help()");
		intent = new Intent(this, Help.class);
		startActivity(intent);
		Setting.setNotify(this);
	}

	/**
	 * Opens the first device with an interface that has a bulk IN and a bulk OUT endpoint, or
	 * asks for the permission to open it.
	 */
	public void openUsb() {
		// Takes the first match in the device list's order, which the UsbManager map does not fix.
		for (UsbDevice dev : um.getDeviceList().values()) {
			for (int i = 0; i < dev.getInterfaceCount(); i++) {
				UsbInterface intf = dev.getInterface(i);
				UsbEndpoint in = null;
				UsbEndpoint out = null;
				for (int j = 0; j < intf.getEndpointCount(); j++) {
					UsbEndpoint ep = intf.getEndpoint(j);
					// Interrupt and control endpoints are skipped. With several bulk endpoints of
					// one direction, the last one wins.
					if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
						continue;
					}
					if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
						in = ep;
					} else {
						out = ep;
					}
				}
				if (in == null || out == null) {
					continue;
				}
				if (!um.hasPermission(dev)) {
					// The grant comes back through usbrcv, which calls openUsb again. setPackage
					// keeps the broadcast inside this app.
					um.requestPermission(dev, PendingIntent.getBroadcast(this, 0,
							new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), 0));
					return;
				}
				final UsbDeviceConnection con = um.openDevice(dev);
				// A failed open gives up at once, without trying the other devices, and usbcon
				// stays null.
				if (con == null) {
					return;
				}
				// force=true detaches a kernel driver bound to the interface. On failure the
				// connection is closed rather than leaked.
				if (!con.claimInterface(intf, true)) {
					con.close();
					return;
				}
				usbep_in = in;
				usbep_out = out;
				// usbcon is set last because it is the flag every reader checks before using the
				// endpoints.
				usbcon = con;
				return;
			}
		}
	}

	public void closeUsb() {
		if (usbcon != null) {
			usbcon.close();
		}
		// Cleared even when no connection was open, so stale endpoints are never left behind.
		usbcon = null;
		usbep_in = null;
		usbep_out = null;
	}

	public void setStatus() {
		tv = (TextView) findViewById(R.id.text_main_status);
		tv.setText(getString(usbcon != null ? R.string.usb_open : R.string.usb_pleaseconnect));
	}

	/**
	 * @param shortToast true:short, false:long
	 */
	public static void setToast(String text, Context con, boolean shortToast) {
		Toast.makeText(con, text, shortToast ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
	}

	/**
	 * The first range (0 = L1, the most sensitive, to 3 = L4) whose AD word lies in
	 * 0x0100..0x0EFF, or 3 when none does.
	 */
	public static char getRange(int[] ad) {
		// The window leaves out the lowest and highest 256 counts of the 12-bit word. L4 is
		// returned when L1..L3 all miss, even if L4 misses too.
		for (char n = 0; n < 3; n++) {
			if (ad[n] >= 0x0100 && ad[n] <= 0x0EFF) {
				return n;
			}
		}
		return 3;
	}

	/**
	 * Degrees C from an AD word of the given range, through that range's calibration words and
	 * then the entire group's (span in 1/10000, zero point in 1/100 degrees); NaN outside
	 * 0x0000..0x0FFF.
	 */
	public static double culTemp(char range, int ad) {
		// Only 12-bit words are valid. 0x1000 and negatives give NaN.
		if (ad < 0x0000 || ad > 0x0FFF) {
			return Double.NaN;
		}
		// Example: shift 0x0100, span 100 and null -200 with ad 0x0900 give 2048 * 100 / 10000 - 2
		// = 18.48. The entire group's span 5000 and null 100 then give 18.48 * 0.5 + 1 = 10.24.
		double t = (ad - cali_shift[range]) * cali_span[range] / 10000.0 + cali_null[range] / 100.0;
		return t * cali_span[4] / 10000.0 + cali_null[4] / 100.0;
	}
}
