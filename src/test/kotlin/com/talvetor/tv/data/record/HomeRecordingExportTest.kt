package com.talvetor.tv.data.record

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PermissionInfo
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.widget.LinearLayout
import android.widget.TextView
import com.talvetor.tv.data.app
import com.talvetor.tv.data.record.export.HomeRecordingExportActivity
import com.talvetor.tv.data.record.export.HomeRecordingExportClient.Companion.ActivityName
import com.talvetor.tv.data.record.export.HomeRecordingExportClient.Companion.Home
import com.talvetor.tv.data.record.export.HomeRecordingExportClient.Companion.Permission
import com.talvetor.tv.data.record.export.HomeRecordingExportClient.Companion.ServiceName
import com.talvetor.tv.data.record.export.toBundle
import com.talvetor.tv.data.record.export.toValues
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import java.security.MessageDigest
import java.util.UUID

/** Job 24: copy a finished recording to the Home companion app, whose side is the stand-in below. */
@RunWith(RobolectricTestRunner::class)
class HomeRecordingExportTest {
    private val server = MockWebServer().hls()

    @After fun shutdown() = server.shutdown()

    /**
     * Home's side, as far as the copy needs it: installed with this app's signer, its broker service answers each
     * request; on the submission it reads the artifact through the read grant, and the status reports what it read.
     */
    private inner class HomeStandIn {
        var read = ByteArray(0)
        var job = ""
        val requests = mutableListOf<Int>()

        init {
            val pm = shadowOf(app.packageManager)
            val signer = arrayOf(Signature("0a0b"))
            pm.getInternalMutablePackageInfo(app.packageName).signatures = signer
            pm.setPackagesForUid(Process.myUid(), app.packageName)
            val application = ApplicationInfo().apply { packageName = Home; uid = HOME_UID }
            pm.installPackage(PackageInfo().apply {
                packageName = Home; signatures = signer; applicationInfo = application
                activities = arrayOf(ActivityInfo().apply { packageName = Home; name = ActivityName; applicationInfo = application; exported = true; permission = Permission })
                services = arrayOf(ServiceInfo().apply { packageName = Home; name = ServiceName; applicationInfo = application; exported = true; permission = Permission })
            })
            pm.setPackagesForUid(HOME_UID, Home)
            pm.addPermissionInfo(PermissionInfo().apply { name = Permission; packageName = Home; protectionLevel = PermissionInfo.PROTECTION_SIGNATURE })
            val broker = Messenger(Handler(Looper.getMainLooper()) { message -> answer(message); true })
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent().setComponent(ComponentName(Home, ServiceName)), ComponentName(Home, ServiceName), broker.binder,
            )
        }

        private fun answer(message: Message) {
            requests += message.what
            val fields = message.data.toValues()
            val reply = mutableMapOf<String, Any?>("apiVersion" to 1, "requestId" to fields["requestId"], "ok" to true, "error" to "")
            ShadowBinder.setCallingUid(HOME_UID)
            try {
                when (message.what) {
                    1 -> reply += mapOf("yandexWritable" to true, "finalizedArtifactOnly" to true, "verifiedReadbackRequired" to true)
                    2 -> {
                        read = app.contentResolver.openInputStream(Uri.parse(fields["sourceUri"] as String))!!.use { it.readBytes() }
                        job = UUID.randomUUID().toString()
                        reply += mapOf("jobId" to job, "state" to "QUEUED", "requiresUserStart" to true)
                    }
                    3 -> reply += mapOf(
                        "jobId" to job, "state" to "SUCCEEDED", "verified" to true, "verifiedSize" to read.size.toLong(),
                        "verifiedSha256" to sha256(read), "receipt" to "disk:/GreenLine/recording.ts",
                    )
                }
                message.replyTo.send(Message.obtain().apply { what = message.what; data = reply.toBundle() })
            } finally {
                ShadowBinder.setCallingUid(Process.myUid())
            }
        }
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    @Test
    fun recordingIsCopiedToHome() = runBlocking {
        freeSpace(1024)
        val recordings = app.container.recordings
        recordings.start(server.userChannel("/done/index.m3u8"))
        waitFor { recordings.state.value is RecorderState.Finished }
        val done = recordings.library.value.single()
        println("DBG allowed0=" + app.container.parentalAllowed(recordings.playableChannel(done)) + " path=" + done.filePath + " ext=" + app.getExternalFilesDirs(null).toList() + " files=" + app.filesDir + " still=" + recordings.exportStillAllowed(done.id) + " state=" + recordings.state.value)
        val home = HomeStandIn()
        println("DBG allowed1=" + app.container.parentalAllowed(recordings.playableChannel(done)) + " still=" + recordings.exportStillAllowed(done.id))

        val controller = Robolectric.buildActivity(
            HomeRecordingExportActivity::class.java,
            Intent(app, HomeRecordingExportActivity::class.java).putExtra("recordingId", done.id),
        ).setup()
        val activity = controller.get()
        val message = ((activity.findViewById<android.view.View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as LinearLayout).getChildAt(0) as TextView
        val started = shadowOf(activity)

        // Home's target chooser answers with a grant for this export.
        waitFor(state = { message.text }) { started.peekNextStartedActivityForResult() != null }
        val choose = started.nextStartedActivityForResult.intent
        assertEquals("com.talvetor.storage.CHOOSE_FINALIZED_TARGET" to ComponentName(Home, ActivityName), choose.action to choose.component)
        started.receiveResult(choose, Activity.RESULT_OK, Intent().putExtras(mapOf(
            "apiVersion" to 1, "nonce" to choose.getStringExtra("nonce"), "grantToken" to "ab".repeat(32), "backend" to "YANDEX",
            "label" to "Яндекс Диск", "expiresAtMillis" to System.currentTimeMillis() + 3_600_000, "sourceGeneration" to 0L,
            "maxBytes" to (1L shl 30),
        ).toBundle()))

        // The submission is queued; Home's start screen accepts the job, and the status shows Home's verified copy.
        waitFor(state = { message.text }) { started.peekNextStartedActivityForResult() != null }
        val start = started.nextStartedActivityForResult.intent
        assertEquals("com.talvetor.storage.START_FINALIZED_UPLOAD" to home.job, start.action to start.getStringExtra("jobId"))
        started.receiveResult(start, Activity.RESULT_OK, Intent().putExtras(mapOf(
            "apiVersion" to 1, "nonce" to start.getStringExtra("nonce"), "jobId" to home.job, "accepted" to true,
        ).toBundle()))
        waitFor(state = { message.text }) { message.text == "Копия подтверждена. Оригинал сохранён" }

        assertArrayEquals(java.io.File(done.filePath).readBytes(), home.read)
        assertEquals(listOf(1, 2, 3, 5), home.requests)
        // The artifact Home read is revoked once the copy is confirmed.
        assertTrue(runCatching { recordings.artifacts.requireReadable(activity.artifact!!.uri, "r") }.isFailure)
    }

    private companion object {
        const val HOME_UID = 10_077
    }
}
