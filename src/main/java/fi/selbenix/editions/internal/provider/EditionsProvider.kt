package fi.selbenix.editions.internal.provider

import io.reactivex.Single

/**
 * A source of the issues catalog; update() emits true when the stored catalog changed.
 */
internal interface EditionsProvider {
    /**
     * Emits false when nothing changed; failures arrive as errors of the Single.
     */
    fun update(): Single<Boolean>
}
