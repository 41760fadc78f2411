/*
 * Turns a JSON terminal compatibility catalog string into a TerminalCompatibilityCatalog, and
 * rejects any document that breaks a type, range or uniqueness rule by throwing
 * IllegalArgumentException. parse reads the root in a fixed order: schema version, display policy,
 * default profile, configured profiles, then direct PTT rules. Each profile parser descends into
 * key, UI, audio, indicator and power sub-parsers. All of them read fields through one set of
 * private JsonObject accessors that enforce types, trimming and rejection of duplicates.
 * Uniqueness across entries is checked only after every entry has parsed. parseOrFallback wraps
 * parse so that a failure returns a fallback catalog and the error text instead of throwing.
 */
package com.mellenor.realtimeptt

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Stateless singleton; the only shared state is the immutable Json instance and the action
 * allowlist, so concurrent calls do not interfere.
 */
object TerminalCompatibilityCatalogParser {
    /**
     * Strict parsing: non-standard JSON such as unquoted keys or strings fails in
     * parseToJsonElement before any field is read.
     */
    private val json = Json { isLenient = false }

    // Only these broadcast actions may be registered by a terminal profile.
    private val allowedReceiverActions = setOf(
        "android.intent.action.PTT.down",
        "android.intent.action.PTT.up",
        "android.intent.action.POC.down",
        "android.intent.action.POC.up",
        "android.intent.action.POC.longpress",
        "android.intent.action.DOWN_SOS_KEY",
        "android.intent.action.INCALL_KEY.down",
        "android.intent.action.ENDCALL_KEY.down",
        "android.intent.action.sos.down",
        "android.intent.action.sos.up",
        "android.intent.action.sos.long",
        "com.meigsmart.meigkeyaccessibility.onkeyevent",
        "com.meigsmart.meigkey.accessibility.onkeyevent"
    )

    /**
     * Throws on the first rule broken, so a caller gets either a fully validated catalog or an
     * exception, never a partial one.
     */
    fun parse(raw: String): TerminalCompatibilityCatalog {
        // A root that is valid JSON but not an object, such as a top-level array, fails here with
        // a message naming "root".
        val root = json.parseToJsonElement(raw).asObject("root")
        val schemaVersion = root.int("schemaVersion")
        // The version is checked before any other section is read, so a catalog with a different
        // schemaVersion is rejected even if the rest is well formed.
        require(schemaVersion == TerminalCompatibilityCatalog.CURRENT_SCHEMA_VERSION) { "Unsupported terminal compatibility schemaVersion=$schemaVersion" }

        val displayPolicy = parseDisplayPolicy(root.objectValue("displayPolicy"))
        // The default profile gets empty match rules and skips the configured-profile rule that
        // requires a match criterion, because it is not selected by matching.
        val defaultProfile = parseProductProfile(root.objectValue("defaultProfile"), TerminalMatchRules())
        val profiles = root.arrayValue("profiles").mapIndexed { index, element ->
            parseConfiguredProfile(element.asObject("profiles[$index]"))
        }
        val directPttRules = root.arrayValue("directPttRules").mapIndexed { index, element ->
            parseDirectPttRule(element.asObject("directPttRules[$index]"))
        }

        // The default profile's id takes part in the uniqueness check, so no configured profile
        // may reuse it.
        val allProfileIds = listOf(defaultProfile.id) + profiles.map { it.profile.id }
        // Ids are compared after normalizeIdentifier, so two ids that normalize to the same value
        // count as duplicates even if their raw text differs.
        require(allProfileIds.map(::normalizeIdentifier).size == allProfileIds.map(::normalizeIdentifier).toSet().size) {
            "Terminal compatibility profile ids must be unique"
        }
        // Aliases are already normalized by stringSet, and stringSet rejects repeats inside one
        // profile; this check catches the same alias used by two different profiles.
        val allAliases = profiles.flatMap { it.buildAliases }
        require(allAliases.size == allAliases.toSet().size) {
            "Terminal compatibility build aliases must be unique"
        }
        // Rule ids are normalized only for this comparison; the stored TerminalDirectPttRule keeps
        // the id as written.
        val directPttRuleIds = directPttRules.map { normalizeIdentifier(it.id) }
        require(directPttRuleIds.size == directPttRuleIds.toSet().size) {
            "Terminal direct PTT rule ids must be unique"
        }

        return TerminalCompatibilityCatalog(
            schemaVersion = schemaVersion,
            displayPolicy = displayPolicy,
            defaultProfile = defaultProfile,
            profiles = profiles,
            directPttRules = directPttRules
        )
    }

