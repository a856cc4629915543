package fi.selbenix.common

/**
 * Debug helpers.
 */
object DebugUtils {
    /**
     * Logs the current stack trace, leaving out the given number of innermost frames above the
     * caller (this method's own frames are always left out).
     */
    @JvmStatic
    fun printStackTrace(skipFrames: Int) {
        val frames = Throwable().stackTrace
        val builder = StringBuilder("Stack trace:")
        // Index 0 is this method's own frame, so with skipFrames 2 the output starts at frames[3].
        for (i in (1 + skipFrames) until frames.size) {
            builder.append("\n\tat ").append(frames[i])
        }
        Log.error(builder.toString())
    }
}
