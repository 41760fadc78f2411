/*
 * Keeps the signed-in session, per-device settings, the channel selection, overlay placements,
 * runtime survival timestamps and a realtime sync cursor in the preferences DataStore. It also
 * holds volatile in-memory copies so the non-suspending current* getters can answer without
 * touching disk. Every read that reaches the store takes the first snapshot of its data, treats an
 * IOException as empty preferences, fills absent keys with defaults and refreshes its cache. Save
 * methods that keep a cache update it only after edit returns. Overlay settings and the selected
 * talkgroup are also published as StateFlows, and clear() resets only the session-scoped caches.
 */
package com.mellenor.realtimeptt

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.mellenor.realtimeptt.core.network.RuntimeAssignmentDto
import com.mellenor.realtimeptt.core.network.RuntimeAssignmentSessionExchangeResponseDto
import com.mellenor.realtimeptt.core.network.defaultJson
import com.mellenor.realtimeptt.feature.settings.ContactNameDisplayMode
import com.mellenor.realtimeptt.feature.settings.DeviceDiagnosticsSettings
import com.mellenor.realtimeptt.feature.settings.EmergencySosSettings
import com.mellenor.realtimeptt.feature.settings.HomeDisplaySettings
import com.mellenor.realtimeptt.feature.settings.LocaleMode
import com.mellenor.realtimeptt.feature.settings.LocationTrackingSettings
import com.mellenor.realtimeptt.feature.settings.PTTAudioCalibrationSettings
import com.mellenor.realtimeptt.feature.settings.PTTAudioCueSettings
import com.mellenor.realtimeptt.feature.settings.PTTOverlayMode
import com.mellenor.realtimeptt.feature.settings.PTTOverlaySettings
import com.mellenor.realtimeptt.feature.settings.ScreenWakeSettings
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

class SessionStore(private val context: Context) {
  /**
   * The strings are the on-disk key names, so renaming one leaves any data stored under the old
   * name unreachable rather than migrating it.
   */
  internal object Keys {
    val TOKEN = stringPreferencesKey("token")
    val ACTOR_ID = stringPreferencesKey("actor_id")
    val ACTOR_TYPE = stringPreferencesKey("actor_type")
    val EMAIL = stringPreferencesKey("email")
    val LOGIN_CODE = stringPreferencesKey("login_code")
    val DISPLAY_NAME = stringPreferencesKey("display_name")
    val SESSION_ID = stringPreferencesKey("session_id")
    val DEVICE_NAME = stringPreferencesKey("device_name")
    val FEATURE_KEYS = stringSetPreferencesKey("feature_keys")
    val EXPIRES_AT = stringPreferencesKey("expires_at")
    val SELECTED_CHANNEL_ID = stringPreferencesKey("selected_channel_id")
    val STANDBY_RECEIVE_CHANNEL_ID = stringPreferencesKey("standby_receive_channel_id")
    val CHANNEL_RECEIVE_UNLOCKED = booleanPreferencesKey("channel_receive_unlocked")
    val LOCALE_MODE = stringPreferencesKey("locale_mode")
    val PLAY_PRESS_CUE = booleanPreferencesKey("play_press_cue")
    val PLAY_RELEASE_CUE = booleanPreferencesKey("play_release_cue")
    val REMEMBER_ACCOUNT = booleanPreferencesKey("remember_account")
    val REMEMBERED_EMAIL = stringPreferencesKey("remembered_email")
    val REMEMBERED_PASSWORD = stringPreferencesKey("remembered_password")
    val OVERLAY_ENABLED = booleanPreferencesKey("overlay_enabled")
    val OVERLAY_MODE = stringPreferencesKey("overlay_mode")
    val SCREEN_OFF_PTT_WITHOUT_WAKE = booleanPreferencesKey("screen_off_ptt_without_wake")
    val HOME_HIDE_SCREEN_PTT = booleanPreferencesKey("home_hide_screen_ptt")
    val CONTACT_NAME_DISPLAY_MODE = stringPreferencesKey("contact_name_display_mode")
    val SELECTED_CHANNEL_NAME = stringPreferencesKey("selected_channel_name")
    val RUNTIME_HEARTBEAT_AT_MS = longPreferencesKey("runtime_heartbeat_at_ms")
    val RUNTIME_SERVICE_START_AT_MS = longPreferencesKey("runtime_service_start_at_ms")
    val RUNTIME_CLEAN_STOP_AT_MS = longPreferencesKey("runtime_clean_stop_at_ms")
    val RUNTIME_INCIDENT_AT_MS = longPreferencesKey("runtime_incident_at_ms")
    val RUNTIME_INCIDENT_REASON = stringPreferencesKey("runtime_incident_reason")
    val DEVICE_DIAGNOSTICS_UPLOAD_ENABLED = booleanPreferencesKey("device_diagnostics_upload_enabled")
    val EMERGENCY_SOS_FLASH_ALARM_ENABLED = booleanPreferencesKey("emergency_sos_flash_alarm_enabled")
    val EMERGENCY_SOS_PHOTO_CAPTURE_ENABLED = booleanPreferencesKey("emergency_sos_photo_capture_enabled")
    val LOCATION_ACTIVE_TRACKING_ENABLED = booleanPreferencesKey("location_active_tracking_enabled")
    val AUDIO_CAPTURE_GAIN_LIMIT_PERCENT = intPreferencesKey("audio_capture_gain_limit_percent")
    val AUDIO_PLAYOUT_GAIN_PERCENT = intPreferencesKey("audio_playout_gain_percent")
    val OEM_BACKGROUND_AUTHORIZATION_ACKNOWLEDGED = booleanPreferencesKey("oem_background_authorization_acknowledged")
    val REALTIME_SYNC_CURSOR_USER_ID = stringPreferencesKey("realtime_sync_cursor_user_id")
    val REALTIME_SYNC_CURSOR = longPreferencesKey("realtime_sync_cursor")
    val RUNTIME_ASSIGNMENT_JSON = stringPreferencesKey("runtime_assignment_json")
    val RUNTIME_EDGE_SESSION_JSON = stringPreferencesKey("runtime_edge_session_json")
    val CLIENT_INSTANCE_ID = stringPreferencesKey("client_instance_id")

