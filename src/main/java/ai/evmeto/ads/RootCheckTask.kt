package ai.evmeto.ads

import java.io.File

/** Root check: looks for `su` in each PATH directory, then asks the shell for `su`, and caches the
 *  boolean result in [RootCheckState.rootedResult]. */
internal object RootCheckTask {

    fun execute() {
        val pathDirs = RootCheckState.splitPath(System.getenv("PATH"))
        // The shell is spawned only when no PATH directory holds `su`.
        val rooted = hasPathEntryFile(pathDirs) || hasSuCommand()
        RootCheckState.rootedResult = rooted
        "root check resolved: rooted=${rooted}"
    }

    private fun hasPathEntryFile(dirs: List<String>): Boolean {
        return dirs.any { dir ->
            runCatching { File(dir, "su").exists() }.getOrDefault(false)
        }
    }

    // Spawns "sh -c 'command -v su'" and treats a non-blank first output line as `su` being found.
    private fun hasSuCommand(): Boolean = runCatching {
        // Running through sh lets `command -v` resolve su against the shell's own PATH; any exec
        // or read failure becomes false.
        val process = Runtime.getRuntime().exec(arrayOf("sh", "-c", "command -v su"))
        try {
            val line = process.inputStream.bufferedReader().use { it.readLine() }
            !line.isNullOrBlank()
        } finally {
            // Runs even when reading throws, so neither the pipes nor the child process are left
            // open.
            runCatching { process.errorStream.close() }
            runCatching { process.outputStream.close() }
            process.destroy()
        }
    }.getOrDefault(false)
}
