package fi.selbenix.common.urldownload

/**
 * Settings shared by every URLDownloadQueue that is made after they are set.
 */
object UrlDownloadQueueSettings {
    /**
     * Read when a queue is created, so queues that already exist keep their setting.
     */
    @JvmStatic
    var isCertificatePinningDisabled = false
}
