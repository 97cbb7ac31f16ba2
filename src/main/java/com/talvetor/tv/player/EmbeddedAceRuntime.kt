/*
 * Runs a bundled Python Ace Stream engine as a child process and tracks whether its local HTTP
 * port may be handed out. requestStart and requestStop only record intent in desired and forward
 * to EmbeddedAceService. start and stop do the real work on the IO dispatcher under one mutex.
 * start unpacks the bundle, opens an AceRpcServer, kills leftover engines and launches the
 * interpreter on free loopback ports, then publishes process, server and port before setting phase
 * to Running. stopLocked undoes this, and port is nonzero only while phase is Running and desired
 * is Playing.
 */
package com.talvetor.tv.player

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Embedded Ace Stream execution runtime for starting and tracking the native Python v3 engine. */
object EmbeddedAceRuntime {

    private const val TAG = "GreenLineAce"
    private const val BUNDLE_ASSET = "ace/acebundle.zip"
    private const val BOOTSTRAP_ASSET = "ace/aceserve.py"
    private const val ENGINE_DIR = "aceengine"
    /**
     * Written into REVISION_MARKER after a complete extraction; extractBundle reuses the unpacked
     * engine only when the marker text equals this value.
     */
    private const val BUNDLE_REVISION = "3.2.14-b37a98f"
    private const val REVISION_MARKER = ".greenline-bundle-revision"
    /**
     * Number of most recent engine output lines kept by watchOutput for the failure log.
     */
    private const val TAIL_LINES = 40
    /**
     * Connect and read timeout, in milliseconds, for the shutdown request sent by requestShutdown.
     */
    private const val SHUTDOWN_TIMEOUT_MS = 1000

    // Желаемое состояние движка. requestStop публикует Stopped раньше любого
    // teardown, а порт отдаётся только при Playing, поэтому останавливаемый
    // движок не отдаёт адрес, даже если ещё слушает порт.
    private enum class Desired { Playing, Stopped }

    // Фаза владения процессом: Stopping — идёт завершение движка и закрытие
    // RPC-сервера, Idle — можно снова запускать.
    private enum class Phase { Idle, Starting, Running, Stopping }

    /**
     * Both begin as stopped and idle; desired is changed by requestStart and requestStop without
     * the mutex, while phase changes only inside start and stopLocked.
     */
    private val desired = AtomicReference(Desired.Stopped)
    private val phase = AtomicReference(Phase.Idle)

    // Сериализует запуск и останов процесса движка; порт без него читается
    // только через usable().
    private val gate = Mutex()
    /**
     * Process being torn down by stopLocked; watchOutput compares against it so an expected exit
     * is logged at info level instead of dumping output as a failure.
     */
    @Volatile
    private var stoppingProcess: Process? = null

    // Пишутся только под gate: enginePort выставляется до публикации Running
    // и сбрасывается в stopLocked.
    @Volatile
    internal var rpc: AceRpcServer? = null
        private set

    @Volatile
    internal var process: Process? = null

    @Volatile
    internal var enginePort: Int = 0

    /**
     * Also requires the process to be alive, so an engine that exited by itself reads as not
     * running even while phase stays Running.
     */
    val isRunning: Boolean get() = usable() && process.isAliveCompat() && enginePort != 0

    /**
     * Only records intent and asks the service to start; the engine itself is launched only when
     * start runs.
     */
    fun requestStart(context: Context) {
        desired.set(Desired.Playing)
        EmbeddedAceService.start(context)
    }

    fun requestStop(context: Context) {
        desired.set(Desired.Stopped)
        EmbeddedAceService.stop(context)
    }

    // Порт отдаётся только работающему движку, который всё ещё желателен.
    private fun usable(): Boolean = phase.get() == Phase.Running && desired.get() == Desired.Playing

    val port: Int get() = if (usable()) enginePort else 0

