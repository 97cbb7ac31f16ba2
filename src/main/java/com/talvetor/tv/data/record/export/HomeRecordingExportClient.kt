/*
 * Sends one request to a service in the Home package over a bound Messenger and returns its
 * checked reply map. trust() checks uids, single signers, package isolation, the broker
 * permission, Home's two entry components and this app's own provider, and it returns an Owner.
 * request() compares a fresh trust() result with the caller's Owner four times: before binding,
 * after binding, for each reply, and after the reply arrives. Fields go out as a Bundle made by
 * toBundle(), and the reply Bundle is read back through toValues(). Callers therefore get the
 * Owner from trust() first and pass it to each request().
 */
package com.talvetor.tv.data.record.export

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import java.security.MessageDigest
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

/**
 * Copies every key with its raw value from Bundle.get, so a key stored with a null value maps to
 * null.
 */
fun Bundle.toValues(): Map<String, Any?> = keySet().associateWith { get(it) }

/**
 * Only String, Long, Int and Boolean values are accepted. A null or any other type makes error()
 * throw IllegalStateException("INVALID_FIELD"), so request maps must already be limited to these
 * types.
 */
fun Map<String, Any?>.toBundle(): Bundle = Bundle().apply {
    forEach { (key, value) ->
        when (value) {
            is String -> putString(key, value)
            is Long -> putLong(key, value)
            is Int -> putInt(key, value)
            is Boolean -> putBoolean(key, value)
            else -> error("INVALID_FIELD")
        }
    }
}

