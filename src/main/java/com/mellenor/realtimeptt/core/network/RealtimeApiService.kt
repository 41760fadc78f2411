/*
 * Declares the Retrofit HTTP contract between the app and its backend, covering login, app
 * updates, push-to-talk channels, location, SOS, voice calls, contacts, conversations,
 * preferences, AI and runtime assignment. Relative paths resolve against the Retrofit base URL,
 * while each method taking @Url sends its request to a caller-supplied address instead. Every
 * method is a suspend function returning Retrofit's Response, so HTTP error statuses come back as
 * responses the caller must check with isSuccessful, while transport failures still throw. Most
 * bodies are wrapped in ApiEnvelope, and lists are wrapped again in ApiListEnvelope. The download,
 * media-session close and network-probe calls return other types.
 */
package com.mellenor.realtimeptt.core.network

import kotlinx.serialization.json.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * Paths carry no leading slash, so they are appended to the base URL's own path rather than
 * replacing it. Retrofit requires that base URL to end with '/'.
 */
interface RealtimeApiService {
    @POST("api/v1/auth/login")
    suspend fun login(@Body request: LoginRequestDto): Response<ApiEnvelope<LoginResponseDto>>

    @GET("api/v1/me")
    suspend fun me(): Response<ApiEnvelope<PrincipalDto>>

    /**
     * Kotlin fills in the defaults at the call site, and Retrofit omits only null query values. An
     * unset device field is therefore still sent empty, for example device_model= and sdk_int=0,
     * rather than left out.
     */
    @GET("api/v1/app-updates/android/manifest")
    suspend fun getAndroidUpdateManifest(
        @Query("version_code") versionCode: Int,
        @Query("version_name") versionName: String,
        @Query("channel") channel: String = "stable",
        @Query("device_model") deviceModel: String = "",
        @Query("device_profile") deviceProfile: String = "",
        @Query("manufacturer") manufacturer: String = "",
        @Query("model") model: String = "",
        @Query("product") product: String = "",
        @Query("sdk_int") sdkInt: Int = 0,
    ): Response<ApiEnvelope<AndroidUpdateManifestDto>>

    @GET
    @Streaming
    suspend fun downloadAndroidUpdatePackage(@Url downloadUrl: String): Response<ResponseBody>

    @GET("api/v1/ptt/channels")
    suspend fun listPttChannels(): Response<ApiEnvelope<ApiListEnvelope<PttChannelDto>>>

    @POST("api/v1/ptt/channels/{channelId}/join")
    suspend fun joinPttChannel(@Path("channelId") channelId: String): Response<ApiEnvelope<PttCommandResponseDto>>

    @POST("api/v1/ptt/channels/{channelId}/leave")
    suspend fun leavePttChannel(@Path("channelId") channelId: String): Response<ApiEnvelope<PttCommandResponseDto>>

    @GET("api/v1/ptt/channels/{channelId}/state")
    suspend fun getPttChannelState(@Path("channelId") channelId: String): Response<ApiEnvelope<PttStateResponseDto>>

    @GET("api/v1/ptt/channels/{channelId}/media-config")
    suspend fun getPttMediaConfig(@Path("channelId") channelId: String): Response<ApiEnvelope<PttMediaConfigDto>>

    /**
     * Retrofit skips null header values, so the default null attemptId sends no X-PTT-Attempt-ID
     * header at all.
     */
    @POST("api/v1/ptt/channels/{channelId}/floor/request")
    suspend fun requestPttFloor(
        @Path("channelId") channelId: String,
        @Header("X-PTT-Attempt-ID") attemptId: String? = null,
    ): Response<ApiEnvelope<PttCommandResponseDto>>

    @POST("api/v1/ptt/channels/{channelId}/floor/release")
    suspend fun releasePttFloor(@Path("channelId") channelId: String): Response<ApiEnvelope<PttCommandResponseDto>>

    /**
     * Returns the full PttStateResponseDto on every beat. The minimal variant below posts to the
     * same path.
     */
    @POST("api/v1/ptt/channels/{channelId}/heartbeat")
    suspend fun heartbeatPttChannel(@Path("channelId") channelId: String): Response<ApiEnvelope<PttStateResponseDto>>

