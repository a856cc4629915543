package fi.selbenix.common.shared

import java.util.UUID

interface TokenProvider {

    sealed class RequestReason {
        /**
         * contentId is optional; null means the request is not tied to one content item.
         */
        class NoEntitlements(val contentId: UUID? = null) : RequestReason()
        class NoToken(val contentId: UUID? = null) : RequestReason()
        /**
         * Carries no data, so a single shared instance is used.
         */
        object NoAccess : RequestReason()
    }

    val hasToken: Boolean

    /**
     * Requests a token and passes it to [completion].
     *
     * @param reason: The reason for the token request.
     * @param trigger: The operation that requested the token.
     */
    fun token(reason: RequestReason,
              trigger: TokenRequestTrigger,
              completion: (RichieToken?) -> Unit)

    /**
     * Identifies which operation asked for a token, passed alongside the reason to token().
     */
    enum class TokenRequestTrigger {
        BOOK_DOWNLOAD,
        USER_RATINGS_POST,
        USER_RATINGS_GET,
        READING_LIST_SYNC,
        READING_POSITION_OPERATION,
        READ_BOOKS_LIST_SYNC,
        EDITION_DOWNLOAD,
        RECOMMENDATIONS,
        PLAYLISTS,
        PROTECTED_AUDIO,
    }
}
