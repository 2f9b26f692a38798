package com.mivolia.hotworkpad.data

import kotlinx.serialization.Serializable

/** Stored by constant name in permit JSON, like [PermitStatus]. */
@Serializable
enum class WorkType {
    WELD;

    fun label(): String = when (this) {
        WELD -> "Weld"
    }
}