    /**
     * runCatching catches every Throwable raised by parse, including JSON syntax errors, so this
     * method does not throw for bad input. The default fallback argument is evaluated anew on each
     * call that omits it.
     */
    fun parseOrFallback(
        raw: String,
        fallback: TerminalCompatibilityCatalog = TerminalCompatibilityCatalog.safeFallback()
    ): TerminalCompatibilityLoadResult =
        runCatching { parse(raw) }
            .fold(
                onSuccess = {
                    TerminalCompatibilityLoadResult(
                        catalog = it,
                        source = "packaged"
                    )
                },
                onFailure = {
                    TerminalCompatibilityLoadResult(
                        catalog = fallback,
                        source = "fallback",
                        errorMessage = it.message ?: it.javaClass.simpleName
                    )
                }
            )

    /**
     * All four limits are required integers in dp. Shortest sides must be in 160..600 and longest
     * sides in 160..1200.
     */
    private fun parseDisplayPolicy(source: JsonObject): TerminalDisplayPolicy {
        val compactShortestSide = source.int("compactMaxShortestSideDp")
        val compactLongestSide = source.int("compactMaxLongestSideDp")
        val hardwareKeyShortestSide = source.int("hardwareKeyMaxShortestSideDp")
        val hardwareKeyLongestSide = source.int("hardwareKeyMaxLongestSideDp")
        require(compactShortestSide in 160..600) { "compactMaxShortestSideDp is out of range" }
        require(compactLongestSide in 160..1200) { "compactMaxLongestSideDp is out of range" }
        require(hardwareKeyShortestSide in 160..600) {
            "hardwareKeyMaxShortestSideDp is out of range"
        }
        // Only the hardware-key pair is also checked for order. For example, shortest 320 with
        // longest 240 fails here, and the message names the longest-side field.
        require(hardwareKeyShortestSide <= hardwareKeyLongestSide && hardwareKeyLongestSide in 160..1200) {
            "hardwareKeyMaxLongestSideDp is out of range"
        }
        return TerminalDisplayPolicy(
            compactMaxShortestSideDp = compactShortestSide,
            compactMaxLongestSideDp = compactLongestSide,
            hardwareKeyMaxShortestSideDp = hardwareKeyShortestSide,
            hardwareKeyMaxLongestSideDp = hardwareKeyLongestSide
        )
    }

    /**
     * Builds a profile that is chosen by automatic device matching; match values are normalized so
     * they can be compared consistently.
     */
    private fun parseConfiguredProfile(source: JsonObject): ConfiguredTerminalProfile {
        val match = source.objectValue("match")
        val matchRules = TerminalMatchRules(
            manufacturers = match.stringSet("manufacturers", normalize = true),
            models = match.stringSet("models", normalize = true),
            products = match.stringSet("products", normalize = true),
            devices = match.stringSet("devices", normalize = true)
        )
        val minSdkInt = match.optionalInt("minSdkInt")
        val maxSdkInt = match.optionalInt("maxSdkInt")
        // The SDK bounds are checked before the profile body is parsed. Reading the id here for
        // the message means a missing id fails at this point, with "Missing string id".
        validateSdkRange(minSdkInt, maxSdkInt, "profile ${source.string("id")}")
        val profile = parseProductProfile(source, matchRules)
        // At least one criterion is needed: a non-empty manufacturer, model, product or device
        // list, or either SDK bound. For example, a match object holding only minSdkInt 29 passes.
        require(
            matchRules.manufacturers.isNotEmpty() ||
                matchRules.models.isNotEmpty() ||
                matchRules.products.isNotEmpty() ||
                matchRules.devices.isNotEmpty() ||
                minSdkInt != null ||
                maxSdkInt != null
        ) { "Configured profile ${profile.id} must have an automatic match rule" }
        return ConfiguredTerminalProfile(
            profile = profile,
            buildAliases = source.stringSet("buildAliases", normalize = true),
            minSdkInt = minSdkInt,
            maxSdkInt = maxSdkInt
        )
    }

