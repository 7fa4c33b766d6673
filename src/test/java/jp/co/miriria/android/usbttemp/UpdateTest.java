/*
 * Walks the firmware Update screen through its three steps under Robolectric, against the
 * Thermometer shadow of the USB connection. Step one reads the device version, step two picks a
 * file from external storage, and step three flashes it after a confirm dialog. stepOne opens
 * Update from Setting and waits for the version, firmware writes a small hex file, and pick
 * chooses an entry in the file dialog that is showing. The failure cases change Thermometer's
 * state before or during the flash: a closed connection, a cap on replies, a checksum answer that
 * is one off, or an unplugged device.
 */
package jp.co.miriria.android.usbttemp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends Host {
    /**
     * Version 13 in the name is above the device's 12, shown as v1.2, so this file passes the
     * version check.
     */
    static final String FIRMWARE = "usbttemp_firmware_v13.hex";

    /** A firmware file that fills two of the 1792 blocks. */
    File firmware(File folder) throws IOException {
        // mkdirs lets the same helper fill a subfolder, as the browsing test does.
        folder.mkdirs();
        File f = new File(folder, FIRMWARE);
        try (FileWriter w = new FileWriter(f)) {
            w.write(":10000000000102030405060708090A0B0C0D0E0F78\n:08012000A5A5A5A5A5A5A5A5AF\n:00000001FF\n");
        }
        return f;
    }

    /**
     * Opens Update from Setting, with the thermometer plugged in, and reads its version, which
     * comes a read late, while the screen answers.
     */
    Update stepOne() throws InterruptedException {
        start();
        // Update is reached through the Setting row, not built directly, and opened returns the
        // screen that the click started.
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        setting.findViewById(R.id.layout_setting_system_update).performClick();
        Update u = opened(setting, Update.class);
        // Before step one has run, its button is blue.
        assertEquals(R.drawable.button_blue, shadowOf(u.findViewById(R.id.layout_step1_update).getBackground()).getCreatedFromResId());
        // One read of the waiting VER reply times out first, so the version shows only after the
        // screen reads again.
        Thermometer.late = 1;
        whileBusy(() -> u.findViewById(R.id.layout_step1_update).performClick());
        waitFor(() -> text(u, R.id.text_update_currentver).equals("v1.2"));
        return u;
    }

    /** Picks the named entry of the file dialog that is showing. */
    static void pick(String name) {
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        // indexOf gives -1 when the name is not listed.
        shadowOf(list).clickOnItem(Arrays.asList(shadowOf(list).getItems()).indexOf(name));
    }

    @Test
    public void flashesTheFileBlocksWithProgressToSuccessfulWhileBackIsRefused() throws Exception {
        // The file goes at the storage root so it appears in the dialog's first listing.
        firmware(Environment.getExternalStorageDirectory());
        Update u = stepOne();
        u.findViewById(R.id.layout_step2_update).performClick();
        pick(FIRMWARE);
        assertEquals(FIRMWARE, text(u, R.id.text_update_updatefile));
        // Step three only raises a confirm dialog; the flash starts when its positive button is
        // pressed below.
        u.findViewById(R.id.layout_step3_update).performClick();

        // The thermometer is held busy while the back key is tried, and the screen answers
        whileBusy(() -> {
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(View.VISIBLE, u.findViewById(R.id.layout_progressbar).getVisibility());
            // While flashing, orientation is locked to portrait, and back is answered with
            // fup_running instead of closing the screen.
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, u.getRequestedOrientation());
            u.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertEquals(string(R.string.fup_running), toast());
            assertFalse(u.isFinishing());
        });
        waitFor(() -> text(u, R.id.text_update_result).equals(string(R.string.fup_successful)));
        // Two blocks are written in boot mode, and the memory bytes show the data landed at their
        // addresses. The orientation lock is lifted once the flash succeeds.
        assertEquals(2, Thermometer.blocks);
        assertEquals(15, Thermometer.memory[0x000F]);
        assertEquals((byte) 0xA5, Thermometer.memory[0x0127]);
        assertEquals((byte) 0xFF, Thermometer.memory[0x0128]);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, u.getRequestedOrientation());
    }

    @Test
    public void browsingOpensADirectoryAndBackGoesUp() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "firmware");
        firmware(folder);
        Update u = stepOne();
        u.findViewById(R.id.layout_step2_update).performClick();
        // Picking a folder lists its contents, and the positive button then goes up one level.
        pick("firmware");
        assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains(FIRMWARE));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("firmware"));
        // BACK at the top of the storage stays there
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("firmware"));
    }

    @Test
    public void fileNamesAndVersionsAreChecked() throws Exception {
        Update u = stepOne();
        File root = Environment.getExternalStorageDirectory();
        for (String bad : new String[] { "firmware.hex", "usbttemp_firmware_v13.txt", "usbttimp_firmware_v13.hex",
                "usbttemp_firmware_vAB.hex" }) {
            // Each name fails for one reason: no prefix, the wrong extension, a misspelt prefix,
            // or a version that is not a number.
            u.onClickFileList(new File(root, bad));
            assertEquals(bad, string(R.string.fup_err_updatefileinvalid), toast());
        }
        // v11 is below the device's 12, so it is refused with fup_err_noupdateneeded and step
        // three is disabled; v12 enables step three.
        u.onClickFileList(new File(root, "usbttemp_firmware_v11.hex"));
        assertEquals(string(R.string.fup_err_noupdateneeded), toast());
        assertEquals(R.drawable.button_disable, shadowOf(u.findViewById(R.id.layout_step3_update).getBackground()).getCreatedFromResId());
        u.onClickFileList(new File(root, "usbttemp_firmware_v12.hex"));
        assertEquals(R.drawable.button_purple, shadowOf(u.findViewById(R.id.layout_step3_update).getBackground()).getCreatedFromResId());
    }

    @Test
    public void aThermometerThatDoesNotAnswerAbortsTheUpdate() throws Exception {
        Update u = stepOne();
        u.onClickFileList(firmware(Environment.getExternalStorageDirectory()));
        // Once closed, the Thermometer shadow fails every transfer with -1, so the flash command
        // gets no acknowledgment.
        Main.usbcon.close();
        u.findViewById(R.id.layout_step3_update).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> text(u, R.id.text_update_result).equals(string(R.string.fup_abort_nocommandack)));
        assertEquals("abort...", text(u, R.id.text_update_update));
    }

    @Test
    public void aThermometerThatFallsSilentMidFlashAbortsAndBackWorksAgain() throws Exception {
        Update u = stepOne();
        u.onClickFileList(firmware(Environment.getExternalStorageDirectory()));
        // The shadow gives only five more reply bytes, so the flash runs out of acknowledgments
        // partway and a data byte goes unanswered.
        Thermometer.answers = 5;
        u.findViewById(R.id.layout_step3_update).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> text(u, R.id.text_update_result).equals(string(R.string.fup_abort_nodataack)));
        // After the abort, back closes the screen again.
        u.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(u.isFinishing());
    }

    @Test
    public void aChecksumTheThermometerRejectsIsFlashedAgain() throws Exception {
        Update u = stepOne();
        u.onClickFileList(firmware(Environment.getExternalStorageDirectory()));
        // The next checksum answer is one more than half the sum, so the screen rejects it, the
        // shadow answers the rejection with 'A', and the flash is repeated.
        Thermometer.garbled = true;
        u.findViewById(R.id.layout_step3_update).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> text(u, R.id.text_update_result).equals(string(R.string.fup_successful)));
        // The retry toast names the second of three attempts, and blocks reads 4 because both
        // blocks were written twice.
        assertTrue(ShadowToast.showedToast(string(R.string.fup_retry) + ":2/3"));
        assertEquals(4, Thermometer.blocks);
    }

    @Test
    public void unpluggingClosesTheScreen() throws Exception {
        Update u = stepOne();
        // Unplugging sends a detach broadcast; idling the main looper delivers it, and Update
        // finishes with fup_abort_usbdetach.
        Thermometer.unplug(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(u.isFinishing());
        assertEquals(string(R.string.fup_abort_usbdetach), toast());
    }
}
