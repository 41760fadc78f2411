/*
 * Lays out three segment buttons, for push-to-talk, realtime and chat, inside a flow row. Each
 * button gets a localized label, is marked selected when state.selectedTab matches its tab, and is
 * enabled by its own flag. Each click handler is a remembered lambda that forwards a fixed tab to
 * onTabChange, so the same handler instance survives recompositions until onTabChange itself
 * changes. The three remember blocks run in a fixed order and each sits in its own keyed group.
 */
package com.mellenor.realtimeptt

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

@OptIn(ExperimentalLayoutApi::class)
internal class AiModePanelTabs(private val state: AiModeUiState, private val pttEnabled: Boolean, private val onTabChange: (AiModeTab) -> Unit, private val realtimeEnabled: Boolean, private val chatEnabled: Boolean) : Function3<FlowRowScope, Composer, @ParameterName(name = "changed") Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    public override operator fun invoke(scope: FlowRowScope, composer: Composer, changed: Int) {
        // Changed 16 with a skipping composer jumps to the group end, whereas 17 or 0 re-runs all
        // three buttons.
        if (changed and 17 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(921378035, changed, -1, "com.mellenor.realtimeptt.AiModePanel.<anonymous>.<anonymous>.<anonymous> (PTTApp.kt:7041)")
            }
            // Each tab's click handler is remembered until onTabChange changes.
            val pttLabel = stringResource(R.string.ai_mode_tab_ptt, composer, 0)
            // The group wraps a single remembered slot, so rememberedValue here returns the
            // push-to-talk handler stored on the previous pass.
            composer.startReplaceGroup(-1432036186)
            // This compares onTabChange with the value stored on the previous pass, and it must
            // run before rememberedValue so that slot order stays stable.
            val pttChanged = composer.changed(onTabChange)
            var onPttClick = composer.rememberedValue()
            // Composer.Empty marks the first composition, so a new lambda is built then, or
            // whenever onTabChange differs; otherwise the stored lambda is reused.
            if (pttChanged || onPttClick == Composer.Empty) {
                onPttClick = { onTabChange(AiModeTab.PUSH_TO_TALK) }
                composer.updateRememberedValue(onPttClick)
            }
            composer.endReplaceGroup()
            // The remembered value comes back typed as Any?, so it is cast to a no-argument click
            // function before being passed.
            AiModeSegmentButton(pttLabel, (state.selectedTab == AiModeTab.PUSH_TO_TALK), (pttEnabled), onPttClick as () -> Unit, composer, 0)
            val realtimeLabel = stringResource(R.string.ai_mode_tab_realtime, composer, 0)
            // Realtime repeats the push-to-talk pattern under its own group key, which keeps its
            // slot separate from the other two handlers.
            composer.startReplaceGroup(-1432025982)
            val realtimeChanged = composer.changed(onTabChange)
            var onRealtimeClick = composer.rememberedValue()
            if (realtimeChanged || onRealtimeClick == Composer.Empty) {
                onRealtimeClick = { onTabChange(AiModeTab.REALTIME) }
                composer.updateRememberedValue(onRealtimeClick)
            }
            composer.endReplaceGroup()
            // Selection compares against REALTIME, and enabling uses the realtimeEnabled
            // constructor flag rather than anything in state.
            AiModeSegmentButton(realtimeLabel, (state.selectedTab == AiModeTab.REALTIME), (realtimeEnabled), onRealtimeClick as () -> Unit, composer, 0)
            val chatLabel = stringResource(R.string.ai_mode_tab_chat, composer, 0)
            // The chat handler uses a third group key. Reordering these blocks would misalign the
            // remembered slots between compositions.
            composer.startReplaceGroup(-1432016290)
            val chatChanged = composer.changed(onTabChange)
            var onChatClick = composer.rememberedValue()
            if (chatChanged || onChatClick == Composer.Empty) {
                onChatClick = { onTabChange(AiModeTab.CHAT) }
                composer.updateRememberedValue(onChatClick)
            }
            composer.endReplaceGroup()
            // Chat is enabled only by chatEnabled, so it can show as selected while disabled if
            // state.selectedTab is CHAT.
            AiModeSegmentButton(chatLabel, (state.selectedTab == AiModeTab.CHAT), (chatEnabled), onChatClick as () -> Unit, composer, 0)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
