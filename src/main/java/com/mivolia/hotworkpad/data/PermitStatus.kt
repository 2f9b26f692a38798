/*
 * Permit lifecycle states, serializable for the permit JSON, each with a display label.
 */
package com.mivolia.hotworkpad.data

import kotlinx.serialization.Serializable

@Serializable
enum class PermitStatus {
    DRAFT,
    OPEN,
    FIRE_WATCH,
    CLOSED;

    /**
     * Exhaustive when, so a new constant without a label fails to compile.
     */
    fun label(): String = when (this) {
        DRAFT -> "Draft"
        OPEN -> "Open"
        FIRE_WATCH -> "Fire watch"
        CLOSED -> "Closed"
    }
}
