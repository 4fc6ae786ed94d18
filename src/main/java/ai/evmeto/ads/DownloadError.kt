package ai.evmeto.ads

/** Why a creative download failed; handed to the callbacks of [VideoFileCache.fetch]. */
internal enum class DownloadError { NO_URL, IO, HTTP, EMPTY, TOO_LARGE }
