/*
 * Checks Parameter along the path a user takes, from Setting's system parameter entry, and also
 * with no thermometer.
 */
package jp.co.miriria.android.usbttemp;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ParameterTest extends Host {

    @Test
    public void openedFromSettingItShowsTheParameterBlock() {
        start();
        // One byte of the block is changed so its place in the dump can be checked: offset 0x9A is
        // column 10 of row 0x90.
        Thermometer.block[0x9A] = (byte) 0xC3;
        // The companion package makes Setting offer the parameter entry.
        companion();
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.findViewById(R.id.layout_setting_system_parameter).performClick();
        Parameter p = opened(setting, Parameter.class);
        // Runs the readParameter that onResume posted.
        shadowOf(Looper.getMainLooper()).idle();
        String[] lines = text(p, R.id.text_parameter).split("\n");
        // 256 bytes at 16 a line give 16 lines.
        assertEquals(16, lines.length);
        assertEquals("00: 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00 00", lines[0]);
        assertEquals("90: 00 00 00 00 00 64 00 00 00 00 C3 00 00 00 00 00", lines[9]);
    }

    @Test
    public void withoutAThermometerItAsksToConnect() {
        Parameter p = Robolectric.buildActivity(Parameter.class).setup().get();
        assertEquals(string(R.string.usb_pleaseconnect), toast());
        assertEquals("", text(p, R.id.text_parameter));
    }
}
