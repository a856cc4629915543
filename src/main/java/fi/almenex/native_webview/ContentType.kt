/*
 * Maps raw integer codes to content kinds; unknown codes give null.
 */
package fi.almenex.native_webview

enum class ContentType(val raw: Int) {
  FLOWPLAYER(0), HTML(1);

  companion object {
    fun ofRaw(raw: Int): ContentType? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
