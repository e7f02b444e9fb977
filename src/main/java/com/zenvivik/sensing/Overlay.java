/*
 * Draws Eden's windows and posts its notifications, with all window state kept in static fields
 * shared by one singleton. cover builds a full-screen window and records it in view, wm and
 * countdown; tickCountdown then re-posts itself each second through CountdownTick until the lock
 * time passes, when EdenEnforcer is told. reminder adds a separate card that cannot be touched,
 * tracked in banner and bannerManager, which ReminderDismiss removes after eight seconds. remove
 * always takes the banner down before the cover. nudge prepares the channels itself before
 * posting, so callers need not call channels first.
 */
package com.zenvivik.sensing;

import B.j;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.BaseBundle;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import channels.Channels;

import java.util.Arrays;

import kotlin.jvm.functions.Function0;

import z.k_2;
import z.r_2;
import z.s_2;
import z.w_2;

/**
 * Eden's drawing layer: the lock cover, the reminder card, and the nudges and notes
 * posted to the notification shade.
 */
public final class Overlay {
    /**
     * The single shared instance; the window fields are static, so every caller sees the same
     * cover and banner.
     */
    public static final Overlay INSTANCE = new Overlay();

    private Overlay() { }

    public static final String CH_SERVICE = "eden_keeper";
    public static final String CH_NUDGE = "eden_nudges";
    public static final String CH_NOTE = "eden_notes";
    /**
     * These are fixed ids, and posting again under the same id replaces the earlier notification,
     * so at most one nudge and one note show at a time.
     */
    public static final int ID_SERVICE = 4101;
    public static final int ID_NUDGE = 4102;
    public static final int ID_NOTE = 4103;

    /**
     * Whether we can put anything on the screen: with the overlay permission, or through
     * the accessibility service while it is running.
     */
    public static boolean canDraw(Context c) {
        // Returns true while the accessibility service instance exists, even without the overlay
        // permission, which matches the window types that cover and reminder choose.
        return Settings.canDrawOverlays(c) || EdenAccessibilityService.Companion.getInstance() != null;
    }

    /** Creates the notification channels on Android 8 and up. */
    public static void channels(Context c) {
        // Channels do not exist before API 26, so nothing is done there; nudge calls this on every
        // post.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Each channel is fetched right after a fresh Channels.prepare call, and all three keep
        // that pairing.
        Channels.prepare();
        nm.createNotificationChannel(Channels.serviceChannel());
        Channels.prepare();
        nm.createNotificationChannel(Channels.nudgeChannel());
        Channels.prepare();
        nm.createNotificationChannel(Channels.noteChannel());
    }

    /** Removes the posted nudge, if there is one. */
    public static void clearNudges(Context c) {
        // Uses the null tag that nudge posts with, so only the nudge and never the note is
        // cleared; any failure is swallowed.
        try { new w_2(c).b.cancel(null, ID_NUDGE); } catch (Throwable ignored) { }
    }

    /**
     * Posts [text] in the shade: on the notes channel at low priority when [important],
     * otherwise as a high-priority nudge. Falls back to a toast when notifications are off
     * or posting fails.
     */
    public static void nudge(Context c, String text, boolean important) {
        // Makes sure the channels exist before posting, since on API 26 and up a notification for
        // a missing channel is not shown.
        channels(c);
        w_2 nm = new w_2(c);
        NotificationManager manager = nm.b;

        // Notifications are turned off: show the text as a toast instead.
        if (!r_2.a(manager)) {
            Eden.INSTANCE.post(new NudgeFallbackToast(c, text));
            return;
        }

        // The same important flag later picks ID_NOTE or ID_NUDGE, so a note and a nudge never
        // replace each other.
        k_2 note = new k_2(c, important ? CH_NOTE : CH_NUDGE);
        note.m.icon = icon(c);
        note.e = k_2.b("Eden");
        note.f = k_2.b(text);
        // Expanded style carrying the whole text.
        j style = new j(25, false);
        style.k = k_2.b(text);
        note.d(style);
        // Priority only matters before API 26; on newer versions the channel's importance decides.
        note.g = important ? Notification.PRIORITY_LOW : Notification.PRIORITY_HIGH;
        // Tapping the notification dismisses it.
        note.c(Notification.FLAG_AUTO_CANCEL);
        Notification built = note.a();

        int id = important ? ID_NOTE : ID_NUDGE;
        try {
            // Notifications flagged for the side channel go through its queue instead.
            BaseBundle extras = built.extras;
            if (extras != null && extras.getBoolean("android.support.useSideChannel")) {
                nm.a(new s_2(c.getPackageName(), id, built));
                manager.cancel(null, id);
            } else {
                manager.notify(null, id, built);
            }
        } catch (Throwable ignored) {
            Eden.INSTANCE.post(new NudgeToast(c, text));
        }
    }

    private static int icon(Context c) {
        // Fall back to a system icon when the app has none.
        int own = c.getApplicationInfo().icon;
        return own != 0 ? own : android.R.drawable.ic_dialog_info;
    }