    /**
     * Same route as heartbeatPttChannel, but response=minimal is added to the query and the body
     * is decoded as PttHeartbeatAckDto instead of the full state.
     */
    @POST("api/v1/ptt/channels/{channelId}/heartbeat")
    suspend fun heartbeatPttChannelMinimal(
        @Path("channelId") channelId: String,
        @Query("response") response: String = "minimal",
    ): Response<ApiEnvelope<PttHeartbeatAckDto>>

    /**
     * Covers several channels in one request body instead of one call per channel path. This route
     * has no channelId segment, so it cannot be confused with the per-channel heartbeat above.
     */
    @POST("api/v1/ptt/channels/heartbeat")
    suspend fun heartbeatPttChannelsMinimal(
        @Body request: PttHeartbeatChannelsRequestDto,
        @Query("response") response: String = "minimal",
    ): Response<ApiEnvelope<PttHeartbeatChannelsAckDto>>

    /**
     * Changes the receive setting through a JSON body and answers with the whole channel state, so
     * the caller can replace its local state instead of patching it.
     */
    @POST("api/v1/ptt/channels/{channelId}/receive")
    suspend fun updatePttChannelReceive(
        @Path("channelId") channelId: String,
        @Body request: UpdatePttChannelReceiveRequestDto,
    ): Response<ApiEnvelope<PttStateResponseDto>>

    /**
     * Creates a direct channel from the request body and returns its state in the same shape as
     * getPttChannelState.
     */
    @POST("api/v1/ptt/channels/direct")
    suspend fun createDirectPttChannel(
        @Body request: CreateDirectPttChannelRequestDto,
    ): Response<ApiEnvelope<PttStateResponseDto>>

    @POST("api/v1/ptt/channels/{channelId}/current")
    suspend fun setCurrentPttChannel(
        @Path("channelId") channelId: String,
    ): Response<ApiEnvelope<PttCurrentChannelResponseDto>>

    @POST("api/v1/ptt/telemetry/events")
    suspend fun createPttTelemetryEvent(
        @Body request: CreatePttTelemetryEventRequestDto,
    ): Response<ApiEnvelope<PttTelemetryAckDto>>

    @POST("api/v1/device-diagnostics/events")
    suspend fun createDeviceDiagnosticEvents(
        @Body request: DeviceDiagnosticEventsRequestDto,
    ): Response<ApiEnvelope<DeviceDiagnosticEventsAckDto>>

    @GET("api/v1/device-diagnostics/control")
    suspend fun getDeviceDiagnosticControl(
        @Query("device_label") deviceLabel: String = "",
    ): Response<ApiEnvelope<DeviceDiagnosticControlDto>>

    @GET("api/v1/locations/config")
    suspend fun getLocationConfig(): Response<ApiEnvelope<TiandituLocationConfigDto>>

    @POST("api/v1/locations/reports")
    suspend fun createLocationReport(
        @Body request: CreateLocationReportRequestDto,
    ): Response<ApiEnvelope<CreateLocationReportResponseDto>>

    @POST("api/v1/locations/status")
    suspend fun createLocationStatusReport(
        @Body request: CreateLocationStatusReportRequestDto,
    ): Response<ApiEnvelope<CreateLocationStatusReportResponseDto>>

    @GET("api/v1/locations/latest")
    suspend fun getOwnLatestLocation(): Response<ApiEnvelope<LatestLocationResponseDto>>

    @GET("api/v1/locations/users/{userId}/latest")
    suspend fun getUserLatestLocation(
        @Path("userId") userId: String,
    ): Response<ApiEnvelope<LatestLocationResponseDto>>

    @POST("api/v1/emergency/sos")
    suspend fun startEmergencySos(@Body request: StartEmergencySosRequestDto): Response<ApiEnvelope<StartEmergencySosResponseDto>>

    @Multipart
    @POST("api/v1/emergency/sos/{sosId}/photos")
    suspend fun uploadEmergencySosPhoto(
        @Path("sosId") sosId: String,
        @Part file: MultipartBody.Part,
    ): Response<ApiEnvelope<EmergencySosPhotoUploadResponseDto>>

    @GET("api/v1/voice-calls/{callId}/media-config")
    suspend fun getVoiceCallMediaConfig(@Path("callId") callId: String): Response<ApiEnvelope<VoiceCallMediaConfigDto>>

    @GET("api/v1/voice-calls/active")
    suspend fun listActiveVoiceCalls(): Response<ApiEnvelope<ApiListEnvelope<VoiceCallDto>>>

