/*
 * Stand-in for a shrunken notification-compat manager that no registry serves under this name:
 * the platform NotificationManager, and a queue for side-channel notifications.
 */
package z;

import android.app.NotificationManager;
import android.content.Context;

import java.util.concurrent.ConcurrentLinkedQueue;

public final class w_2 {
    /** Notifications waiting for a side-channel listener. */
    public static final ConcurrentLinkedQueue<s_2> SIDE_CHANNEL = new ConcurrentLinkedQueue<>();
    public final NotificationManager b;

    public w_2(Context c) { b = c.getSystemService(NotificationManager.class); }

    public void a(s_2 task) { SIDE_CHANNEL.add(task); }
}
