package com.telvivan.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class EnvironmentChecker {

    /* Returns false if one of the listed executables is found in a PATH directory */
    private static boolean noSuBinaryInPath() {
        List<String> suExecutables = SdkSettings.getExecutables();
        String path = System.getenv("PATH");
        if (path != null && suExecutables != null) {
            for (String suExecutable : suExecutables) {
                for (String pathEntry : path.split(":")) {
                    if (new File(pathEntry + "/" + suExecutable).exists()) {
                        Logger.verbose("");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Checks that the device is neither an emulator nor rooted.
     *
     * @param ctx
     *            the context
     * @return true, if is genuine device
     */
    protected static boolean isGenuineDevice(Context ctx) {

        boolean genuine = false;
        if (ctx != null) {
            if (!SdkSettings.isTestMode()) {
                if (Build.MODEL.equals("sdk")) {
                    Logger.verbose("");
                } else {

                    // the checks stop at the first one that fails
                    genuine = noSuspiciousProcess(ctx) && noSuBinaryInPath()
                            && noRootFiles() && noRootPackage(ctx);

                }

            } else {
                genuine = true;
            }
        }
        return genuine;
    }

    /* Returns false if one of the listed root files exists */
    private static boolean noRootFiles() {
        List<String> files = SdkSettings.getFiles();
        if (files != null) {
            for (String file : files) {
                if (new File(file).exists()) {
                    Logger.verbose("");
                    return false;
                }
            }
        }
        return true;
    }

    /* Returns false if a running service or process matches one of the listed patterns */
    private static boolean noSuspiciousProcess(Context ctx) {
        List<String> processes = SdkSettings.getProcesses();
        if (processes != null && !processes.isEmpty()) {
            ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
                for (String process : processes) {
                    Matcher m = Pattern.compile(process).matcher(serviceInfo.process);
                    if (m.find()) {
                        Logger.verbose("");
                        return false;
                    }
                }
            }
            List<ActivityManager.RunningAppProcessInfo> processList = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info : processList) {
                for (String process : processes) {
                    Matcher m = Pattern.compile(process).matcher(info.processName);
                    if (m.find()) {
                        Logger.verbose("");
                        return false;
                    }
                }
            }
        }
        return true;
    }

     /* Returns false if one of the listed packages is installed */
    private static boolean noRootPackage(Context ctx) {

        List<String> packages = SdkSettings.getPackageNames();

        if (packages != null) {
            PackageManager pm = ctx.getPackageManager();
            for (String packageName : packages) {
                try {
                    pm.getApplicationInfo(packageName, 0);
                    Logger.verbose("");
                    return false;
                } catch (PackageManager.NameNotFoundException e) {

                }
            }
        }

        return true;
    }

}
