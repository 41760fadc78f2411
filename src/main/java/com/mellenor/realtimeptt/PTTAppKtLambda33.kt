package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import com.mellenor.realtimeptt.feature.contacts.ContactRosterState
import com.mellenor.realtimeptt.feature.settings.ContactNameDisplayMode

/**
 * Holds the values captured by a composable lambda of PTTApp and forwards them,
 * together with the composer and change flags, to the lambda body.
 */
class PTTAppKtLambda33(
    @JvmField val context: ContactRosterState,
    @JvmField val scope: ContactNameDisplayMode,
    @JvmField val state: Boolean,
    @JvmField val done: Boolean,
    @JvmField val mode: Boolean,
    @JvmField val content: Boolean,
    @JvmField val callback: () -> Unit,
    @JvmField val secondCallback: (Any?) -> Unit,
    @JvmField val callback_auto: () -> Unit,
    @JvmField val thirdCallback: (Any?) -> Unit,
    @JvmField val fourthCallback: (Any?) -> Unit,
    @JvmField val fifthCallback: (Any?) -> Unit,
    @JvmField val value: (Any?) -> Unit,
    @JvmField val sixthCallback: (Any?) -> Unit,
    @JvmField val seventhCallback: (Any?) -> Unit,
    @JvmField val eighthCallback: (Any?, Any?) -> Unit,
    @JvmField val firstChangedBit: Int,
    @JvmField val secondChangedBit: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Only composer and changed vary per call; everything else, including both changed-bit fields,
     * is fixed when this object is built.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        // Order must match pttAppLambda33; four Booleans, two () -> Unit and seven (Any?) -> Unit
        // callbacks sit in like-typed runs, so a misplaced argument still compiles.
        pttAppLambda33(context, scope, state, done, mode, content, callback, secondCallback, callback_auto, thirdCallback, fourthCallback, fifthCallback, value, sixthCallback, seventhCallback, eighthCallback, firstChangedBit, secondChangedBit, composer, changed);
    }
}
