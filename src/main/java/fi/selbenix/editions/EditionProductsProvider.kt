package fi.selbenix.editions

interface EditionProductsProvider {

    /**
     * Fetches the available products and passes them to the callback.
     */
    fun products(callback: (products: List<EditionsProduct>) -> Unit)
}
