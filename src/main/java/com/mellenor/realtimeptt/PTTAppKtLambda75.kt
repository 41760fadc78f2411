package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import com.mellenor.realtimeptt.feature.contacts.ContactSummary

/**
 * Holds the values captured by a composable lambda of PTTApp and forwards them,
 * together with the composer and change flags, to the lambda body.
 */
class PTTAppKtLambda75(
    @JvmField val contact: ContactSummary,
    @JvmField val isThirdParty: Boolean,
    @JvmField val debugMode: Boolean,
    @JvmField val usingHardwareInput: Boolean,
    @JvmField val hasPermanentOrTemporaryBan: Boolean,
    @JvmField val edge: Boolean,
    @JvmField val role: Boolean,
    @JvmField val availability: Boolean,
    @JvmField val onMessageClick: () -> Unit,
    @JvmField val otherCallback: () -> Unit,
    @JvmField val onClick: () -> Unit,
    @JvmField val callback: () -> Unit,
    @JvmField val onOtherClick: () -> Unit,
    @JvmField val details: () -> Unit,
    @JvmField val push: (Any?) -> Unit,
    @JvmField val firstChangedBit: Int,
    @JvmField val secondChangedBit: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * Only composer and changed vary between calls.
     */
    override fun invoke(composer: Composer?, changed: Int) {
        // Seven Booleans and six () -> Unit handlers sit in runs of one type, so only position
        // ties them to pttAppLambda75; swapping onClick and onOtherClick would compile and wire
        // the wrong action.
        pttAppLambda75(contact, isThirdParty, debugMode, usingHardwareInput, hasPermanentOrTemporaryBan, edge, role, availability, onMessageClick, otherCallback, onClick, callback, onOtherClick, details, push, firstChangedBit, secondChangedBit, composer, changed);
    }
}
