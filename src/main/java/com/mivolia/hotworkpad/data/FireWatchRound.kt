/*
 * Serializable record; photoName and note have defaults, so decoded input may omit them.
 */
package com.mivolia.hotworkpad.data

import kotlinx.serialization.Serializable

@Serializable
data class FireWatchRound(
    val id: String,
    val loggedAt: Long,
    val clear: Boolean,
    val photoName: String? = null,
    val note: String = "",
)
