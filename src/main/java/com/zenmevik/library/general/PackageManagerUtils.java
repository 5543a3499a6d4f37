/*
 * Static helpers that wrap PackageManager lookups. They cover package and archive info, apps with
 * a launcher activity, launch intents, typed manifest meta-data, component enabled state,
 * system-app checks, and default handlers and installers. Many lookups catch the failure and
 * return null, 0 or a caller default instead of throwing, so callers must check results.
 * getHasIconApps and getHasIconPackageInfo share the MAIN/LAUNCHER query in getResolveInfos. Both
 * meta-data readers go through getMetaDataValue, which picks the Bundle getter from the runtime
 * type of the default value. The class keeps no state.
 */
package com.zenmevik.library.general;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenmevik.library.log.ZLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 应用安装或者管理工具类
 */
public class PackageManagerUtils {

    private static final String TAG = "PackageManagerUtils";

    /**
     * MIME type used to ask which activities can open an APK file; shared by getDefaultInstaller
     * and getInstallerList.
     */
    public static final String VND_APK = "application/vnd.android.package-archive";

    /**
     * Any exception, such as NameNotFoundException for a package that is not installed, becomes
     * null. isInstalled and getVersionCode depend on that null.
     */
    public static PackageInfo getPackageInfo(Context context, String pkgName, int flag) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(pkgName, flag);
        } catch (Exception e) {
            info = null;
        }
        return info;
    }

    /**
     * Parses an APK file on disk instead of an installed package. A null file throws inside the
     * try, so it also yields null, as does a file PackageManager cannot parse.
     */
    public static PackageInfo getPackageInfo(Context context, File pkgFile, int flag) {
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageArchiveInfo(pkgFile.getAbsolutePath(),
                    flag);
        } catch (Exception e) {
            info = null;
        }
        return info;
    }

    /**
     * Flag 0 asks for no extra detail, which is enough to test presence.
     */
    public static boolean isInstalled(Context context, String pkgName) {
        return getPackageInfo(context, pkgName, 0) != null;
    }

    public static ApplicationInfo getAppInfo(Context context, String pkgName) {
        try {
            return context.getPackageManager().getApplicationInfo(pkgName, 0);
        } catch (Throwable e) {
            Log.e(TAG, "getAppInfo", e);
        }
        return null;
    }

    /**
     * Pairs each launcher activity's package info with that activity's label. The list is not
     * de-duplicated, so a package with two launcher activities appears twice. Entries whose
     * package lookup returns null are skipped.
     */
    public static List<Pair<PackageInfo, String>> getHasIconApps(Context context) {
        List<Pair<PackageInfo, String>> packageInfos = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> infos = getResolveInfos(packageManager);
        //通过查询，获得所有ResolveInfo对象
        for (ResolveInfo info : infos) {
            String packageName = info.activityInfo.packageName;
            CharSequence label = getAppName(packageManager, info);
            PackageInfo pkgInfo = getPackageInfo(context, packageName, 0);
            //若是存在这个apk，就添加
            if (pkgInfo != null) {
                ZLog.d(TAG, "hasIconApps，包名：" + packageName + "，versionName：" + pkgInfo.versionName + "，应用名称：" + label);
                // label cannot be null here: getAppName returns null only for a null ResolveInfo
                // and otherwise goes through String.valueOf.
                Pair<PackageInfo, String> pair = new Pair<>(pkgInfo, label.toString());
                packageInfos.add(pair);
            }
        }
        return packageInfos;
    }

    /**
     * Unlike getHasIconApps, the Set keeps one entry per package however many launcher activities
     * it has. It also skips the per-package info lookup.
     */
    public static Set<String> getHasIconPackageInfo(Context context) {
        Set<String> packageNames = new HashSet<>();
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> infos = getResolveInfos(packageManager);
        //通过查询，获得所有ResolveInfo对象
        for (ResolveInfo info : infos) {
            String packageName = info.activityInfo.packageName;
            packageNames.add(packageName);
        }
        return packageNames;
    }

    /**
     * No package is set on the intent, so the query matches MAIN plus LAUNCHER activities across
     * all installed packages.
     */
    private static List<ResolveInfo> getResolveInfos(PackageManager packageManager) {
        //创建一个类别为CATEGORY_LAUNCHER的Intent
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        return packageManager.queryIntentActivities(intent, 0);
    }


    /**
     * Builds a launch intent for the first launcher activity of the given package.
     */
    @Nullable
    public static Intent getLaunchIntentForPackage(Context context, @NonNull String packageName) {
        Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
        intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
        intentToResolve.setPackage(packageName);
        PackageManager packageManager = context.getPackageManager();
        // Setting the package limits the query to this package's launcher activities; when there
        // are several, the first in the returned list is used.
        List<ResolveInfo> ris = packageManager.queryIntentActivities(intentToResolve, 0);

        // A package that is absent or has no launcher activity gives an empty list and so a null
        // intent.
        if (ris.size() <= 0) {
            return null;
        }
        // Copying keeps the action, category and package, and setClassName then makes the intent
        // explicit. NEW_TASK is needed when the intent is started from a non-Activity Context.
        Intent launchIntent = new Intent(intentToResolve);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntent.setClassName(ris.get(0).activityInfo.packageName, ris.get(0).activityInfo.name);
        return launchIntent;
    }

    @Nullable
    public static Intent resolveLaunchIntentForPackage(Context context, @NonNull String packageName) {
        Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
        intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
        intentToResolve.setPackage(packageName);

        PackageManager packageManager = context.getPackageManager();
        ResolveInfo resolveInfo = packageManager.resolveActivity(intentToResolve, 0);
        if (resolveInfo == null) {
            return null;
        }
        Intent launchIntent = new Intent(intentToResolve);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        launchIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
        return launchIntent;
    }

    /**
     * Falls back to defValue when the component is not found (the exception is printed) or when it
     * declares no meta-data.
     */
    public static <T> T getActivityMetaDataValue(Context context, ComponentName componentName,
            String metaDataName, T defValue) {
        ActivityInfo activityInfo = null;
        try {
            activityInfo = context.getPackageManager()
                    .getActivityInfo(componentName,
                            PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (activityInfo == null) {
            return defValue;
        }
        return getMetaDataValue(activityInfo.metaData, metaDataName, defValue);
    }

    public static <T> T getApplicationMetaDataValue(Context context, String packageName,
            String metaDataName, T defValue) {
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = context.getPackageManager()
                    .getApplicationInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (applicationInfo == null) {
            return defValue;
        }
        Bundle metaData = applicationInfo.metaData;
        return getMetaDataValue(metaData, metaDataName, defValue);
    }

    /**
     * The runtime type of defValue picks the Bundle getter: Integer, String, Float or Boolean.
     * With any other type, defValue comes back unchanged even if the key exists. defValue must be
     * non-null, because getClass is called on it. Example: defValue 5 calls getInt(name, 5), so a
     * missing key, or one not stored as an int, gives 5.
     */
    private static <T> T getMetaDataValue(Bundle metaData, String metaDataName, T defValue) {
        if (metaData == null) {
            return defValue;
        }
        T value = defValue;
        // Unchecked cast; the boxed getter result is cast back to T through defValue's runtime
        // class.
        Class<T> valueTypeClazz = (Class<T>) defValue.getClass();
        if (defValue instanceof Integer) {
            value = valueTypeClazz.cast(metaData.getInt(metaDataName, (Integer) defValue));
        } else if (defValue instanceof String) {
            value = valueTypeClazz.cast(metaData.getString(metaDataName, (String) defValue));
        } else if (defValue instanceof Float) {
            value = valueTypeClazz.cast(metaData.getFloat(metaDataName, (Float) defValue));
        } else if (defValue instanceof Boolean) {
            value = valueTypeClazz.cast(metaData.getBoolean(metaDataName, (Boolean) defValue));
        }
        return value;
    }

    /**
     * Enables the component without killing the app.
     *
     * @param componentName component to enable
     */
    public static void enableComponent(Context context, ComponentName componentName) {
        context.getPackageManager()
                .setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                        PackageManager.DONT_KILL_APP);
    }

    /**
     * Disables the component without killing the app.
     *
     * @param componentName component to disable
     */
    public static void disableComponent(Context context, ComponentName componentName) {
        context.getPackageManager()
                .setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
    }

    /**
     * 是否禁用组件（是否隐藏组件）
     */
    public static boolean isComponentDisabled(Context context, ComponentName componentName) {
        // Only the explicit DISABLED state counts. DEFAULT, where the manifest's enabled attribute
        // decides, reads as not disabled, as do DISABLED_USER and DISABLED_UNTIL_USED.
        return context.getPackageManager().getComponentEnabledSetting(componentName) == PackageManager
                .COMPONENT_ENABLED_STATE_DISABLED;
    }

    /**
     * Each overload unwraps down to ApplicationInfo and assumes the nested info object is
     * non-null.
     */
    public static boolean isSystemApp(PackageInfo packageInfo) {
        return isSystemApp(packageInfo.applicationInfo);
    }

    public static boolean isSystemApp(ResolveInfo resolveInfo) {
        return isSystemApp(resolveInfo.activityInfo);
    }

    public static boolean isSystemApp(ActivityInfo activityInfo) {
        return isSystemApp(activityInfo.applicationInfo);
    }

    /**
     * Counts both preinstalled system apps and system apps that have since been updated, so an
     * updated system app still reads as system.
     */
    public static boolean isSystemApp(ApplicationInfo applicationInfo) {
        if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            return true;
        }

        if ((applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0) {
            return true;
        }
        return false;
    }

    @Nullable
    public static String getAppName(PackageManager packageManager, @NonNull PackageInfo packageInfo) {
        String appName;
        try {
            appName = packageInfo.applicationInfo.loadLabel(packageManager).toString();
        } catch (Exception e) {
            appName = null;
        }
        return appName;
    }

    /**
     * Only a null resolveInfo returns null. String.valueOf would turn a null label into the text
     * "null".
     */
    public static String getAppName(PackageManager packageManager, ResolveInfo resolveInfo) {
        if (resolveInfo == null) {
            return null;
        }
        return String.valueOf(resolveInfo.loadLabel(packageManager));
    }

    /**
     * 0 means the package was not found, which cannot be told apart from a real version code of 0.
     */
    public static int getVersionCode(Context context, String pkgName) {
        PackageInfo packageInfo = getPackageInfo(context, pkgName, 0);
        if (packageInfo == null) {
            return 0;
        }
        return packageInfo.versionCode;
    }

    /**
     * From API 24 the uid comes straight from PackageManager; older releases read it from the
     * package's ApplicationInfo. A missing package leaves 0, the root uid, so callers cannot tell
     * the two cases apart.
     */
    public static int getPackageUid(Context context, String pkgName) {
        PackageManager pm = context.getPackageManager();
        int uid = 0;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uid = pm.getPackageUid(pkgName, 0);
            } else {
                PackageInfo packageInfo = pm.getPackageInfo(pkgName, 0);
                uid = getPackageUid(packageInfo);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return uid;
    }

    public static int getPackageUid(@NonNull PackageInfo packageInfo) {
        return packageInfo.applicationInfo.uid;
    }

    public static Drawable loadIcon(final PackageManager manager, @NonNull PackageInfo packageInfo) {
        return packageInfo.applicationInfo.loadIcon(manager);
    }

    public static Drawable loadIcon(final PackageManager manager, @NonNull ResolveInfo info) {
        return info.loadIcon(manager);
    }

    /**
     * Null when nothing matches or when the match is in the "android" package, where the system's
     * own resolver lives. That case is treated as no default being set.
     */
    public static ComponentName getDefaultAppComponentName(Context context, Intent intent) {
        ResolveInfo res = getDefaultAppResolveInfo(context, intent);
        if (res == null || res.activityInfo == null) {
            return null;
        } else if (res.activityInfo.packageName.equals("android")) {
            return null;
        } else {
            return new ComponentName(res.activityInfo.packageName, res.activityInfo.name);
        }
    }

    @Nullable
    public static ResolveInfo getDefaultAppResolveInfo(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY limits matches to activities that declare CATEGORY_DEFAULT.
        return context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    //将选择字段恢复默认
    public static void clearPackagePreferredActivities(Context context) {
        // Clears preferred-activity choices only for this app's own package. Any failure is
        // printed and swallowed.
        try {
            PackageManager pm = context.getPackageManager();
            pm.clearPackagePreferredActivities(context.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static List<ComponentName> getPreferredActivities(Context context, String pkg) {
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> activities = new ArrayList<>();
        PackageManager packageManager = context.getPackageManager();
        // getPreferredActivities fills both lists in place. The filters are collected but
        // discarded, and only the component names are returned.
        packageManager.getPreferredActivities(filters, activities, pkg);
        return activities;
    }

    public static String getDefaultInstaller(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Builds a VIEW intent for this app's own APK path with the APK MIME type, so the resolved
        // activity is whichever one handles opening APK files.
        intent.setDataAndType(Uri.fromFile(new File(context.getPackageCodePath())), PackageManagerUtils
                .VND_APK);
        ResolveInfo res = context.getPackageManager().resolveActivity(intent, 0);
        // An empty string, not null, signals that no handler was found.
        if (res == null) {
            // no matched app for intent
            return "";
        } else {
            return res.activityInfo.packageName;
        }
    }

    public static List<ResolveInfo> getInstallerList(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(context.getPackageCodePath())), PackageManagerUtils
                .VND_APK);
        // Same probe as getDefaultInstaller, but it lists every default-category handler instead
        // of resolving one.
        return context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    public static String getInvokeAppPkg(Context context) {
        // The caller's uid is only meaningful while handling an incoming binder call; outside one
        // it is this process's own uid.
        int callingUid = Binder.getCallingUid();
        ZLog.d(TAG, "getInvokeAppPkg, callingUid: " + callingUid);
        PackageManager packageManager = context.getPackageManager();
        // getNameForUid can return a shared user id name instead of a package name, or null for an
        // unknown uid.
        return packageManager.getNameForUid(callingUid);
    }

}
