/*
 * Exercises exporting a finished recording to the Home companion app, end to end under
 * Robolectric. installHome installs Home's package with the same signer as this app and its own
 * uid, a signature-level permission, an exported chooser activity and an exported broker service.
 * That service's binder is a Messenger handled by answer. The test launches
 * HomeRecordingExportActivity and answers each activity it starts for a result: the target chooser
 * with a grant, then the start screen accepting the job. It waits on the main looper for the
 * confirmation text, then checks the bytes Home read, the broker's request codes and the revoked
 * artifact. The Before/After pair swaps the shadow data of libcore's Linux, so descriptor calls
 * use HostLinux only within this class.
 */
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
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.view.ViewGroup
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
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.security.MessageDigest
import java.util.UUID

/** Copy a finished recording to the Home companion app; Home's side is the stand-in below. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostLinux::class])
class HomeRecordingExportTest {
    /**
     * Serves the HLS streams from which finishedRecording makes the recording that is exported.
     */
    private val server = MockWebServer().hls()
    /**
     * Bytes Home read through the source URI on submission. The status reply derives its size and
     * SHA-256 from them, and the test compares them with the recording file.
     */
    private var read = ByteArray(0)
    /**
     * Job id issued on submission and echoed in status replies and the start screen's extras. It
     * stays empty until message 2 arrives.
     */
    private var job = ""
    /**
     * Every message code the broker received, in arrival order.
     */
    private val requests = mutableListOf<Int>()

    // Libcore's one Linux outlives a test class in a reused sandbox and keeps the shadow it was made under
    // (a plain ShadowLinux when an earlier class made it): this test gives it HostLinux and puts the old one back.
    private val linux = libcore.io.Libcore.rawOs
    /**
     * The shadow that was in place before this test, put back in shutdown.
     */
    private var linuxShadow: Any? = null

    /**
     * Saves the current shadow data, then installs a new HostLinux so the export's descriptor
     * calls read host files and stats.
     */
    @Before fun hostLinux() { linuxShadow = Shadow.extract(linux); ReflectionHelpers.setField(linux, "__robo_data__", HostLinux()) }
    /**
     * The saved shadow is restored before the server stops, so later classes in the sandbox find
     * Linux as it was.
     */
    @After fun shutdown() { ReflectionHelpers.setField(linux, "__robo_data__", linuxShadow); server.shutdown() }

    /** Home installed beside this app (same signer, own uid), its broker service bound to [answer]. */
    private fun installHome() {
        // All package state below is set on the shadow package manager that the app's package
        // queries read here.
        val pm = shadowOf(app.packageManager)
        // One signature array is shared by this app and Home, so a signer comparison between them
        // matches.
        val signer = arrayOf(Signature("0a0b"))
        // Builds a SigningInfo through the shadow and sets the shared signatures on it. It is
        // called anew for each package.
        fun signing() = Shadow.newInstanceOf(SigningInfo::class.java).also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(signer) }
        // This app's own package info gets the same signer in both the signatures field and
        // signingInfo.
        pm.getInternalMutablePackageInfo(app.packageName).apply { signatures = signer; signingInfo = signing() }
        // Maps the test process's uid to this app, so uid-to-package lookups identify the app's
        // own calls.
        pm.setPackagesForUid(Process.myUid(), app.packageName)
        // Home's ApplicationInfo carries the separate uid the broker later answers as.
        val application = ApplicationInfo().apply { packageName = Home; uid = HOME_UID }
        pm.installPackage(PackageInfo().apply {
            packageName = Home; signatures = signer; signingInfo = signing(); applicationInfo = application
            // The chooser activity and the broker service are both exported but guarded by
            // Permission, declared below with signature protection.
            activities = arrayOf(ActivityInfo().apply { packageName = Home; name = ActivityName; applicationInfo = application; exported = true; permission = Permission })
            services = arrayOf(ServiceInfo().apply { packageName = Home; name = ServiceName; applicationInfo = application; exported = true; permission = Permission })
        })
        // Maps Home's uid back to its package.
        pm.setPackagesForUid(HOME_UID, Home)
        // Declares the guarding permission with signature protection, which the shared signer
        // satisfies.
        pm.addPermissionInfo(PermissionInfo().apply { name = Permission; packageName = Home; protectionLevel = PermissionInfo.PROTECTION_SIGNATURE })
        // Broker messages are handled on the main looper, so they are processed only while waitFor
        // idles it.
        val broker = Messenger(Handler(Looper.getMainLooper()) { answer(it); true })
        val service = ComponentName(Home, ServiceName)
        // Binding an intent for Home's service component yields this Messenger's binder,
        // connecting the app's client straight to answer.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent().setComponent(service), service, broker.binder)
    }

    /** Home's broker: capabilities (1); a submission (2), whose artifact it reads through the grant; the job's status (3). */
    private fun answer(message: Message) {
        // Recorded before replying, so every code, including 5, appears in the order asserted at
        // the end.
        requests += message.what
        // The request bundle becomes a map, and its requestId is echoed in the reply.
        val fields = message.data.toValues()
        val reply = mutableMapOf<String, Any?>("apiVersion" to 1, "requestId" to fields["requestId"], "ok" to true, "error" to "")
        // While the reply is built, including the read in case 2, binder calls are attributed to
        // Home's uid.
        ShadowBinder.setCallingUid(HOME_UID)
        when (message.what) {
            // Capabilities reply, with three flags set to true.
            1 -> reply += mapOf("yandexWritable" to true, "finalizedArtifactOnly" to true, "verifiedReadbackRequired" to true)
            2 -> {
                // Reads the whole artifact through the sourceUri the client sent in the
                // submission.
                read = app.contentResolver.openInputStream(Uri.parse(fields["sourceUri"] as String))!!.use { it.readBytes() }
                // A fresh random job id for each submission.
                job = UUID.randomUUID().toString()
                // QUEUED with requiresUserStart. The test next expects Home's start screen for
                // this job.
                reply += mapOf("jobId" to job, "state" to "QUEUED", "requiresUserStart" to true)
            }
            // Success, with the size and lowercase hex SHA-256 of the bytes actually read. For
            // example, a byte 0x0a is formatted as 0a.
            3 -> reply += mapOf("jobId" to job, "state" to "SUCCEEDED", "verified" to true, "verifiedSize" to read.size.toLong(),
                "verifiedSha256" to MessageDigest.getInstance("SHA-256").digest(read).joinToString("") { "%02x".format(it) }, "receipt" to "disk:/r.ts")
        }
        // Replies with the same what and the built fields through the client's replyTo. Any other
        // code, such as 5, gets only the base fields.
        message.replyTo.send(Message.obtain().apply { what = message.what; data = reply.toBundle() })
        // Restores this process's uid so later binder calls count as the app's own again.
        ShadowBinder.setCallingUid(Process.myUid())
    }

    @Test
    fun recordingIsCopiedToHome() = runBlocking {
        // The recording is made before Home is installed, and finishedRecording waits until the
        // recorder reports Finished.
        val done = server.finishedRecording()
        installHome()
        val intent = Intent(app, HomeRecordingExportActivity::class.java).putExtra("recordingId", done.id)
        val activity = Robolectric.buildActivity(HomeRecordingExportActivity::class.java, intent).setup().get()
        // The status text is the first child of the first child of the activity's content view. It
        // is used both for waiting and as the timeout message.
        val message = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as TextView
        val screens = shadowOf(activity)
        // Waits until the activity has started another activity for a result, then consumes it and
        // returns its intent. Each call takes the next one in order.
        fun nextScreen(): Intent {
            waitFor(state = { message.text }) { screens.peekNextStartedActivityForResult() != null }
            return screens.nextStartedActivityForResult.intent
        }

        // Home's chooser answers with a grant; its start screen accepts the queued job; the status is Home's verified copy.
        val choose = nextScreen()
        // The first screen must be the finalized-target chooser, addressed to Home's activity.
        assertEquals("com.talvetor.storage.CHOOSE_FINALIZED_TARGET" to ComponentName(Home, ActivityName), choose.action to choose.component)
        // The result echoes the request's nonce and grants access for one hour (3 600 000 ms) with
        // a limit of 1 GiB (1 shl 30 bytes).
        screens.receiveResult(choose, Activity.RESULT_OK, Intent().putExtras(mapOf(
            "apiVersion" to 1, "nonce" to choose.getStringExtra("nonce"), "grantToken" to "ab".repeat(32), "backend" to "YANDEX",
            "label" to "Диск", "expiresAtMillis" to System.currentTimeMillis() + 3_600_000, "sourceGeneration" to 0L, "maxBytes" to (1L shl 30),
        ).toBundle()))
        val start = nextScreen()
        // The start screen must carry the job id the broker issued on submission.
        assertEquals("com.talvetor.storage.START_FINALIZED_UPLOAD" to job, start.action to start.getStringExtra("jobId"))
        screens.receiveResult(start, Activity.RESULT_OK, Intent().putExtras(mapOf(
            "apiVersion" to 1, "nonce" to start.getStringExtra("nonce"), "jobId" to job, "accepted" to true,
        ).toBundle()))
        // Broker replies are delivered only as the main looper is idled, so this wait also drives
        // them.
        waitFor(state = { message.text }) { message.text == "Копия подтверждена. Оригинал сохранён" }

        assertArrayEquals(File(done.filePath).readBytes(), read)
        // Capabilities, submission and status, then a code 5 request.
        assertEquals(listOf(1, 2, 3, 5), requests)
        // Once confirmed, the artifact Home read is revoked.
        assertTrue(runCatching { app.container.recordings.artifacts.requireReadable(activity.artifact!!.uri, "r") }.isFailure)
    }

    private companion object {
        /**
         * A uid distinct from this process's, so Home's calls can be told apart from the app's
         * own.
         */
        const val HOME_UID = 10_077
    }
}
