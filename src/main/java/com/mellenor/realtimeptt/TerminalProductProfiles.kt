package com.mellenor.realtimeptt

/**
 * Each val here is one complete device profile; pnc460 and pnc560 hold identical key, UI, audio,
 * indicator and power settings, so a change meant for both must be made in both.
 */
object TerminalProductProfiles {
    /**
     * This code is shared: anetcallA7, pnc460 and pnc560 list it as a PTT key code, and the MEIG
     * broadcast profile uses it too.
     */
    private const val PNC_KEYCODE_PTT = 142
    private const val PNC_KEYCODE_SOS = 132

    /**
     * Both action spellings are kept in one set; dropping one removes it from every profile that
     * uses PNC_MEIG_EXTRA_KEY_BROADCAST.
     */
    private val PNC_MEIG_KEY_BROADCAST_ACTIONS = setOf(
        "com.meigsmart.meigkeyaccessibility.onkeyevent",
        "com.meigsmart.meigkey.accessibility.onkeyevent"
    )

    /**
     * One shared instance is referenced by standardAndroid, pnc460 and pnc560, so editing it
     * changes all three at once.
     */
    private val PNC_MEIG_EXTRA_KEY_BROADCAST = TerminalExtraKeyBroadcastProfile(
        actions = PNC_MEIG_KEY_BROADCAST_ACTIONS,
        pttKeyCodes = setOf(PNC_KEYCODE_PTT),
        sosKeyCodes = setOf(PNC_KEYCODE_SOS)
    )

    /**
     * This profile passes no match codes and relies on TerminalMatchRules defaults, unlike every
     * device-specific profile below.
     */
    val standardAndroid = TerminalProductProfile(
        profileId = "standard_android",
        family = "Standard Android",
        matchRules = TerminalMatchRules(),
        keyProfile = TerminalKeyProfile(
            intentPttDownActions = setOf(
                "android.intent.action.PTT.down",
                "android.intent.action.POC.down"
            ),
            intentPttUpActions = setOf(
                "android.intent.action.PTT.up",
                "android.intent.action.POC.up"
            ),
            extraKeyBroadcasts = setOf(PNC_MEIG_EXTRA_KEY_BROADCAST),
            longPressDebounceMs = 150L
        ),
        uiProfile = TerminalUiProfile(hideSwitchRoute = false),
        audioProfile = TerminalAudioProfile(
            promoteMediaVolume = true,
            minPanicCueRepeatCount = 1
        ),
        indicatorProfile = TerminalIndicatorProfile(
            indicatorControl = false,
            supportSos = false
        ),
        powerProfile = TerminalPowerProfile(true, true)
    )

    /**
     * copy() is shallow, so this shares standardAndroid's key, UI, audio, indicator and power
     * objects. Only the id, family and releaseGroup differ, and later edits to standardAndroid
     * carry over here.
     */
    val standardAndroidLegacy = standardAndroid.copy(
        profileId = "standard_android_legacy",
        family = "Standard Android Legacy",
        releaseGroup = "stable"
    )

    /**
     * This is the only profile that defines SOS, in-call and end-call intents together with strobe
     * broadcasts and sysfs LED paths.
     */
    val anetcallA7 = TerminalProductProfile(
        profileId = "AnetcallA7",
        family = "Anetcall A7",
        matchRules = TerminalMatchRules(
            manufacturerCodes = setOf("tyd"),
            modelCodes = setOf("l283")
        ),
        keyProfile = TerminalKeyProfile(
            intentPttDownActions = setOf(
                "android.intent.action.PTT.down",
                "android.intent.action.POC.down"
            ),
            intentPttUpActions = setOf(
                "android.intent.action.PTT.up",
                "android.intent.action.POC.up"
            ),
            intentPocLongPressActions = setOf("android.intent.action.POC.longpress"),
            intentSosActions = setOf("android.intent.action.DOWN_SOS_KEY"),
            intentInCallDownActions = setOf("android.intent.action.INCALL_KEY.down"),
            intentEndCallDownActions = setOf("android.intent.action.ENDCALL_KEY.down"),
            pttKeyCodes = setOf(PNC_KEYCODE_PTT),
            longPressDebounceMs = 750L
        ),
        uiProfile = TerminalUiProfile(hideSwitchRoute = true),
        audioProfile = TerminalAudioProfile(
            promoteMediaVolume = true,
            minPanicCueRepeatCount = 1,
            cueStrategy = TerminalCueStrategy.DTMF_TONE
        ),
        indicatorProfile = TerminalIndicatorProfile(
            indicatorControl = true,
            supportSos = true,
            toneLeftRedBroadcast = "com.intent.redled.on",
            toneLeftRedOffBroadcast = "com.intent.redled.off",
            toneCenterGreenBroadcast = "com.intent.greenled.on",
            toneCenterGreenOffBroadcast = "com.intent.greenled.off",
            toneRightBlueBroadcast = "com.intent.blueled.on",
            toneRightBlueOffBroadcast = "com.intent.blueled.off",
            toneReservedRedBroadcast = "com.intent.red_strobe.on",
            toneReservedRedOffBroadcast = "com.intent.red_strobe.off",
            toneReservedBlueBroadcast = "com.intent.blue_strobe.on",
            toneReservedBlueOffBroadcast = "com.intent.blue_strobe.off",
            toneLeftRedSysFsPath = "/sys/class/leds/red/brightness",
            toneCenterGreenSysFsPath = "/sys/class/leds/green/brightness",
            toneRightBlueSysFsPath = "/sys/class/leds/blue/brightness"
        ),
        powerProfile = TerminalPowerProfile(true, true)
    )

