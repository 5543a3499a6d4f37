/*
 * Receives silent install and uninstall outcomes through a dynamically registered receiver.
 * register stores two caller-chosen action strings and an optional callback, then registers this
 * instance, so it must run before any result broadcast is expected. onReceive compares each
 * broadcast's action with those stored strings and builds a Result from the PackageInstaller
 * extras. It then hands the Result to the callback, or shows a toast when no callback was given.
 * unregister undoes register on the same Context.
 */
package com.zenmevik.library.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.text.TextUtils;

import com.zenmevik.library.log.ZLog;

/**
 * Description: 安装或卸载结果监听
 */
public class SilentInstallResultReceiver extends BroadcastReceiver {

    public static final String TAG = "SilentInstallResultReceiver";
    /**
     * Suggested action names for register; onReceive only ever compares against the strings
     * actually passed to register.
     */
    public static final String ACTION_INSTALL = "action_silent_install";
    public static final String ACTION_UNINSTALL = "action_silent_uninstall";

    /**
     * Written by register and read by onReceive; null until register runs.
     */
    public String mActionSilentInstall;
    public String mActionSilentUninstall;

    private ISilentResultCallback mSilentResultCallback;

    /**
     * 注册接收器
     */
    public void register(Context context, String actionSilentInstall, String actionSilentUninstall,
                  ISilentResultCallback silentResultCallback) {
        IntentFilter filter = new IntentFilter();
        // An empty action is left out of the filter, so only the directions the caller named are
        // received.
        if (!TextUtils.isEmpty(actionSilentInstall)) {
            filter.addAction(actionSilentInstall);
        }
        if (!TextUtils.isEmpty(actionSilentUninstall)) {
            filter.addAction(actionSilentUninstall);
        }
        this.mActionSilentInstall = actionSilentInstall;
        this.mActionSilentUninstall = actionSilentUninstall;
        this.mSilentResultCallback = silentResultCallback;
        // The flag form of registerReceiver exists from API 33; NOT_EXPORTED keeps broadcasts from
        // other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
    }

    /**
     * 解注册接收器
     */
    public void unregister(Context context) {
        // Unregistering a receiver that was never registered throws; it is caught so unregister
        // can be called unconditionally.
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Result result = Result.parseResult(intent);
        String action = intent.getAction();
        // Install is checked first, so if both actions were given the same string only onInstalled
        // fires.
        if (TextUtils.equals(action, mActionSilentInstall)) {
            ZLog.d(TAG, "onReceive, silent install an app: " + result);
            if (mSilentResultCallback == null) {
                ToastUtil.showToast(context, "silent install an app: " + result);
            } else {
                mSilentResultCallback.onInstalled(result);
            }
        } else if (TextUtils.equals(action, mActionSilentUninstall)) {
            ZLog.d(TAG, "onReceive, silent uninstall an app: " + result);
            if (mSilentResultCallback == null) {
                ToastUtil.showToast(context, "silent uninstall an app: " + result);
            } else {
                mSilentResultCallback.onUninstalled(result);
            }
        }
    }

    /**
     * 安装回调函数
     */
    public interface ISilentResultCallback {

        void onInstalled(Result result);

        void onUninstalled(Result result);
    }

    /**
     * 安装结果对象
     */
    public static class Result {

        public String pkgName;
        public int status;
        public String statusMessage;
        public String storagePath;

        /**
         * Missing extras leave pkgName, statusMessage and storagePath null. A missing status
         * defaults to STATUS_FAILURE, so an incomplete intent never reads as success.
         */
        public static Result parseResult(Intent intent) {
            Result result = new Result();
            result.pkgName = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);
            //  安装状态码的key
            result.status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                    PackageInstaller.STATUS_FAILURE);
            //  安装信息的key
            result.statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // Read by a literal key; null unless the sender added this extra.
            result.storagePath = intent.getStringExtra("android.content.pm.extra.STORAGE_PATH");
            return result;
        }

        @Override
        public String toString() {
            return "Result{" + "pkgName='" + pkgName + '\'' + ", status=" + status
                    + ", statusMessage='" + statusMessage + '\'' + ", storagePath='"
                    + storagePath + '\'' + '}';
        }
    }
}
