/*
 * Marker interface for the configuration classes that SdkConfigDeserializer builds.
 */
package fi.selbenix.common.appconfig

interface SdkConfig
