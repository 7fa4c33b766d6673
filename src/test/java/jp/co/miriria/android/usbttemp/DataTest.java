/*
 * Checks the Data screen against record files written under usbttemp/record on mounted external
 * storage. record writes one sample a line, as milliseconds and value. pick, swipe and drawn drive
 * the file dialog, a fling and the graph's onDraw. The tests then read Data.file_path, the saved
 * sp_data_filenum index and the texts drawn on a legacy Canvas. The file names sort in the order
 * OLD, MID, NEW.
 */
package jp.co.miriria.android.usbttemp;

import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadow.api.Shadow.extract;

/**
 * LEGACY graphics lets ShadowLegacyCanvas record the drawn texts that drawn() reads.
 */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class DataTest extends Host {
    static final String OLD = "20161201093000.csv", MID = "20161202093000.csv", NEW = "20161203093000.csv";

    File folder() {
        return new File(Environment.getExternalStorageDirectory(), "usbttemp/record");
    }

    /** Writes a record file, one sample a second. */
    File record(String name, double... values) throws IOException {
        folder().mkdirs();
        File f = new File(folder(), name);
        try (FileWriter w = new FileWriter(f)) {
            for (int i = 0; i < values.length; i++) {
                // Times 0, 1000, 2000 ms give the 1.0 s cycle. %.1f writes 20 as 20.0, and 999 and
                // -999 as 999.0 and -999.0.
                w.write(i * 1000 + "," + String.format("%.1f", values[i]) + "\n");
            }
        }
        return f;
    }

    Data open() {
        return Robolectric.buildActivity(Data.class).setup().get();
    }

    /** Picks entry n of the file list dialog that the file name opens. */
    void pick(Data data, int n) {
        data.findViewById(R.id.text_data_file).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(n);
    }

    void swipe(Data data, float dx) {
        // A move of dx pixels with a velocity of dx * 10. As the swipe test shows, a positive dx
        // steps to the newer file and a negative one to the older.
        data.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 200, 0),
                MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 200 + dx, 200, 0), dx * 10, 0);
    }

    /** The texts that the shown file's graph draws. */
    List<String> drawn(Data data) {
        Canvas canvas = new Canvas();
        ((Graph) ((ViewGroup) data.findViewById(R.id.layout_data)).getChildAt(1)).onDraw(canvas);
        ShadowLegacyCanvas shadow = extract(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent e = shadow.getDrawnTextEvent(i);
            texts.add(e.text);
        }
        return texts;
    }

    @Test
    public void browseShowsTheSavedFileAndPicksOrSwipesToAnother() throws IOException {
        record(OLD, 1, 2);
        record(NEW, 1, 2);
        record(MID, 1, 2);
        // With no saved choice, the newest file is shown and the file label keeps its English
        // title.
        Data data = open();
        assertTrue(Data.file_path.endsWith(NEW));
        assertEquals(string(R.string.eng_data_file_title), text(data, R.id.text_data_file));

        // Entry 2 of the dialog opens OLD.
        pick(data, 2);
        assertTrue(Data.file_path.endsWith(OLD));
        swipe(data, 200);
        assertTrue(Data.file_path.endsWith(MID));
        swipe(data, -200);
        assertTrue(Data.file_path.endsWith(OLD));
        // OLD is the first file, so another swipe toward older leaves it shown.
        swipe(data, -200);
        assertTrue(Data.file_path.endsWith(OLD));

        // With the static path cleared, open() falls back to the saved index, which still points
        // at OLD.
        Data.file_path = null;
        open();
        assertTrue(Data.file_path.endsWith(OLD));

        // Removed elsewhere, the newest file takes the saved index past the end
        new File(folder(), NEW).delete();
        open();
        assertTrue(Data.file_path.endsWith(OLD));
    }

    @Test
    public void noFolderOrNoFileGivesTheNoRecordToast() {
        Data data = open();
        assertEquals(string(R.string.data_norecordfile), toast());
        folder().mkdirs();
        data.findViewById(R.id.text_data_file).performClick();
        assertEquals(string(R.string.data_norecordfile), toast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deleteTheShownFileThenAllFilesAndCancelKeepsThem() throws IOException {
        File mid = record(MID, 1, 2);
        record(NEW, 1, 2);
        Data data = open();
        pick(data, 3);
        // With NEW shown, entry 3 opens a confirmation, and the negative button leaves both files.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, folder().list().length);

        pick(data, 3);
        // Confirming deletes NEW and moves to MID, the one file left.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(folder(), NEW).exists());
        assertEquals(mid.toString(), Data.file_path);
        assertEquals(string(R.string.data_filedeleted), toast());

        // Entry 1 deletes every file and the emptied folder too, and clears file_path.
        pick(data, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(folder().exists());
        assertNull(Data.file_path);
    }

    @Test
    public void deletingTheLastFileStepsBackToTheNewLastOne() throws IOException {
        record(OLD, 1, 2);
        record(MID, 1, 2);
        record(NEW, 1, 2);
        Data data = open();
        pick(data, 2);
        // With OLD shown, entry 4 and a confirmation remove NEW, the last file. MID is shown, and
        // index 1 is saved.
        pick(data, 4);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Data.file_path.endsWith(MID));
        assertEquals(1, sp.getInt("sp_data_filenum", -1));
    }

    @Test
    public void graphDrawsNameCycleLengthLimitsZeroLineAndHL() throws IOException {
        // 999 and -999 are drawn as H and L and are not used as limits, which come from 20 and -3.
        // Because that span crosses zero, a 0 label is drawn.
        record(NEW, 20, 999, 10, -3, -999);
        List<String> texts = drawn(open());
        assertTrue(texts.contains(NEW));
        assertTrue(texts.contains("CYC=1.0s,LEN=0.1min"));
        assertTrue(texts.contains("20.0"));
        assertTrue(texts.contains("-3.0"));
        assertTrue(texts.contains("0"));
        assertTrue(texts.contains("H"));
        assertTrue(texts.contains("L"));
        assertFalse(texts.contains("90.0"));
    }

    @Test
    public void graphWidensToTheAlarmLimitsWhenAlertsAreOn() throws IOException {
        // The alarm limits 30 and 5 lie outside the data's 10..20, so the graph widens to them.
        // 5..30 does not cross zero, so no 0 label is drawn.
        sp.edit().putBoolean("sp_setting_alert_alert", true).putInt("sp_setting_alert_upperlimit", 30)
                .putInt("sp_setting_alert_lowerlimit", 5).apply();
        record(NEW, 20, 10);
        List<String> texts = drawn(open());
        // The alarm labels beside the widened max and min labels
        assertEquals(2, Collections.frequency(texts, "30.0"));
        assertEquals(2, Collections.frequency(texts, "5.0"));
        assertFalse(texts.contains("0"));
    }

    @Test
    public void graphWithFewerThanTwoValidValuesDrawsTheNotice() throws IOException {
        // Only 21 is valid, one value short of the two a graph needs.
        record(NEW, 999, 21, -999);
        List<String> texts = drawn(open());
        assertTrue(texts.contains(string(R.string.data_novalidvalue)));
        assertFalse(texts.contains("21.0"));
    }
}
