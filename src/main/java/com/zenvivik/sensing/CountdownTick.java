/*
 * A stateless singleton callback that tickCountdown schedules every second; each run performs one
 * more tick, which schedules the next while the cover's countdown lasts.
 */
package com.zenvivik.sensing;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class CountdownTick extends Lambda implements Function0 {
    public static final CountdownTick INSTANCE = new CountdownTick();

    private CountdownTick() {
        super(0);
    }

    // Runs the next tick of the cover's countdown.
    @Override
    public Unit invoke() { Overlay.INSTANCE.tickCountdown(); return Unit.INSTANCE; }
}
