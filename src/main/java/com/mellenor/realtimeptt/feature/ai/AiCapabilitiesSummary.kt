/*
 * Holds a tenant's AI feature switches and provider details and derives three readiness checks
 * from them. Every field defaults to false, empty or null, so a default instance reports no
 * feature ready.
 */
package com.mellenor.realtimeptt.feature.ai

data class AiCapabilitiesSummary(
    val tenantId: String = "",
    val tenantEnabled: Boolean = false,
    val providerConfigured: Boolean = false,
    val assistantEnabled: Boolean = false,
    val assistantProviderConfigured: Boolean = false,
    val assistantProviderName: String = "",
    val assistantProviderType: String = "",
    val assistantModelName: String = "",
    val terminalAiModeEnabled: Boolean = false,
    val aiPushToTalkEnabled: Boolean = false,
    val realtimeVoiceEnabled: Boolean = false,
    val realtimeVoiceProviderConfigured: Boolean = false,
    val realtimeVoiceProviderName: String = "",
    val realtimeVoiceProviderType: String = "",
    val realtimeVoiceModelName: String = "",
    val platformControlEnabled: Boolean = false,
    val platformControlProviderConfigured: Boolean = false,
    val platformControlProviderName: String = "",
    val platformControlProviderType: String = "",
    val platformControlModelName: String = "",
    val realtimeVoiceContract: AiRealtimeContractSummary? = null,
    val aiPushToTalkContract: AiRealtimeContractSummary? = null,
) {
    /**
     * True only when the tenant, the assistant switch and its provider are all enabled.
     */
    val assistantChatReady: Boolean
        get() = tenantEnabled && assistantEnabled && assistantProviderConfigured

    /**
     * Comparing to true makes a null contract count as not supported, so readiness is false.
     */
    val androidRealtimeVoiceReady: Boolean
        get() = tenantEnabled &&
            terminalAiModeEnabled &&
            realtimeVoiceEnabled &&
            realtimeVoiceProviderConfigured &&
            realtimeVoiceContract?.supportedByAndroid == true

    /**
     * Uses the realtime voice provider flag, so push-to-talk also needs that provider configured,
     * plus its own contract supporting Android.
     */
    val androidPushToTalkReady: Boolean
        get() = tenantEnabled &&
            terminalAiModeEnabled &&
            aiPushToTalkEnabled &&
            realtimeVoiceProviderConfigured &&
            aiPushToTalkContract?.supportedByAndroid == true
}