    /**
     * Shared by the default and configured profiles. The caller supplies the match rules, and
     * every other field is read from the same JSON object.
     */
    private fun parseProductProfile(
        source: JsonObject,
        matchRules: TerminalMatchRules
    ): TerminalProductProfile {
        val id = source.string("id")
        val label = source.string("label")
        // Ids are 3 to 64 ASCII letters, digits or underscores; a hyphen or space fails. Labels
        // are checked by length only, after trimming.
        require(id.matches(Regex("[A-Za-z0-9_]{3,64}"))) { "Invalid terminal profile id=$id" }
        require(label.length in 3..80) { "Invalid terminal profile label for id=$id" }
        val profile = TerminalProductProfile(
            id = id,
            label = label,
            matchRules = matchRules,
            keys = parseKeyProfile(source.objectValue("keys"), id),
            ui = parseUiProfile(source.objectValue("ui")),
            audio = parseAudioProfile(source.objectValue("audio")),
            indicators = parseIndicatorProfile(source.objectValue("indicators")),
            power = parsePowerProfile(source.objectValue("power")),
            updateChannel = source.optionalString("updateChannel", "stable")
        )
        // The channel is optional and defaults to "stable", but any other value is rejected.
        // optionalString trims it first, so " stable " passes.
        require(profile.updateChannel == "stable") {
            "Universal terminal profile $id must use the stable update channel"
        }
        return profile
    }

