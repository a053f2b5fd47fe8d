/*
 * Builds random strings of letters and digits with SecureRandom.
 */
package org.cyberix.softwlc.pcrf.common

import java.security.SecureRandom

object RandomTools {
    private const val ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    private val random = SecureRandom()

    /**
     * A length of 0 or less gives an empty string.
     */
    fun createRandomText(length: Int): String =
            (1..length).map { ALPHABET[random.nextInt(ALPHABET.length)] }.joinToString("")
}
