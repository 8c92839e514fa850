/*
 * Answers questions about what is running or installed by asking ActivityManager and
 * PackageManager. Each method fetches a fresh list from the system service, walks it with an
 * iterator and stops at the first match, so the answer depends on the order the system returns the
 * list in. getForegroundApp and getActivityForApp fit together: the process record returned by the
 * first can be passed to the second, which returns null when given null. No state is kept between
 * calls.
 */
package com.braroria.sdk.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.braroria.sdk.log.SmartLog;

import java.util.Iterator;
import java.util.List;

/**
 * Checks application running status.
 *
 */
public class AppChecker {
    private static final String TAG = AppChecker.class.getSimpleName();

    /**
     * Returns the first process whose importance is foreground or visible, which may belong to
     * another app, or null when none qualifies. The loop stops at that match, so the caller's own
     * importance is logged only if its process comes before it in the list.
     */
    public static ActivityManager.RunningAppProcessInfo getForegroundApp(Context ctx) {
        ActivityManager.RunningAppProcessInfo result = null, info = null;

        ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = manager.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
        while (i.hasNext()) {
            info = i.next();

            if( info.processName.equals(ctx.getPackageName()) )
            {
                SmartLog.i(TAG, "App status : "+ info.importance);
            }
            if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                    info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
                result = info;
                break;
            }
        }
        return result;
    }

    /**
     * Compares each process name to the given package with exact string equality, so a process
     * named "pkg:remote" does not count as "pkg".
     */
    public static boolean isRunning(Context ctx, String packageName)
    {
        ActivityManager.RunningAppProcessInfo info = null;

        ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> l = manager.getRunningAppProcesses();
        Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
        while (i.hasNext()) {
            info = i.next();
            if( info.processName.equals(packageName) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for the first task whose base activity's package equals the target's process name and
     * returns that task's top activity. Returns null when there is no target or no such task.
     */
    public static ComponentName getActivityForApp(Context ctx, ActivityManager.RunningAppProcessInfo target) {
        ComponentName result = null;
        ActivityManager.RunningTaskInfo info;
        if (target == null)
            return null;

        ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        // 9999 caps the number of tasks requested; the same cap is used for services below.
        List<ActivityManager.RunningTaskInfo> l = manager.getRunningTasks(9999);
        Iterator<ActivityManager.RunningTaskInfo> i = l.iterator();
        while (i.hasNext()) {
            info = i.next();
            if (info.baseActivity.getPackageName().equals(target.processName)) {
                result = info.topActivity;
                break;
            }
        }
        return result;
    }

    /**
     * Returns false for a null or empty name without querying the system. Otherwise returns true
     * when any running service reports exactly that process name.
     */
    public static boolean isRunningService(String processname, Context ctx) {
        if (processname == null || processname.length() == 0)
            return false;
        ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> l = manager.getRunningServices(9999);
        Iterator<ActivityManager.RunningServiceInfo> i = l.iterator();
        ActivityManager.RunningServiceInfo service;
        while (i.hasNext()) {
            service = i.next();
            if (service.process.equals(processname))
                return true;
        }
        return false;
    }

    /**
     * True only when a process named after the app's own package is foreground or visible. Any
     * exception while reading the list is printed, and the result is then false.
     */
    public static boolean isForeground(Context ctx) {
        ActivityManager.RunningAppProcessInfo info = null;

        ActivityManager manager = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
        try
        {
            List<ActivityManager.RunningAppProcessInfo> l = manager.getRunningAppProcesses();
            Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
            while (i.hasNext()) {
                info = i.next();
                if( info.processName.equals(ctx.getPackageName()) )
                {
                }
                if( (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && info.processName.equals(ctx.getPackageName()))
                    ||
                    (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE
                    && info.processName.equals(ctx.getPackageName()))
                ) {
                    return true;
                }
            }
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
        }
        return false;
    }
    /**
     * The string is used as a package name. A missing package surfaces as NameNotFoundException
     * and yields false; other exceptions are not caught.
     */
    public static boolean appInstalledOrNot(Context context, String uri)
    {
        PackageManager pm = context.getPackageManager();
        boolean app_installed = false;
        try
        {
            PackageInfo info = pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch(PackageManager.NameNotFoundException exc)
        {
            app_installed = false;
        }
        return app_installed;
    }
}
