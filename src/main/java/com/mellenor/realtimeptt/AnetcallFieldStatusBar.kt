package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer

/**
 * Holds the values captured by a composable lambda of PTTApp and forwards them,
 * together with the composer and change flags, to the lambda body.
 */
class AnetcallFieldStatusBar(
    @JvmField val rowScope: RowScope,
    @JvmField val title: String,
    @JvmField val status: String,
    @JvmField val members: Long,
    @JvmField val microphone: String,
    @JvmField val level: String,
    @JvmField val talkgroupCount: Long,
    @JvmField val onClick: () -> Unit,
    @JvmField val metrics: AnetcallFieldHomeMetrics,
    @JvmField val changed: Int,
    @JvmField val changed1: Int
) : Function2<Composer?, Int, Unit> {
    /**
     * rowScope is passed first so the body can use RowScope modifiers.
     */
    override fun invoke(composer: Composer?, changedNow: Int) {
        anetcallFieldStatusBar(rowScope, title, status, members, microphone, level, talkgroupCount, onClick, metrics, changed, changed1, composer, changedNow)
    }
}
