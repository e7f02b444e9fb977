/*
 * Stand-in for a shrunken notification-compat class that no registry serves under this name: a
 * notification queued for the side channel.
 */
package z;

import android.app.Notification;

public final class s_2 {
    public final String pkg;
    public final int id;
    public final Notification notification;

    public s_2(String pkg, int id, Notification notification) {
        this.pkg = pkg; this.id = id; this.notification = notification;
    }
}
