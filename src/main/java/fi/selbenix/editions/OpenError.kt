package fi.selbenix.editions

/**
 * May be returned when opening the edition was not successful.
 */
enum class OpenError {
    /**
     * The edition the user wants to open was never downloaded successfully before.
     */
    EDITION_NOT_DOWNLOADED,
    /**
     * The edition the user wants to open cannot be found in the app.
     */
    EDITION_NOT_FOUND,
    /**
     * The user has no access to the edition.
     */
    EDITION_USER_NO_ACCESS,
    /**
     * The edition is already being opened.
     */
    EDITION_ALREADY_BEING_OPENED,
    /**
     * Opening the edition failed.
     */
    EDITION_OPENING_ERROR
}