    /**
     * profileId is used only to give context in error messages; it does not change how fields are
     * parsed.
     */
    private fun parseKeyProfile(source: JsonObject, profileId: String): TerminalKeyProfile {
        val pttDownActions = source.stringSet("pttDownActions")
        val pttUpActions = source.stringSet("pttUpActions")
        val pttLongPressActions = source.stringSet("pttLongPressActions")
        val sosActions = source.stringSet("sosActions")
        val callActions = source.stringSet("callActions")
        val endCallActions = source.stringSet("endCallActions")
        // The union of all six action sets is built only for the allowlist check below, so every
        // broadcast action a profile listens for must be allowlisted.
        val allActions = pttDownActions + pttUpActions + pttLongPressActions +
            sosActions + callActions + endCallActions

        // Down and up must each have at least one action and must not share one. Otherwise a
        // single broadcast could not be classified as press or release.
        require(pttDownActions.isNotEmpty() && pttUpActions.isNotEmpty()) {
            "Terminal profile $profileId must define PTT down/up actions"
        }
        require(pttDownActions.intersect(pttUpActions).isEmpty()) {
            "Terminal profile $profileId has ambiguous PTT down/up actions"
        }
        validateReceiverActions(allActions, profileId)
        // extraKeyBroadcasts may be absent, which gives an empty set. Each entry's error context
        // includes its index, such as "p1.extraKeyBroadcasts[0]".
        val extraKeyBroadcasts = source.arrayValue("extraKeyBroadcasts", required = false)
            .mapIndexed { index, element ->
                parseExtraKeyBroadcast(
                    source = element.asObject("$profileId.extraKeyBroadcasts[$index]"),
                    profileId = profileId
                )
            }
            .toSet()
        // Key and scan code lists may be empty; the validators below only check the range of the
        // values that are present.
        val pttKeyCodes = source.intSet("pttKeyCodes")
        val pttScanCodes = source.intSet("pttScanCodes")
        validateKeyCodes(pttKeyCodes, "$profileId.pttKeyCodes")
        validateScanCodes(pttScanCodes, "$profileId.pttScanCodes")
        // Defaults apply only when a field is missing: 150 ms for the duplicate window and 0 ms
        // for the other two. A value of the wrong type still throws.
        val samePhaseDuplicateWindowMs = source.optionalLong("samePhaseDuplicateWindowMs", 150L)
        val directPttLongPressActivationMs = source.optionalLong("directPttLongPressActivationMs", 0L)
        val directPttReleaseWatchdogMs = source.optionalLong("directPttReleaseWatchdogMs", 0L)
        // Upper limits are 5 s for duplicate suppression, 60 s for long-press activation and 300 s
        // for the release watchdog; negative values fail each check.
        require(samePhaseDuplicateWindowMs in 0..5_000L) {
            "$profileId samePhaseDuplicateWindowMs is out of range"
        }
        require(directPttLongPressActivationMs in 0..60_000L) {
            "$profileId directPttLongPressActivationMs is out of range"
        }
        require(directPttReleaseWatchdogMs in 0..300_000L) {
            "$profileId directPttReleaseWatchdogMs is out of range"
        }
        return TerminalKeyProfile(
            pttDownActions = pttDownActions,
            pttUpActions = pttUpActions,
            pttLongPressActions = pttLongPressActions,
            sosActions = sosActions,
            callActions = callActions,
            endCallActions = endCallActions,
            pttKeyCodes = pttKeyCodes,
            pttScanCodes = pttScanCodes,
            extraKeyBroadcasts = extraKeyBroadcasts,
            samePhaseDuplicateWindowMs = samePhaseDuplicateWindowMs,
            directPttLongPressActivationMs = directPttLongPressActivationMs,
            directPttReleaseWatchdogMs = directPttReleaseWatchdogMs
        )
    }

    /**
     * Describes one broadcast that carries a key code in an extra. Its actions are allowlisted
     * like the main profile's actions, and its key codes decide whether it acts as PTT or SOS.
     */
    private fun parseExtraKeyBroadcast(
        source: JsonObject,
        profileId: String
    ): TerminalExtraKeyBroadcastProfile {
        val actions = source.stringSet("actions")
        val pttKeyCodes = source.intSet("pttKeyCodes")
        val sosKeyCodes = source.intSet("sosKeyCodes")
        require(actions.isNotEmpty()) {
            "$profileId extra-key broadcast actions cannot be empty"
        }
        // One set may be empty, but not both. The disjointness check stops one key code from
        // meaning both PTT and SOS.
        require(pttKeyCodes.isNotEmpty() || sosKeyCodes.isNotEmpty()) {
            "$profileId extra-key broadcast must define a PTT or SOS key"
        }
        require(pttKeyCodes.intersect(sosKeyCodes).isEmpty()) {
            "$profileId extra-key PTT/SOS key codes must be disjoint"
        }
        validateReceiverActions(actions, profileId)
        validateKeyCodes(pttKeyCodes + sosKeyCodes,
            "$profileId.extraKeyBroadcasts.keyCodes")
        // Down/up values default to {0} and {1}. The extra-name lists default to three spellings
        // each, and these defaults are used only when the field is missing.
        return TerminalExtraKeyBroadcastProfile(
            actions = actions,
            pttKeyCodes = pttKeyCodes,
            sosKeyCodes = sosKeyCodes,
            downActionValues = source.intSet("downActionValues", setOf(0)),
            upActionValues = source.intSet("upActionValues", setOf(1)),
            keyCodeExtraNames = source.stringSet(
                "keyCodeExtraNames",
                setOf("keycode", "key_code", "keyCode")
            ),
            keyActionExtraNames = source.stringSet(
                "keyActionExtraNames",
                setOf("action", "key_action", "keyAction")
            )
        )
    }

