/*
 * Holds a fixed catalogue of terminal profiles. Each is a TerminalProductProfile that pairs device
 * match rules with key, UI, audio, indicator and power settings. The vals are built once, when the
 * object is first initialized, and are only read afterwards. Some nested pieces are shared rather
 * than repeated: standardAndroid, its legacy copy and both PNC profiles all point to one extra key
 * broadcast profile, and the legacy profile is a copy of standardAndroid. Every profile listed
 * declares the same four PTT and POC down/up actions. They differ in key codes, duplicate windows,
 * match strings, cue strategy and indicator support.
 */
package com.mellenor.realtimeptt

/**
 * Property initializers run top to bottom when the object is initialized, so a val may only rely
 * on non-const vals declared above it. That is why the shared sets and the broadcast profile come
 * before every profile that uses them.
 */
object TerminalProductProfiles {
    /**
     * Key code used as the PTT code by anetcallA7, pnc460, pnc560 and the extra key broadcast
     * profile. As a const it is inlined at compile time, so its place in the file does not matter.
     */
    private const val PNC_KEYCODE_PTT = 142
    /**
     * Used only as the SOS code inside the extra key broadcast profile; no profile lists it among
     * its own key settings.
     */
    private const val PNC_KEYCODE_SOS = 132

    /**
     * The two action strings differ by a single dot. Both go into the one broadcast profile below
     * rather than into separate profiles.
     */
    private val PNC_MEIG_KEY_BROADCAST_ACTIONS = setOf(
        "com.meigsmart.meigkeyaccessibility.onkeyevent",
        "com.meigsmart.meigkey.accessibility.onkeyevent"
    )

    /**
     * One instance is shared by standardAndroid, standardAndroidLegacy (through copy) and both PNC
     * profiles, so it must stay above them. A val declared earlier that referred to it would read
     * null during object initialization. It pairs the two actions with one PTT code and one SOS
     * code.
     */
    private val PNC_MEIG_EXTRA_KEY_BROADCAST = TerminalExtraKeyBroadcastProfile(
        actions = PNC_MEIG_KEY_BROADCAST_ACTIONS,
        pttKeyCodes = setOf(PNC_KEYCODE_PTT),
        sosKeyCodes = setOf(PNC_KEYCODE_SOS)
    )

    /**
     * Its match rules list no manufacturers, models, products or devices, so they stay at
     * TerminalMatchRules' defaults. It sets no cue strategy, long-press or SOS actions, and no
     * hardware key codes of its own; the shared extra key broadcast is its only key-code path. Its
     * 150 ms duplicate window is the shortest here, against 220, 300 and 750 ms elsewhere. It must
     * stay above standardAndroidLegacy, whose copy() reads it during initialization.
     */
    val standardAndroid = TerminalProductProfile(
        id = "standard_android",
        label = "Standard Android",
        matchRules = TerminalMatchRules(),
        keys = TerminalKeyProfile(
            pttDownActions = setOf(
                "android.intent.action.PTT.down",
                "android.intent.action.POC.down"
            ),
            pttUpActions = setOf(
                "android.intent.action.PTT.up",
                "android.intent.action.POC.up"
            ),
            extraKeyBroadcasts = setOf(PNC_MEIG_EXTRA_KEY_BROADCAST),
            samePhaseDuplicateWindowMs = 150L
        ),
        ui = TerminalUiProfile(forceCompactPtt = false),
        audio = TerminalAudioProfile(
            defaultSpeakerRoute = true,
            opusChannels = 1
        ),
        indicators = TerminalIndicatorProfile(
            supportsVendorLedBroadcasts = false,
            supportsSysfsLedNodes = false
        ),
        power = TerminalPowerProfile(true, true)
    )

