/*
 * Stand-in for a shrunken notification-compat helper that no registry serves under this name:
 * whether notifications are enabled.
 */
package z;

import android.app.NotificationManager;

public final class r_2 {
    private r_2() { }

    public static boolean a(NotificationManager nm) { return nm.areNotificationsEnabled(); }
}