    /**
     * All UI flags are optional booleans. Only screenPttEnabled defaults to true.
     */
    private fun parseUiProfile(source: JsonObject): TerminalUiProfile =
        TerminalUiProfile(
            forceCompactPtt = source.optionalBoolean("forceCompactPtt", false),
            ultraCompactHome = source.optionalBoolean("ultraCompactHome", false),
            roundWatchHome = source.optionalBoolean("roundWatchHome", false),
            screenPttEnabled = source.optionalBoolean("screenPttEnabled", true),
            screenPttVisibilityConfigurable =
                source.optionalBoolean("screenPttVisibilityConfigurable", false),
            keyboardMenuEnabled = source.optionalBoolean("keyboardMenuEnabled", false)
        )

    private fun parseAudioProfile(source: JsonObject): TerminalAudioProfile {
        // Enum lookup is exact and case-sensitive: "media_tone" fails. The failure is rethrown
        // with a catalog-specific message and the original exception as cause.
        val cueStrategy = runCatching {
            TerminalCueStrategy.valueOf(source.optionalString("cueStrategy", "MEDIA_TONE"))
        }.getOrElse { throw IllegalArgumentException("Invalid terminal cueStrategy", it) }
        // opusChannels has no default and must be 1 or 2.
        val opusChannels = source.int("opusChannels")
        require(opusChannels in 1..2) { "opusChannels must be 1 or 2" }
        return TerminalAudioProfile(
            defaultSpeakerRoute = source.optionalBoolean("defaultSpeakerRoute", true),
            opusChannels = opusChannels,
            cueStrategy = cueStrategy,
            audiblePttCues = source.optionalBoolean("audiblePttCues", true)
        )
    }

    /**
     * Every action and sysfs path defaults to an empty string when missing. These strings are
     * checked only for type, not against the receiver allowlist or any path format.
     */
    private fun parseIndicatorProfile(source: JsonObject): TerminalIndicatorProfile =
        TerminalIndicatorProfile(
            supportsVendorLedBroadcasts = source.optionalBoolean("supportsVendorLedBroadcasts", false),
            supportsSysfsLedNodes = source.optionalBoolean("supportsSysfsLedNodes", false),
            redOnAction = source.optionalString("redOnAction", ""),
            redOffAction = source.optionalString("redOffAction", ""),
            greenOnAction = source.optionalString("greenOnAction", ""),
            greenOffAction = source.optionalString("greenOffAction", ""),
            blueOnAction = source.optionalString("blueOnAction", ""),
            blueOffAction = source.optionalString("blueOffAction", ""),
            redStrobeOnAction = source.optionalString("redStrobeOnAction", ""),
            redStrobeOffAction = source.optionalString("redStrobeOffAction", ""),
            blueStrobeOnAction = source.optionalString("blueStrobeOnAction", ""),
            blueStrobeOffAction = source.optionalString("blueStrobeOffAction", ""),
            redSysfsPath = source.optionalString("redSysfsPath", ""),
            greenSysfsPath = source.optionalString("greenSysfsPath", ""),
            blueSysfsPath = source.optionalString("blueSysfsPath", "")
        )

    /**
     * Both power flags default to true when missing.
     */
    private fun parsePowerProfile(source: JsonObject): TerminalPowerProfile =
        TerminalPowerProfile(
            screenOffListening = source.optionalBoolean("screenOffListening", true),
            backgroundPtt = source.optionalBoolean("backgroundPtt", true)
        )

