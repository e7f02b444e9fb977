/*
 * A timer callback that reminder schedules eight seconds after showing a card; it removes the
 * banner only if that exact card is still current, leaving any newer card in place.
 */
package com.zenvivik.sensing;

import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class ReminderDismiss extends Lambda implements Function0 {
    final TextView card;
    final Overlay overlay;

    ReminderDismiss(TextView card, Overlay overlay) { super(0); this.card = card; this.overlay = overlay; }
    // Removes the banner only while it is still this card.
    @Override
    public Unit invoke() {
        if (Overlay.banner == card) overlay.removeBanner();
        return Unit.INSTANCE;
    }
}
