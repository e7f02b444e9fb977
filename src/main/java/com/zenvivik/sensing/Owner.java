/*
 * Wraps DevicePolicyManager, UserManager and other system services for the device-owner and
 * device-admin features. Almost every call catches Throwable and returns a fixed fallback instead
 * of throwing, so callers only see booleans, empty strings, zero or null. Owner-only actions check
 * isOwner first and lockNow checks isAdmin, while restriction changes make no check and rely on
 * the system refusing.
 */
package com.zenvivik.sensing;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.PowerManager;
import android.os.UserManager;
import android.util.Log;

/**
 * Device owner and device admin calls. Each one asks the system and falls back to a
 * safe answer when the system refuses.
 */
public final class Owner {

    public static boolean isOwner(Context c) {
        try { return dpm(c).isDeviceOwnerApp(c.getPackageName()); }
        catch (Throwable ignored) { return false; }
    }

    public static boolean isAdmin(Context c) {
        try { return dpm(c).isAdminActive(admin(c)); }
        catch (Throwable ignored) { return false; }
    }

    /** Turns automatic time on; only the device owner can. */
    public static boolean forceAutoTime(Context c) {
        if (!isOwner(c)) return false;
        try {
            // API 30 and later have a dedicated auto-time call; earlier versions set the auto_time
            // global setting to 1 instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) dpm(c).setAutoTimeEnabled(admin(c), true);
            else dpm(c).setGlobalSetting(admin(c), "auto_time", "1");
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Makes no ownership check first; a refusal from the system is logged with the key and
     * reported as false.
     */
    public static boolean addRestriction(Context c, String key) {
        try { dpm(c).addUserRestriction(admin(c), key); return true; }
        catch (Throwable t) { Log.w("EdenKeeper", "addUserRestriction " + key + " refused: " + t); return false; }
    }

    public static boolean clearRestriction(Context c, String key) {
        try { dpm(c).clearUserRestriction(admin(c), key); return true; }
        catch (Throwable t) { Log.w("EdenKeeper", "clearUserRestriction " + key + " refused: " + t); return false; }
    }

    /**
     * A failure reads as the restriction being absent.
     */
    public static boolean hasRestriction(Context c, String key) {
        try { return c.getSystemService(UserManager.class).hasUserRestriction(key); }
        catch (Throwable t) { return false; }
    }

    /** Gives up device ownership; false when we do not hold it or the system refuses. */
    public static boolean giveBack(Context c) {
        try {
            if (!isOwner(c)) return false;
            // Once this succeeds, isOwner returns false, and so do the owner-only methods here.
            dpm(c).clearDeviceOwnerApp(c.getPackageName());
            return true;
        } catch (Throwable t) {
            Log.w("EdenKeeper", "clearDeviceOwnerApp refused: " + t);
            return false;
        }
    }

    /** Our version name, or an empty string when it is unknown. */
    public static String versionName(Context c) {
        try {
            String pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            // versionName can be null, so null also becomes an empty string.
            return pi != null ? pi : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** The default launcher's package, or null when there is none. */
    public static String homePackage(Context c) {
        try {
            // A missing result or missing activity info also gives null.
            ResolveInfo ri = c.getPackageManager().resolveActivity(
                    new Intent("android.intent.action.MAIN").addCategory("android.intent.category.HOME"),
                    PackageManager.MATCH_DEFAULT_ONLY);
            // "android" here means a CHOOSER will come up rather than a system default
            String pkg = ri != null && ri.activityInfo != null ? ri.activityInfo.packageName : null;
            return pkg != null && !pkg.equals("android") ? pkg : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static boolean lockNow(Context c) {
        try {
            // Requires an active admin, not device ownership.
            if (!isAdmin(c)) return false;
            dpm(c).lockNow();
            return true;
        } catch (Throwable t) {
            Log.w("EdenKeeper", "lockNow refused: " + t);
            return false;
        }
    }

    /**
     * Unlike the other checks, this one has no catch, so a failure reaches the caller.
     */
    public static boolean userUnlocked(Context c) { return c.getSystemService(UserManager.class).isUserUnlocked(); }

    public static boolean keyguardLocked(Context c) {
        try { return c.getSystemService(KeyguardManager.class).isKeyguardLocked(); }
        catch (Throwable ignored) { return false; }
    }

    /** Assumes the screen is on when the system cannot tell. */
    public static boolean screenOn(Context c) {
        try { return c.getSystemService(PowerManager.class).isInteractive(); }
        catch (Throwable ignored) { return true; }
    }

    public static int lockTaskState(Context c) {
        // Returns 0 on failure, the same value ActivityManager uses for no lock task mode.
        try { return c.getSystemService(ActivityManager.class).getLockTaskModeState(); }
        catch (Throwable ignored) { return 0; }
    }

    /**
     * The admin component is always EdenDeviceAdminReceiver, and every policy call here passes it.
     */
    public static ComponentName admin(Context c) { return new ComponentName(c, EdenDeviceAdminReceiver.class); }
    public static DevicePolicyManager dpm(Context c) { return c.getSystemService(DevicePolicyManager.class); }

    private Owner() { }
    public static final Owner INSTANCE = new Owner();
}