    /**
     * indicatorControl is true here with on/off broadcasts for the three LEDs, but no sysfs paths
     * and no strobe broadcasts, unlike anetcallA7.
     */
    val anetcallJD950 = TerminalProductProfile(
        profileId = "AnetcallJD950",
        family = "Anetcall JD950",
        matchRules = TerminalMatchRules(
            manufacturerCodes = setOf("jd950"),
            modelCodes = setOf("jd950")
        ),
        keyProfile = TerminalKeyProfile(
            intentPttDownActions = setOf(
                "android.intent.action.PTT.down",
                "android.intent.action.POC.down"
            ),
            intentPttUpActions = setOf(
                "android.intent.action.PTT.up",
                "android.intent.action.POC.up"
            ),
            intentPocLongPressActions = setOf("android.intent.action.POC.longpress"),
            intentSosActions = setOf(
                "android.intent.action.sos.down",
                "android.intent.action.sos.up",
                "android.intent.action.sos.long"
            ),
            pttKeyCodes = setOf(230, 131),
            pttScanCodes = setOf(87),
            longPressDebounceMs = 300L
        ),
        uiProfile = TerminalUiProfile(
            hideSwitchRoute = false,
            hideExitApp = false,
            promoteSystemVolumeForIp = true,
            bindSystemVolumeKeys = true,
            reportCallConnectedStatus = false
        ),
        audioProfile = TerminalAudioProfile(
            promoteMediaVolume = true,
            minPanicCueRepeatCount = 1,
            cueStrategy = TerminalCueStrategy.DTMF_TONE
        ),
        indicatorProfile = TerminalIndicatorProfile(
            indicatorControl = true,
            supportSos = false,
            toneLeftRedBroadcast = "com.intent.redled.on",
            toneLeftRedOffBroadcast = "com.intent.redled.off",
            toneCenterGreenBroadcast = "com.intent.greenled.on",
            toneCenterGreenOffBroadcast = "com.intent.greenled.off",
            toneRightBlueBroadcast = "com.intent.blueled.on",
            toneRightBlueOffBroadcast = "com.intent.blueled.off"
        ),
        powerProfile = TerminalPowerProfile(true, true),
        releaseGroup = "stable"
    )

    /**
     * The single model code includes the full " by woto.cn" suffix, so it must match that whole
     * string to apply.
     */
    val anetcallH58 = TerminalProductProfile(
        profileId = "AnetcallH58",
        family = "Anetcall H58",
        matchRules = TerminalMatchRules(
            manufacturerCodes = setOf("woto"),
            modelCodes = setOf("h58 by woto.cn")
        ),
        keyProfile = TerminalKeyProfile(
            intentPttDownActions = setOf(
                "android.intent.action.PTT.down",
                "android.intent.action.POC.down"
            ),
            intentPttUpActions = setOf(
                "android.intent.action.PTT.up",
                "android.intent.action.POC.up"
            ),
            intentPocLongPressActions = setOf("android.intent.action.POC.longpress"),
            pttKeyCodes = setOf(261),
            pttScanCodes = setOf(216),
            longPressDebounceMs = 750L
        ),
        uiProfile = TerminalUiProfile(
            hideSwitchRoute = true,
            hideExitApp = true,
            promoteSystemVolumeForIp = false,
            reportCallConnectedStatus = true
        ),
        audioProfile = TerminalAudioProfile(
            promoteMediaVolume = true,
            minPanicCueRepeatCount = 1,
            cueStrategy = TerminalCueStrategy.ALARM_TONE_ONESHOT
        ),
        indicatorProfile = TerminalIndicatorProfile(
            indicatorControl = false,
            supportSos = false
        ),
        powerProfile = TerminalPowerProfile(true, true),
        releaseGroup = "h58"
    )

