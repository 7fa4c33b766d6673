/*
 * Tests Main's USB life cycle against the thermometer that Host plugs in. It also tests two static
 * helpers: getRange with its 0x0100..0x0EFF window, and culTemp with its two-stage calibration.
 */
package jp.co.miriria.android.usbttemp;

import android.Manifest;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends Host {

    @Test
    public void startOpensTheThermometerAndItsButtonsOpenTheScreens() {
        Main main = start();
        assertNotNull(Main.usbcon);
        assertNotNull(Main.usbep_in);
        assertNotNull(Main.usbep_out);
        assertEquals(string(R.string.usb_open), text(main, R.id.text_main_status));
        // onCreate's permission request asks for write and then read external storage.
        assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE },
                shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // Child 0 of the status text's parent is the status text itself; children 1 to 3 are the
        // Data, Setting and Help buttons.
        ViewGroup buttons = (ViewGroup) main.findViewById(R.id.text_main_status).getParent();
        buttons.getChildAt(1).performClick();
        opened(main, Data.class);
        buttons.getChildAt(2).performClick();
        opened(main, Setting.class);
        buttons.getChildAt(3).performClick();
        opened(main, Help.class);

        // The detach broadcast runs closeUsb and then setStatus once the looper idles.
        Thermometer.unplug(app);
        shadowOf(main.getMainLooper()).idle();
        assertNull(Main.usbcon);
        assertEquals(string(R.string.usb_pleaseconnect), text(main, R.id.text_main_status));
    }

    @Test
    public void withoutAThermometerItSaysSo() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        assertNull(Main.usbcon);
        assertEquals(string(R.string.usb_pleaseconnect), text(main, R.id.text_main_status));
    }

    @Test
    public void getRangeTakesTheFirstRangeInsideItsWindow() {
        // 0x0100 and 0x0EFF are inside the window, 0x0F00 and 0x00FF are outside, and all four
        // outside gives 3.
        assertEquals(0, Main.getRange(new int[] { 0x0100, 0x0800, 0x0800, 0x0800 }));
        assertEquals(1, Main.getRange(new int[] { 0x0F00, 0x0EFF, 0x0800, 0x0800 }));
        assertEquals(2, Main.getRange(new int[] { 0x0FFF, 0x00FF, 0x0100, 0x0800 }));
        assertEquals(3, Main.getRange(new int[] { 0x0FFF, 0x0FFF, 0x0FFF, 0x0FFF }));
    }

    @Test
    public void culTempGoesThroughTheRangeAndTheEntireCalibrationWords() {
        // Index 4 is the entire group. culTemp never reads cali_shift[4], so its 999 has no
        // effect.
        Main.cali_shift = new int[] { 0, 0, 0x0100, 0, 999 };
        Main.cali_null = new int[] { 0, 0, -200, 0, 100 };
        Main.cali_span = new int[] { 0, 0, 100, 0, 5000 };
        // ((0x0900 - 0x0100) * 100 / 10000 - 2) / 2 + 1
        assertEquals(10.24, Main.culTemp((char) 2, 0x0900), 1e-9);
        // At the shift, the range stage gives -2; halved that is -1, and plus 1 gives 0.
        assertEquals(0.0, Main.culTemp((char) 2, 0x0100), 1e-9);
        // Values just outside 0x0000..0x0FFF on either side give NaN.
        assertTrue(Double.isNaN(Main.culTemp((char) 2, 0x1000)));
        assertTrue(Double.isNaN(Main.culTemp((char) 2, -1)));
    }
}
