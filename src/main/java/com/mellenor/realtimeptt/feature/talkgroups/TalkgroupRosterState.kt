package com.mellenor.realtimeptt.feature.talkgroups

import com.mellenor.realtimeptt.core.model.TalkgroupSummary

/**
 * The assigned talkgroups as the home screen shows them; an empty, idle roster with no error by
 * default.
 */
data class TalkgroupRosterState(
    val items: List<TalkgroupSummary> = emptyList(),
    val loading: Boolean = false,
    val errorMessage: String = "",
)