    /**
     * Rule ids use a stricter pattern than profile ids: lowercase letters, digits and underscores
     * only, so "PttRule" fails here.
     */
    private fun parseDirectPttRule(source: JsonObject): TerminalDirectPttRule {
        val id = source.string("id")
        require(id.matches(Regex("[a-z0-9_]{3,64}"))) { "Invalid direct PTT rule id=$id" }
        val keyCodes = source.intSet("keyCodes")
        val scanCodes = source.intSet("scanCodes")
        // A rule needs at least one key code or scan code. Each list is then range-checked
        // separately.
        require(keyCodes.isNotEmpty() || scanCodes.isNotEmpty()) {
            "Direct PTT rule $id must define keyCodes or scanCodes"
        }
        validateKeyCodes(keyCodes, "$id.keyCodes")
        validateScanCodes(scanCodes, "$id.scanCodes")
        val minSdkInt = source.optionalInt("minSdkInt")
        val maxSdkInt = source.optionalInt("maxSdkInt")
        validateSdkRange(minSdkInt, maxSdkInt, "direct PTT rule $id")
        // Profile ids are normalized in the same way as the ids compared at parse's uniqueness
        // check. An empty list is rejected, so every rule must be limited to named profiles.
        val profileIds = source.stringSet("profileIds", normalize = true)
        require(profileIds.isNotEmpty()) {
            "Direct PTT rule $id must restrict profileIds"
        }
        return TerminalDirectPttRule(
            id = id,
            profileIds = profileIds,
            keyCodes = keyCodes,
            scanCodes = scanCodes,
            requiresCompactHardwareDisplay =
                source.optionalBoolean("requiresCompactHardwareDisplay", false),
            minSdkInt = minSdkInt,
            maxSdkInt = maxSdkInt
        )
    }

    /**
     * Matching is exact string set difference. Unknown actions are sorted so the error message is
     * stable no matter what order the JSON used.
     */
    private fun validateReceiverActions(actions: Set<String>, profileId: String) {
        val unknown = actions - allowedReceiverActions
        require(unknown.isEmpty()) {
            "Terminal profile $profileId uses non-allowlisted receiver actions: ${unknown.sorted().joinToString()}"
        }
    }

    /**
     * Each bound is optional but must be in 21..35 when present. Both are compared only when both
     * exist: min 30 with max 28 fails as inverted.
     */
    private fun validateSdkRange(minSdkInt: Int?, maxSdkInt: Int?, owner: String) {
        require(minSdkInt == null || minSdkInt in 21..35) {
            "$owner minSdkInt is out of range"
        }
        require(maxSdkInt == null || maxSdkInt in 21..35) {
            "$owner maxSdkInt is out of range"
        }
        require(minSdkInt == null || maxSdkInt == null || minSdkInt <= maxSdkInt) {
            "$owner SDK range is inverted"
        }
    }

    /**
     * An empty set passes because all() is true on no elements; callers that need values check for
     * emptiness themselves.
     */
    private fun validateKeyCodes(values: Set<Int>, owner: String) {
        require(values.all { it in 1..1024 }) { "$owner contains an invalid Android key code" }
    }

    private fun validateScanCodes(values: Set<Int>, owner: String) {
        require(values.all { it in 1..65535 }) { "$owner contains an invalid scan code" }
    }

    /**
     * owner only labels the error message; the element is returned unchanged when it is already an
     * object.
     */
    private fun JsonElement.asObject(owner: String): JsonObject =
        this as? JsonObject ?: throw IllegalArgumentException("$owner must be a JSON object")

    /**
     * A missing key gives "Missing JSON object"; a present value that is not an object gives the
     * asObject message with the key name.
     */
    private fun JsonObject.objectValue(name: String): JsonObject =
        this[name]?.asObject(name) ?: throw IllegalArgumentException("Missing JSON object $name")

    /**
     * A missing required array fails the cast below with "must be a JSON array". A missing
     * optional array becomes empty, but an explicit null still throws.
     */
    private fun JsonObject.arrayValue(name: String, required: Boolean = true): JsonArray {
        val value = this[name]
        if (value == null && !required) return JsonArray(emptyList())
        return value as? JsonArray ?: throw IllegalArgumentException("$name must be a JSON array")
    }

