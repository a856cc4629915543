package fi.selbenix.editions

/**
 * The paginator can no longer deliver pages, e.g. after the catalog was closed for an update.
 */
class InvalidPaginatorException : Exception("Paginator is no longer valid")
