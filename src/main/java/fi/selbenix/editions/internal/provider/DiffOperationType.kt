/*
 * Lists the two kinds of diff step, which DiffOperationTypeParser reads from "+" and "-".
 */
package fi.selbenix.editions.internal.provider

enum class DiffOperationType {
    ADD,
    REMOVE
}
