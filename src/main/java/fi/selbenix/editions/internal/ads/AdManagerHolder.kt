/*
 * Holds one process-wide AdManager, which callers must configure before reading it.
 */
package fi.selbenix.editions.internal.ads

import fi.selbenix.ads.AdManager

internal object AdManagerHolder {
    private var adManager: AdManager? = null

    /**
     * Throws IllegalStateException before configure runs or after invalidate.
     */
    fun adManager(): AdManager = adManager ?: kotlin.error("Class not configured")

    fun configure(adManager: AdManager) {
        this.adManager = adManager
    }

    fun invalidate() {
        adManager = null
    }

    fun isConfigured(): Boolean = adManager != null
}
