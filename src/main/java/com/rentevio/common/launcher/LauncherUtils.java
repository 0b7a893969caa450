/*
 * Static Android helpers for home-screen handling: getDefaultLauncher finds a launcher activity,
 * first among the package manager's preferred activities and then by resolving a HOME intent, and
 * goHome starts whatever it returns. isAppInForeground separately asks ActivityManager whether the
 * calling app's process is at foreground importance. No state is kept between calls.
 */
package com.rentevio.common.launcher;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * @ClassName: LauncherUtils
 * @PackageName com.rentevio.common.launcher
 * @Description: 常见的适用于Launcher的工具类
 */

public final class LauncherUtils {

    /**
     * 获取系统默认桌面
     * 获取系统默认Launcher（首先获取已设置为默认的Launcher，若获取不到则使用查询到的第一个Launcher）
     *
     * @param context 上下文
     * @return 系统默认桌面的ComponentName
     */
    public static ComponentName getDefaultLauncher(Context context) {

        // getPreferredActivities fills these two lists in parallel, so entry i of the filter list
        // belongs to entry i of the component list.
        ArrayList<IntentFilter> intentFilterArrayList = new ArrayList<IntentFilter>();
        ArrayList<ComponentName> componentNameArrayList = new ArrayList<ComponentName>();
        PackageManager pm = context.getPackageManager();
        // A null package name asks for the preferred activities of every package, not only this
        // app's.
        pm.getPreferredActivities(intentFilterArrayList, componentNameArrayList, null);

        ComponentName componentName = null;

        // The loop is bounded by the component list and reads the filter list at the same index,
        // relying on both being filled together; the first filter with both MAIN and HOME wins.
        for (int i = 0; i < componentNameArrayList.size(); ++i) {
            IntentFilter intentFilter = intentFilterArrayList.get(i);
            if (intentFilter.hasAction(Intent.ACTION_MAIN)
                    && intentFilter.hasCategory(Intent.CATEGORY_HOME)) {
                //intentFilter是home
                componentName = componentNameArrayList.get(i);
                return componentName;
            }
        }

        // Fallback when no preferred home exists: resolve the same MAIN/HOME intent and take the
        // first match in the order the package manager returns.
        Intent homeIntent = new Intent(Intent.ACTION_MAIN, null);
        homeIntent.addCategory(Intent.CATEGORY_HOME);

        List<ResolveInfo> activities = pm.queryIntentActivities(homeIntent, 0);
        // If nothing resolves, componentName is still null and the caller gets null.
        if (activities != null && activities.size() > 0) {
            ResolveInfo resolveInfo = activities.get(0);
            componentName = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName,
                    resolveInfo.activityInfo.name);
        }

        return componentName;

    }

    /**
     * Does nothing when no launcher is found; otherwise the intent names that exact component
     * instead of leaving resolution to the system.
     */
    public static void goHome(Context context) {
        ComponentName defaultLauncher = getDefaultLauncher(context);
        if (defaultLauncher != null) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setComponent(defaultLauncher);
            //在新task中启动，已在栈顶时不重复创建
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            try {
                // NEW_TASK is needed because context need not be an Activity; a missing launcher
                // activity is only logged.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @MethodName: isAppInForeground(context)
     * @Desc: 判断应用是否处于前台
     * @param context
     * @return: boolean
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager;
        List<ActivityManager.RunningAppProcessInfo> appProcesses;
        String myApp;

        activityManager = (ActivityManager) context.getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager and a null process list both count as not in the foreground.
        if (activityManager == null) {
            return false;
        }
        appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }

        myApp = context.getApplicationContext().getPackageName();

        // Matches a process whose name equals the package name, so only the app's default process
        // counts; a process named like "pkg:remote" never matches. Only IMPORTANCE_FOREGROUND
        // returns true, so a visible but not foreground app returns false.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(myApp)) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }

        return false;
    }
}