    /**
     * copy() is shallow, so this shares standardAndroid's key, UI, audio, indicator and power
     * objects. Only the id, label and updateChannel differ, and later edits to standardAndroid
     * carry over here.
     */
    val standardAndroidLegacy = standardAndroid.copy(
        id = "standard_android_legacy",
        label = "Standard Android Legacy",
        updateChannel = "stable"
    )

    /**
     * This is the only profile that sets callActions and endCallActions, and the only one with
     * sysfs LED paths and strobe broadcasts. Its SOS comes through a single down action, whereas
     * anetcallJD950 and the PNC profiles list down, up and long. It shares the 750 ms duplicate
     * window, the longest here, with anetcallH58. Its match rules use one manufacturer and one
     * model code; like every match string in this file, both are lowercase.
     */
    val anetcallA7 = TerminalProductProfile(
        id = "AnetcallA7",
        label = "Anetcall A7",
        matchRules = TerminalMatchRules(
            manufacturers = setOf("tyd"),
            models = setOf("l283")
        ),
        keys = TerminalKeyProfile(
            pttDownActions = setOf(
                "android.intent.action.PTT.down",
                "android.intent.action.POC.down"
            ),
            pttUpActions = setOf(
                "android.intent.action.PTT.up",
                "android.intent.action.POC.up"
            ),
            pttLongPressActions = setOf("android.intent.action.POC.longpress"),
            sosActions = setOf("android.intent.action.DOWN_SOS_KEY"),
            callActions = setOf("android.intent.action.INCALL_KEY.down"),
            endCallActions = setOf("android.intent.action.ENDCALL_KEY.down"),
            pttKeyCodes = setOf(PNC_KEYCODE_PTT),
            samePhaseDuplicateWindowMs = 750L
        ),
        ui = TerminalUiProfile(forceCompactPtt = true),
        audio = TerminalAudioProfile(
            defaultSpeakerRoute = true,
            opusChannels = 1,
            cueStrategy = TerminalCueStrategy.DTMF_TONE
        ),
        indicators = TerminalIndicatorProfile(
            supportsVendorLedBroadcasts = true,
            supportsSysfsLedNodes = true,
            redOnAction = "com.intent.redled.on",
            redOffAction = "com.intent.redled.off",
            greenOnAction = "com.intent.greenled.on",
            greenOffAction = "com.intent.greenled.off",
            blueOnAction = "com.intent.blueled.on",
            blueOffAction = "com.intent.blueled.off",
            redStrobeOnAction = "com.intent.red_strobe.on",
            redStrobeOffAction = "com.intent.red_strobe.off",
            blueStrobeOnAction = "com.intent.blue_strobe.on",
            blueStrobeOffAction = "com.intent.blue_strobe.off",
            redSysfsPath = "/sys/class/leds/red/brightness",
            greenSysfsPath = "/sys/class/leds/green/brightness",
            blueSysfsPath = "/sys/class/leds/blue/brightness"
        ),
        power = TerminalPowerProfile(true, true)
    )

    /**
     * supportsVendorLedBroadcasts is true here with on/off broadcasts for the three LEDs, but no sysfs paths
     * and no strobe broadcasts, unlike anetcallA7.
     */
    val anetcallJD950 = TerminalProductProfile(
        id = "AnetcallJD950",
        label = "Anetcall JD950",
        matchRules = TerminalMatchRules(
            manufacturers = setOf("jd950"),
            models = setOf("jd950")
        ),
        keys = TerminalKeyProfile(
            pttDownActions = setOf(
                "android.intent.action.PTT.down",
                "android.intent.action.POC.down"
            ),
            pttUpActions = setOf(
                "android.intent.action.PTT.up",
                "android.intent.action.POC.up"
            ),
            pttLongPressActions = setOf("android.intent.action.POC.longpress"),
            sosActions = setOf(
                "android.intent.action.sos.down",
                "android.intent.action.sos.up",
                "android.intent.action.sos.long"
            ),
            pttKeyCodes = setOf(230, 131),
            pttScanCodes = setOf(87),
            samePhaseDuplicateWindowMs = 300L
        ),
        ui = TerminalUiProfile(
            forceCompactPtt = false,
            ultraCompactHome = false,
            screenPttEnabled = true,
            screenPttVisibilityConfigurable = true,
            keyboardMenuEnabled = false
        ),
        audio = TerminalAudioProfile(
            defaultSpeakerRoute = true,
            opusChannels = 1,
            cueStrategy = TerminalCueStrategy.DTMF_TONE
        ),
        indicators = TerminalIndicatorProfile(
            supportsVendorLedBroadcasts = true,
            supportsSysfsLedNodes = false,
            redOnAction = "com.intent.redled.on",
            redOffAction = "com.intent.redled.off",
            greenOnAction = "com.intent.greenled.on",
            greenOffAction = "com.intent.greenled.off",
            blueOnAction = "com.intent.blueled.on",
            blueOffAction = "com.intent.blueled.off"
        ),
        power = TerminalPowerProfile(true, true),
        updateChannel = "stable"
    )

