package com.mellenor.realtimeptt

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds the values captured by a composable lambda of PTTApp and forwards them,
 * together with the composer and change flags, to the lambda body.
 */
class PTTAppKtLambda76(
    @JvmField val accountState: AiModeUiState,
    @JvmField val configProvider: Boolean,
    @JvmField val message: Modifier,
    @JvmField val action: () -> Unit,
    @JvmField val controls: () -> Unit,
    @JvmField val callback: (Any?) -> Unit,
    @JvmField val handler: (Any?) -> Unit,
    @JvmField val secondCallback: (Any?) -> Unit,
    @JvmField val thirdCallback: (Any?) -> Unit,
    @JvmField val fourthCallback: (Any?) -> Unit,
    @JvmField val fifthCallback: () -> Unit,
    @JvmField val firstChangedBit: Int,
    @JvmField val extraChangedBit: Int,
    @JvmField val secondChangedBit: Int
) : Function2<Composer?, Int, Unit> {
    override fun invoke(composer: Composer?, changed: Int) {
        // The flags go as firstChangedBit, extraChangedBit, secondChangedBit, matching the body's
        // parameter order rather than their names; the five (Any?) -> Unit callbacks also rely on
        // position alone.
        pttAppLambda76(accountState, configProvider, message, action, controls, callback, handler, secondCallback, thirdCallback, fourthCallback, fifthCallback, firstChangedBit, extraChangedBit, secondChangedBit, composer, changed);
    }
}
