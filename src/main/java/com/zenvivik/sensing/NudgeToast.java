/*
 * A callback that shows the nudge text as a long toast after nudge fails to post its notification,
 * using the context and text it was built with.
 */
package com.zenvivik.sensing;

import android.content.Context;
import android.widget.Toast;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NudgeToast extends Lambda implements Function0 {
    final Context c;
    final String text;

    NudgeToast(Context c, String text) { super(0); this.c = c; this.text = text; }
    // Shows the text as a toast when posting the notification failed.
    @Override
    public Unit invoke() {
        Toast.makeText(c, text, Toast.LENGTH_LONG).show();
        return Unit.INSTANCE;
    }
}