    /**
     * It uses its own key and scan codes and the ALARM_TONE_ONESHOT cue. It is the only profile
     * that turns off screenPttEnabled and turns on keyboardMenuEnabled and ultraCompactHome. It is
     * also the only profile whose updateChannel is set to something other than stable.
     */
    val anetcallH58 = TerminalProductProfile(
        id = "AnetcallH58",
        label = "Anetcall H58",
        matchRules = TerminalMatchRules(
            manufacturers = setOf("woto"),
            models = setOf("h58 by woto.cn")
        ),
        keys = TerminalKeyProfile(
            pttDownActions = setOf(
                "android.intent.action.PTT.down",
                "android.intent.action.POC.down"
            ),
            pttUpActions = setOf(
                "android.intent.action.PTT.up",
                "android.intent.action.POC.up"
            ),
            pttLongPressActions = setOf("android.intent.action.POC.longpress"),
            pttKeyCodes = setOf(261),
            pttScanCodes = setOf(216),
            samePhaseDuplicateWindowMs = 750L
        ),
        ui = TerminalUiProfile(
            forceCompactPtt = true,
            ultraCompactHome = true,
            screenPttEnabled = false,
            keyboardMenuEnabled = true
        ),
        audio = TerminalAudioProfile(
            defaultSpeakerRoute = true,
            opusChannels = 1,
            cueStrategy = TerminalCueStrategy.ALARM_TONE_ONESHOT
        ),
        indicators = TerminalIndicatorProfile(
            supportsVendorLedBroadcasts = false,
            supportsSysfsLedNodes = false
        ),
        power = TerminalPowerProfile(true, true),
        updateChannel = "h58"
    )

    /**
     * This is the only profile that overrides directPttLongPressActivationMs (500 ms) and directPttReleaseWatchdogMs (45 s);
     * the others keep the TerminalKeyProfile defaults.
     */
    val anetcallOWW235 = TerminalProductProfile(
        id = "AnetcallOWW235",
        label = "Anetcall OWW235",
        matchRules = TerminalMatchRules(
            manufacturers = setOf("oppo"),
            models = setOf("oww235")
        ),
        keys = TerminalKeyProfile(
            pttDownActions = setOf(
                "android.intent.action.PTT.down",
                "android.intent.action.POC.down"
            ),
            pttUpActions = setOf(
                "android.intent.action.PTT.up",
                "android.intent.action.POC.up"
            ),
            pttKeyCodes = setOf(131),
            pttScanCodes = setOf(59),
            samePhaseDuplicateWindowMs = 220L,
            directPttLongPressActivationMs = 500L,
            directPttReleaseWatchdogMs = 45_000L
        ),
        ui = TerminalUiProfile(
            forceCompactPtt = true,
            roundWatchHome = true,
            screenPttEnabled = true
        ),
        audio = TerminalAudioProfile(
            defaultSpeakerRoute = true,
            opusChannels = 1,
            cueStrategy = TerminalCueStrategy.MEDIA_TONE
        ),
        indicators = TerminalIndicatorProfile(
            supportsVendorLedBroadcasts = false,
            supportsSysfsLedNodes = false
        ),
        power = TerminalPowerProfile(true, true),
        updateChannel = "stable"
    )