    /**
     * This is the only profile that overrides pttHoldTimeoutMs (500 ms) and callTimeoutMs (45 s);
     * the others keep the TerminalKeyProfile defaults.
     */
    val anetcallOWW235 = TerminalProductProfile(
        profileId = "AnetcallOWW235",
        family = "Anetcall OWW235",
        matchRules = TerminalMatchRules(
            manufacturerCodes = setOf("oppo"),
            modelCodes = setOf("oww235")
        ),
        keyProfile = TerminalKeyProfile(
            intentPttDownActions = setOf(
                "android.intent.action.PTT.down",
                "android.intent.action.POC.down"
            ),
            intentPttUpActions = setOf(
                "android.intent.action.PTT.up",
                "android.intent.action.POC.up"
            ),
            pttKeyCodes = setOf(131),
            pttScanCodes = setOf(59),
            longPressDebounceMs = 220L,
            pttHoldTimeoutMs = 500L,
            callTimeoutMs = 45_000L
        ),
        uiProfile = TerminalUiProfile(
            hideSwitchRoute = true,
            hideEventHistory = true,
            promoteSystemVolumeForIp = true
        ),
        audioProfile = TerminalAudioProfile(
            promoteMediaVolume = true,
            minPanicCueRepeatCount = 1,
            cueStrategy = TerminalCueStrategy.MEDIA_TONE
        ),
        indicatorProfile = TerminalIndicatorProfile(
            indicatorControl = false,
            supportSos = false
        ),
        powerProfile = TerminalPowerProfile(true, true),
        releaseGroup = "stable"
    )

    /**
     * Hyphenated and spaced model variants are each listed explicitly. Product and device codes
     * carry only the compact form.
     */
    val pnc460 = TerminalProductProfile(
        profileId = "PNC460",
        family = "PNC460",
        matchRules = TerminalMatchRules(
            modelCodes = setOf("pnc460", "pnc 460", "pnc-460"),
            productCodes = setOf("pnc460"),
            deviceCodes = setOf("pnc460")
        ),
        keyProfile = TerminalKeyProfile(
            intentPttDownActions = setOf(
                "android.intent.action.PTT.down",
                "android.intent.action.POC.down"
            ),
            intentPttUpActions = setOf(
                "android.intent.action.PTT.up",
                "android.intent.action.POC.up"
            ),
            intentSosActions = setOf(
                "android.intent.action.sos.down",
                "android.intent.action.sos.up",
                "android.intent.action.sos.long"
            ),
            pttKeyCodes = setOf(PNC_KEYCODE_PTT),
            extraKeyBroadcasts = setOf(PNC_MEIG_EXTRA_KEY_BROADCAST),
            longPressDebounceMs = 300L
        ),
        uiProfile = TerminalUiProfile(
            hideSwitchRoute = true,
            promoteSystemVolumeForIp = true
        ),
        audioProfile = TerminalAudioProfile(
            promoteMediaVolume = true,
            minPanicCueRepeatCount = 1,
            cueStrategy = TerminalCueStrategy.DTMF_TONE,
            usePlaybackRouteWhenSpeakerOn = false
        ),
        indicatorProfile = TerminalIndicatorProfile(
            indicatorControl = false,
            supportSos = false
        ),
        powerProfile = TerminalPowerProfile(true, true)
    )

    /**
     * pnc560 repeats pnc460 field for field apart from its id, family and match codes.
     */
    val pnc560 = TerminalProductProfile(
        profileId = "PNC560",
        family = "PNC560",
        matchRules = TerminalMatchRules(
            modelCodes = setOf("pnc560", "pnc 560", "pnc-560"),
            productCodes = setOf("pnc560"),
            deviceCodes = setOf("pnc560")
        ),
        keyProfile = TerminalKeyProfile(
            intentPttDownActions = setOf(
                "android.intent.action.PTT.down",
                "android.intent.action.POC.down"
            ),
            intentPttUpActions = setOf(
                "android.intent.action.PTT.up",
                "android.intent.action.POC.up"
            ),
            intentSosActions = setOf(
                "android.intent.action.sos.down",
                "android.intent.action.sos.up",
                "android.intent.action.sos.long"
            ),
            pttKeyCodes = setOf(PNC_KEYCODE_PTT),
            extraKeyBroadcasts = setOf(PNC_MEIG_EXTRA_KEY_BROADCAST),
            longPressDebounceMs = 300L
        ),
        uiProfile = TerminalUiProfile(
            hideSwitchRoute = true,
            promoteSystemVolumeForIp = true
        ),
        audioProfile = TerminalAudioProfile(
            promoteMediaVolume = true,
            minPanicCueRepeatCount = 1,
            cueStrategy = TerminalCueStrategy.DTMF_TONE,
            usePlaybackRouteWhenSpeakerOn = false
        ),
        indicatorProfile = TerminalIndicatorProfile(
            indicatorControl = false,
            supportSos = false
        ),
        powerProfile = TerminalPowerProfile(true, true)
    )
}
