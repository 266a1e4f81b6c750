/*
 * Encrypts text with AES under a key made from a string's UTF-8 bytes. That byte length must be
 * 16, 24 or 32, or init fails.
 */
package app.theme

import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-128 in CBC mode with PKCS5 padding: Base64 of a random 16-byte IV followed by the
 * ciphertext.
 */
class StringCipher(key: String) {
    private val secretKey = SecretKeySpec(key.toByteArray(Charsets.UTF_8), "AES")
    private val random = SecureRandom()

    fun encrypt(text: String): String {
        // A fresh random IV on each call makes equal texts encrypt differently; the IV can be read
        // back as the first 16 decoded bytes.
        val iv = ByteArray(16).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, IvParameterSpec(iv))
        return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
    }
}