    // Запускает движок, если он желателен и ещё не работает.
    suspend fun start(context: Context): Unit = withContext(Dispatchers.IO) {
        gate.withLock {
            // Намерение могло смениться, пока запуск ждал mutex.
            if (desired.get() != Desired.Playing || isRunning) return@withContext
            // A leftover process, for example one that died and so made isRunning false, is torn
            // down first so the fields and RPC server are reset before a new launch.
            if (process != null) stopLocked()
            phase.set(Phase.Starting)

            val app = context.applicationContext
            val engine = extractBundle(app)
            // The RPC server starts before the engine because its port is passed to the engine as
            // AP_PORT.
            val server = AceRpcServer(app).also { it.start() }
            try {
                // Three separate ports for the engine's HTTP, API and i2i listeners; only the HTTP
                // port is later published as enginePort.
                val httpPort = freePort()
                val apiPort = freePort()
                val i2iPort = freePort()

                val pythonHome = File(engine, "python")
                val sources = File(engine, "lib")
                val units = File(engine, "eggs-unpacked")
                val archives = File(engine, "eggs")
                val tmp = File(engine, "tmp").apply { mkdirs() }
                val nativeLibs = app.applicationInfo.nativeLibraryDir
                val interpreter = File(nativeLibs, "libpython38.so")
                // Throws IllegalStateException if the interpreter library is missing; the catch
                // block below then closes the RPC server and resets phase.
                check(interpreter.isFile) { "Встроенный Python launcher отсутствует" }

                // A hard-killed app can leave an engine from a previous run alive;
                // clear such processes before starting a new one.
                killStaleEngines(interpreter.path)

                // Загрузчик передаётся интерпретатору через -c.
                val bootstrap = app.assets.open(BOOTSTRAP_ASSET)
                    .bufferedReader().use { it.readText() }
                val pythonPath = listOf(
                    engine.path,
                    pythonHome.path,
                    File(pythonHome, "lib/modules").path,
                    File(pythonHome, "lib/stdlib").path,
                    File(pythonHome, "lib/stdlib.zip").path,
                    sources.path,
                    units.path,
                    archives.path,
                ).joinToString(":")
                val libraryPath = listOf(nativeLibs, units.path, archives.path, File(pythonHome, "lib").path)
                    .joinToString(":")

                // Engine stderr is merged into stdout so watchOutput reads a single stream; the
                // working directory is the extracted engine root.
                val process = ProcessBuilder(interpreter.path, "-c", bootstrap,
                    "--access-token", "greenlinetv", "--log-level", "error", "--log-debug", "0",
                    "--http-port", httpPort.toString(),
                    "--api-port", apiPort.toString(),
                    "--i2i-port", i2iPort.toString())
                    .directory(engine)
                    .apply {
                        environment().apply {
                            put("PYTHONHOME", pythonHome.path)
                            put("PYTHONPATH", pythonPath)
                            put("ACESTREAM_HOME", app.filesDir.path)
                            put("AP_HOST", "127.0.0.1")
                            put("AP_PORT", server.port.toString())
                            put("LD_LIBRARY_PATH", libraryPath)
                            put("TEMP", tmp.path)
                        }
                    }
                    .redirectErrorStream(true)
                    .start()
                // Публикуем процесс, RPC-сервер и порт под gate до перехода в Running.
                this@EmbeddedAceRuntime.process = process
                rpc = server
                enginePort = httpPort
                // Running is set only after process, rpc and enginePort are assigned, so a reader
                // that sees Running also sees the new port.
                phase.set(Phase.Running)
                watchOutput(process)
                // Останов мог быть запрошен во время запуска — тогда сразу
                // убираем движок.
                if (desired.get() != Desired.Playing) stopLocked()
            } catch (error: Throwable) {
                // Any failure after the RPC server opened closes it, clears the port and returns
                // to Idle before rethrowing.
                server.close()
                enginePort = 0
                phase.set(Phase.Idle)
                throw error
            }
        }
    }

    private fun killStaleEngines(executablePath: String) {
        // Scans numeric /proc entries, skips this app's own pid and kills each process whose
        // command line begins with the interpreter path; unreadable entries are skipped.
        File("/proc").listFiles { file -> file.isDirectory }?.forEach { proc ->
            val pid = proc.name.toIntOrNull() ?: return@forEach
            if (pid == android.os.Process.myPid()) return@forEach
            val cmdline = runCatching { File(proc, "cmdline").readText() }.getOrNull() ?: return@forEach
            if (!cmdline.startsWith(executablePath)) return@forEach
            Log.w(TAG, "убираю движок от прошлого запуска: $pid")
            runCatching { android.os.Process.killProcess(pid) }
        }
    }

    /**
     * Binds port 0 on loopback so the system picks a free port, then closes the socket and returns
     * only the number.
     */
    private fun freePort(): Int = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    // Хранит последние строки вывода движка и пишет их в лог, если движок
    // завершился сам.
    private fun watchOutput(process: Process) {
        Thread({
            // Bounded tail: when full, the oldest line is dropped before appending, so at most
            // TAIL_LINES lines are kept.
            val log = ArrayDeque<String>(TAIL_LINES)
            runCatching {
                process.inputStream.bufferedReader().useLines { lines ->
                    lines.forEach { line -> if (log.size == TAIL_LINES) log.removeFirst(); log.addLast(line) }
                }
            }
            // Reached once the output stream ends; a failed waitFor is reported as exit code -1.
            val code = runCatching { process.waitFor() }.getOrElse { -1 }
            // Процесс, остановленный через stopLocked, не считается сбоем.
            val controlledShutdown = process == stoppingProcess
            if (controlledShutdown) {
                Log.i(TAG, "движок остановлен, код $code")
                return@Thread
            }
            Log.w(TAG, "движок завершился, код $code")
            log.forEach { Log.w(TAG, it) }
        }, "greenline-ace-output").apply { isDaemon = true; start() }
    }