    /**
     * Builds one key per overlay mode from the lowercased enum name, so FULL maps to
     * "overlay_full_x"; renaming an enum constant moves where its placement lives.
     */
    fun overlayX(mode: PTTOverlayMode) = intPreferencesKey("overlay_${mode.name.lowercase()}_x")
    fun overlayY(mode: PTTOverlayMode) = intPreferencesKey("overlay_${mode.name.lowercase()}_y")
  }

  /**
   * Shared serializer for the runtime assignment and edge session JSON, used both by save paths
   * and by the decode helpers at the end of the class.
   */
  internal val json = defaultJson()
  /**
   * Last session produced by read() or save(); null before either runs and after clear(). The
   * token, login code, display name, device name, assignment and edge session getters answer only
   * from this.
   */
  @Volatile private var cached: PersistedSession? = null
  /**
   * An empty string means both "not loaded" and "nothing stored", so while no channel is selected
   * every readSelectedChannelId call goes back to the store.
   */
  @Volatile private var cachedSelectedChannelId: String = ""
  @Volatile private var cachedStandbyReceiveChannelId: String = ""
  /**
   * Null marks "not loaded yet"; once read or saved, the Boolean is returned without touching the
   * store.
   */
  @Volatile private var cachedChannelReceiveUnlocked: Boolean? = null
  /**
   * Settings caches start at the class defaults and change only through the matching read or save,
   * so a current* getter called before its read returns the default rather than the stored value.
   */
  @Volatile private var cachedLocaleMode: LocaleMode = LocaleMode.FOLLOW_SYSTEM
  @Volatile private var cachedAudioCueSettings: PTTAudioCueSettings = PTTAudioCueSettings()
  @Volatile private var cachedRememberedLogin: RememberedLogin = RememberedLogin()
  @Volatile private var cachedOverlaySettings: PTTOverlaySettings = PTTOverlaySettings()
  @Volatile private var cachedScreenWakeSettings: ScreenWakeSettings = ScreenWakeSettings()
  @Volatile private var cachedHomeDisplaySettings: HomeDisplaySettings = HomeDisplaySettings()
  @Volatile private var cachedDiagnosticsSettings: DeviceDiagnosticsSettings = DeviceDiagnosticsSettings()
  @Volatile private var cachedEmergencySosSettings: EmergencySosSettings = EmergencySosSettings()
  @Volatile private var cachedLocationTrackingSettings: LocationTrackingSettings = LocationTrackingSettings()
  @Volatile private var cachedAudioCalibrationSettings: PTTAudioCalibrationSettings = PTTAudioCalibrationSettings()
  /**
   * Unlike most settings, this flag has a cache that clear() leaves untouched.
   */
  @Volatile private var cachedOemBackgroundAuthorizationAcknowledged: Boolean = false
  /**
   * The cursor cache is bound to one trimmed user id; it answers a read or guards a save only
   * while that id matches the caller's.
   */
  @Volatile private var cachedRealtimeSyncCursorUserId: String = ""
  @Volatile private var cachedRealtimeSyncCursor: Long = 0L
  /**
   * Counts as loaded only when either the id or the name is non-blank; an all-empty snapshot sends
   * the next read to the store.
   */
  @Volatile private var cachedSelectedTalkgroupSnapshot: SelectedTalkgroupSnapshot = SelectedTalkgroupSnapshot()
  /**
   * Per-mode placements; a missing entry means that mode has not been read or saved yet, and
   * entries with null coordinates still count as loaded.
   */
  @Volatile private var cachedOverlayPlacements: Map<PTTOverlayMode, OverlayPlacement> = emptyMap()
  /**
   * Both flows are seeded from the cache defaults and change only where this class assigns their
   * value, so collectors see defaults until a read, save or clear runs.
   */
  private val overlaySettingsState = MutableStateFlow(cachedOverlaySettings)
  private val selectedTalkgroupState = MutableStateFlow(cachedSelectedTalkgroupSnapshot)
  /**
   * Empty until readClientInstanceId loads or generates the id; clear() does not reset it.
   */
  @Volatile private var cachedClientInstanceId: String = ""

