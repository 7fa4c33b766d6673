/*
 * Stand-in for the USB thermometer, a device that these machines lack. A Robolectric shadow of
 * UsbDeviceConnection whose bulk transfers answer as the thermometer of ../shared/thermometer.md,
 * from the device state below, and plugIn/unplug, which add it to UsbManager and take it away.
 */
package jp.co.miriria.android.usbttemp;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class Thermometer extends ShadowUsbDeviceConnection {

    /*** The device ***/
    static UsbDevice device;             // null while unplugged
    static int version;                  // firmware version in tenths
    static byte[] block;                 // the 256-byte parameter block
    static int[] ad;                     // the AD words of L1..L4
    static boolean search;               // the sensor's search signal
    static byte[] memory;                // program memory, 0x0000-0x6FFF
    static int blocks;                   // blocks written in boot mode
    static int late;                     // reads that time out before a waiting reply comes
    static int answers;                  // replies it still gives before it falls silent
    static boolean garbled;              // its next checksum answer is one off

    private static final ArrayDeque<Byte> reply = new ArrayDeque<>();
    private static final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private static boolean dfs, boot, verdict;
    private static int pos, length, address;
    private static byte checksum;

    private boolean closed;

    /** Plugs in a thermometer fresh from the factory, with the permission to open it granted. */
    public static UsbDevice plugIn(Context context) {
        version = 12;
        block = new byte[256];
        // Zero points 0; spans 100, 200, 400, 800 for L1..L4 and 10000 for the entire group
        for (int n = 0; n < 5; n++) {
            ByteBuffer.wrap(block, 148 + 16 * n, 2).putShort((short) (n < 4 ? 100 << n : 10000));
        }
        ad = new int[] { 0x0800, 0x0800, 0x0800, 0x0800 };
        search = dfs = boot = verdict = garbled = false;
        memory = new byte[0x7000];
        blocks = late = 0;
        answers = Integer.MAX_VALUE;
        reply.clear();
        received.reset();

        UsbInterface intf = new UsbInterface(0, 0, "thermometer", 0xFF, 0, 0);
        intf.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
        UsbConfiguration config = new UsbConfiguration(1, "thermometer", 0, 50);
        config.setInterfaces(new UsbInterface[] { intf });
        device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x04D8, 0x0001, 0, 0, 0, "usbttemp",
                "USB thermometer", "1.0", new UsbConfiguration[] { config }, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** Pulls the thermometer out: it leaves UsbManager and the system says so. */
    public static void unplug(Context context) {
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        detached.putExtra(UsbManager.EXTRA_DEVICE, device);
        device = null;
        context.sendBroadcast(detached);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        synchronized (Thermometer.class) {
            if (closed || device == null) {
                return -1;
            }
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                for (int i = 0; i < length; i++) {
                    receive(buffer[offset + i]);
                }
                return length;
            }
            // An empty queue fails at once, unlike Android's bulkTransfer, which waits up to
            // timeout ms. The timeout is never used here, and a late read fails at once too.
            if (reply.isEmpty()) {
                return -1;
            }
            if (late > 0) {
                late--;
                return -1;
            }
            int n = 0;
            while (n < length && !reply.isEmpty()) {
                buffer[offset + n++] = reply.poll();
            }
            return n;
        }
    }

    /**
     * This only marks this connection closed. Android's close also releases the device connection,
     * which this stub does not do.
     */
    @Implementation
    protected void close() {
        closed = true;
    }

    private static void answer(int b) {
        if (answers > 0) {
            answers--;
            reply.add((byte) b);
        }
    }

    private static void receive(byte b) {
        if (boot) {
            bootMode(b);
            return;
        }
        received.write(b);
        if (dfs) {
            // The block that follows DFS
            if (received.size() == 256) {
                block = received.toByteArray();
                received.reset();
                dfs = false;
                answer('A');
            }
            return;
        }
        if (received.size() < 3) {
            return;
        }
        String command = received.toString();
        received.reset();
        switch (command) {
            case "VER":
                answer(version);
                break;
            case "DFG":
                for (byte x : block) {
                    answer(x);
                }
                break;
            case "DFS":
                dfs = true;
                answer('A');
                break;
            case "MMM":
                ByteBuffer r = ByteBuffer.allocate(42).put("MMM".getBytes());
                for (int a : ad) {
                    r.putShort((short) a);
                }
                for (int n = 0; n < 5; n++) {
                    r.put(block, 144 + 16 * n, 6);
                }
                for (byte x : r.array()) {
                    answer(x);
                }
                break;
            case "SON":
            case "SOF":
                search = command.equals("SON");
                answer('A');
                break;
            case "FUP":
                boot = true;
                pos = 0;
                checksum = 0;
                answer('A');
                break;
            default:
                break;
        }
    }

    // Boot mode: blocks of length, address high, address low and data, each byte answered 'A';
    // a 0 length ends with the checksum, which the app then accepts ('A') or rejects ('N').
    private static void bootMode(byte b) {
        if (verdict) {
            verdict = boot = false;
            if (b == 'N') {
                answer('A');
            }
            return;
        }
        if (pos == 0 && b == 0) {
            verdict = true;
            answer(garbled ? checksum / 2 + 1 : checksum / 2);
            garbled = false;
            return;
        }
        checksum += b;
        if (pos == 0) {
            length = b & 0xFF;
        } else if (pos == 1) {
            address = (b & 0xFF) << 8;
        } else if (pos == 2) {
            address |= b & 0xFF;
        } else {
            memory[address + pos - 3] = b;
        }
        if (pos == length + 2) {
            pos = 0;
            blocks++;
        } else {
            pos++;
        }
        answer('A');
    }
}
