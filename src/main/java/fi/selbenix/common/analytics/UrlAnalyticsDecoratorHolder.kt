package fi.selbenix.common.analytics

/**
 * Holds the UrlAnalyticsDecorator that opened URLs are decorated with, once one is set.
 */
object UrlAnalyticsDecoratorHolder {
    private var decorator: UrlAnalyticsDecorator? = null

    fun decorator(): UrlAnalyticsDecorator? = decorator

    /**
     * Passing null clears the holder, and decorator() then returns null.
     */
    fun setDecorator(decorator: UrlAnalyticsDecorator?) {
        this.decorator = decorator
    }
}