    /**
     * It matches three spellings of the model (joined, spaced, hyphenated) plus product and device
     * codes, and names no manufacturer. It takes both the shared PTT key code and the shared extra
     * key broadcast, so the same PTT code reaches it on two paths. With pnc560 it is one of only
     * two profiles that set audiblePttCues to false, while still naming DTMF_TONE as the cue
     * strategy.
     */
    val pnc460 = TerminalProductProfile(
        id = "PNC460",
        label = "PNC460",
        matchRules = TerminalMatchRules(
            models = setOf("pnc460", "pnc 460", "pnc-460"),
            products = setOf("pnc460"),
            devices = setOf("pnc460")
        ),
        keys = TerminalKeyProfile(
            pttDownActions = setOf(
                "android.intent.action.PTT.down",
                "android.intent.action.POC.down"
            ),
            pttUpActions = setOf(
                "android.intent.action.PTT.up",
                "android.intent.action.POC.up"
            ),
            sosActions = setOf(
                "android.intent.action.sos.down",
                "android.intent.action.sos.up",
                "android.intent.action.sos.long"
            ),
            pttKeyCodes = setOf(PNC_KEYCODE_PTT),
            extraKeyBroadcasts = setOf(PNC_MEIG_EXTRA_KEY_BROADCAST),
            samePhaseDuplicateWindowMs = 300L
        ),
        ui = TerminalUiProfile(
            forceCompactPtt = true,
            screenPttEnabled = true
        ),
        audio = TerminalAudioProfile(
            defaultSpeakerRoute = true,
            opusChannels = 1,
            cueStrategy = TerminalCueStrategy.DTMF_TONE,
            audiblePttCues = false
        ),
        indicators = TerminalIndicatorProfile(
            supportsVendorLedBroadcasts = false,
            supportsSysfsLedNodes = false
        ),
        power = TerminalPowerProfile(true, true)
    )

    /**
     * pnc560 repeats pnc460 field for field apart from its id, label and match codes.
     */
    val pnc560 = TerminalProductProfile(
        id = "PNC560",
        label = "PNC560",
        matchRules = TerminalMatchRules(
            models = setOf("pnc560", "pnc 560", "pnc-560"),
            products = setOf("pnc560"),
            devices = setOf("pnc560")
        ),
        keys = TerminalKeyProfile(
            pttDownActions = setOf(
                "android.intent.action.PTT.down",
                "android.intent.action.POC.down"
            ),
            pttUpActions = setOf(
                "android.intent.action.PTT.up",
                "android.intent.action.POC.up"
            ),
            sosActions = setOf(
                "android.intent.action.sos.down",
                "android.intent.action.sos.up",
                "android.intent.action.sos.long"
            ),
            pttKeyCodes = setOf(PNC_KEYCODE_PTT),
            extraKeyBroadcasts = setOf(PNC_MEIG_EXTRA_KEY_BROADCAST),
            samePhaseDuplicateWindowMs = 300L
        ),
        ui = TerminalUiProfile(
            forceCompactPtt = true,
            screenPttEnabled = true
        ),
        audio = TerminalAudioProfile(
            defaultSpeakerRoute = true,
            opusChannels = 1,
            cueStrategy = TerminalCueStrategy.DTMF_TONE,
            audiblePttCues = false
        ),
        indicators = TerminalIndicatorProfile(
            supportsVendorLedBroadcasts = false,
            supportsSysfsLedNodes = false
        ),
        power = TerminalPowerProfile(true, true)
    )
}
