package com.mivolia.hotworkpad.data

/**
 * Client-side unlock stub.
 * All functionality is unlocked for every install.
 */
class BillingStub {
    /** No purchase required. */
    val unlocked: Boolean = true

    /** Price label for display. */
    val priceLabel: String = "$24.99"
}
