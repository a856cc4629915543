/*
 * Pairs a template body with its list of parameters, held as strings.
 */
package fi.selbenix.common.appconfig.n3k

data class Template(val parameters: List<String>, val body: TemplateBody)
