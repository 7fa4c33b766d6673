/*
 * Wraps the runtime permission checks and requests for storage, SMS and coarse location behind int
 * codes. Below API 23 permissions are granted at install time, so checkPermission reports true and
 * requestPermission does nothing and reports false. On API 23 and above, checkPermission tests the
 * named permissions and requestPermission asks only for those not yet granted. The code itself is
 * passed as the request code, so the activity's result callback can tell the requests apart.
 */
package jp.co.miriria.android.usbttemp;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class Permission{

    /**
     * These codes double as request codes in requestPermission.
     */
    static final int EXTERNAL_STORAGE_PERMISSION = 0;
    static final int SEND_SMS_PERMISSION = 1;
    static final int ACCESS_COARSE_LOCATION_PERMISSION = 2;

    /**
     * Storage counts as granted only when both read and write are granted. On API 23 and above any
     * code other than storage or SMS, ACCESS_COARSE_LOCATION_PERMISSION included, returns false.
     */
    public boolean checkPermission(int permission , Activity activity) {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= 23) {
            if (permission == EXTERNAL_STORAGE_PERMISSION) {
                if ((activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                        (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) ){
                    // ストレージ 権限で許可済みの場合
                    result = true;
                } else {
                    // ストレージ 権限で拒否済みの場合
                    result = false;
                }
            } else if (permission == SEND_SMS_PERMISSION) {
                if (activity.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED){
                    // SMS送信 権限で許可済みの場合
                    result = true;
                } else {
                    // SMS送信 権限で拒否済みの場合
                    result = false;
                }
            }
        } else {
            // Android 6未満の場合
            result = true;
        }
        return result;
    }

    /**
     * Returns true only when a request dialog was started. False means the permission is already
     * granted, the code is unknown, or the API level is below 23. The user's answer arrives later
     * in the activity's onRequestPermissionsResult, not in this return value.
     */
    public boolean requestPermission(int permission , Activity activity) {
        boolean result = false;

        if (Build.VERSION.SDK_INT >= 23) {
            if (permission == EXTERNAL_STORAGE_PERMISSION) {
                if ((activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
                        (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ){

                    // Both storage permissions are requested together, even when only one of them
                    // is missing.
                    activity.requestPermissions (
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                            permission);
                    result = true;
                }
            } else if (permission == SEND_SMS_PERMISSION) {
                if (activity.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED){
                    activity.requestPermissions (
                            new String[]{Manifest.permission.SEND_SMS},
                            permission);
                    result = true;
                }
            } else if (permission == ACCESS_COARSE_LOCATION_PERMISSION) {
                if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                    activity.requestPermissions (
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            permission);
                    result = true;
                }
            }
        } else {
            // Android 6未満の場合
            result = false;
        }
        return result;
    }
}