    @POST("api/v1/voice-calls/direct")
    suspend fun createDirectVoiceCall(
        @Body request: CreateDirectVoiceCallRequestDto,
    ): Response<ApiEnvelope<VoiceCallMutationResponseDto>>

    @POST("api/v1/voice-calls/group")
    suspend fun createGroupVoiceCall(
        @Body request: CreateGroupVoiceCallRequestDto,
    ): Response<ApiEnvelope<VoiceCallMutationResponseDto>>

    @POST("api/v1/voice-calls/{callId}/answer")
    suspend fun answerVoiceCall(@Path("callId") callId: String): Response<ApiEnvelope<VoiceCallMutationResponseDto>>

    @POST("api/v1/voice-calls/{callId}/hangup")
    suspend fun hangupVoiceCall(@Path("callId") callId: String): Response<ApiEnvelope<VoiceCallMutationResponseDto>>

    @POST("api/v1/voice-calls/{callId}/decline")
    suspend fun declineVoiceCall(@Path("callId") callId: String): Response<ApiEnvelope<VoiceCallMutationResponseDto>>

    /**
     * Unlike the other call mutations, this one takes a request body, and its response type holds
     * the new session's details.
     */
    @POST("api/v1/voice-calls/{callId}/media/sessions")
    suspend fun createVoiceCallMediaSession(
        @Path("callId") callId: String,
        @Body request: CreateVoiceCallMediaSessionRequestDto,
    ): Response<ApiEnvelope<CreateVoiceCallMediaSessionResponseDto>>

    /**
     * Response<Unit> throws away any body, so success can be judged only from the status code.
     * Both ids are needed because the session route is nested under the call.
     */
    @DELETE("api/v1/voice-calls/{callId}/media/sessions/{mediaSessionId}")
    suspend fun closeVoiceCallMediaSession(
        @Path("callId") callId: String,
        @Path("mediaSessionId") mediaSessionId: String,
    ): Response<Unit>

    /**
     * An empty query is still sent as query=, and at most 80 contacts come back unless the caller
     * passes another limit.
     */
    @GET("api/v1/contacts")
    suspend fun listContacts(
        @Query("query") query: String = "",
        @Query("limit") limit: Int = 80,
    ): Response<ApiEnvelope<ApiListEnvelope<ContactDto>>>

    @POST("api/v1/contacts/{userId}")
    suspend fun upsertPersonalContact(
        @Path("userId") userId: String,
        @Body request: UpsertPersonalContactRequestDto,
    ): Response<ApiEnvelope<ContactMutationResponseDto>>

    @DELETE("api/v1/contacts/{userId}")
    suspend fun deletePersonalContact(
        @Path("userId") userId: String,
    ): Response<ApiEnvelope<DeletePersonalContactResponseDto>>

    @GET("api/v1/conversations")
    suspend fun listConversations(): Response<ApiEnvelope<ApiListEnvelope<ConversationDto>>>

    /**
     * after has no default, so every caller must supply the cursor. limit caps each batch at 200
     * unless it is overridden.
     */
    @GET("api/v1/sync/events")
    suspend fun listSyncEvents(
        @Query("after") after: Long,
        @Query("limit") limit: Int = 200,
    ): Response<ApiEnvelope<SyncEventsResponseDto>>

    /**
     * Only the limit is sent; this call has no cursor parameter, so each request asks for at most
     * 80 messages.
     */
    @GET("api/v1/conversations/{conversationId}/messages")
    suspend fun listConversationMessages(
        @Path("conversationId") conversationId: String,
        @Query("limit") limit: Int = 80,
    ): Response<ApiEnvelope<ApiListEnvelope<MessageDto>>>

    @POST("api/v1/conversations/direct")
    suspend fun createDirectConversation(
        @Body request: CreateDirectConversationRequestDto,
    ): Response<ApiEnvelope<ConversationMutationResponseDto>>

    @POST("api/v1/conversations/{conversationId}/messages")
    suspend fun createTextMessage(
        @Path("conversationId") conversationId: String,
        @Body request: CreateTextMessageRequestDto,
    ): Response<ApiEnvelope<CreateMessageResponseDto>>

