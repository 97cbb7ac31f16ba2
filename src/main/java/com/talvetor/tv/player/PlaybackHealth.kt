/*
 * Watches one playback session with timestamps to tell whether a stream that became ready never
 * showed a frame or stalled while buffering. arm() starts watching and clears all marks, while
 * reset() stops it. Event methods record the first ready, first frame and buffering start times.
 * Time spent paused pushes those marks forward so it is not counted. check() is polled with the
 * current time and returns a Verdict.
 */
package com.talvetor.tv.player

internal class PlaybackHealth(
	private val firstFrameTimeoutMs: Long = FIRST_FRAME_TIMEOUT_MS,
	private val stallTimeoutMs: Long = STALL_TIMEOUT_MS
) {
	enum class Verdict { OK, NO_PICTURE, STALL }

	private var armed = false
	private var hasVideo = false
	/**
	 * Every timestamp field uses -1 to mean unset.
	 */
	private var pausedAtMs = -1L
	private var readyAtMs = -1L
	private var firstFrameAtMs = -1L
	private var bufferingSinceMs = -1L

	fun arm() {
		armed = true
		readyAtMs = -1L
		firstFrameAtMs = -1L
		bufferingSinceMs = -1L
		pausedAtMs = -1L
		hasVideo = false
	}

	fun reset() {
		armed = false
		readyAtMs = -1L
		firstFrameAtMs = -1L
		bufferingSinceMs = -1L
		pausedAtMs = -1L
		hasVideo = false
	}

	fun onPlayWhenReady(playing: Boolean, atMs: Long) {
		if (!armed) return
		if (!playing) {
			if (pausedAtMs < 0) pausedAtMs = atMs
			return
		}
		val pausedAt = pausedAtMs
		if (pausedAt >= 0) {
			// For example, a pause at 1000 and a resume at 4000 shift the ready and buffering
			// marks forward by 3000; the clamp keeps a clock that moved backwards from shifting
			// them back.
			val paused = (atMs - pausedAt).coerceAtLeast(0L)
			if (readyAtMs >= 0) readyAtMs += paused
			if (bufferingSinceMs >= 0) bufferingSinceMs += paused
			pausedAtMs = -1L
		}
	}

	/**
	 * While paused, events are stamped at the pause start, so the shift applied on resume also
	 * covers them.
	 */
	private fun activeTime(atMs: Long) = if (pausedAtMs >= 0) pausedAtMs else atMs

	// Аудио-only потоки (радио) за видео-дедлайном не наблюдаются.
	fun onTracks(video: Boolean) {
		hasVideo = video
	}

	fun onReady(atMs: Long) {
		if (readyAtMs < 0) readyAtMs = activeTime(atMs)
		// Reaching ready ends any buffering span.
		bufferingSinceMs = -1L
	}

	fun onFirstFrame(atMs: Long) {
		if (firstFrameAtMs < 0) firstFrameAtMs = atMs
	}

	fun onBuffering(atMs: Long) {
		if (bufferingSinceMs < 0) bufferingSinceMs = activeTime(atMs)
	}

	fun check(atMs: Long): Verdict {
		if (!armed || pausedAtMs >= 0) return Verdict.OK
		// NO_PICTURE: плеер готов, а первого кадра нет слишком долго.
		val ready = readyAtMs
		// With the default timeout, ready at 2000 and no frame by 10000 gives NO_PICTURE.
		if (hasVideo && ready >= 0 && firstFrameAtMs < 0 && atMs - ready >= firstFrameTimeoutMs) {
			return Verdict.NO_PICTURE
		}
		val stalledSince = bufferingSinceMs
		// Buffering before the first frame never yields STALL.
		if (firstFrameAtMs >= 0 && stalledSince >= 0 && atMs - stalledSince >= stallTimeoutMs) {
			return Verdict.STALL
		}
		return Verdict.OK
	}

	companion object {
		const val FIRST_FRAME_TIMEOUT_MS: Long = 8_000

		const val STALL_TIMEOUT_MS: Long = 12_000
	}
}
