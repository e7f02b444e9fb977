/*
 * Computes, as pure functions, the Lock Task settings and decisions for a locking session: feature
 * bit masks from the mode and SDK level, whether to enter or reclaim the locked task, which
 * packages stay allowed, and the countdown text. Mode carries the notification choice that
 * features passes to holdFeatures, while floorFeatures adds the bits that do not depend on the
 * mode. Essential entries feed packages, essentials and callApps, which all share one filter that
 * keeps system or role entries. No state is kept; callers supply the current Lock Task mode, clock
 * values and foreground package.
 */
package com.zenvivik.sensing

/**
 * Plan del bloqueo total (Lock Task): modos, banderas de Lock Task y apps que quedan habilitados.
 *  - SHUT: sin notificaciones.
 *  - OPEN: con las notificaciones visibles.
 */
object LockPlan {
    /**
     * wire is the string that of matches; notifications decides whether holdFeatures adds
     * FEATURE_NOTIFICATIONS.
     */
    enum class Mode(val wire: String, val notifications: Boolean) {
        SHUT("shut", false),
        OPEN("open", true);

        companion object {
            /**
             * This is an exact, case-sensitive match on wire; null or any unknown string returns
             * null rather than a default mode.
             */
            fun of(wire: String?): Mode? = values().find { it.wire == wire }
        }
    }

    /** Un app esencial que debe poder usarse durante el bloqueo. */
    data class Essential(val pkg: String, val need: String, val system: Boolean, val role: Boolean)

    // ── Banderas de Lock Task (valores de DevicePolicyManager.LOCK_TASK_FEATURE_*) ────────────────
    const val FEATURE_NONE = 0
    const val FEATURE_SYSTEM_INFO = 1            // solo hora/batería visible, sin acceso
    const val FEATURE_NOTIFICATIONS = 2          // deja bajar notificaciones (modo abierta)
    const val FEATURE_HOME = 4
    const val FEATURE_OVERVIEW = 8
    const val FEATURE_GLOBAL_ACTIONS = 16        // menú de apagado
    const val FEATURE_KEYGUARD = 32
    /**
     * Each flag is a distinct power of two, so masks combine with or; only floorFeatures adds this
     * flag, and only when sdkInt is at least SDK_BLOCK_START.
     */
    const val FEATURE_BLOCK_ACTIVITY_START_IN_TASK = 64
    const val SDK_BLOCK_START = 30               // desde este SDK se suma FEATURE_BLOCK_ACTIVITY_START_IN_TASK

    /** Las barras se clavan SIEMPRE; notificar define si bajan las notificaciones. */
    fun features(mode: Mode, sdkInt: Int): Int = floorFeatures(sdkInt) or holdFeatures(mode.notifications)

    /**
     * Piso de la sesión: home, menú de apagado y keyguard; desde [SDK_BLOCK_START] también
     * FEATURE_BLOCK_ACTIVITY_START_IN_TASK.
     */
    fun floorFeatures(sdkInt: Int): Int {
        // Worked example: SHUT on SDK 30 gives floor 4|16|32|64 = 116 and hold 1|16|32 = 49, so
        // features returns 117; OPEN on SDK 29 gives 52 | 51 = 55. GLOBAL_ACTIONS and KEYGUARD
        // appear in both masks, which changes nothing under or.
        var f = FEATURE_HOME or FEATURE_GLOBAL_ACTIONS or FEATURE_KEYGUARD
        if (sdkInt >= SDK_BLOCK_START) f = f or FEATURE_BLOCK_ACTIVITY_START_IN_TASK
        return f
    }

    /** Las barras que el MODO decide. */
    fun holdFeatures(notifications: Boolean): Int =
        (if (notifications) FEATURE_NOTIFICATIONS else FEATURE_NONE) or FEATURE_SYSTEM_INFO or
            FEATURE_GLOBAL_ACTIONS or FEATURE_KEYGUARD

    // ── Modos de Lock Task (valores de ActivityManager.LOCK_TASK_MODE_*) ───────────────────────────
    /** Sin Lock Task. */
    const val LOCK_TASK_MODE_NONE = 0
    /** Lock Task fijado por el device owner. */
    const val LOCK_TASK_MODE_LOCKED = 1
    /** Pantalla fijada a mano. */
    const val LOCK_TASK_MODE_PINNED = 2

