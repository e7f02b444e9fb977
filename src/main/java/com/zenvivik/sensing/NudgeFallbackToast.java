/*
 * A callback that shows the nudge text as a long toast when nudge finds notifications turned off;
 * it has the same effect as NudgeToast but serves that separate path.
 */
package com.zenvivik.sensing;

import android.content.Context;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NudgeFallbackToast extends Lambda implements Function0 {
    final Context c;
    final String text;

    NudgeFallbackToast(Context c, String text) { super(0); this.c = c; this.text = text; }
    // Shows the text as a toast when notifications are turned off.
    @Override
    public Unit invoke() {
        Toast.makeText(c, text, Toast.LENGTH_LONG).show();
        return Unit.INSTANCE;
    }
}
