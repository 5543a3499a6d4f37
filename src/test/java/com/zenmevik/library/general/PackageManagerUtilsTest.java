/*
 * Exercises PackageManagerUtils against Robolectric's shadow package manager. setUp installs one
 * app, PKG, with version 7, uid 10042, a label and application meta-data. The app has a single
 * launcher activity, MAIN, which has its own label and int, float and boolean meta-data. Each test
 * calls the utilities for this app and for unknown packages or files, for which the utilities are
 * expected to return null, false or 0.
 */
package com.zenmevik.library.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Pair;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PackageManagerUtilsTest {

    private static final String PKG = "com.example.app";
    /**
     * Names com.example.app/com.example.app.MainActivity; the same class name is given to the
     * activity and to the launcher filter in setUp.
     */
    private static final ComponentName MAIN = new ComponentName(PKG, PKG + ".MainActivity");

    private Context mContext;
    private PackageManager mPm;

    @Before
    public void setUp() {
        // The application context's package manager is the shadowed one that setUp configures.
        mContext = RuntimeEnvironment.getApplication();
        mPm = mContext.getPackageManager();
        // An app with one launcher activity, labels and meta-data.
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        // Read back by getVersionCode as 7.
        info.versionCode = 7;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        // Both getPackageUid overloads are expected to return this uid.
        info.applicationInfo.uid = 10042;
        // Used as the app label, so getAppName on the PackageInfo returns "Example".
        info.applicationInfo.nonLocalizedLabel = "Example";
        info.applicationInfo.metaData = new Bundle();
        // A string value, later read once with a string default and once with an int default.
        info.applicationInfo.metaData.putString("channel", "store");
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = PKG;
        activity.name = MAIN.getClassName();
        // The activity label, expected from getAppName on a ResolveInfo and as the second element
        // of the launcher-app pair.
        activity.nonLocalizedLabel = "Example Main";
        // Shares the app's ApplicationInfo, so checks made through the activity see the app's
        // flags.
        activity.applicationInfo = info.applicationInfo;
        activity.metaData = new Bundle();
        activity.metaData.putInt("count", 3);
        activity.metaData.putFloat("ratio", 1.5f);
        activity.metaData.putBoolean("on", true);
        shadowOf(mPm).installPackage(info);
        shadowOf(mPm).addOrUpdateActivity(activity);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // ACTION_MAIN plus CATEGORY_LAUNCHER makes MAIN the only launcher activity, which the
        // launch-intent and launcher-app lookups depend on.
        shadowOf(mPm).addIntentFilterForActivity(MAIN, launcher);
    }

    @Test
    public void looksUpAnAppOrAnApkFile() {
        assertEquals(PKG, PackageManagerUtils.getPackageInfo(mContext, PKG, 0).packageName);
        assertTrue(PackageManagerUtils.isInstalled(mContext, PKG));
        assertEquals(PKG, PackageManagerUtils.getAppInfo(mContext, PKG).packageName);
        assertEquals(7, PackageManagerUtils.getVersionCode(mContext, PKG));
        assertEquals(10042, PackageManagerUtils.getPackageUid(mContext, PKG));
        PackageInfo info = PackageManagerUtils.getPackageInfo(mContext, PKG, 0);
        // The PackageInfo overload must agree with the lookup by name.
        assertEquals(10042, PackageManagerUtils.getPackageUid(info));
        // sample.apk holds only a manifest, made by aapt, of com.example.archive at version 5.
        File apk = new File(getClass().getResource("/sample.apk").getPath());
        // The version here comes from the archive file, not from the installed packages, so it is
        // 5 rather than 7.
        assertEquals(5, PackageManagerUtils.getPackageInfo(mContext, apk, 0).versionCode);
        // An unknown package and a missing APK file.
        assertNull(PackageManagerUtils.getPackageInfo(mContext, "no.such.app", 0));
        assertFalse(PackageManagerUtils.isInstalled(mContext, "no.such.app"));
        assertNull(PackageManagerUtils.getAppInfo(mContext, "no.such.app"));
        // For an unknown package, version code and uid fall back to 0 instead of throwing.
        assertEquals(0, PackageManagerUtils.getVersionCode(mContext, "no.such.app"));
        assertEquals(0, PackageManagerUtils.getPackageUid(mContext, "no.such.app"));
        // A path with no file behind it gives null.
        assertNull(PackageManagerUtils.getPackageInfo(mContext, new File("/no/such.apk"), 0));
    }

    @Test
    public void tellsKindNameAndIcon() {
        PackageInfo info = PackageManagerUtils.getPackageInfo(mContext, PKG, 0);
        // Resolving the launch intent gives a ResolveInfo for MAIN, which the ResolveInfo
        // overloads below use.
        ResolveInfo resolveInfo = mPm.resolveActivity(PackageManagerUtils
                .getLaunchIntentForPackage(mContext, PKG), 0);
        // The installed app has no flags set, so it does not count as a system app.
        assertFalse(PackageManagerUtils.isSystemApp(info));
        assertFalse(PackageManagerUtils.isSystemApp(resolveInfo));
        assertEquals("Example", PackageManagerUtils.getAppName(mPm, info));
        assertEquals("Example Main", PackageManagerUtils.getAppName(mPm, resolveInfo));
        // Only non-null is checked, so a default icon passes even though no icon was set.
        assertNotNull(PackageManagerUtils.loadIcon(mPm, info));
        assertNotNull(PackageManagerUtils.loadIcon(mPm, resolveInfo));

        ApplicationInfo app = new ApplicationInfo();
        // FLAG_SYSTEM alone marks a system app.
        app.flags = ApplicationInfo.FLAG_SYSTEM;
        assertTrue(PackageManagerUtils.isSystemApp(app));
        // An updated system app still counts as system.
        app.flags = ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
        assertTrue(PackageManagerUtils.isSystemApp(app));
        ActivityInfo activity = new ActivityInfo();
        activity.applicationInfo = app;
        // The ActivityInfo overload is expected to judge by the attached ApplicationInfo, which
        // here has the updated-system flag.
        assertTrue(PackageManagerUtils.isSystemApp(activity));
    }

    @Test
    public void listsLauncherApps() {
        // Only MAIN has a launcher filter, so exactly one pair comes back, and its second element
        // is the activity label, not the app label.
        List<Pair<PackageInfo, String>> apps = PackageManagerUtils.getHasIconApps(mContext);
        assertEquals(1, apps.size());
        assertEquals(PKG, apps.get(0).first.packageName);
        assertEquals("Example Main", apps.get(0).second);
        // Returns just the package names of the launcher apps, as a set.
        assertEquals(Collections.singleton(PKG), PackageManagerUtils.getHasIconPackageInfo(mContext));
    }

    @Test
    public void buildsLaunchIntent() {
        // Compared with equals, so the launch intent must carry exactly these two flags and no
        // others.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED;
        Intent intent = PackageManagerUtils.getLaunchIntentForPackage(mContext, PKG);
        assertEquals(MAIN, intent.getComponent());
        assertEquals(flags, intent.getFlags());
        // The resolving variant must give the same component and flags.
        intent = PackageManagerUtils.resolveLaunchIntentForPackage(mContext, PKG);
        assertEquals(MAIN, intent.getComponent());
        assertEquals(flags, intent.getFlags());
        // The library's own test app has no launcher activity.
        assertNull(PackageManagerUtils.getLaunchIntentForPackage(mContext, mContext.getPackageName()));
        assertNull(PackageManagerUtils.resolveLaunchIntentForPackage(mContext, mContext.getPackageName()));
    }

    @Test
    public void readsMetaDataByTheDefaultsType() {
        // The default's type decides how the value is read: "" reads a String, 0 an Integer, 0f a
        // Float and false a Boolean.
        assertEquals("store", PackageManagerUtils.getApplicationMetaDataValue(mContext, PKG, "channel", ""));
        assertEquals(Integer.valueOf(3), PackageManagerUtils.getActivityMetaDataValue(mContext, MAIN, "count", 0));
        assertEquals(Float.valueOf(1.5f), PackageManagerUtils.getActivityMetaDataValue(mContext, MAIN, "ratio", 0f));
        assertEquals(Boolean.TRUE, PackageManagerUtils.getActivityMetaDataValue(mContext, MAIN, "on", false));
        // A missing key, a key of another type and an unknown package give the default.
        assertEquals("none", PackageManagerUtils.getActivityMetaDataValue(mContext, MAIN, "missing", "none"));
        // "channel" holds a String, so asking for it with an int default returns the default -1
        // instead of converting or failing.
        assertEquals(Integer.valueOf(-1), PackageManagerUtils.getApplicationMetaDataValue(mContext, PKG, "channel", -1));
        assertEquals("none", PackageManagerUtils.getApplicationMetaDataValue(mContext, "no.such.app", "channel", "none"));
    }

    @Test
    public void enablesDisablesAndChecksComponent() {
        PackageManagerUtils.disableComponent(mContext, MAIN);
        assertTrue(PackageManagerUtils.isComponentDisabled(mContext, MAIN));
        PackageManagerUtils.enableComponent(mContext, MAIN);
        assertFalse(PackageManagerUtils.isComponentDisabled(mContext, MAIN));
        // After enabling, the recorded state is the explicit ENABLED, not DEFAULT.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, mPm.getComponentEnabledSetting(MAIN));
    }

    @Test
    public void findsDefaultAndPreferredApps() {
        Intent view = new Intent(Intent.ACTION_VIEW);
        // Nothing is registered for ACTION_VIEW yet, so there is no default app.
        assertNull(PackageManagerUtils.getDefaultAppResolveInfo(mContext, view));
        assertNull(PackageManagerUtils.getDefaultAppComponentName(mContext, view));
        ComponentName viewer = new ComponentName(PKG, PKG + ".Viewer");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = PKG;
        info.activityInfo.name = viewer.getClassName();
        // Makes the viewer the only match for the intent.
        shadowOf(mPm).addResolveInfoForIntent(view, info);
        assertEquals(viewer, PackageManagerUtils.getDefaultAppComponentName(mContext, view));
        // Resolving to the system chooser means no single default.
        info.activityInfo.packageName = "android";
        // The registered ResolveInfo is edited in place, so the next lookup sees package
        // "android".
        assertNull(PackageManagerUtils.getDefaultAppComponentName(mContext, view));

        ComponentName own = new ComponentName(mContext.getPackageName(), "Own");
        // Registers a preferred activity of the test app itself, with match 0 and no set of
        // alternatives.
        mPm.addPreferredActivity(new IntentFilter(Intent.ACTION_VIEW), 0, null, own);
        assertEquals(Collections.singletonList(own),
                PackageManagerUtils.getPreferredActivities(mContext, mContext.getPackageName()));
        // Called with only a context, so it clears the preferred activities of the context's own
        // package.
        PackageManagerUtils.clearPackagePreferredActivities(mContext);
        assertTrue(PackageManagerUtils.getPreferredActivities(mContext, mContext.getPackageName()).isEmpty());
    }

    @Test
    public void findsApkInstallers() throws Exception {
        // Robolectric's app has no APK of its own, so the context names one as a device's would.
        Context context = new ContextWrapper(mContext) {
            @Override
            public String getPackageCodePath() {
                return "/data/app/base.apk";
            }
        };
        // With no installer registered, the result is an empty string, not null.
        assertEquals("", PackageManagerUtils.getDefaultInstaller(context));
        ComponentName installer = new ComponentName(PKG, PKG + ".Installer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("file");
        // The filter must match what the installer lookup asks for: ACTION_VIEW, the DEFAULT
        // category, the file scheme and the VND_APK type.
        filter.addDataType(PackageManagerUtils.VND_APK);
        // The activity has to exist before a filter can be attached to it.
        shadowOf(mPm).addActivityIfNotPresent(installer);
        shadowOf(mPm).addIntentFilterForActivity(installer, filter);
        assertEquals(PKG, PackageManagerUtils.getDefaultInstaller(context));
        assertEquals(installer.getClassName(), PackageManagerUtils.getInstallerList(context).get(0).activityInfo.name);
    }

    @Test
    public void namesTheCallingApp() {
        // Fakes the binder's calling uid and maps it to a package name, which getInvokeAppPkg is
        // expected to return.
        ShadowBinder.setCallingUid(10099);
        shadowOf(mPm).setNameForUid(10099, "com.example.caller");
        assertEquals("com.example.caller", PackageManagerUtils.getInvokeAppPkg(mContext));
    }
}
