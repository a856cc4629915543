/*
 * Declares fsWriteContext, a single-thread dispatcher, so work sent to it runs one task at a time.
 */
@file:JvmName("CatalogDatabaseUpdaterKt")

package fi.selbenix.editions.internal.provider

import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.Executors

val fsWriteContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