    suspend fun stop(): Unit = withContext(Dispatchers.IO) {
        gate.withLock { if (!isRunning) stopLocked() }
    }

    /**
     * Caller must hold gate. Phase moves to Stopping first so usable() turns false before any
     * field is cleared.
     */
    private fun stopLocked() {
        phase.set(Phase.Stopping)
        // Process and port are captured and the fields cleared before waiting, so the shutdown
        // request still uses the old port while port and isRunning already report nothing.
        val current = process
        stoppingProcess = current
        val port = enginePort
        process = null
        enginePort = 0
        if (current.isAliveCompat()) {
            runCatching { requestShutdown(port) }
            // After an HTTP shutdown request whose errors are ignored, sleeps one second per check
            // while the process stays alive, at most five times, then destroys it and on API 26
            // and later forces it.
            repeat(5) {
                if (!current.isAliveCompat()) return@repeat
                Thread.sleep(1_000)
            }
            if (current.isAliveCompat()) current?.destroy()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && current.isAliveCompat()) current?.destroyForcibly()
        }
        // The RPC server is closed only after the engine is gone or killed, then phase returns to
        // Idle so start may run again.
        rpc?.close()
        rpc = null
        phase.set(Phase.Idle)
    }

    private fun requestShutdown(port: Int) {
        // Port 0 means no engine port was published, so nothing is sent.
        if (port == 0) return
        val connection = URL("http://127.0.0.1:$port/aceserve/shutdown").openConnection() as HttpURLConnection
        connection.connectTimeout = SHUTDOWN_TIMEOUT_MS
        connection.readTimeout = SHUTDOWN_TIMEOUT_MS
        try {
            // Reading one byte makes the GET actually reach the engine; the response content is
            // not used.
            connection.inputStream.use { it.read() }
        } finally {
            connection.disconnect()
        }
    }

    private fun extractBundle(context: Context): File {
        val root = File(context.filesDir, ENGINE_DIR)
        // Reuses the engine directory only when the marker file exists and reads back exactly
        // BUNDLE_REVISION; a read error counts as a mismatch.
        if (File(root, REVISION_MARKER).isFile && runCatching { File(root, REVISION_MARKER).readText() == BUNDLE_REVISION }.getOrDefault(false)) {
            return root
        }
        // Extracts into a sibling .tmp directory, wiping any earlier partial attempt, so root is
        // replaced only by a fully unpacked bundle.
        val temporary = File(context.filesDir, "$ENGINE_DIR.tmp")
        temporary.deleteRecursively()
        temporary.mkdirs()
        context.assets.open(BUNDLE_ASSET).use { input ->
            ZipInputStream(input.buffered()).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    val target = File(temporary, entry.name)
                    val canonicalRoot = temporary.canonicalFile
                    val canonicalTarget = target.canonicalFile
                    // Rejects any entry whose canonical path falls outside the temporary
                    // directory, such as a name with ../ segments.
                    check(canonicalTarget.path.startsWith("${canonicalRoot.path}${File.separator}")) { "Недопустимый путь в bundle" }
                    if (entry.isDirectory) target.mkdirs() else {
                        target.parentFile?.mkdirs()
                        target.outputStream().buffered().use { zip.copyTo(it) }
                    }
                    zip.closeEntry()
                }
            }
        }
        // engine_version.json must be present; otherwise extraction fails before the existing root
        // is touched.
        check(File(temporary, "engine_version.json").isFile) { "Bundle движка повреждён" }
        // The marker is written last, so a directory holding it was fully extracted and checked.
        File(temporary, REVISION_MARKER).writeText(BUNDLE_REVISION)
        root.deleteRecursively()
        // The old root is deleted before the rename; if renameTo fails, check throws
        // IllegalStateException.
        check(temporary.renameTo(root)) { "Не удалось установить bundle движка" }
        return root
    }
}

/**
 * Replacement for Process.isAlive(): exitValue() throws while the process is still running.
 */
internal fun Process?.isAliveCompat(): Boolean {
    if (this == null) return false
    return try {
        // exitValue returns only after the process has ended; while it runs it throws
        // IllegalThreadStateException, which maps to true.
        exitValue()
        false
    } catch (_: IllegalThreadStateException) {
        true
    }
}