    // ── Entrada ────────────────────────────────────────────────────────────────────────────────────
    /** Reintentos de entrada: 4×300 ms ≈ 1,2 s. */
    const val ENTER_TRIES = 4
    const val ENTER_WAIT_MS = 300L
    /** Entrar solo si se pide, con [knownHome], sin [a11yEnabled] y con el Lock Task inactivo. */
    fun shouldEnter(countdown: Boolean, lockTaskMode: Int, knownHome: Boolean, a11yEnabled: Boolean): Boolean =
        countdown && knownHome && !a11yEnabled && lockTaskMode == LOCK_TASK_MODE_NONE

    /**
     * Lo que falta del plazo, en ms y nunca negativo. `0` si no hay plazo. Con [timed] es lo que queda
     * del presupuesto; si no, lo que falta hasta el plazo, con [capMs] como tope si es positivo.
     */
    fun remainingMs(deadlineMs: Long, nowMs: Long, budgetMs: Long, usedMs: Long, timed: Boolean, capMs: Long): Long {
        // A deadline of zero or less means no deadline, and this check runs before timed and the
        // budget are looked at.
        if (deadlineMs <= 0L) return 0L
        // Timed sessions ignore the clock: a budget of 3000 with 3500 used returns 0, not a
        // negative value.
        if (timed) return (budgetMs - usedMs).coerceAtLeast(0L)
        val open = (deadlineMs - nowMs).coerceAtLeast(0L)
        // Example: deadline 10000 and now 4000 leave 6000; with capMs 5000 the result is 5000, and
        // a capMs of 0 or less means no cap.
        return if (capMs > 0L) minOf(open, capMs) else open
    }

    /** H:MM:SS desde una hora en adelante; M:SS debajo de la hora. ms negativos = 0. */
    fun countdown(ms: Long): String {
        val t = if (ms < 0L) 0L else ms
        // Seconds round up, so the display does not show zero while time remains: 1 ms shows 0:01
        // and 59001 ms shows 1:00.
        val s = (t + 999L) / 1000L
        val h = s / 3600; val m = (s % 3600) / 60; val ss = s % 60
        // An hour or more adds the hour field, so 3600000 ms gives 1:00:00; below an hour the
        // minutes are not zero-padded.
        return if (h > 0) "%d:%02d:%02d".format(h, m, ss) else "%d:%02d".format(m, ss)
    }

    /** Necesidades que cuentan como teléfono/emergencias. */
    val CALL_NEEDS = setOf("dialer", "call", "emergency")

    /** Paquetes que el Lock Task debe dejar abiertos: el ancla y los esenciales. */
    fun packages(self: String, found: List<Essential>): List<String> = (listOf(self) + essentials(found)).distinct()

    /** Paquetes de los esenciales (system o role), en orden y sin repetir. */
    fun essentials(plan: List<Essential>): List<String> =
        (plan.filter { it.system || it.role }.map { it.pkg }).distinct()

    /** Los apps de llamada/emergencia. */
    fun callApps(plan: List<Essential>): List<String> =
        essentials(plan.filter { it.need in CALL_NEEDS })

    /**
     * Hay que relanzar cuando el Lock Task está fijado Y el foreground no es el ancla, ni un paquete
     * autorizado, ni el systemui.
     */
    fun shouldReclaim(
        active: Boolean,
        lockTaskMode: Int,
        foreground: String?,
        allowed: Collection<String>,
        self: String,
    ): Boolean =
        active &&
        lockTaskMode == LOCK_TASK_MODE_LOCKED &&
        foreground != null &&
        foreground != self &&
        foreground != SYSTEM_UI &&
        foreground !in allowed

    /**
     * shouldReclaim returns false for this foreground package, as it does for self and for the
     * allowed list.
     */
    const val SYSTEM_UI = "com.android.systemui"

    /** Nombre legible del modo de Lock Task. */
    fun stateName(lockTaskMode: Int): String = when (lockTaskMode) {
        // Only these two values get names; any other integer, LOCK_TASK_MODE_NONE included, yields
        // none.
        LOCK_TASK_MODE_LOCKED -> "locked"
        LOCK_TASK_MODE_PINNED -> "pinned"
        else -> "none"
    }
}