    /**
     * Converts density-independent pixels to whole pixels for this context's display and truncates
     * toward zero; for example, 28 dp at density 2.0 gives 56 px, and 12 dp at density 1.5 gives
     * 18 px.
     */
    private static int dp(Context c, int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, c.getResources().getDisplayMetrics());
    }

    /**
     * True only when a cover is recorded and still attached, so a cover the system has detached
     * counts as not showing even before remove clears it.
     */
    public static boolean showing() { return view != null && view.isAttachedToWindow(); }

    /**
     * Removes the banner first, even when no cover exists. The fields are cleared before
     * removeViewImmediate, so a failed removal still leaves the cover marked as gone and a later
     * cover starts fresh.
     */
    public static void remove() {
        removeBanner();
        if (view == null) return;
        View v = view; view = null; countdown = null;
        try { if (wm != null) wm.removeViewImmediate(v); } catch (Throwable ignored) { }
        wm = null;
    }


    /**
     * Package-private so that ReminderDismiss can call it; a failed removal is ignored and both
     * fields are cleared anyway.
     */
    static void removeBanner() {
        View v = banner;
        if (v == null) return;
        try { if (bannerManager != null) bannerManager.removeViewImmediate(v); } catch (Throwable ignored) { }
        banner = null; bannerManager = null;
    }

    /**
     * Refreshes the clock once and schedules the next run a second later. The chain stops on its
     * own when countdown becomes null, when the cover is no longer attached, or when the time left
     * reaches zero or below.
     */
    static void tickCountdown() {
        TextView tv = countdown;
        if (tv == null || !showing()) return;
        long left = countdownUntil - Eden.INSTANCE.now();
        // The text is set before the check, so when time runs out the clock shows the final value
        // once before overlayLockRanOut is called.
        tv.setText(LockPlan.INSTANCE.countdown(left));
        if (left <= 0) {
            // The lock ran out while the cover was up.
            EdenEnforcer.INSTANCE.overlayLockRanOut(tv.getContext());
        } else {
            Eden.INSTANCE.postDelayed(1000, CountdownTick.INSTANCE);
        }
    }

    /**
     * The full-screen lock cover: [label] in the middle, a countdown to [until] when it is
     * positive, and, when [button] is given, a button that runs [onButton]. Returns whether
     * the cover could be added.
     */
    public static boolean cover(
            Context c, String label, String button, long until, Function0 onButton) {
        // Any earlier cover and the banner are taken down first, so at most one cover window
        // exists.
        remove();
        // Inside the accessibility service no overlay permission is needed; otherwise an
        // ordinary overlay window is used.
        Context host = EdenAccessibilityService.Companion.getInstance();
        Context ctx = host != null ? host : c;

        // The window type is chosen in this order: the accessibility overlay while the service
        // runs, then the application overlay on API 26 and up, then TYPE_PHONE below that. With
        // neither route available, the method returns false before building any views.
        int type;
        if (host != null) type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Settings.canDrawOverlays(c)) type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && Settings.canDrawOverlays(c)) {
            type = WindowManager.LayoutParams.TYPE_PHONE;
        }else return false;

        // CoverRoot gets the same callback and label so that hardware keys can trigger the button.
        LinearLayout root = new CoverRoot(ctx, onButton, button);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.parseColor("#0E1A14"));
        root.setPadding(dp(ctx, 28), dp(ctx, 48), dp(ctx, 28), dp(ctx, 48));
        root.setClickable(true);
        // The root takes focus itself only when there is no button; when there is one, the button
        // is focused after the window is added.
        root.setFocusable(button == null);

        TextView mark = new TextView(ctx);
        mark.setText("Eden");
        mark.setTextColor(Color.parseColor("#9FD9B4"));
        mark.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mark.setTypeface(Typeface.DEFAULT_BOLD);
        mark.setGravity(Gravity.CENTER);
        root.addView(mark);

        TextView words = new TextView(ctx);
        // Longer text is cut off after four lines.
        words.setText(label);
        words.setMaxLines(4);
        words.setEllipsize(TextUtils.TruncateAt.END);
        words.setTextColor(Color.WHITE);
        words.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        words.setGravity(Gravity.CENTER);
        words.setPadding(0, dp(ctx, 24), 0, dp(ctx, 24));
        root.addView(words);

        // Stored even when until is zero or less, so tickCountdown always reads the current
        // cover's deadline; the clock view is only created for a positive until.
        Overlay.countdownUntil = until;
        TextView clock = null;
        if (until > 0) {
            clock = new TextView(ctx);
            clock.setTextColor(Color.WHITE);
            clock.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
            clock.setTypeface(Typeface.MONOSPACE);
            clock.setGravity(Gravity.CENTER);
            clock.setText(LockPlan.INSTANCE.countdown(until - Eden.INSTANCE.now()));
            root.addView(clock);
        }
        // Null when there is no clock, which makes tickCountdown return at once.
        countdown = clock;

        if (button != null) {
            Button b = new Button(ctx);
            b.setText(button);
            b.setFocusable(true);
            b.setFocusableInTouchMode(true);
            b.setTextColor(Color.parseColor("#103F34"));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.parseColor("#BCEFD3"));
            bg.setCornerRadius(dp(ctx, 12));
            b.setBackground(bg);
            // Guarded because onButton may be null even when a label is given; CoverRoot's key
            // handling only acts when both are present.
            b.setOnClickListener(v -> {
                if (onButton != null) onButton.invoke();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            root.addView(b, lp);
        }

        WindowManager.LayoutParams wp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                type,
                // Keeps the screen on and lays the cover out over the whole screen.
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                PixelFormat.TRANSLUCENT);
        wp.gravity = Gravity.TOP | Gravity.START;

        WindowManager wm2 = ctx.getSystemService(WindowManager.class);
        try {
            wm2.addView(root, wp);
            if (button != null) {
                // Focus the button so that keys reach the cover.
                root.getChildAt(root.getChildCount() - 1).requestFocus();
            }
            // The fields are set only after addView succeeds, so a refused cover leaves showing()
            // false. The window is attached only on its first layout, after this returns, so the
            // first tick is posted a second later (the first text is already set) and schedules the rest.
            view = root; wm = wm2;
            if (until > 0) Eden.INSTANCE.postDelayed(1000, CountdownTick.INSTANCE);
        } catch (Throwable e) {
            // Any error from addView or requestFocus is logged and reported as false, and the
            // fields stay unset.
            Log.w("EdenKeeper", "cover refused: " + e);
            return false;
        }
        return true;
    }

    /**
     * Static state for the single cover window: view and wm are set together on success and
     * cleared together by remove.
     */
    private static View view;
    private static WindowManager wm;
    private static TextView countdown;
    private static long countdownUntil;


    /**
     * Shows a short reminder card at the top of the screen for eight seconds, unless the
     * cover is up. Returns whether the card was shown.
     */
    public static boolean reminder(Context c) {
        Context host = EdenAccessibilityService.Companion.getInstance();
        Context ctx = host != null ? host : c;

        int type;
        // The accessibility overlay needs no overlay permission.
        if (ctx instanceof EdenAccessibilityService) type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        else if (Settings.canDrawOverlays(c)) type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;
        else return false;


        // The window type is checked before this, and the card is skipped while a cover is up. Any
        // earlier card is removed so that only one banner exists.
        if (showing()) return false;
        removeBanner();
        WindowManager wm2 = ctx.getSystemService(WindowManager.class);

        TextView card = new TextView(ctx);
        card.setText("Eden reminder\nTry something that fits your guidelines.");
        card.setTextColor(Color.WHITE);
        card.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        card.setMaxWidth(dp(ctx, 456));
        card.setPadding(dp(ctx, 22), dp(ctx, 14), dp(ctx, 22), dp(ctx, 14));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#103F34"));
        bg.setCornerRadius(dp(ctx, 14));
        bg.setStroke(dp(ctx, 2), Color.parseColor("#9FD9B4"));
        card.setBackground(bg);
        card.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);

        // Neither focusable nor touchable: the card only shows its text.
        WindowManager.LayoutParams wp = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        wp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // Places the card 32 dp below the top edge.
        wp.y = dp(ctx, 32);

        try {
            wm2.addView(card, wp);
            // banner and bannerManager are assigned only after addView succeeds. ReminderDismiss
            // compares its card with banner, so an older timer never removes a newer card.
            bannerManager = wm2;
            banner = card;
            // Take the card down again after eight seconds.
            Eden.INSTANCE.postDelayed(8000L, new ReminderDismiss(card, INSTANCE));
        } catch (Throwable e) {
            return false;
        }
        return true;
    }

    /**
     * Package-private so that ReminderDismiss can compare it with its own card.
     */
    static View banner;
    private static WindowManager bannerManager;


    /** Root of the cover; lets the confirm keys and Back act as its button. */
    public static final class CoverRoot extends LinearLayout {

        /**
         * Key code of the last fresh press, or null; it is set on a first ACTION_DOWN and cleared
         * on every ACTION_UP.
         */
        private Integer pressedKey;
        final Function0 onButton;
        final String button;

        public CoverRoot(Context ctx, Function0 onButton, String button) {
            super(ctx);
            this.onButton = onButton;
            this.button = button;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // The key counts as a press only when the same key that went down comes up
            // again without being cancelled.
            if (onButton != null && button != null && Arrays.asList(
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER,
                    KeyEvent.KEYCODE_NUMPAD_ENTER, KeyEvent.KEYCODE_BACK).contains(event.getKeyCode())) {
                // Repeats from a held key are ignored, so they cannot overwrite the stored key.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    pressedKey = event.getKeyCode();
                }
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    Integer down = this.pressedKey;
                    // Example: ENTER down then ENTER up runs onButton once, while ENTER down then
                    // BACK up clears the stored key without running it.
                    boolean complete = down != null && down == event.getKeyCode() && !event.isCanceled();
                    pressedKey = null;
                    if (complete) onButton.invoke();
                }
                // All four keys are consumed here and not passed on while a button and callback
                // exist; without them, every key goes to the default handling.
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }
}