  /**
   * Rebuilds the whole session from disk, ignoring the cache; when no token is stored it returns
   * null and leaves the previous cached session in place.
   */
  suspend fun read(): PersistedSession? {
    // first() takes the current snapshot and completes, and the catch turns only IOException into
    // empty preferences, so an unreadable file looks like a fresh install while other errors
    // propagate.
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    // The token alone decides whether a session exists; every other string field falls back to ""
    // and the set to empty.
    val token = preferences[Keys.TOKEN] ?: return null
    // The runtime assignment and edge session decode to null when blank or unparsable, so a
    // corrupt blob does not stop the session from loading.
    return PersistedSession(
      token = token,
      actorId = preferences[Keys.ACTOR_ID].orEmpty(),
      actorType = preferences[Keys.ACTOR_TYPE].orEmpty(),
      email = preferences[Keys.EMAIL].orEmpty(),
      loginCode = preferences[Keys.LOGIN_CODE].orEmpty(),
      displayName = preferences[Keys.DISPLAY_NAME].orEmpty(),
      sessionId = preferences[Keys.SESSION_ID].orEmpty(),
      deviceName = preferences[Keys.DEVICE_NAME].orEmpty(),
      featureKeys = preferences[Keys.FEATURE_KEYS].orEmpty(),
      expiresAt = preferences[Keys.EXPIRES_AT].orEmpty(),
      runtimeAssignment = decodeRuntimeAssignment(preferences[Keys.RUNTIME_ASSIGNMENT_JSON]),
      runtimeEdgeSession = decodeRuntimeEdgeSession(preferences[Keys.RUNTIME_EDGE_SESSION_JSON]),
    )
      .also { session -> cached = session }
  }

  suspend fun readSelectedChannelId(): String {
    // Only a non-blank cached id short-circuits; a blank one falls through to the store.
    cachedSelectedChannelId.takeIf(String::isNotBlank)?.let { return it }
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    // An absent key yields "", which is cached but still lets the next call read the store again.
    return (preferences[Keys.SELECTED_CHANNEL_ID].orEmpty())
      .also { channelId -> cachedSelectedChannelId = channelId }
  }

  suspend fun readStandbyReceiveChannelId(): String {
    cachedStandbyReceiveChannelId.takeIf(String::isNotBlank)?.let { return it }
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    return (preferences[Keys.STANDBY_RECEIVE_CHANNEL_ID].orEmpty())
      .also { channelId -> cachedStandbyReceiveChannelId = channelId }
  }

  suspend fun readChannelReceiveUnlocked(): Boolean {
    // Any cached value, true or false, returns immediately.
    cachedChannelReceiveUnlocked?.let { return it }
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    // With no stored value receive stays locked (false).
    return (preferences[Keys.CHANNEL_RECEIVE_UNLOCKED] ?: false)
      .also { unlocked -> cachedChannelReceiveUnlocked = unlocked }
  }

  suspend fun readSelectedTalkgroupSnapshot(): SelectedTalkgroupSnapshot {
    // A snapshot whose id and name are both blank, such as the default or the one clear()
    // installs, is treated as not loaded.
    cachedSelectedTalkgroupSnapshot.takeIf { it.channelId.isNotBlank() || it.channelName.isNotBlank() }?.let { return it }
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    // Besides caching, the loaded snapshot is pushed to selectedTalkgroupState so collectors see
    // what is on disk.
    return SelectedTalkgroupSnapshot(
      channelId = preferences[Keys.SELECTED_CHANNEL_ID].orEmpty(),
      channelName = preferences[Keys.SELECTED_CHANNEL_NAME].orEmpty(),
    ).also { cachedSelectedTalkgroupSnapshot = it; selectedTalkgroupState.value = it }
  }

  /**
   * Always reads the store; the cache only serves currentLocaleMode().
   */
  suspend fun readLocaleMode(): LocaleMode {
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    // An absent key uses FOLLOW_SYSTEM directly; a stored name no longer in the enum makes valueOf
    // throw, which runCatching turns into FOLLOW_SYSTEM.
    return runCatching { LocaleMode.valueOf(preferences[Keys.LOCALE_MODE] ?: LocaleMode.FOLLOW_SYSTEM.name) }
      .getOrDefault(LocaleMode.FOLLOW_SYSTEM)
      .also { cachedLocaleMode = it }
  }

