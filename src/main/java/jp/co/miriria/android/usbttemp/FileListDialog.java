/*
 * Shows the contents of a storage path as a list dialog and reports the chosen entry to a
 * registered listener. show() lists the path, optionally keeping only directories, and stores the
 * result in FileList. onClick() later looks up the tapped entry in that array: a directory is
 * opened with a fresh show() unless directory selection is on, and anything else goes to the
 * listener. A listener must be set before show() or a tap, because a tap without one does nothing.
 */
package jp.co.miriria.android.usbttemp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.io.FileFilter;

public class FileListDialog extends Activity implements
        DialogInterface.OnClickListener {

    /**
     * Callback for the chosen entry; it receives null when show() cannot list the path.
     */
    public interface onFileListDialogListener {
        public void onClickFileList(File item);
    }

    private Context ParentActivity = null;
    private onFileListDialogListener Listener = null;
    /**
     * When true, a tapped directory is handed to the listener instead of being opened.
     */
    private boolean DirectorySelect = false;
    private boolean DirectoryOnly = false;
    /**
     * When true, the dialog gets a BACK button that moves one level up.
     */
    private boolean DirectoryMode = false;
    /**
     * Entries from the latest show() call; onClick indexes it by list position, so it must stay in
     * step with the names passed to the dialog.
     */
    private File[] FileList = null;

    /**
     * The context builds every dialog and is passed to Setting.setNotify on each tap.
     */
    public FileListDialog(Context con) {
        ParentActivity = con;
    }

    public void setDirectoryMode(boolean mode) {
        DirectoryMode = mode;
    }

    public void setDirectoryOnly(boolean en) {
        DirectoryOnly = en;
    }

    public boolean isDirectoryOnly() {
        return DirectoryOnly;
    }

    public void setDirectorySelect(boolean en) {
        DirectorySelect = en;
    }

    public boolean isDirectorySelect() {
        return DirectorySelect;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if ((FileList != null) && (Listener != null)) {
            Setting.setNotify(ParentActivity);
            // The position matches FileList because the names in show() are built in the same
            // order.
            File fl = FileList[which];
            if (fl.isDirectory() && !isDirectorySelect()) {
                // Opening a subdirectory uses this fixed icon rather than the icon given to the
                // first show() call.
                show(fl.getAbsolutePath(), R.drawable.setting_update_update);
            } else {
                Listener.onClickFileList(fl);
            }
        }
    }

    public void show(final String path, final int icon) {
        try {
            File f = new File(path);
            // In directory-only mode only the directories are listed, so that every slot is the
            // directory it shows.
            FileList = isDirectoryOnly() ? f.listFiles(new FileFilter() {
                @Override
                public boolean accept(File item) {
                    return item.isDirectory();
                }
            }) : f.listFiles();

            // File.listFiles returns null when the path is not a readable directory; FileList then
            // stays null, so taps on any earlier dialog are ignored.
            if (FileList == null) {
                if (Listener != null)
                    Listener.onClickFileList(null);
            } else {
                String[] fileName = new String[FileList.length];
                int i = 0;
                for (File fl : FileList) {
                    fileName[i] = fl.getName();
                    i++;
                }

                if (DirectoryMode) {
                    new AlertDialog.Builder(ParentActivity).setTitle(" ")
                            .setIcon(icon).setItems(fileName, this)
                            .setPositiveButton("BACK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Back button
                                    // Compared as files, so that a path with a trailing slash
                                    // (from GetUpperPath) is the root as well.
                                    if (Environment.getExternalStorageDirectory().equals(new File(path))) {
                                        // At the external storage root there is no level above, so
                                        // BACK re-lists the same directory; the button press has
                                        // already closed the old dialog.
                                        show(path, icon);
                                    } else {
                                        show(GetUpperPath(path), icon);
                                    }

                                }
                            }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    /* Do nothing */
                                }
                            })
                            .show();
                } else {
                    new AlertDialog.Builder(ParentActivity)
                            .setTitle(" ").setIcon(icon)
                            .setItems(fileName, this)
                            .setNegativeButton(
                                    "Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            /* Do nothing */
                                        }
                                    }).show();
                }
            }
        } catch (Exception e) {
            /* Do nothing */
        }
    }

    public void setOnFileListDialogListener(onFileListDialogListener listener) {
        Listener = listener;
    }

    public String GetUpperPath(String Path) {
        // The last character is dropped first, so a trailing slash is never taken as the
        // separator. Example: "/a/bc/" becomes "/a/bc", then "/a/b", then "/a/", and the loop
        // stops there; "/a/b" becomes "/a/" at once.
        String ParentPath = Path.substring(0, Path.length() - 1);
        int size = ParentPath.length();
        // The loop runs at most once per character, so a path with no slash at all shrinks to an
        // empty string, for example "ab" becomes "a" and then "".
        for (int i = 0; i < size; i++) {
            if (ParentPath.endsWith("/"))
                break;
            ParentPath = ParentPath.substring(0, ParentPath.length() - 1);
        }
        return ParentPath;
    }

}
