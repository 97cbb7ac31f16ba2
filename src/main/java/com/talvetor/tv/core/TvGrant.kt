/*
 * Obtains, caches and renews the grant token for built-in TV. acquire gathers the eth0 MAC, serial
 * and Android ID, and stops early if the device may not request TV or the identifiers fail
 * validation. Otherwise it posts a check and at most one activate request, then hands the grant to
 * the in-memory TvGrantState. Two SharedPreferences flags persist across runs: bound, which is set
 * after an accepted grant and passed back into mayRequestTv, and activation_attempted, the
 * one-shot activation marker. Failure paths end in revoke, which clears the state and stores a
 * user-facing reason in explanation.
 */
package com.talvetor.tv.core

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit

/**
 * Obtains a short-lived grant for the built-in TV playlist by sending the
 * device's ethernet MAC, serial number and Android ID to the licensing server.
 * Connectivity failures and 408/429/5xx responses keep an existing grant;
 * other non-2xx responses revoke it.
 */
class TvGrant(private val context: Context) {

    private val state = TvGrantState()
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * Written only by revoke; holds the reason for the latest failure, starting as a generic retry
     * message.
     */
    @Volatile var explanation: String = "Не удалось проверить доступ к встроенному телевидению. Повторите попытку."
        private set
    /** True while the server reports awaiting_pulse or pulse_stale: a wait
     *  state rather than an error. */
    @Volatile
    var awaitingPulse: Boolean = false
        private set

    private val client = OkHttpClient.Builder()
        // Grants must come from the licensing origin itself; redirects are not followed.
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(18, TimeUnit.SECONDS)
        .build()

    /**
     * Passes wall-clock and monotonic seconds to the state; null means there is no usable grant,
     * and acquire and renewIfNeeded both branch on it.
     */
    fun current(): String? =
        state.valid(System.currentTimeMillis() / 1000, SystemClock.elapsedRealtime() / 1000)

    /**
     * Clears only the in-memory grant; the bound and activation_attempted preferences stay as they
     * are.
     */
    fun revoke(reason: String) {
        state.clear()
        explanation = reason
    }

    /** Explicit user retry: allows the one-time activation attempt again. */
    fun retryActivation() {
        // With the marker gone, the next acquire whose check returns activation_required sends
        // activate again.
        prefs.edit().remove(KEY_ACTIVATION_ATTEMPTED).apply()
    }

    fun renewIfNeeded(): Boolean {
        val now = System.currentTimeMillis() / 1000
        val monotonicNow = SystemClock.elapsedRealtime() / 1000
        // When renewal is not due, no request is made and the result is just whether the cached
        // grant is still valid.
        return if (state.renewalDue(now, monotonicNow)) acquire(forceRenewal = true) else current() != null
    }

