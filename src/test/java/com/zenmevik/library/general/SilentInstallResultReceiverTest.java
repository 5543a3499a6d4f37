/*
 * Tests that the receiver hands install and uninstall results to a callback, or shows them as a
 * toast when there is no callback. The receiver is registered under action strings that the caller
 * picks. The test also checks that Result.parseResult treats a missing status as failure. send
 * broadcasts an intent carrying a package name and STATUS_SUCCESS, then drains the main looper so
 * the result is delivered before the test asserts.
 */
package com.zenmevik.library.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SilentInstallResultReceiverTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    private void send(String action, String pkgName) {
        // setPackage limits delivery to this app's own receivers.
        Intent intent = new Intent(action).setPackage(mContext.getPackageName());
        intent.putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, pkgName);
        intent.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        mContext.sendBroadcast(intent);
        // Broadcast receivers run on the main looper; idling it delivers the pending broadcast
        // right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void handsResultsToTheCallbackOrAToast() {
        final List<String> got = new ArrayList<>();
        SilentInstallResultReceiver receiver = new SilentInstallResultReceiver();
        // Arguments are the install action, the uninstall action and the callback.
        receiver.register(mContext, SilentInstallResultReceiver.ACTION_INSTALL,
                SilentInstallResultReceiver.ACTION_UNINSTALL,
                new SilentInstallResultReceiver.ISilentResultCallback() {
                    @Override
                    public void onInstalled(SilentInstallResultReceiver.Result result) {
                        got.add("installed " + result.pkgName + " " + result.status);
                    }

                    @Override
                    public void onUninstalled(SilentInstallResultReceiver.Result result) {
                        got.add("uninstalled " + result.pkgName + " " + result.status);
                    }
                });
        send(SilentInstallResultReceiver.ACTION_INSTALL, "a.b");
        send(SilentInstallResultReceiver.ACTION_UNINSTALL, "c.d");
        // Status 0 is STATUS_SUCCESS, as set by send.
        assertEquals("[installed a.b 0, uninstalled c.d 0]", got.toString());
        receiver.unregister(mContext);
        // A second unregister is expected to be harmless.
        receiver.unregister(mContext);
        send(SilentInstallResultReceiver.ACTION_INSTALL, "e.f");
        // After unregistering, the e.f result is not delivered, so the list still holds 2 entries.
        assertEquals(2, got.size());

        // Without a callback the result is shown as a toast.
        SilentInstallResultReceiver toasting = new SilentInstallResultReceiver();
        toasting.register(mContext, "install", "uninstall", null);
        send("uninstall", "g.h");
        // The toast shows Result's string form, with unset fields written as 'null'.
        assertEquals("silent uninstall an app: Result{pkgName='g.h', status=0, statusMessage='null',"
                + " storagePath='null'}", ShadowToast.getTextOfLatestToast());
        toasting.unregister(mContext);
    }

    @Test
    public void parsesAMissingStatusAsFailure() {
        // Only the storage path extra is set; status and package name are absent.
        Intent intent = new Intent().putExtra("android.content.pm.extra.STORAGE_PATH", "/sdcard/a.apk");
        SilentInstallResultReceiver.Result result = SilentInstallResultReceiver.Result.parseResult(intent);
        // A missing EXTRA_STATUS is read as STATUS_FAILURE.
        assertEquals(PackageInstaller.STATUS_FAILURE, result.status);
        assertEquals("/sdcard/a.apk", result.storagePath);
        assertNull(result.pkgName);
    }
}
