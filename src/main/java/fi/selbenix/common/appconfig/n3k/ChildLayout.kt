/*
 * Lists the two ChildLayout values that ChildLayoutDeserializer reads from configuration JSON.
 */
package fi.selbenix.common.appconfig.n3k

enum class ChildLayout {
    LINEAR_VERTICAL,
    FLOW_HORIZONTAL,
}
