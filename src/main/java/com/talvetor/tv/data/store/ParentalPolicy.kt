/*
 * Decides which channel groups are locked behind a four-digit PIN and checks PINs against a salted
 * PBKDF2 credential. A group's lock status comes from its normalized override, falling back to a
 * fixed adult-group list. A successful unlock adds the required keys to an in-memory set that only
 * counts while foreground is true, and that set is cleared by background() or by any saved change.
 * Every change goes through persist, which updates state only after the save callback returns
 * true.
 */
package com.talvetor.tv.data.store

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class ParentalPolicy(
    initial: ParentalState?,
    private val save: (ParentalState) -> Boolean
) {
    /**
     * Without stored state, a freshly salted hash of a built-in PIN becomes the credential.
     */
    @Volatile var state = initial ?: ParentalState(hash("6969"))
        private set
    @Volatile private var unlocked = setOf<String>()
    @Volatile var foreground = false
    /**
     * If saving that default fails, the credential is replaced by one that fails the pattern, so
     * every group reads as locked.
     */
    init { if (initial == null && !save(state)) state = ParentalState("invalid") }

    private fun credentialValid() = CREDENTIAL_PATTERN.matches(state.credential)

    // Without a valid credential everything counts as locked.
    fun locked(group: String) =
        !credentialValid() || key(group) == RECORDING_KEY || (
            state.overrides[key(group)] ?: adult(group)
        )

    /**
     * Each group is checked as given and under its rename, if any; e.g. groups ["News"] with
     * renames News→"18+" yields {"18+"}.
     */
    fun required(groups: List<String>, renames: Map<String, String> = emptyMap()) =
        groups
            .flatMap { listOfNotNull(it, renames[it]) }
            .filter(::locked)
            .map(::key)
            .toSet()

    /**
     * Playback needs every required key to have been unlocked during the current foreground
     * session.
     */
    fun allowed(groups: List<String>, renames: Map<String, String> = emptyMap()) =
        foreground && credentialValid() && unlocked.containsAll(required(groups, renames))

    /**
     * Publication ignores PIN unlocks: any locked group blocks it.
     */
    fun publicationAllowed(groups: List<String>, renames: Map<String, String> = emptyMap()) =
        credentialValid() && required(groups, renames).isEmpty()

    /**
     * Any exception, such as a bad hex digit, makes the result false.
     */
    fun verify(pin: String): Boolean = runCatching {
        if (!valid(pin)) return@runCatching false
        val parts = state.credential.split(':')
        // The credential is "v1:salt:hash" in hex, with a 16-byte salt and a 32-byte hash, as
        // checked below.
        if (parts.size != 3 || parts[0] != "v1") return@runCatching false
        val salt = parts[1].unhex()
        val expected = parts[2].unhex()
        if (salt.size != 16 || expected.size != 32) return@runCatching false
        MessageDigest.isEqual(expected, derive(pin, salt))
    }.getOrDefault(false)

    fun unlock(groups: List<String>, pin: String, renames: Map<String, String> = emptyMap()): Boolean {
        if (!foreground || !verify(pin)) return false
        // This adds to the unlocked set rather than replacing it, so earlier unlocks stay valid.
        unlocked = unlocked + required(groups, renames)
        return true
    }

    fun background() { foreground = false; unlocked = emptySet() }

    fun changePin(current: String, next: String): Boolean {
        if (!valid(next) || !verify(current)) return false
        return persist(state.copy(credential = hash(next)))
    }

    fun setLocked(groups: Collection<String>, locked: Boolean, current: String): Boolean {
        if (!verify(current)) return false
        // Overrides are merged over the existing ones, so the latest call wins for each normalized
        // group.
        val overrides = groups.associate { key(it) to locked }
        return persist(state.copy(overrides = state.overrides + overrides))
    }

    private fun persist(next: ParentalState): Boolean {
        if (!save(next)) return false
        state = next
        // Clearing unlocks forces a fresh PIN entry after any saved change.
        unlocked = emptySet()
        return true
    }

    companion object {
        private val CREDENTIAL_PATTERN =
            Regex("v1:[0-9a-f]{32}:[0-9a-f]{64}")
        private val ADULT_GROUPS = setOf("18+", "взрослые")
        private const val RECORDING_KEY = "__legacy_recording__"

        fun key(group: String): String = group.trim().lowercase(Locale.ROOT)
        fun adult(group: String): Boolean = key(group) in ADULT_GROUPS
        fun valid(pin: String) = pin.length == 4 && pin.all { it in '0'..'9' }

        private fun derive(pin: String, salt: ByteArray): ByteArray {
            // The 256-bit output matches the 32-byte hash length that verify requires.
            val spec = PBEKeySpec(pin.toCharArray(), salt, 60_000, 256)
            try {
                return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(spec).encoded
            } finally {
                // Clears the PIN characters held by the spec even if derivation throws.
                spec.clearPassword()
            }
        }

        private fun hash(pin: String): String {
            val salt = ByteArray(16).also(SecureRandom()::nextBytes)
            return "v1:${salt.hex()}:${derive(pin, salt).hex()}"
        }

        private fun ByteArray.hex() = joinToString("") { "%02x".format(it.toInt() and 0xff) }
        private fun String.unhex(): ByteArray {
            // Odd-length input throws here, which verify turns into false.
            require(length % 2 == 0)
            return chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        }
    }
}
