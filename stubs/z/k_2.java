/*
 * Stand-in for a shrunken notification-compat builder that no registry serves under this name;
 * only the members Overlay uses, building a real android.app.Notification.
 */
package z;

import android.app.Notification;
import android.content.Context;

import B.j;

public final class k_2 {
    private final Context context;
    private final String channel;
    /** Carries the small icon. */
    public final Notification m = new Notification();
    /** Title and text. */
    public CharSequence e, f;
    /** Priority before API 26. */
    public int g;
    private j style;
    private int flags;

    public k_2(Context context, String channel) { this.context = context; this.channel = channel; }

    /** Caps text at 5120 characters. */
    public static CharSequence b(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public void d(j style) { this.style = style; }

    public void c(int flag) { flags |= flag; }

    @SuppressWarnings("deprecation")
    public Notification a() {
        Notification.Builder b = new Notification.Builder(context, channel)
                .setSmallIcon(m.icon).setContentTitle(e).setContentText(f).setPriority(g);
        if (style != null) b.setStyle(new Notification.BigTextStyle().bigText(style.k));
        Notification n = b.build();
        n.flags |= flags;
        return n;
    }
}
