package fi.almenex.native_webview

/** The state of the video player in a web view. */
enum class Status(val raw: Int) {
  /**
   * The raw values travel over the channel and must match the Dart enum.
   */
  IDLE(0),
  PLAYING(1),
  PAUSED(2),
  ENDED(3),
  ERROR(4);

  companion object {
    /**
     * Null for an unknown raw value.
     */
    fun ofRaw(raw: Int): Status? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