    /**
     * Required, must be a JSON string (a number or null fails the isString check), is trimmed, and
     * must not be blank afterwards.
     */
    private fun JsonObject.string(name: String): String {
        val primitive = this[name] as? JsonPrimitive
            ?: throw IllegalArgumentException("Missing string $name")
        require(primitive.isString) { "$name must be a string" }
        return primitive.content.trim().also { require(it.isNotEmpty()) { "$name cannot be blank" } }
    }

    /**
     * Unlike string, a present empty value is accepted and returned as "". An explicit JSON null
     * is not treated as missing and fails the isString check.
     */
    private fun JsonObject.optionalString(name: String, default: String): String {
        val value = this[name] ?: return default
        val primitive = value as? JsonPrimitive
            ?: throw IllegalArgumentException("$name must be a string")
        require(primitive.isString) { "$name must be a string" }
        return primitive.content.trim()
    }

    /**
     * A missing key and a value intOrNull cannot read both give the same "must be an integer"
     * error.
     */
    private fun JsonObject.int(name: String): Int =
        (this[name] as? JsonPrimitive)?.intOrNull
            ?: throw IllegalArgumentException("$name must be an integer")

    /**
     * The elvis branch tells the two null cases apart: a missing key returns null, while a present
     * value that does not read as an int, including JSON null, throws.
     */
    private fun JsonObject.optionalInt(name: String): Int? =
        this[name]?.let { (it as? JsonPrimitive)?.intOrNull }
            ?: if (this[name] == null) null else throw IllegalArgumentException("$name must be an integer")

    /**
     * Follows the same missing-versus-invalid rule as optionalInt, but returns the given default
     * instead of null.
     */
    private fun JsonObject.optionalLong(name: String, default: Long): Long =
        this[name]?.let { (it as? JsonPrimitive)?.longOrNull }
            ?: if (this[name] == null) default else throw IllegalArgumentException("$name must be an integer")

    /**
     * Follows the same missing-versus-invalid rule, with the given boolean default.
     */
    private fun JsonObject.optionalBoolean(name: String, default: Boolean): Boolean =
        this[name]?.let { (it as? JsonPrimitive)?.booleanOrNull }
            ?: if (this[name] == null) default else throw IllegalArgumentException("$name must be a boolean")

    /**
     * Returns default only when the key is missing. Each element must be a non-blank JSON string
     * and is trimmed, then normalized when normalize is set.
     */
    private fun JsonObject.stringSet(
        name: String,
        default: Set<String> = emptySet(),
        normalize: Boolean = false
    ): Set<String> {
        val array = this[name] ?: return default
        val values = (array as? JsonArray ?: throw IllegalArgumentException("$name must be a JSON array"))
            .mapIndexed { index, element ->
                val primitive = element as? JsonPrimitive
                    ?: throw IllegalArgumentException("$name[$index] must be a string")
                require(primitive.isString) { "$name[$index] must be a string" }
                val value = (primitive.contentOrNull ?: "").trim()
                require(value.isNotEmpty()) { "$name[$index] cannot be blank" }
                if (normalize) normalizeIdentifier(value) else value
            }
        // Duplicates are detected after trimming and normalization, so ["A", " A"] fails because
        // both become "A". Matching entries are rejected, not merged.
        require(values.size == values.toSet().size) { "$name contains duplicate values" }
        return values.toSet()
    }

    /**
     * Same shape as stringSet for integers: each element must read as an int. Repeated values are
     * an error, and the returned set keeps the order of the array.
     */
    private fun JsonObject.intSet(name: String, default: Set<Int> = emptySet()): Set<Int> {
        val array = this[name] ?: return default
        val values = (array as? JsonArray ?: throw IllegalArgumentException("$name must be a JSON array"))
            .mapIndexed { index, element ->
                (element as? JsonPrimitive)?.intOrNull
                    ?: throw IllegalArgumentException("$name[$index] must be an integer")
            }
        require(values.size == values.toSet().size) { "$name contains duplicate values" }
        return values.toSet()
    }
}