  /**
   * If edit throws, the cache keeps the previous mode, so memory never shows a mode that failed to
   * persist.
   */
  suspend fun saveLocaleMode(mode: LocaleMode) {
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.LOCALE_MODE] = mode.name
    }
    cachedLocaleMode = mode
  }

  /**
   * Reflects the last read or save; FOLLOW_SYSTEM before either.
   */
  fun currentLocaleMode(): LocaleMode = cachedLocaleMode

  suspend fun readAudioCueSettings(): PTTAudioCueSettings {
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    // Both cues are off when their keys were never written.
    return PTTAudioCueSettings(
      playPressCue = preferences[Keys.PLAY_PRESS_CUE] ?: false,
      playReleaseCue = preferences[Keys.PLAY_RELEASE_CUE] ?: false,
    ).also { cachedAudioCueSettings = it }
  }

  /**
   * Both flags go in one edit so they are stored together, then the cache takes the settings
   * object as passed.
   */
  suspend fun saveAudioCueSettings(settings: PTTAudioCueSettings) {
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.PLAY_PRESS_CUE] = settings.playPressCue
      prefs[Keys.PLAY_RELEASE_CUE] = settings.playReleaseCue
    }
    cachedAudioCueSettings = settings
  }

  fun currentAudioCueSettings(): PTTAudioCueSettings = cachedAudioCueSettings

  /**
   * Always reads the store; absent means false.
   */
  suspend fun readScreenWakeSettings(): ScreenWakeSettings {
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    return ScreenWakeSettings(
      screenOffPttWithoutWake = preferences[Keys.SCREEN_OFF_PTT_WITHOUT_WAKE] ?: false,
    ).also { cachedScreenWakeSettings = it }
  }

  suspend fun saveScreenWakeSettings(settings: ScreenWakeSettings) {
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.SCREEN_OFF_PTT_WITHOUT_WAKE] = settings.screenOffPttWithoutWake
    }
    cachedScreenWakeSettings = settings
  }

  fun currentScreenWakeSettings(): ScreenWakeSettings = cachedScreenWakeSettings

  /**
   * Always reads the store and rebuilds both home display fields.
   */
  suspend fun readHomeDisplaySettings(): HomeDisplaySettings {
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    return HomeDisplaySettings(
      hideScreenPtt = preferences[Keys.HOME_HIDE_SCREEN_PTT] ?: false,
      contactNameDisplayMode = preferences[Keys.CONTACT_NAME_DISPLAY_MODE]
        ?.let { value -> ContactNameDisplayMode.values().firstOrNull { it.name == value } }
        ?: ContactNameDisplayMode.REMARK_FIRST,
    ).also { cachedHomeDisplaySettings = it }
  }

  /**
   * The display mode is stored by enum name, the same form the reader matches on.
   */
  suspend fun saveHomeDisplaySettings(settings: HomeDisplaySettings) {
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.HOME_HIDE_SCREEN_PTT] = settings.hideScreenPtt
      prefs[Keys.CONTACT_NAME_DISPLAY_MODE] = settings.contactNameDisplayMode.name
    }
    cachedHomeDisplaySettings = settings
  }

  fun currentHomeDisplaySettings(): HomeDisplaySettings = cachedHomeDisplaySettings

  /**
   * Always reads the store; diagnostics upload defaults to off when the key is absent.
   */
  suspend fun readDiagnosticsSettings(): DeviceDiagnosticsSettings {
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    return DeviceDiagnosticsSettings(
      uploadEnabled = preferences[Keys.DEVICE_DIAGNOSTICS_UPLOAD_ENABLED] ?: false,
    ).also { cachedDiagnosticsSettings = it }
  }

  suspend fun saveDiagnosticsSettings(settings: DeviceDiagnosticsSettings) {
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.DEVICE_DIAGNOSTICS_UPLOAD_ENABLED] = settings.uploadEnabled
    }
    cachedDiagnosticsSettings = settings
  }

  fun currentDiagnosticsSettings(): DeviceDiagnosticsSettings = cachedDiagnosticsSettings

  /**
   * Always reads the store; both SOS options default to off when absent.
   */
  suspend fun readEmergencySosSettings(): EmergencySosSettings {
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    return EmergencySosSettings(
      flashAlarmEnabled = preferences[Keys.EMERGENCY_SOS_FLASH_ALARM_ENABLED] ?: false,
      photoCaptureEnabled = preferences[Keys.EMERGENCY_SOS_PHOTO_CAPTURE_ENABLED] ?: false,
    ).also { cachedEmergencySosSettings = it }
  }

  suspend fun saveEmergencySosSettings(settings: EmergencySosSettings) {
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.EMERGENCY_SOS_FLASH_ALARM_ENABLED] = settings.flashAlarmEnabled
      prefs[Keys.EMERGENCY_SOS_PHOTO_CAPTURE_ENABLED] = settings.photoCaptureEnabled
    }
    cachedEmergencySosSettings = settings
  }

  fun currentEmergencySosSettings(): EmergencySosSettings = cachedEmergencySosSettings

  /**
   * Always reads the store; active tracking defaults to off when the key is absent.
   */
  suspend fun readLocationTrackingSettings(): LocationTrackingSettings {
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    return LocationTrackingSettings(
      activeTrackingEnabled = preferences[Keys.LOCATION_ACTIVE_TRACKING_ENABLED] ?: false,
    ).also { cachedLocationTrackingSettings = it }
  }

  suspend fun saveLocationTrackingSettings(settings: LocationTrackingSettings) {
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.LOCATION_ACTIVE_TRACKING_ENABLED] = settings.activeTrackingEnabled
    }
    cachedLocationTrackingSettings = settings
  }

  fun currentLocationTrackingSettings(): LocationTrackingSettings = cachedLocationTrackingSettings

  suspend fun readAudioCalibrationSettings(): PTTAudioCalibrationSettings {
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    // Absent keys fall back to the class defaults, then normalized() runs on the combined value
    // and that result is what gets cached and returned.
    return PTTAudioCalibrationSettings(
      captureGainLimitPercent = preferences[Keys.AUDIO_CAPTURE_GAIN_LIMIT_PERCENT] ?: PTTAudioCalibrationSettings.DEFAULT_CAPTURE_GAIN_LIMIT_PERCENT,
      playoutGainPercent = preferences[Keys.AUDIO_PLAYOUT_GAIN_PERCENT] ?: PTTAudioCalibrationSettings.DEFAULT_PLAYOUT_GAIN_PERCENT,
    ).normalized().also { cachedAudioCalibrationSettings = it }
  }

  suspend fun saveAudioCalibrationSettings(settings: PTTAudioCalibrationSettings) {
    // Normalizing once and using that value for both the write and the cache keeps disk and memory
    // identical.
    val normalized = settings.normalized()
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.AUDIO_CAPTURE_GAIN_LIMIT_PERCENT] = normalized.captureGainLimitPercent
      prefs[Keys.AUDIO_PLAYOUT_GAIN_PERCENT] = normalized.playoutGainPercent
    }
    cachedAudioCalibrationSettings = normalized
  }

  fun currentAudioCalibrationSettings(): PTTAudioCalibrationSettings = cachedAudioCalibrationSettings

  /**
   * Always reads the store; absent means not acknowledged.
   */
  suspend fun readOemBackgroundAuthorizationAcknowledged(): Boolean {
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    return (preferences[Keys.OEM_BACKGROUND_AUTHORIZATION_ACKNOWLEDGED] ?: false)
      .also { acknowledged -> cachedOemBackgroundAuthorizationAcknowledged = acknowledged }
  }

  /**
   * Defaults to true, so a bare call records the acknowledgement.
   */
  suspend fun saveOemBackgroundAuthorizationAcknowledged(acknowledged: Boolean = true) {
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.OEM_BACKGROUND_AUTHORIZATION_ACKNOWLEDGED] = acknowledged
    }
    cachedOemBackgroundAuthorizationAcknowledged = acknowledged
  }

  fun currentOemBackgroundAuthorizationAcknowledged(): Boolean = cachedOemBackgroundAuthorizationAcknowledged

  suspend fun readOverlaySettings(): PTTOverlaySettings {
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    return PTTOverlaySettings(
      enabled = preferences[Keys.OVERLAY_ENABLED] ?: false,
      mode = runCatching { PTTOverlayMode.valueOf(preferences[Keys.OVERLAY_MODE] ?: PTTOverlayMode.FULL.name) }
        .getOrDefault(PTTOverlayMode.FULL),
    ).also {
      // Cache and flow are set together so the getter and collectors agree.
      cachedOverlaySettings = it
      overlaySettingsState.value = it
    }
  }

  /**
   * The mode is stored by enum name, matching what readOverlaySettings parses with valueOf.
   */
  suspend fun saveOverlaySettings(settings: PTTOverlaySettings) {
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.OVERLAY_ENABLED] = settings.enabled
      prefs[Keys.OVERLAY_MODE] = settings.mode.name
    }
    cachedOverlaySettings = settings
    // Collectors of overlaySettingsFlow see the change only after the edit has completed.
    overlaySettingsState.value = settings
  }

  /**
   * Cached per mode: once a mode has been read or saved, later calls never reach the store, even
   * if both coordinates are null.
   */
  suspend fun readOverlayPlacement(mode: PTTOverlayMode): OverlayPlacement {
    cachedOverlayPlacements[mode]?.let { return it }
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    // Each coordinate is null when its key is absent, so a never-placed overlay yields x = null, y
    // = null.
    return OverlayPlacement(
      x = preferences[Keys.overlayX(mode)],
      y = preferences[Keys.overlayY(mode)],
    ).also { cachedOverlayPlacements = cachedOverlayPlacements + (mode to it) }
  }

  suspend fun saveOverlayPlacement(mode: PTTOverlayMode, placement: OverlayPlacement) {
    context.sessionDataStore.edit { prefs ->
      val x = placement.x
      val y = placement.y
      // A null coordinate removes its key instead of storing a value, so a later read yields null
      // for that axis rather than an old position.
      if (x == null) {
        prefs.remove(Keys.overlayX(mode))
      } else {
        prefs[Keys.overlayX(mode)] = x
      }
      if (y == null) {
        prefs.remove(Keys.overlayY(mode))
      } else {
        prefs[Keys.overlayY(mode)] = y
      }
    }
    // Cached only after the edit succeeds; a failed write leaves the previous placement in memory.
    cachedOverlayPlacements = cachedOverlayPlacements + (mode to placement)
  }

  /**
   * Never cached: each call reads the store so callers see timestamps written by other paths.
   * Missing timestamps come back as 0 and a missing reason as "".
   */
  suspend fun readRuntimeSurvivalSnapshot(): RuntimeSurvivalSnapshot {
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    return RuntimeSurvivalSnapshot(
      lastHeartbeatAtMs = preferences[Keys.RUNTIME_HEARTBEAT_AT_MS] ?: 0L,
      lastServiceStartAtMs = preferences[Keys.RUNTIME_SERVICE_START_AT_MS] ?: 0L,
      lastCleanStopAtMs = preferences[Keys.RUNTIME_CLEAN_STOP_AT_MS] ?: 0L,
      lastIncidentAtMs = preferences[Keys.RUNTIME_INCIDENT_AT_MS] ?: 0L,
      lastIncidentReason = preferences[Keys.RUNTIME_INCIDENT_REASON].orEmpty(),
    )
  }

  /**
   * Writes only its own key, so service start, heartbeat, clean stop and incident times each keep
   * their last value independently.
   */
  suspend fun saveRuntimeServiceStart(atMs: Long = System.currentTimeMillis()) {
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.RUNTIME_SERVICE_START_AT_MS] = atMs
    }
  }

  suspend fun saveRuntimeHeartbeat(atMs: Long = System.currentTimeMillis()) {
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.RUNTIME_HEARTBEAT_AT_MS] = atMs
    }
  }

  suspend fun saveRuntimeCleanStop(atMs: Long = System.currentTimeMillis()) {
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.RUNTIME_CLEAN_STOP_AT_MS] = atMs
    }
  }

  /**
   * Because atMs has a default and comes first, callers relying on the default must pass reason by
   * name.
   */
  suspend fun saveRuntimeIncident(
    atMs: Long = System.currentTimeMillis(),
    reason: String,
  ) {
    // Time and reason go in one edit so they are stored together.
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.RUNTIME_INCIDENT_AT_MS] = atMs
      prefs[Keys.RUNTIME_INCIDENT_REASON] = reason
    }
  }

  /**
   * Always reads the store and replaces the cache.
   */
  suspend fun readRememberedLogin(): RememberedLogin {
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    val rememberAccount = preferences[Keys.REMEMBER_ACCOUNT] ?: false
    return RememberedLogin(
      rememberAccount = rememberAccount,
      email = preferences[Keys.REMEMBERED_EMAIL].orEmpty(),
      password = preferences[Keys.REMEMBERED_PASSWORD]?.let(RememberedPasswordCipher::open).orEmpty(),
    ).let { remembered ->
      if (remembered.rememberAccount) remembered else RememberedLogin()
    }.also { cachedRememberedLogin = it }
  }

  /**
   * The email is trimmed before it is stored or cached; the password is handed to
   * applyRememberedLogin as given.
   */
  suspend fun saveRememberedLogin(rememberAccount: Boolean, email: String, password: String) {
    val normalizedEmail = email.trim()
    context.sessionDataStore.edit { prefs ->
      prefs.applyRememberedLogin(rememberAccount, normalizedEmail, password)
    }
    // The cache mirrors the flag: false leaves a default RememberedLogin, true keeps the trimmed
    // email and the password as passed.
    cachedRememberedLogin = if (rememberAccount) {
      RememberedLogin(rememberAccount = true, email = normalizedEmail, password = password)
    } else {
      RememberedLogin()
    }
  }

  /**
   * All fields are written in a single edit, so an interrupted save never stores a token without
   * the rest of the session.
   */
  suspend fun save(session: PersistedSession) {
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.TOKEN] = session.token
      prefs[Keys.ACTOR_ID] = session.actorId
      prefs[Keys.ACTOR_TYPE] = session.actorType
      prefs[Keys.EMAIL] = session.email
      prefs[Keys.LOGIN_CODE] = session.loginCode
      prefs[Keys.DISPLAY_NAME] = session.displayName
      prefs[Keys.SESSION_ID] = session.sessionId
      prefs[Keys.DEVICE_NAME] = session.deviceName
      prefs[Keys.FEATURE_KEYS] = session.featureKeys
      prefs[Keys.EXPIRES_AT] = session.expiresAt
      val runtimeAssignment = session.runtimeAssignment
      // A null runtime block removes its key so a later read() yields null rather than an earlier
      // JSON blob.
      if (runtimeAssignment == null) {
        prefs.remove(Keys.RUNTIME_ASSIGNMENT_JSON)
      } else {
        prefs[Keys.RUNTIME_ASSIGNMENT_JSON] = json.encodeToString(RuntimeAssignmentDto.serializer(), runtimeAssignment)
      }
      val runtimeEdgeSession = session.runtimeEdgeSession
      if (runtimeEdgeSession == null) {
        prefs.remove(Keys.RUNTIME_EDGE_SESSION_JSON)
      } else {
        prefs[Keys.RUNTIME_EDGE_SESSION_JSON] =
          json.encodeToString(RuntimeAssignmentSessionExchangeResponseDto.serializer(), runtimeEdgeSession)
      }
    }
    // Caches the object as passed, not a re-read, so current* getters match it immediately.
    cached = session
  }

  // A null assignment clears the stored one.
  suspend fun saveRuntimeAssignment(assignment: RuntimeAssignmentDto?) {
    // Writes the assignment and drops any stored edge session in the same edit, whether the new
    // assignment is null or not.
    context.sessionDataStore.edit { prefs ->
      if (assignment == null) {
        prefs.remove(Keys.RUNTIME_ASSIGNMENT_JSON)
      } else {
        prefs[Keys.RUNTIME_ASSIGNMENT_JSON] = json.encodeToString(RuntimeAssignmentDto.serializer(), assignment)
      }
      prefs.remove(Keys.RUNTIME_EDGE_SESSION_JSON)
    }
    // With no cached session the cache stays null, and the new assignment reaches memory only
    // through a later read().
    cached = cached?.copy(runtimeAssignment = assignment, runtimeEdgeSession = null)
  }

  /**
   * Leaves the stored assignment as it is; only the edge session key is replaced.
   */
  suspend fun saveRuntimeEdgeSession(edgeSession: RuntimeAssignmentSessionExchangeResponseDto) {
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.RUNTIME_EDGE_SESSION_JSON] =
        json.encodeToString(RuntimeAssignmentSessionExchangeResponseDto.serializer(), edgeSession)
    }
    // As with the assignment, nothing is cached when no session has been loaded.
    cached = cached?.copy(runtimeEdgeSession = edgeSession)
  }

  suspend fun readRuntimeAssignment(): RuntimeAssignmentDto? {
    // Only a non-null cached assignment short-circuits; with null, whether unloaded or really
    // absent, every call reads the store.
    cached?.runtimeAssignment?.let { return it }
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    // The decoded value goes into the cache only when a session is already cached.
    return decodeRuntimeAssignment(preferences[Keys.RUNTIME_ASSIGNMENT_JSON]).also { assignment ->
      cached = cached?.copy(runtimeAssignment = assignment)
    }
  }

  suspend fun readRuntimeEdgeSession(): RuntimeAssignmentSessionExchangeResponseDto? {
    // Like readRuntimeAssignment: a null cached edge session always falls through to the store.
    cached?.runtimeEdgeSession?.let { return it }
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    return decodeRuntimeEdgeSession(preferences[Keys.RUNTIME_EDGE_SESSION_JSON]).also { edgeSession ->
      cached = cached?.copy(runtimeEdgeSession = edgeSession)
    }
  }

  /**
   * Returns a stable per-install id: the cached one, else the stored one, else a new random UUID
   * that is written before being returned.
   */
  suspend fun readClientInstanceId(): String {
    cachedClientInstanceId.takeIf { it.isNotBlank() }?.let { return it }
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    // The stored value is trimmed, so surrounding whitespace is ignored and a whitespace-only
    // value counts as missing.
    val existing = preferences[Keys.CLIENT_INSTANCE_ID].orEmpty().trim()
    if (existing.isNotBlank()) {
      cachedClientInstanceId = existing
      return existing
    }
    // No stored id yet: generate one and persist it for later reads.
    val generated = UUID.randomUUID().toString()
    // The id is persisted before caching, so it is cached only once the write has succeeded.
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.CLIENT_INSTANCE_ID] = generated
    }
    cachedClientInstanceId = generated
    return generated
  }

  suspend fun saveSelectedChannelId(channelId: String) {
    context.sessionDataStore.edit { prefs ->
      // Another channel's stored name does not go with this id.
      if (prefs[Keys.SELECTED_CHANNEL_ID] != channelId) prefs.remove(Keys.SELECTED_CHANNEL_NAME)
      // A blank id removes the key, so readSelectedChannelId then returns "" again.
      if (channelId.isBlank()) {
        prefs.remove(Keys.SELECTED_CHANNEL_ID)
      } else {
        prefs[Keys.SELECTED_CHANNEL_ID] = channelId
      }
    }
    // The plain id cache takes the new id even when it is blank.
    cachedSelectedChannelId = channelId
    // The snapshot resets to id-only only when the id changes, so resaving the current channel
    // keeps its cached name and emits nothing new.
    if (cachedSelectedTalkgroupSnapshot.channelId != channelId) {
      cachedSelectedTalkgroupSnapshot = SelectedTalkgroupSnapshot(channelId = channelId)
      selectedTalkgroupState.value = cachedSelectedTalkgroupSnapshot
    }
  }

  /**
   * Disk writes go through writeSelectedTalkgroupSnapshot; the three in-memory copies are then
   * updated from the same snapshot.
   */
  suspend fun saveSelectedTalkgroupSnapshot(snapshot: SelectedTalkgroupSnapshot) {
    context.sessionDataStore.edit { prefs ->
      prefs.writeSelectedTalkgroupSnapshot(snapshot)
    }
    // Keeping the plain id cache in step stops readSelectedChannelId from returning the previous
    // channel.
    cachedSelectedChannelId = snapshot.channelId
    cachedSelectedTalkgroupSnapshot = snapshot
    selectedTalkgroupState.value = snapshot
  }

  /**
   * Blank removes the key, matching the way readStandbyReceiveChannelId treats absence as "".
   */
  suspend fun saveStandbyReceiveChannelId(channelId: String) {
    context.sessionDataStore.edit { prefs ->
      if (channelId.isBlank()) {
        prefs.remove(Keys.STANDBY_RECEIVE_CHANNEL_ID)
      } else {
        prefs[Keys.STANDBY_RECEIVE_CHANNEL_ID] = channelId
      }
    }
    cachedStandbyReceiveChannelId = channelId
  }

  /**
   * Cached after the write, so readChannelReceiveUnlocked stops reading the store.
   */
  suspend fun saveChannelReceiveUnlocked(unlocked: Boolean) {
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.CHANNEL_RECEIVE_UNLOCKED] = unlocked
    }
    cachedChannelReceiveUnlocked = unlocked
  }

  /**
   * Returns the stored cursor only for the user who owns it; any other user, and a blank id, gets
   * 0.
   */
  suspend fun readRealtimeSyncCursor(userId: String): Long {
    val normalizedUserId = userId.trim()
    // A blank id returns 0 without touching the store or the cache.
    if (normalizedUserId.isBlank()) return 0L
    // Answers from memory only when the cache belongs to this trimmed id.
    cachedRealtimeSyncCursorUserId.takeIf { it == normalizedUserId }?.let {
      return cachedRealtimeSyncCursor
    }
    val preferences = context.sessionDataStore.data
      .catch { throwable ->
        if (throwable is IOException) {
          emit(emptyPreferences())
        } else {
          throw throwable
        }
      }
      .first()
    val ownerUserId = preferences[Keys.REALTIME_SYNC_CURSOR_USER_ID].orEmpty()
    // The store keeps one cursor for one owner; with owner "u1" at 42, a read for "u2" returns 0.
    val cursor = if (ownerUserId == normalizedUserId) {
      preferences[Keys.REALTIME_SYNC_CURSOR] ?: 0L
    } else {
      0L
    }
    // The cache now belongs to the asking user, even when the result is the default 0.
    cachedRealtimeSyncCursorUserId = normalizedUserId
    cachedRealtimeSyncCursor = cursor
    return cursor
  }

  suspend fun saveRealtimeSyncCursor(
    userId: String,
    cursor: Long,
  ) {
    val normalizedUserId = userId.trim()
    if (normalizedUserId.isBlank()) return
    // Negative cursors are stored as 0.
    val normalizedCursor = cursor.coerceAtLeast(0L)
    val currentUserId = cachedRealtimeSyncCursorUserId
    val currentCursor = cachedRealtimeSyncCursor
    // Skips the write when the cache already belongs to this user at an equal or higher value:
    // cached "u1" at 42 ignores 40 and 42 but writes 43. The check uses only the in-memory pair,
    // so with no cached owner or a different one the value is written as given.
    if (currentUserId == normalizedUserId && normalizedCursor <= currentCursor) {
      return
    }
    // Owner and cursor are written together, so saving for a new user replaces the previous
    // owner's cursor.
    context.sessionDataStore.edit { prefs ->
      prefs[Keys.REALTIME_SYNC_CURSOR_USER_ID] = normalizedUserId
      prefs[Keys.REALTIME_SYNC_CURSOR] = normalizedCursor
    }
    cachedRealtimeSyncCursorUserId = normalizedUserId
    cachedRealtimeSyncCursor = normalizedCursor
  }

  suspend fun clear() {
    // Which keys go is decided by clearSessionPreferences; the in-memory resets below cover only
    // session, channel, sync cursor and overlay placement state.
    context.sessionDataStore.edit { it.clearSessionPreferences() }
    // Settings caches, the receive-unlocked flag, the client instance id and overlay settings keep
    // their in-memory values.
    cached = null
    cachedSelectedChannelId = ""
    cachedStandbyReceiveChannelId = ""
    cachedSelectedTalkgroupSnapshot = SelectedTalkgroupSnapshot()
    cachedRealtimeSyncCursorUserId = ""
    cachedRealtimeSyncCursor = 0L
    cachedOverlayPlacements = emptyMap()
    // Collectors of selectedTalkgroupFlow get the empty snapshot, matching the cache reset above.
    selectedTalkgroupState.value = cachedSelectedTalkgroupSnapshot
  }

  /**
   * These getters never suspend and answer only from the cached session: null or "" until read()
   * or save() has run, and again after clear().
   */
  fun currentToken(): String? = cached?.token

  fun currentRuntimeAssignment(): RuntimeAssignmentDto? = cached?.runtimeAssignment

  fun currentRuntimeEdgeSession(): RuntimeAssignmentSessionExchangeResponseDto? = cached?.runtimeEdgeSession

  fun currentLoginCode(): String = cached?.loginCode.orEmpty()

  fun currentDisplayName(): String = cached?.displayName.orEmpty()

  fun currentDeviceName(): String = cached?.deviceName.orEmpty()

  /**
   * Read-only views, so only this class can change what collectors receive.
   */
  fun overlaySettingsFlow(): StateFlow<PTTOverlaySettings> = overlaySettingsState.asStateFlow()
  fun selectedTalkgroupFlow(): StateFlow<SelectedTalkgroupSnapshot> = selectedTalkgroupState.asStateFlow()

  /**
   * Null for a mode that has not been read or saved since start or the last clear().
   */
  fun currentOverlayPlacement(mode: PTTOverlayMode): OverlayPlacement? = cachedOverlayPlacements[mode]

  /**
   * Null or blank input returns null without parsing, and runCatching turns any decode failure
   * into null, so a corrupt value reads the same as an absent one.
   */
  private fun decodeRuntimeAssignment(raw: String?): RuntimeAssignmentDto? {
    return raw?.takeIf { it.isNotBlank() }?.let { encoded ->
      runCatching { json.decodeFromString(RuntimeAssignmentDto.serializer(), encoded) }.getOrNull()
    }
  }

  /**
   * Same rules as decodeRuntimeAssignment: blank or unparsable JSON yields null instead of an
   * exception.
   */
  private fun decodeRuntimeEdgeSession(raw: String?): RuntimeAssignmentSessionExchangeResponseDto? {
    return raw?.takeIf { it.isNotBlank() }?.let { encoded ->
      runCatching { json.decodeFromString(RuntimeAssignmentSessionExchangeResponseDto.serializer(), encoded) }.getOrNull()
    }
  }
}
