/*
 * Tests the container's parental policy: PIN change and verification, locking groups, unlocks that
 * last one foreground session, and persistence across a new ParentalControl. A second test stores
 * an unreadable credential and expects the policy to lock everything. Both set foreground to true
 * before checking.
 */
package com.talvetor.tv.data

import com.talvetor.tv.data.store.ParentalControl
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Change the PIN, lock a group. */
@RunWith(RobolectricTestRunner::class)
class ParentalControlTest {
    @Test
    fun pinChangeAndLockedGroupPersist() {
        val policy = app.container.parental.policy
        policy.foreground = true
        // First run: adult groups are locked, others open.
        assertTrue(policy.locked(" 18+ ") && !policy.locked("Дети"))
        // A wrong old PIN and a non-digit new PIN are both refused; only 6969 works as the old PIN
        // here.
        assertFalse(policy.changePin("0000", "1234"))
        assertFalse(policy.changePin("6969", "12a4"))
        assertTrue(policy.changePin("6969", "1234"))
        assertTrue(policy.verify("1234") && !policy.verify("6969"))

        assertFalse(policy.setLocked(listOf("Дети"), true, "6969"))
        assertTrue(policy.setLocked(listOf("Дети"), true, "1234"))
        assertEquals(setOf("дети"), policy.required(listOf("Дети", "Новости")))
        // The map renames a group before it is checked: "Adult" becomes "18+", which is locked
        // from the first run.
        assertEquals(setOf("18+"), policy.required(listOf("Adult"), mapOf("Adult" to "18+")))
        assertFalse(policy.publicationAllowed(listOf("Дети")))

        // Unlocking lasts for the foreground session only.
        assertFalse(policy.allowed(listOf("Дети")))
        assertFalse(policy.unlock(listOf("Дети"), "6969"))
        assertTrue(policy.unlock(listOf("Дети"), "1234"))
        assertTrue(policy.allowed(listOf("Дети")))
        // background() drops the session unlock, while the lock itself stays.
        policy.background()
        assertFalse(policy.allowed(listOf("Дети")))

        // Read back as the next start builds it.
        val reread = ParentalControl(app).policy
        assertTrue(reread.verify("1234") && reread.locked("дети"))
    }

    @Test
    fun unreadableCredentialLocksEverything() {
        // commit() writes synchronously, so the ParentalControl built next reads the broken value.
        app.getSharedPreferences("greenline_parental", 0).edit().putString("credential", "v1:broken").commit()
        val policy = ParentalControl(app).policy
        policy.foreground = true
        // With the credential unreadable, an ordinary group is locked, no PIN verifies or changes,
        // and even an empty list may not be published.
        assertTrue(policy.locked("Новости"))
        assertFalse(policy.verify("6969") || policy.changePin("6969", "1234"))
        assertFalse(policy.publicationAllowed(emptyList()))
    }
}
