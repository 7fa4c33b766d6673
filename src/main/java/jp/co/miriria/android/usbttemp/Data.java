package jp.co.miriria.android.usbttemp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**************************************************
 * Display recorded file data
 *************************************************/

public class Data extends Activity implements GestureDetector.OnGestureListener {
    /*
     * Constant value
     */
    private final static int DIALOG_FILE_LIST = 0;
    private final static int DIALOG_FILE_ALLDELETE = 1;
    private final static int DIALOG_FILE_DELETE = 2;
    private final static int SWIPE_MIN_DISTANCE = 120;
    private final static int SWIPE_MAX_OFF_PATH = 250;
    private final static int SWIPE_THRESHOLD_VELOCITY = 200;

    /*
     * Variable
     */
    static int disp_width, disp_height;
    static String file_path;
    String directorypath;
    private static String TAG = "Data";
    GestureDetector gd;
    SharedPreferences sp;
    TextView tv;
    LinearLayout ll;
    Resources res;
    File filepath;
    File filelist;
    File[] loadfilelist;
    String[] loadfilename;
    Locale locale;
    int file_num = 0;

    /**************************************************
     * Method : onCreate() Function overview : Create activity Parameter :
     * savedInstanceState <Bundle> : Saved instance variable Return value :
     * None Remarks :
     *************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        Display disp = getWindowManager().getDefaultDisplay(); // Display size
        Point dispsize = new Point();
        disp.getSize(dispsize);
        disp_width = dispsize.x;
        disp_height = dispsize.y;

        // Initialize
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        locale = Locale.getDefault();

        getfilelist();
        // The file fields are left unset when the record folder is missing or empty, so every
        // later use of loadfilelist or filepath depends on this branch having run.
        if (filelist.exists()) {
            if (loadfilelist.length != 0) { // Recorded file
                // The file count can shrink when files are removed outside this screen, so a
                // saved index past the end shows the last file.
                file_num = Math.min(sp.getInt("sp_data_filenum", 0), loadfilelist.length - 1);
                filepath = loadfilelist[file_num];
                file_path = filepath.toString();
            }
        }

        setContentView(R.layout.activity_data);

        gd = new GestureDetector(this, this);
    }

    /**************************************************
     * Method : onResume() Function overview : Call onResume Parameter : None
     * Return value : None Remarks :
     *************************************************/
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        initDataDisp();
    }

    /**************************************************
     * Method : onPause() Function overview : Call onPause Parameter : None
     * Return value : None Remarks :
     *************************************************/
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");

        // The screen-on flag is added in initDataDisp on resume, so it is cleared here to keep it
        // only while this screen is in front.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // Remove
                                                                                // Screen
                                                                                // Always
                                                                                // ON
    }

    /**************************************************
     * Method : onStop() Function overview : Call onStop Parameter : None Return
     * value : None Remarks :
     *************************************************/
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    /**************************************************
     * Method : onDestroy() Function overview : Call onDestroy Parameter : None
     * Return value : None Remarks :
     *************************************************/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    /**************************************************
     * Method : click_filelist() Function overview : Select file in list
     * Parameter : None Return value : None Remarks :
     *************************************************/
    public void click_filelist(View v) {
        Log.d(TAG, "click_filelist()");

        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            showDialogBox(DIALOG_FILE_LIST); // Open Dialog
        } else {
            Main.setToast(getString(R.string.data_storagenotmount), Data.this,
                    true); // Storage device is not mount
        }

        Setting.setNotify(Data.this); // Update notification
    }

    /**************************************************
     * Method : getfilelist() Function overview : Get record file list
     * Parameter : None Return value : None Remarks :
     *************************************************/
    public void getfilelist() {
        directorypath = Environment.getExternalStorageDirectory().getPath()
                + "/usbttemp/record"; // Folder Path
        filelist = new File(directorypath);
        loadfilename = null;
        loadfilelist = null;
        if (filelist.exists()) {
            // Sort files by name, descending
            List<File> list = new ArrayList<File>();
            // listFiles() returns null if the path cannot be read as a directory, and the loop
            // below would then throw.
            File[] files = filelist.listFiles();
            for (final File item : files) {
                list.add(item);
            }

            Collections.sort(list, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    // The comparison has rhs before lhs, which gives descending name order, so
                    // index 0 is the name that sorts last.
                    return rhs.getName().compareTo(lhs.getName());
                }
            });

            loadfilelist = list.toArray(new File[list.size()]);

            // Three extra slots follow the file names for the delete-all, delete-one and cancel
            // entries, so a dialog index equal to the file count means delete-all and one more
            // means delete-one. With 4 files the array holds 7 entries, at indices 4, 5 and 6 for
            // the actions.
            loadfilename = new String[loadfilelist.length + 3];

            for (int i = 0; i < loadfilelist.length; i++) { // Save to array
                // This reuses the filelist field as a loop variable, so after the loop it points
                // at the last file rather than the folder; callers that test filelist.exists()
                // afterwards are testing that file.
                filelist = loadfilelist[i];
                loadfilename[i] = filelist.getName();
            }

            // With no files, the three action slots stay null and the array has only those three
            // entries.
            if (loadfilelist.length != 0) { // Recorded file
                loadfilename[loadfilelist.length] = getString(R.string.data_deleteallfile); // Delete
                                                                                            // All
                                                                                            // file
                                                                                            // in
                                                                                            // list
                loadfilename[loadfilelist.length + 1] = getString(R.string.data_deletefile); // Delete
                                                                                             // 1
                                                                                             // file
                                                                                             // in
                                                                                             // list
                loadfilename[loadfilelist.length + 2] = getString(R.string.cancel); // Cancel
                                                                                    // Dialog
            }
        } else {
            // This toast shows whenever the folder is missing, including the call made from
            // onCreate before any dialog opens.
            Main.setToast(getString(R.string.data_norecordfile), Data.this,
                    true); // No file
        }
    }

    /**************************************************
     * Method : deleteFile() Function overview : Delete file
     * Parameter : f <File> : File object Return value : Result <boolean> True : Success
     * False : Failed Remarks :
     *************************************************/
    public boolean deleteFile(File f) {
        // Delete file recursively
        if (f.isDirectory()) { // File is Directory ?
            // list() can return null for an unreadable directory, which would make the loop throw;
            // the dialogs catch that as a delete error.
            String[] children = f.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteFile(new File(f, children[i])); // Delete
                                                                        // Sub-folder
                if (!success) {
                    // A failed child stops the walk at once, leaving the remaining entries and the
                    // directory itself in place.
                    return false;
                }
            }
        }

        // Delete file (using in recursively)
        return f.delete();
    }

    /**************************************************
     * Method : initDataDisp() Function overview : Init display
     * Parameter : None Return value : None Remarks :
     *************************************************/
    public void initDataDisp() {
        // Full screen
        if (sp.getBoolean("sp_setting_display_fullscreen", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Always "ON" display
        if (sp.getBoolean("sp_setting_display_alwayson", true)) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        res = getResources();
        ll = (LinearLayout) findViewById(R.id.layout_data);
        // Background color
        if (sp.getBoolean("sp_setting_display_bgcolor", false)) {
            // Gray
            ll.setBackgroundColor(ContextCompat.getColor(
                    getApplicationContext(), R.color.gray2));
        } else {
            // White
            ll.setBackgroundColor(ContextCompat.getColor(
                    getApplicationContext(), R.color.white));
        }

        setLanguage(); // Set language
    }

    /**************************************************
     * Method : setLanguage() Function overview : Set language
     * Parameter : None Return value : None Remarks :
     *************************************************/
    public void setLanguage() {
        // On any non-Japanese default locale the Japanese setting is forced off and persisted, so
        // it only takes effect on a Japanese locale.
        if (!Locale.JAPAN.equals(locale)) { // Default English
            sp.edit().putBoolean("sp_setting_display_language", false).apply();
        }
        if (sp.getBoolean("sp_setting_display_language", false)) {
            tv = (TextView) findViewById(R.id.text_data_file);
            tv.setText(getString(R.string.jpn_data_file_title));
        } else {
            tv = (TextView) findViewById(R.id.text_data_file);
            tv.setText(getString(R.string.eng_data_file_title));
        }
    }

    /**************************************************
     * Method : onTouchEvent() Function overview : Define touch event Parameter :
     * event <MotionEvent> : Motion Event Return value : Result <boolean> ture :
     * Touch Event was finished false : Continue to process Touch Event
     * Remarks :
     *************************************************/
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gd.onTouchEvent(event)) {
            // Don't use this event in the followers
            return true;
        } else {
            // Continue to process this event
            return super.onTouchEvent(event);
        }
    }

    /**************************************************
     * Method : onDown() Function overview : When finger is down Parameter :
     * event <MotionEvent> : Motion Event Return value : Result <boolean> True :
     * Touch event processing after this will be processing Remarks :
     *************************************************/
    public boolean onDown(MotionEvent event) {
        // Start touch event processing. Continue touch event processing after
        // this.
        return true;
    }

    /**************************************************
     * Method : onFling() Function overview : When finger in side-flick action
     * Parameter : e1 <MotionEvent> : Start position of flick action e2
     * <MotionEvent> : Current position of flick action velocityX <float> :
     * Moving speed --flick Horizontal direction velocityY <float> : Moving
     * speed --flick Vertical direction Return value : Result <boolean> True :
     * No event processing after this False : Touch event processing after this
     * will be processing Remarks :
     *************************************************/
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        // With no files, loadfilelist may be null; the exception is swallowed here and the swipe
        // does nothing.
        try {
            // Vertical drift above 250 px means the gesture is not treated as a horizontal swipe.
            // A swipe needs more than 120 px of travel and more than 200 px/s of speed.
            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                return false;

            // right to left swipe
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                // A swipe to the left moves to the next index, which is an older name in the
                // descending order, and stops at the last file.
                if (file_num != loadfilelist.length - 1) {
                    file_num += 1; // Increase file order num
                    filepath = loadfilelist[file_num];
                    file_path = filepath.toString();
                    sp.edit().putInt("sp_data_filenum", file_num).apply();

                    // The layout is inflated again so that initDataDisp fills in fresh views for
                    // the newly selected file.
                    setContentView(R.layout.activity_data);
                    initDataDisp(); // Init display
                    Setting.setNotify(getApplicationContext()); // Update
                                                                // notification
                } else {
                    return false;
                }
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
                    && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) { // left
                                                                         // to
                                                                         // right
                                                                         // swipe
                if (file_num != 0) {
                    file_num -= 1; // Decrease file order num
                    filepath = loadfilelist[file_num];
                    file_path = filepath.toString();
                    sp.edit().putInt("sp_data_filenum", file_num).apply();

                    setContentView(R.layout.activity_data);
                    initDataDisp(); // Init display
                    Setting.setNotify(getApplicationContext()); // Update
                                                                // notification
                } else {
                    return false;
                }
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**************************************************
     * Method : onLongPress() Function overview : When finger in long-press
     * action Parameter : event <MotionEvent> : Motion Event Return value : None
     * Remarks :
     *************************************************/
    public void onLongPress(MotionEvent event) {
        /* NOP */
    }

    /**************************************************
     * Method : onScroll() Function overview : When finger in scroll action
     * Parameter : e1 <MotionEvent> : Start position of scroll action e2
     * <MotionEvent> : Current position of scroll action distacneX <float> :
     * Moving distance --Scroll, Horizontal direction distacneY <float> :
     * Moving distance --Scroll, Vertical direction Return value : Result
     * <boolean> ture : Touch event processing after this will be processing
     * false : No event processing after this Remarks :
     *************************************************/
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distacneX,
            float distanceY) {
        return true;
    }

    /**************************************************
     * Method : onShowPress() Function overview : When button was pressed
     * Parameter : event <MotionEvent> : Motion Event Return value : None
     * Remarks :
     *************************************************/
    public void onShowPress(MotionEvent event) {
        /* NOP */
    }

    /**************************************************
     * Method : onSingleTapUp() Function overview : When first finger in
     * single-tap action Parameter : event <MotionEvent> : Motion Event Return
     * value : Result <boolean> ture : Touch event processing after this will be
     * processing false : No event processing after this Remarks :
     *************************************************/
    public boolean onSingleTapUp(MotionEvent event) {
        return true;
    }

    /**************************************************
     * Method : showDialogBox() Function overview : Show Dialog box
     * Parameter : id <int> : Dialog ID Return value : None Remarks :
     *************************************************/
    public void showDialogBox(int id) {
        if (id == DIALOG_FILE_LIST) { // Select file
            getfilelist(); // Update file list
            // The list is re-read before the dialog is built so that the dialog indices match the
            // files on disk right now.
            if (!filelist.exists() || loadfilelist.length == 0) {
                Main.setToast(getString(R.string.data_norecordfile), Data.this,
                        true); // No file
                return;
            }

            new AlertDialog.Builder(new ContextThemeWrapper(this,
                    android.R.style.Theme_Holo_Light_Dialog))
                    .setTitle(R.string.data_selectfile)
                    .setItems(loadfilename, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Indices below the file count select a file; the next two open the
                            // delete dialogs. The last entry, cancel, falls through to the dismiss
                            // call.
                            if (which < loadfilelist.length) {
                                try {
                                    file_num = which;
                                    filepath = loadfilelist[file_num];
                                    file_path = filepath.toString();
                                    sp.edit()
                                            .putInt("sp_data_filenum", file_num)
                                            .apply();

                                    setContentView(R.layout.activity_data);
                                    initDataDisp(); // Init display
                                    Setting.setNotify(getApplicationContext()); // Update
                                                                                // Notification
                                } catch (Exception e) {
                                    Main.setToast(getString(R.string.data_err_loadfile),
                                            getApplicationContext(), true);
                                }
                            } else if (which == loadfilelist.length) {
                                showDialogBox(DIALOG_FILE_ALLDELETE); // Open
                                                                      // Dialog
                                                                      // to
                                                                      // delete
                                                                      // all
                                                                      // files
                            } else if (which == loadfilelist.length + 1) {
                                showDialogBox(DIALOG_FILE_DELETE); // Open
                                                                   // Dialog to
                                                                   // delete 1
                                                                   // file
                            }
                            dialog.dismiss();
                        }
                    }).show();
        } else if (id == DIALOG_FILE_ALLDELETE) {
            new AlertDialog.Builder(new ContextThemeWrapper(this,
                    android.R.style.Theme_Holo_Light_Dialog))
                    .setTitle(R.string.data_deleteallfile)
                    .setMessage(R.string.data_confirm_delallfile)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    try {
                                        // This deletes the record folder itself along with its
                                        // contents, so getfilelist afterwards finds no folder and
                                        // shows the no-file toast.
                                        if (!deleteFile(new File(Environment
                                                .getExternalStorageDirectory()
                                                .getPath()
                                                + "/usbttemp/record/"))) { // Delete
                                                                         // all
                                                                         // files
                                                                         // in
                                                                         // the
                                                                         // folder
                                            throw new IOException("not deleted");
                                        }
                                        Main.setToast(
                                                getString(R.string.data_allfiledeleted),
                                                getApplicationContext(), true); // Delete
                                                                                // Success
                                    } catch (Exception e) {
                                        Main.setToast(
                                                getString(R.string.data_err_deleteallfile),
                                                getApplicationContext(), true); // Delete
                                                                                // Error
                                    }
                                    getfilelist(); // Get file list
                                    // Clearing the static path means no file is selected
                                    // afterwards.
                                    file_path = null;
                                    sp.edit().putInt("sp_data_filenum", 0)
                                            .apply();

                                    setContentView(R.layout.activity_data);
                                    initDataDisp(); // Init display

                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
        } else if (id == DIALOG_FILE_DELETE) {
            new AlertDialog.Builder(new ContextThemeWrapper(this,
                    android.R.style.Theme_Holo_Light_Dialog))
                    .setTitle(R.string.data_deletefile)
                    .setMessage(R.string.data_confirm_deletefile)
                    .setPositiveButton(R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    try {
                                        // The file deleted is the currently displayed one, not one
                                        // picked from the list.
                                        if (!deleteFile(filepath)) { // Delete
                                                              // specified file
                                            throw new IOException("not deleted");
                                        }
                                        Main.setToast(
                                                getString(R.string.data_filedeleted),
                                                getApplicationContext(), true); // Delete
                                                                                // Success
                                    } catch (Exception e) {
                                        Main.setToast(
                                                getString(R.string.data_err_deletefile),
                                                getApplicationContext(), true); // Delete
                                                                                // Error
                                    }

                                    getfilelist(); // Get file list
                                    file_path = null;
                                    if (!filelist.exists()
                                            || loadfilelist.length == 0) {
                                        // No file!
                                    } else {
                                        // If the last entry was deleted, the index would reach
                                        // the new length (or pass it, when files were removed
                                        // outside this screen), so it steps back to the last.
                                        // Otherwise the same index now refers to the file that
                                        // followed the deleted one.
                                        if (file_num >= loadfilelist.length) {
                                            file_num = loadfilelist.length - 1; // Last file is
                                                           // deleted
                                        }
                                        filepath = loadfilelist[file_num];
                                        file_path = filepath.toString();
                                        sp.edit()
                                                .putInt("sp_data_filenum",
                                                        file_num).apply();
                                    }
                                    setContentView(R.layout.activity_data);
                                    initDataDisp(); // Init display

                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    dialog.dismiss();
                                }
                            }).show();
        }
    }
}