    /**
     * Synchronized so overlapping callers cannot send parallel check and activate requests or race
     * on the activation marker.
     */
    @Synchronized
    fun acquire(forceRenewal: Boolean = false): Boolean {
        // Captured before any network call so the catch block knows whether a valid grant existed
        // when this attempt began.
        val currentGrant = current()
        if (currentGrant != null && !forceRenewal) return true
        if (currentGrant == null) state.clear()

        // A read that throws yields null; TvDeviceIdentity.macFromSources decides how the two
        // sources combine.
        val sysfsMac = runCatching { File("/sys/class/net/eth0/address").readText().trim() }
            .getOrNull()
        val interfaceMac = runCatching {
            NetworkInterface.getByName("eth0")?.hardwareAddress
        }.getOrNull()
        val mac = TvDeviceIdentity.macFromSources(sysfsMac, interfaceMac)
        val serial = GreenLineDevice.serial(true)
        // Devices that may not request TV access skip the server call entirely.
        if (!GreenLineDevice.mayRequestTv(
                serial,
                Build.MANUFACTURER,
                prefs.getBoolean(KEY_BOUND, false)
            )
        ) {
            awaitingPulse = false
            revoke("Встроенное телевидение доступно только на приставках Lumora.")
            return false
        }
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        if (!TvDeviceIdentity.valid(mac, serial, androidId)) {
            awaitingPulse = false
            revoke("Не удалось прочитать идентификаторы приставки (eth0, серийный номер, Android ID).")
            return false
        }

        // IOException, 408, 429 and 5xx throw TvGrantTemporaryException. Any other non-2xx throws
        // TvGrantDeniedException, including a 302, because redirects are not followed. A 2xx body
        // is parsed as JSON.
        fun request(action: String): JSONObject {
            val body = JSONObject()
                .put("product", "atv_search_pro")
                .put("action", action)
                .put("ethernet_mac", mac)
                .put("serial_number", serial)
                .put("android_id", androidId)
                .toString()
                .toRequestBodyCompat()
            val request = Request.Builder()
                .url("https://tv-licensing.example/api/licensing/tv-grant/")
                .post(body)
                .build()
            return try {
                client.newCall(request).execute().use { resp ->
                    if (TvGrantPolicy.temporaryServerResponse(resp.code)) throw TvGrantTemporaryException()
                    // A 4xx other than 408/429 means the server answered and denied access.
                    if (TvGrantPolicy.serverDenied(resp.code)) throw TvGrantDeniedException()
                    if (!resp.isSuccessful) throw TvGrantDeniedException()
                    // A missing or non-JSON body throws JSONException, which the IOException catch
                    // below does not handle, so acquire's generic catch revokes the grant.
                    JSONObject(resp.body?.string().orEmpty())
                }
            } catch (source: IOException) {
                throw TvGrantTemporaryException()
            }
        }

        try {
            val entitlementWasProven = prefs.getBoolean(KEY_BOUND, false)
            var response = request("check")
            // Only an activation_required status with no recorded attempt leads to an activate
            // request.
            if (TvGrantPolicy.activateAfterCheck(
                    response.optString("status"),
                    prefs.getBoolean(KEY_ACTIVATION_ATTEMPTED, false),
                    entitlementWasProven,
                )
            ) {
                // Persist the one-shot marker before the activation request,
                // not only after a successful response.
                if (!prefs.edit().putBoolean(KEY_ACTIVATION_ATTEMPTED, true).commit()) {
                    // commit writes synchronously. If it fails, this IOException is outside
                    // request's catch, so the generic handler revokes instead of keeping an old
                    // grant.
                    throw IOException("cannot record activation attempt")
                }
                response = request("activate")
                // A pulse_stale reply restores the attempt; any other reply leaves the marker set
                // until a successful grant clears it.
                if (!TvGrantPolicy.activationSpent(response.optString("status"))) {
                    prefs.edit().remove(KEY_ACTIVATION_ATTEMPTED).apply()
                }
            }

            // Taken from the last response, which is the activate reply when one was sent.
            awaitingPulse = TvGrantPolicy.awaitingPulse(response.optString("status"))
            if (response.optString("status") != "active") {
                val reason = when (response.optString("status")) {
                    "pulse_stale" -> "Приставка давно не связывалась с сервером лицензий. Повторим автоматически через несколько минут."
                    "activation_required" -> "Требуется активация приставки. Нажмите «Обновить» для повторной попытки."
                    "awaiting_pulse" -> "Приставка ещё не отметилась на сервере лицензий — обычно это до часа после первого включения. Каналы появятся сами."
                    else -> "Доступ к встроенным каналам не подтверждён. Проверьте лицензию и повторите попытку."
                }
                revoke(reason)
                return false
            }
            // A missing grant or expires_at reaches accept as an empty string or 0; the current()
            // check below rejects anything that accept did not store as valid.
            state.accept(
                response.optString("grant"),
                response.optLong("expires_at"),
                System.currentTimeMillis() / 1000,
                SystemClock.elapsedRealtime() / 1000,
            )
            if (current() == null) {
                revoke("Сервер вернул недействительный или истекший пропуск. Повторите попытку.")
                return false
            }
            // bound is passed to mayRequestTv on later calls; apply writes in the background.
            prefs.edit()
                .putBoolean(KEY_BOUND, true)
                .remove(KEY_ACTIVATION_ATTEMPTED)
                .apply()
            return true
        } catch (denied: TvGrantDeniedException) {
            awaitingPulse = false
            revoke("Сервер отклонил доступ к встроенным каналам. Проверьте лицензию и повторите попытку.")
        } catch (failure: Exception) {
            // Only connectivity and retryable server failures keep an existing
            // grant; any other failure revokes it.
            if (TvGrantPolicy.keepExistingAfterFailure(failure)) {
                // Keeps the old grant only if it was valid at the start and still is. For example,
                // a forced renewal that gets a 503 returns true and leaves the grant in place.
                if (currentGrant != null && current() != null) return true
                revoke("Нет связи с сервером лицензий. Встроенные каналы недоступны; повторите попытку.")
            } else {
                // Reached for JSON parse errors, a failed commit of the activation marker, and any
                // other exception that is not temporary.
                revoke("Не удалось проверить ответ сервера. Встроенные каналы недоступны; повторите попытку.")
            }
        }
        return false
    }

    companion object {
        const val PREFS = "gl_tv_binding"
        const val KEY_BOUND = "bound"
        private const val KEY_ACTIVATION_ATTEMPTED = "activation_attempted"

        /**
         * Whether a binding was ever confirmed; a failed read counts as confirmed.
         */
        fun everConfirmed(context: Context): Boolean = runCatching {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_BOUND, false)
        }.getOrDefault(true)
    }
}
