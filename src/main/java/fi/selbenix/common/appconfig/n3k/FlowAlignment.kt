/*
 * The only alignment value, CENTER, is produced by FlowAlignmentDeserializer.
 */
package fi.selbenix.common.appconfig.n3k

enum class FlowAlignment {
    CENTER,
}
