/*
 * Turns a PlaybackException into a PlaybackFailure holding a kind, a Russian message for the user,
 * the actions to offer, a recovery policy and the target that failed. classifyPlaybackFailure
 * first pulls an HTTP status out of the cause chain. It then tests rules in a fixed order: denial,
 * DRM, missing archive, server-side temporary errors, offline, network loss, format or decoder
 * errors, and finally a generic fallback. The first rule that matches returns, so reordering the
 * rules changes the result.
 */
package com.talvetor.tv.player

import androidx.media3.common.PlaybackException
import androidx.media3.datasource.HttpDataSource

data class PlaybackFailure(
	val kind: PlaybackFailureKind,
	val message: String,
	val actions: List<PlaybackFailureAction>,
	val recovery: PlaybackRecovery = PlaybackRecovery.STOP,
	val owner: PlayTarget? = null,
)

internal fun classifyPlaybackFailure(
	error: PlaybackException,
	online: Boolean,
	owner: PlayTarget?,
	unresolvedHost: Boolean,
): PlaybackFailure {
	var statusCode: Int? = null
	var cause: Throwable? = error
	/**
	 * Walks up to 24 causes starting from the error itself and keeps the first HTTP response code
	 * found. Once a cause is null the remaining iterations do nothing, and the bound caps a chain
	 * that loops.
	 */
	repeat(24) {
		val current = cause ?: return@repeat
		if (current is HttpDataSource.InvalidResponseCodeException && statusCode == null) {
			statusCode = current.responseCode
		}
		cause = current.cause
	}
	val errorCode = error.errorCode
	val ownerChannel = owner?.channel
	/**
	 * A channel id starting with rec:, or a url starting with file:, content: or glbuffer:, marks
	 * the target as local. Network error codes on a local target are then not treated as network
	 * trouble.
	 */
	val localOwner = owner != null && (
		ownerChannel?.id?.startsWith("rec:") == true ||
			ownerChannel?.url?.run {
				startsWith("file:") || startsWith("content:") || startsWith("glbuffer:")
			} == true
		)
	val networkLike = !localOwner && (
		errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
			errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ||
			errorCode == PlaybackException.ERROR_CODE_IO_UNSPECIFIED ||
			errorCode == PlaybackException.ERROR_CODE_TIMEOUT
		)
	/**
	 * Computed here but checked only after the status and network rules, so any earlier rule wins
	 * over it.
	 */
	val formatError = when (errorCode) {
		PlaybackException.ERROR_CODE_IO_INVALID_HTTP_CONTENT_TYPE ->
			PlaybackFailureKind.UNSUPPORTED to "Провайдер отдал не поток"
		PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ->
			PlaybackFailureKind.UNSUPPORTED to "Не удалось разобрать контейнер потока"
		PlaybackException.ERROR_CODE_PARSING_MANIFEST_MALFORMED ->
			PlaybackFailureKind.UNSUPPORTED to "Не удалось разобрать описание потока"
		PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ->
			PlaybackFailureKind.UNSUPPORTED to "Контейнер потока не поддерживается"
		PlaybackException.ERROR_CODE_PARSING_MANIFEST_UNSUPPORTED ->
			PlaybackFailureKind.UNSUPPORTED to "Формат описания потока не поддерживается"
		PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ->
			PlaybackFailureKind.SOURCE_UNAVAILABLE to "Не удалось запустить декодер"
		PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED ->
			PlaybackFailureKind.SOURCE_UNAVAILABLE to "Не удалось проверить доступность декодера"
		PlaybackException.ERROR_CODE_DECODING_FAILED ->
			PlaybackFailureKind.SOURCE_UNAVAILABLE to "Ошибка декодирования потока"
		PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES ->
			PlaybackFailureKind.UNSUPPORTED to "Формат превышает возможности декодера"
		PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED ->
			PlaybackFailureKind.UNSUPPORTED to "Формат не поддерживается декодером"
		PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED ->
			PlaybackFailureKind.SOURCE_UNAVAILABLE to "Ресурсы декодера недоступны"
		else -> null
	}
	if (
		statusCode == 401 ||
		statusCode == 403 ||
		errorCode == PlaybackException.ERROR_CODE_IO_NO_PERMISSION
	) {
		return PlaybackFailure(
			kind = PlaybackFailureKind.DENIED,
			message = "Доступ к потоку закрыт. Проверьте доступ в настройках",
			actions = listOf(PlaybackFailureAction.SETTINGS, PlaybackFailureAction.BACK),
			recovery = PlaybackRecovery.MIRRORS_ONLY,
			owner = owner,
		)
	}

	/**
	 * Media3 puts its DRM error codes in the 6000 range.
	 */
	if (errorCode in 6000..6999) {
		return PlaybackFailure(
			kind = PlaybackFailureKind.DRM,
			message = "DRM недоступен: ошибка лицензии или защиты потока",
			actions = listOf(PlaybackFailureAction.SETTINGS, PlaybackFailureAction.BACK),
			recovery = PlaybackRecovery.STOP,
			owner = owner,
		)
	}
	/**
	 * A 404, 410 or missing file on a Timeshift or Archive target means the recording is gone. On
	 * Live or a null owner these cases fall through to the generic fallback.
	 */
	if (
		owner !is PlayTarget.Live &&
		owner != null &&
		(statusCode == 404 || statusCode == 410 || errorCode == PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND)
	) {
		return archiveUnavailable(owner)
	}
	if (
		(statusCode in 500..599) ||
		statusCode == 408 ||
		statusCode == 429
	) {
		return PlaybackFailure(
			kind = PlaybackFailureKind.TEMPORARY,
			message = "Источник временно недоступен",
			actions = listOf(PlaybackFailureAction.RETRY, PlaybackFailureAction.BACK),
			recovery = PlaybackRecovery.MIRRORS,
			owner = owner,
		)
	}
	/**
	 * Needs no HTTP status and a network-like code. A connection timeout while offline gives
	 * OFFLINE with SINGLE_SOURCE; while online it falls to the next rule.
	 */
	if (statusCode == null && networkLike && !online) {
		return PlaybackFailure(
			kind = PlaybackFailureKind.OFFLINE,
			message = "Нет сети. Проверьте подключение приставки",
			actions = listOf(PlaybackFailureAction.RETRY, PlaybackFailureAction.BACK),
			recovery = PlaybackRecovery.SINGLE_SOURCE,
			owner = owner,
		)
	}
	/**
	 * With an unresolved host, network codes skip this rule and reach the fallback, whose message
	 * then points at the address lookup.
	 */
	if (statusCode == null && networkLike && !unresolvedHost) {
		return PlaybackFailure(
			kind = PlaybackFailureKind.TEMPORARY,
			message = "Нет связи с потоком",
			actions = listOf(PlaybackFailureAction.RETRY, PlaybackFailureAction.BACK),
			recovery = PlaybackRecovery.MIRRORS,
			owner = owner,
		)
	}
	if (formatError != null) {
		return PlaybackFailure(
			kind = formatError.first,
			message = formatError.second,
			actions = listOf(PlaybackFailureAction.SETTINGS, PlaybackFailureAction.BACK),
			recovery = PlaybackRecovery.MIRRORS_ONLY,
			owner = owner,
		)
	}
	return PlaybackFailure(
		kind = PlaybackFailureKind.SOURCE_UNAVAILABLE,
		message = if (unresolvedHost) {
			"Не удалось определить адрес потока"
		} else {
			"Источник недоступен"
		},
		actions = listOf(PlaybackFailureAction.SETTINGS, PlaybackFailureAction.BACK),
		recovery = PlaybackRecovery.MIRRORS_ONLY,
		owner = owner,
	)
}

/**
 * Offers a switch to live playback and stops recovery; reused by the 404/410 rule above.
 */
internal fun archiveUnavailable(owner: PlayTarget) = PlaybackFailure(
	kind = PlaybackFailureKind.ARCHIVE_UNAVAILABLE,
	message = "Архив недоступен",
	actions = listOf(PlaybackFailureAction.LIVE, PlaybackFailureAction.BACK),
	recovery = PlaybackRecovery.STOP,
	owner = owner,
)
