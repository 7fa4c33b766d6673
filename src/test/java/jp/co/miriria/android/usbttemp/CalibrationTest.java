/*
 * Drives the Calibration screen against the thermometer that Host plugs in. open() patches the
 * parameter block and waits for a first reading. Each test then edits fields or changes the AD
 * words or the connection, and polls the looper with waitFor until the screen follows. The
 * measuring runs off the main thread, so stopTheMeasureCycle pauses the activity after every test.
 */
package jp.co.miriria.android.usbttemp;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CalibrationTest extends Host {
    ActivityController<Calibration> controller;

    /**
     * Plugs in a thermometer whose L1 zero point is -2.00 degrees and opens Calibration. The
     * parameter block comes a read late.
     */
    Calibration open() throws InterruptedException {
        start();
        // ByteBuffer writes big-endian, and -200 reads as -2.00 degrees.
        ByteBuffer.wrap(Thermometer.block, 146, 2).putShort((short) -200);
        Thermometer.late = 1;
        controller = Robolectric.buildActivity(Calibration.class).setup();
        Calibration c = controller.get();
        // The degree sign only appears once a reading has been computed, so this waits for both
        // the block and the first AD words.
        waitFor(() -> text(c, R.id.text_measure_null_range1).endsWith("\u00B0C"));
        return c;
    }

    @After
    public void stopTheMeasureCycle() {
        if (controller != null) {
            // Pausing stops new cycles. The empty synchronized block that follows returns only
            // once no thread holds the activity's monitor.
            controller.pause();
            // A cycle still on the line would go on with the next test's thermometer
            synchronized (controller.get()) {
            }
        }
    }

    /**
     * Takes the Thermometer class monitor, the same lock that whileBusy's helper thread holds, so
     * the two-byte write waits out any holder of that lock.
     */
    static void setWord(int at, int value) {
        synchronized (Thermometer.class) {
            ByteBuffer.wrap(Thermometer.block, at, 2).putShort((short) value);
        }
    }

    @Test
    public void theBlockFillsTheFieldsAndSavingChangesTheReadings() throws Exception {
        Calibration c = open();
        // Fields show the raw words: zero points in 1/100 degrees, spans in 1/10000.
        assertEquals("-200", text(c, R.id.text_calibration_null_range1));
        assertEquals("100", text(c, R.id.text_calibration_span_range1));
        assertEquals("800", text(c, R.id.text_calibration_span_range4));
        assertEquals("10000", text(c, R.id.text_calibration_span_entire));
        // 0x0800 * 100 / 10000 - 2.00
        assertEquals("18.48\u00B0C", text(c, R.id.text_measure_null_range1));
        assertEquals("18.48\u00B0C", text(c, R.id.text_measure_span_entire));
        // Only the range that getRange picks shows a reading. With every AD word at 0x0800 that is
        // L1, so L2's cell stays empty.
        assertEquals("", text(c, R.id.text_measure_null_range2));

        ((EditText) c.findViewById(R.id.text_calibration_span_range1)).setText("200");
        // Left without Done, a field with no number is put back to the device value
        ((EditText) c.findViewById(R.id.text_calibration_null_range2)).setText("-");
        // The screen answers while the thermometer is busy
        whileBusy(() -> c.findViewById(R.id.layout_calibration_calibration).performClick());
        // The thermometer is still held busy, yet the label already reads calibrating...
        assertEquals("calibrating...", text(c, R.id.text_calibration_calibration));
        waitFor(() -> text(c, R.id.text_calibration_calibration).equals("successful"));
        assertEquals(string(R.string.successful), toast());
        assertEquals("0", text(c, R.id.text_calibration_null_range2));
        // The new L1 span reaches the block as 200 at byte 148.
        assertEquals(200, ByteBuffer.wrap(Thermometer.block, 148, 2).getShort());
        // 2048 * 200 / 10000 - 2.00 = 38.96, so the saved span is now in use.
        waitFor(() -> text(c, R.id.text_measure_null_range1).equals("38.96\u00B0C"));
    }

    @Test
    public void readingsShowInTheRangeCellsAndEWithoutSensorOrHAndLOutOfRange() throws Exception {
        Calibration c = open();
        // 0x0FFF lies outside L1's window 0x0100..0x0EFF, so getRange picks L2. L2 shows 40.96 and
        // L1's cell goes blank.
        Thermometer.ad = new int[] { 0x0FFF, 0x0800, 0x0800, 0x0800 };
        waitFor(() -> text(c, R.id.text_measure_span_range2).equals("40.96\u00B0C"));
        assertEquals("", text(c, R.id.text_measure_span_range1));

        // 0x1000 is past 0x0FFF, so culTemp gives NaN, shown as E in both the range and the entire
        // cells.
        Thermometer.ad = new int[] { 0x1000, 0x1000, 0x1000, 0x1000 };
        waitFor(() -> text(c, R.id.text_measure_span_range3).equals("E"));
        assertEquals("E", text(c, R.id.text_measure_null_entire));

        // After the word at 164 is raised, the range-2 reading from 0x0E00 is out of range on the
        // high side and shows H.
        setWord(164, 20000);
        Thermometer.ad = new int[] { 0x0FFF, 0x0E00, 0x0800, 0x0800 };
        waitFor(() -> text(c, R.id.text_measure_null_range2).equals("H"));
        assertEquals("H", text(c, R.id.text_measure_span_entire));
        assertEquals("", text(c, R.id.text_measure_null_range1));

        // Putting 164 back and setting 162 to -10000 drives the reading out of range on the low
        // side, shown as L.
        setWord(164, 100);
        setWord(162, -10000);
        waitFor(() -> text(c, R.id.text_measure_span_range2).equals("L"));
        assertEquals("L", text(c, R.id.text_measure_null_entire));
    }

    @Test
    public void fieldsRejectEmptyOrOutOfRangeInputAndShowTheDeviceValue() throws Exception {
        Calibration c = open();
        for (int id : new int[] { R.id.text_calibration_null_range1, R.id.text_calibration_span_range1,
                R.id.text_calibration_null_range2, R.id.text_calibration_span_range2,
                R.id.text_calibration_null_range3, R.id.text_calibration_span_range3,
                R.id.text_calibration_null_range4, R.id.text_calibration_span_range4,
                R.id.text_calibration_null_entire, R.id.text_calibration_span_entire }) {
            EditText field = c.findViewById(id);
            String device = field.getText().toString();
            // 32768 and -32768 sit just outside -32767..32767, and 99999999999 overflows an int.
            // Each one is refused with the out-of-range toast, and the field falls back to its
            // device value.
            for (String bad : new String[] { "", "32768", "-32768", "99999999999" }) {
                field.setText(bad);
                field.onEditorAction(EditorInfo.IME_ACTION_DONE);
                assertEquals(bad, device, field.getText().toString());
                assertEquals(string(R.string.error_outofrange), toast());
            }
            // -32767, the lowest accepted value, stays as typed.
            field.setText("-32767");
            field.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals("-32767", field.getText().toString());
        }
    }

    @Test
    public void readingsFollowTheDeviceAgainAfterHelpAndBack() throws Exception {
        Calibration c = open();
        c.findViewById(R.id.text_calibration_help).performClick();
        assertEquals(Help.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
        // The AD words change while the screen is paused. whileBusy checks that resuming does not
        // block the main thread.
        controller.pause();
        Thermometer.ad = new int[] { 0x0400, 0x0800, 0x0800, 0x0800 };
        whileBusy(() -> controller.resume());
        // 0x0400 * 100 / 10000 - 2.00
        waitFor(() -> text(c, R.id.text_measure_null_range1).equals("8.24\u00B0C"));
    }

    @Test
    public void aSaveThatFailsGivesTheControlsBackForAnotherTry() throws Exception {
        Calibration c = open();
        // Closing the connection under the screen makes the save's transfers fail.
        Main.usbcon.close();
        c.findViewById(R.id.layout_calibration_calibration).performClick();
        waitFor(() -> text(c, R.id.text_calibration_calibration).equals("failure"));
        // After the failure, both the save button and the fields are enabled again.
        assertTrue(c.findViewById(R.id.layout_calibration_calibration).isClickable());
        assertTrue(c.findViewById(R.id.text_calibration_span_range1).isEnabled());
    }

    @Test
    public void unpluggingClosesTheScreen() throws Exception {
        Calibration c = open();
        // The detach broadcast closes the screen with the usb_detach toast once the looper runs.
        Thermometer.unplug(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.isFinishing());
        assertEquals(string(R.string.usb_detach), toast());
    }
}