    /**
     * The audio goes in as an unnamed MultipartBody.Part, while the duration travels as a separate
     * named part. durationMs must be a RequestBody, for example a text body holding the
     * millisecond count, because a multipart call cannot take a plain Long here.
     */
    @Multipart
    @POST("api/v1/conversations/{conversationId}/voice-messages")
    suspend fun createVoiceMessage(
        @Path("conversationId") conversationId: String,
        @Part file: MultipartBody.Part,
        @Part("duration_ms") durationMs: RequestBody,
    ): Response<ApiEnvelope<CreateMessageResponseDto>>

    @POST("api/v1/conversations/{conversationId}/location-messages")
    suspend fun createLocationMessage(
        @Path("conversationId") conversationId: String,
        @Body request: CreateLocationMessageRequestDto,
    ): Response<ApiEnvelope<CreateMessageResponseDto>>

    /**
     * Like the update download, this call streams an arbitrary URL. The caller owns closing the
     * returned ResponseBody.
     */
    @GET
    @Streaming
    suspend fun downloadVoiceMessage(
        @Url downloadUrl: String,
    ): Response<ResponseBody>

    @GET("api/v1/me/preferences")
    suspend fun getMyPreferences(): Response<ApiEnvelope<GetMyPreferencesResponseDto>>

    @POST("api/v1/me/display-name")
    suspend fun updateMyDisplayName(
        @Body request: UpdateMyDisplayNameRequestDto,
    ): Response<ApiEnvelope<UpdateMyDisplayNameResponseDto>>

    /**
     * Posts to the same path that getMyPreferences reads, with the HTTP method telling the two
     * operations apart.
     */
    @POST("api/v1/me/preferences")
    suspend fun updateMyPreference(
        @Body request: UpdateMyPreferenceRequestDto,
    ): Response<ApiEnvelope<UpdateMyPreferenceResponseDto>>

    @GET("api/v1/ai/capabilities")
    suspend fun getAiCapabilities(): Response<ApiEnvelope<AiCapabilitiesDto>>

    @GET("api/v1/ai/tools")
    suspend fun listAiTools(): Response<ApiEnvelope<AiToolsResponseDto>>

    @POST("api/v1/ai/chat")
    suspend fun createAiChat(@Body request: AiChatRequestDto): Response<ApiEnvelope<AiChatResponseDto>>

    /**
     * The envelope's data is left as a raw JsonObject, so the caller must inspect its fields
     * itself because no typed DTO is applied.
     */
    @POST("api/v1/ai/actions")
    suspend fun executeAiAction(@Body request: AiActionRequestDto): Response<ApiEnvelope<JsonObject>>

    /**
     * Refresh sends a request body, while reacquire below posts none. Both return the same
     * RuntimeAssignmentDto inside an ApiEnvelope.
     */
    @POST("api/v1/runtime-assignment/refresh")
    suspend fun refreshRuntimeAssignment(
        @Body request: RuntimeAssignmentRefreshRequestDto,
    ): Response<ApiEnvelope<RuntimeAssignmentDto>>

    @POST("api/v1/runtime-assignment/reacquire")
    suspend fun reacquireRuntimeAssignment(): Response<ApiEnvelope<RuntimeAssignmentDto>>

    @POST
    suspend fun exchangeRuntimeAssignmentSession(
        @Url exchangeUrl: String,
        @Body request: RuntimeAssignmentSessionExchangeRequestDto,
    ): Response<ApiEnvelope<RuntimeAssignmentSessionExchangeResponseDto>>

    @POST("api/v1/ptt/channels/{channelId}/media/sessions")
    suspend fun createPttMediaSession(
        @Path("channelId") channelId: String,
        @Body request: CreatePttMediaSessionRequestDto,
    ): Response<ApiEnvelope<CreatePttMediaSessionResponseDto>>

    /**
     * This response is decoded directly as RuntimeNetworkProbeSampleResponseDto with no
     * ApiEnvelope, so callers must not unwrap it the way they unwrap the other calls.
     */
    @POST
    suspend fun submitRuntimeNetworkProbeSample(
        @Url probeUrl: String,
        @Body request: RuntimeNetworkProbeSampleRequestDto,
    ): Response<RuntimeNetworkProbeSampleResponseDto>

    /**
     * Returns a bare RuntimeAssignmentDto, whereas refresh and reacquire return it inside
     * ApiEnvelope. Code that handles all three must unwrap them differently.
     */
    @POST
    suspend fun completeRuntimeNetworkProbe(
        @Url submissionPath: String,
        @Body request: RuntimeNetworkProbeObservationRequestDto,
    ): Response<RuntimeAssignmentDto>
}
