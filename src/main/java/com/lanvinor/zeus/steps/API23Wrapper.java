/*
 * Static pass-throughs to two Android API 23 calls: asking for runtime permissions and setting an
 * alarm that may fire while the device idles.
 */
package com.lanvinor.zeus.steps;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;

public class API23Wrapper {
    public static void requestPermission(Activity activity, String[] permissions) {
        // The activity's onRequestPermissionsResult receives this request code, so a handler there
        // must compare against 42.
        int REQUEST_MULTIPLE_PERMISSIONS = 42;
        activity.requestPermissions(permissions, REQUEST_MULTIPLE_PERMISSIONS);
    }

    public static void setAlarmWhileIdle(AlarmManager m, int type, long trigger, PendingIntent operation) {
        m.setAndAllowWhileIdle(type, trigger, operation);
    }
}
