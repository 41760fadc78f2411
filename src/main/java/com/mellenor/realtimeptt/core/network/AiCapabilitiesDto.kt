/*
 * Describes, as decoded from a JSON payload, which AI features a tenant has switched on and
 * whether a provider is configured for each: the assistant, terminal AI mode, push-to-talk,
 * realtime voice and platform control. Each @SerialName maps a snake_case wire key to a camelCase
 * property, and the two realtime features can carry a nested contract object.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to false, an empty string or null instead
 * of failing. A false value therefore cannot tell an absent key from an explicitly disabled
 * feature. An explicit JSON null is accepted only for the two nullable contract fields.
 */
@Serializable
data class AiCapabilitiesDto(
    @SerialName("tenant_id") val tenantId: String = "",
    @SerialName("tenant_enabled") val tenantEnabled: Boolean = false,
    @SerialName("provider_configured") val providerConfigured: Boolean = false,
    @SerialName("assistant_enabled") val assistantEnabled: Boolean = false,
    @SerialName("assistant_provider_configured") val assistantProviderConfigured: Boolean = false,
    @SerialName("assistant_provider_name") val assistantProviderName: String = "",
    @SerialName("assistant_provider_type") val assistantProviderType: String = "",
    @SerialName("assistant_model_name") val assistantModelName: String = "",
    @SerialName("terminal_ai_mode_enabled") val terminalAiModeEnabled: Boolean = false,
    @SerialName("ai_push_to_talk_enabled") val aiPushToTalkEnabled: Boolean = false,
    @SerialName("realtime_voice_enabled") val realtimeVoiceEnabled: Boolean = false,
    @SerialName("realtime_voice_provider_configured") val realtimeVoiceProviderConfigured: Boolean = false,
    @SerialName("realtime_voice_provider_name") val realtimeVoiceProviderName: String = "",
    @SerialName("realtime_voice_provider_type") val realtimeVoiceProviderType: String = "",
    @SerialName("realtime_voice_model_name") val realtimeVoiceModelName: String = "",
    @SerialName("platform_control_enabled") val platformControlEnabled: Boolean = false,
    @SerialName("platform_control_provider_configured") val platformControlProviderConfigured: Boolean = false,
    @SerialName("platform_control_provider_name") val platformControlProviderName: String = "",
    @SerialName("platform_control_provider_type") val platformControlProviderType: String = "",
    @SerialName("platform_control_model_name") val platformControlModelName: String = "",
    @SerialName("realtime_voice_contract") val realtimeVoiceContract: AiRealtimeContractDto? = null,
    @SerialName("ai_push_to_talk_contract") val aiPushToTalkContract: AiRealtimeContractDto? = null,
)
