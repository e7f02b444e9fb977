/*
 * The notification channels Overlay creates: the keeper's ongoing notice, the nudges and the notes.
 * prepare builds fresh channel objects, which the three getters then hand out.
 */
package channels;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.zenvivik.sensing.Overlay;

public final class Channels {
    private static NotificationChannel service, nudge, note;

    private Channels() { }

    public static void prepare() {
        service = new NotificationChannel(Overlay.CH_SERVICE, "Eden Keeper", NotificationManager.IMPORTANCE_LOW);
        nudge = new NotificationChannel(Overlay.CH_NUDGE, "Nudges", NotificationManager.IMPORTANCE_HIGH);
        note = new NotificationChannel(Overlay.CH_NOTE, "Notes", NotificationManager.IMPORTANCE_LOW);
    }

    public static NotificationChannel serviceChannel() { return service; }
    public static NotificationChannel nudgeChannel() { return nudge; }
    public static NotificationChannel noteChannel() { return note; }
}
