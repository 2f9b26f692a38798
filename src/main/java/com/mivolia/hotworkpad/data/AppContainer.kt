/*
 * Creates one Vault shared by PinStore and PermitRepository, so it is built before both.
 */
package com.mivolia.hotworkpad.data

import android.content.Context

/** Tiny app-scoped DI container (no singletons). */
class AppContainer(context: Context) {
    val vault = Vault(context)
    val pin = PinStore(vault)
    val permits = PermitRepository(context, vault)
    val session = Session()
    val billing = BillingStub()
}