class HomeRecordingExportClient(private val context: Context) {
    companion object {
        const val Home = "com.atv.greeenlinehome"
        const val Tv = "com.talvetor.tv"
        const val Permission = "com.talvetor.permission.STORAGE_BROKER"
        const val ServiceName = "com.atv.greeenlinehome.files.broker.StorageBrokerService"
        const val ActivityName = "com.atv.greeenlinehome.files.broker.StorageBrokerActivity"
        const val Start = "com.talvetor.storage.START_FINALIZED_UPLOAD"
        const val Choose = "com.talvetor.storage.CHOOSE_FINALIZED_TARGET"
        /**
         * requestId is fresh for each common() call, and the reply handler in request() requires
         * Home to echo exactly this value.
         */
        fun common() = mapOf(
            "apiVersion" to 1,
            "requestId" to RecordingArtifactStore.randomHex(16)
        )
    }
    // Identity of the trusted Home package; compared before and after each IPC step.
    data class Owner(val uid: Int, val signer: String, val epoch: String)
    /**
     * Fails by throwing rather than returning false. Each failed check() raises
     * IllegalStateException, and the PackageManager lookups throw NameNotFoundException when a
     * package, permission or component is absent.
     */
    fun trust(): Owner {
        val pm = context.packageManager
        @Suppress("DEPRECATION")
        val tvInfo = if (Build.VERSION.SDK_INT >= 28) pm.getPackageInfo(Tv, PackageManager.GET_SIGNING_CERTIFICATES) else pm.getPackageInfo(Tv, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        val homeInfo = if (Build.VERSION.SDK_INT >= 28) pm.getPackageInfo(Home, PackageManager.GET_SIGNING_CERTIFICATES) else pm.getPackageInfo(Home, PackageManager.GET_SIGNATURES)
        val permission = pm.getPermissionInfo(Permission, 0)
        /**
         * singleOrNull requires exactly one certificate, so zero or several signers fail with
         * SIGNER_REJECTED. The result is the lowercase hex SHA-256 of that certificate, always 64
         * characters.
         */
        fun signer(p: PackageInfo): String {
            val certificates = if (Build.VERSION.SDK_INT >= 28) p.signingInfo?.apkContentsSigners else @Suppress("DEPRECATION") p.signatures
            val certificate = certificates?.singleOrNull() ?: throw IllegalStateException("SIGNER_REJECTED")
            return MessageDigest.getInstance("SHA-256").digest(certificate.toByteArray()).joinToString("") {
                "%02x".format(it.toInt() and 0xff)
            }
        }
        /**
         * A package counts only if it has no sharedUserId and its uid maps to this one package
         * name. For example, a uid shared by two packages yields a two-element set and fails.
         */
        fun isolated(info: PackageInfo, name: String): Boolean {
            @Suppress("DEPRECATION") val shared = info.sharedUserId
            return info.packageName == name && shared == null && pm.getPackagesForUid(info.applicationInfo!!.uid)?.toSet() == setOf(name)
        }
        /**
         * The permission must be declared by Home with protectionLevel equal to
         * PROTECTION_SIGNATURE. Because the whole field is compared, any extra flag bits make the
         * comparison false.
         */
        check(RecordingExportState.trusted(
            tvInfo.applicationInfo!!.uid, homeInfo.applicationInfo!!.uid,
            isolated(tvInfo, Tv), isolated(homeInfo, Home),
            signer(tvInfo), signer(homeInfo),
            permission.packageName == Home && permission.protectionLevel == PermissionInfo.PROTECTION_SIGNATURE
        ))
        /**
         * The calling process must run under the Tv package's uid.
         */
        check(tvInfo.applicationInfo!!.uid == android.os.Process.myUid())
        val activity = pm.getActivityInfo(ComponentName(Home, ActivityName), 0)
        val service = pm.getServiceInfo(ComponentName(Home, ServiceName), 0)
        /**
         * Both Home entry points must belong to Home's uid, be enabled and exported, and require
         * the broker permission.
         */
        check(activity.packageName == Home && activity.applicationInfo.uid == homeInfo.applicationInfo!!.uid && activity.enabled && activity.exported && activity.permission == Permission)
        check(service.packageName == Home && service.applicationInfo.uid == homeInfo.applicationInfo!!.uid && service.enabled && service.exported && service.permission == Permission)
        /**
         * This app's provider must belong to its own uid, be unexported and allow URI grants. A
         * null resolve result becomes PROVIDER_MISSING.
         */
        val provider = pm.resolveContentProvider("com.talvetor.tv.recording-artifacts", 0)
            ?: throw IllegalStateException("PROVIDER_MISSING")
        check(provider.packageName == Tv && provider.applicationInfo.uid == android.os.Process.myUid() && !provider.exported && provider.grantUriPermissions)
        /**
         * The epoch has the shape uid:lastUpdateTime:versionCode, so any update or reinstall of
         * Home changes the Owner and makes later trust() == expected checks fail.
         */
        return Owner(
            homeInfo.applicationInfo!!.uid,
            signer(homeInfo),
            "${homeInfo.applicationInfo!!.uid}:${homeInfo.lastUpdateTime}:" +
                if (Build.VERSION.SDK_INT >= 28) homeInfo.longVersionCode else @Suppress("DEPRECATION") homeInfo.versionCode.toLong()
        )
    }

    suspend fun request(
        what: Int,
        fields: Map<String, Any?>,
        expected: Owner,
        diagnostic: (String, String) -> Unit = { _, _ -> }
    ): Map<String, Any?> {
        check(trust() == expected)
        // Binding, sending and the reply must all finish within 10 seconds, or withTimeout throws
        // TimeoutCancellationException. The finally block still unbinds.
        return withTimeout(10_000L) {
            val bound = CompletableDeferred<Messenger>()
            val reply = CompletableDeferred<Map<String, Any?>>()
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                    // A connection reported for any other component fails the bind with
                    // SecurityException.
                    if (name != ComponentName(Home, ServiceName)) {
                        bound.completeExceptionally(SecurityException())
                        return
                    }
                    bound.complete(Messenger(binder))
                }
                override fun onServiceDisconnected(name: ComponentName) {
                    // A disconnect fails the reply, so reply.await() throws at once instead of
                    // waiting out the timeout.
                    reply.completeExceptionally(IllegalStateException("HOME_DISCONNECTED"))
                }

                override fun onNullBinding(name: ComponentName) {
                    bound.completeExceptionally(IllegalStateException("HOME_UNAVAILABLE"))
                }
            }
            // connected makes the finally block call unbindService only when bindService returned
            // true.
            var connected = false
            try {
                connected = context.bindService(
                    Intent().setComponent(ComponentName(Home, ServiceName)),
                    connection,
                    Context.BIND_AUTO_CREATE
                )
                check(connected)
                val messenger = bound.await()
                check(trust() == expected)
                // Replies are handled on the main looper, and trust() runs there again for each
                // incoming message.
                val responseLooper = Looper.getMainLooper()
                val handler = object : Handler(responseLooper) {
                    override fun handleMessage(message: Message) {
                        try {
                            diagnostic("SUBMIT_RECEIVE", "received=true")
                            // The reply must come from Home's uid recorded in the Owner and must
                            // echo the request's what code.
                            val uidMatches = message.sendingUid == expected.uid
                            val whatMatches = message.what == what
                            val trustMatches = trust() == expected
                            diagnostic(
                                "SUBMIT_TRUST",
                                "uidMatches=$uidMatches whatMatches=$whatMatches " +
                                    "trustMatches=$trustMatches"
                            )
                            check(uidMatches && whatMatches && trustMatches)
                            val values = message.data.toValues()
                            val errorValue = values["error"]
                            // This classification feeds only the diagnostic: an empty string
                            // becomes NONE, a listed code keeps its name, another string becomes
                            // UNRECOGNIZED, and a non-string becomes WRONG_TYPE. The acceptance
                            // checks below test the raw values.
                            val error = ((errorValue as? String)?.let {
                                if (it.isEmpty()) "NONE" else it.takeIf {
                                    it in setOf(
                                        "INVALID_REQUEST", "UNSUPPORTED_VERSION",
                                        "UNTRUSTED_CALLER", "SOURCE_READ_DENIED",
                                        "TARGET_UNAVAILABLE", "IDEMPOTENCY_CONFLICT",
                                        "QUEUE_FULL", "LIMIT_EXCEEDED",
                                        "SOURCE_REVISION_CHANGED", "GRANT_EXPIRED",
                                        "GRANT_REVOKED"
                                    )
                                } ?: "UNRECOGNIZED"
                            }) ?: "WRONG_TYPE"
                            val keys = listOf(
                                "apiVersion",
                                "requestId",
                                "ok",
                                "error",
                                "jobId",
                                "state",
                                "requiresUserStart"
                            )
                            val versionMatches = values["apiVersion"] == 1
                            val requestMatches = values["requestId"] ==
                                fields["requestId"]
                            val okType = values["ok"] is Boolean
                            val errorIsString = values["error"] is String
                            val okTrue = values["ok"] == true
                            val rejectKeys = setOf(
                                "apiVersion",
                                "requestId",
                                "ok",
                                "error"
                            )
                            val successKeys = rejectKeys + setOf(
                                "jobId",
                                "state",
                                "requiresUserStart"
                            )
                            // Both exact-key results are only logged. The size and type limit
                            // further down is the check that applies.
                            val rejectKeysExact = values.keys == rejectKeys
                            val successKeysExact = values.keys == successKeys
                            val typeList = keys.joinToString(",") {
                                "$it:${values[it]?.javaClass?.simpleName ?: "null"}"
                            }
                            diagnostic(
                                "SUBMIT_OK",
                                "versionMatches=$versionMatches " +
                                    "requestMatches=$requestMatches " +
                                    "okType=$okType errorType=$errorIsString " +
                                    "okTrue=$okTrue errorEnum=$error " +
                                    "rejectKeysExact=$rejectKeysExact " +
                                    "successKeysExact=$successKeysExact " +
                                    "types=$typeList"
                            )
                            // apiVersion must equal the Int 1. A Long 1L fails, because equals
                            // between Long and Integer is false.
                            check(
                                values["apiVersion"] == 1 &&
                                    values["requestId"] ==
                                    fields["requestId"]
                            )
                            check(values["ok"] is Boolean &&
                                values["error"] is String)
                            // Success needs ok == true and error exactly empty. For example,
                            // ok=false with error "QUEUE_FULL" throws HOME_REQUEST_REJECTED, which
                            // the catch turns into a failed reply.
                            if (values["ok"] != true ||
                                values["error"] != ""
                            ) {
                                throw IllegalStateException("HOME_REQUEST_REJECTED")
                            }
                            // The reply may hold at most 24 entries, each null, Boolean, Int, Long
                            // or a String of up to 2048 characters. A nested Bundle or a
                            // 3000-character string fails.
                            check(values.size <= 24 && values.values.all {
                                it == null || it is Boolean || it is Int || it is Long ||
                                    it is String && it.length <= 2048
                            })
                            reply.complete(values)
                        } catch (e: Throwable) {
                            // Catching Throwable makes every handler failure complete reply, so
                            // await() throws instead of hanging until the timeout.
                            reply.completeExceptionally(e)
                        }
                    }
                }
                val replyMessenger = Messenger(handler)
                val sendKeys = listOf(
                    "apiVersion", "requestId", "grantToken", "requestKey", "sourceUri",
                    "displayName", "mime", "size", "sha256"
                )
                // exactKeys is only logged. toBundle() below is the step that rejects unsupported
                // value types, and it does so before anything is sent.
                val exactKeys = fields.keys == setOf(
                    "apiVersion",
                    "requestId",
                    "grantToken", "requestKey", "sourceUri", "displayName",
                    "mime",
                    "size",
                    "sha256"
                )
                diagnostic(
                    "SUBMIT_SEND",
                    "keysExact=$exactKeys types=${sendKeys.joinToString(",") {
                        "$it:${fields[it]?.javaClass?.simpleName ?: "null"}"
                    }}"
                )
                val outgoing = Message.obtain()
                outgoing.what = what
                outgoing.data = fields.toBundle()
                // Home answers through replyTo, which is how the handler above receives the reply.
                outgoing.replyTo = replyMessenger
                messenger.send(outgoing)
                // One more trust() check after the reply means a Home change during the exchange
                // discards the result.
                reply.await().also { check(trust() == expected) }
            } finally {
                if (connected) context.unbindService(connection)
            }
        }
    }
}
