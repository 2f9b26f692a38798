package com.mivolia.hotworkpad.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * On-device store: permits, signatures and photos as files in the app's private dir, each sealed
 * with AES-GCM under a key derived from the PIN. Nothing can be read until [open] or [create] has
 * opened the vault with the PIN.
 */
class Vault(context: Context) {
    private val root = context.filesDir
    val permitsDir = File(root, "permits").apply { mkdirs() }
    val sigsDir = File(root, "sigs").apply { mkdirs() }
    val photosDir = File(root, "photos").apply { mkdirs() }
    val prefs: SharedPreferences = context.getSharedPreferences("vault", Context.MODE_PRIVATE)

    private var key: SecretKey? = null

    /** True once a PIN has been set on this phone. */
    val hasPin: Boolean get() = prefs.contains(KEY_CHECK)

    /** Sets a new PIN: fresh salt and key, and a sealed check value that [open] tests against. */
    fun create(pin: String) {
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val k = derive(pin, salt)
        prefs.edit()
            .putString(KEY_SALT, Base64.encodeToString(salt, Base64.NO_WRAP))
            .putString(KEY_CHECK, Base64.encodeToString(seal(k, CHECK), Base64.NO_WRAP))
            .apply()
        key = k
    }

    /** Opens the vault when [pin] unseals the check value; false leaves it as it was. */
    fun open(pin: String): Boolean {
        key = keyFor(pin) ?: return false
        return true
    }

    private fun keyFor(pin: String): SecretKey? {
        val salt = prefs.getString(KEY_SALT, null) ?: return null
        val check = prefs.getString(KEY_CHECK, null) ?: return null
        val k = derive(pin, Base64.decode(salt, Base64.NO_WRAP))
        return k.takeIf { unseal(it, Base64.decode(check, Base64.NO_WRAP)) != null }
    }

    /** Null when the file is missing, unreadable, or the vault is not open. */
    fun read(file: File): ByteArray? {
        val k = key ?: return null
        return runCatching { unseal(k, file.readBytes()) }.getOrNull()
    }

    fun write(file: File, bytes: ByteArray) {
        val k = checkNotNull(key) { "The vault is locked." }
        file.parentFile?.mkdirs()
        file.writeBytes(seal(k, bytes))
    }

    fun delete(file: File) {
        file.delete()
    }

    /**
     * Re-encrypts every stored file under [new]. True only when [old] is the current PIN, both new
     * entries match and [new] is a valid PIN of at least 6 digits; otherwise nothing changes.
     */
    fun changePin(old: String, new: String, confirm: String): Boolean {
        if (new != confirm || new.length < 6 || !PinStore.valid(new)) return false
        val oldKey = keyFor(old) ?: return false
        create(new)
        storedFiles().forEach { f -> unseal(oldKey, f.readBytes())?.let { write(f, it) } }
        return true
    }

    /** Deletes every permit, signature and photo, the PIN and the counter, and locks the vault. */
    fun wipeAll() {
        storedFiles().forEach { it.delete() }
        prefs.edit().clear().apply()
        key = null
    }

    private fun storedFiles(): List<File> =
        listOf(permitsDir, sigsDir, photosDir).flatMap { it.listFiles()?.filter(File::isFile).orEmpty() }

    private fun derive(pin: String, salt: ByteArray): SecretKey {
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        return SecretKeySpec(bytes, "AES")
    }

    /** 12-byte IV followed by the AES-GCM ciphertext and tag. */
    private fun seal(k: SecretKey, plain: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, k) }
        return c.iv + c.doFinal(plain)
    }

    /** Null when the bytes were not sealed under [k] or were altered. */
    private fun unseal(k: SecretKey, sealed: ByteArray): ByteArray? = runCatching {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, k, GCMParameterSpec(128, sealed, 0, 12))
        c.doFinal(sealed, 12, sealed.size - 12)
    }.getOrNull()

    companion object {
        private const val KEY_SALT = "vault.salt"
        private const val KEY_CHECK = "vault.check"
        private const val ITERATIONS = 10_000
        private val CHECK = "hot-work-pad".toByteArray()
    }
}
