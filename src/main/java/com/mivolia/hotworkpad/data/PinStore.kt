package com.mivolia.hotworkpad.data

/** The pad's PIN. It is never stored itself: the vault keeps a value sealed under it. */
class PinStore(private val vault: Vault) {
    /** False until the first run has set a PIN, and again after a wipe. */
    val isSet: Boolean get() = vault.hasPin

    /** First run: the vault opens under the new PIN. */
    fun setPin(pin: String) = vault.create(pin)

    /** True opens the vault. */
    fun verify(pin: String): Boolean = vault.open(pin)

    companion object {
        /** 4 to 6 digits. */
        fun valid(pin: String): Boolean = pin.length in 4..6 && pin.all { it in '0'..'9' }
    }
}
