package com.elrifen.impl.configuration

import android.app.Application

/**
 * Holds the settings the SDK is initialized with; only the nested Builder can create one, so every
 * field starts from the builder's defaults.
 */
class ElriFenConfiguration private constructor(
    val application:Application,
    var hostName: String,
    var appID: String,
    val isDebugMode: Boolean,
    var simulatorUsername:String,
    var simulatorMobileSessionId:String
) {
    /**
     * Each setter returns the same builder, so calls can be chained before build(application).
     */
    class Builder(){
        private var debugMode: Boolean = false
        /**
         * An empty host name or app ID is passed through to the configuration unchanged; build()
         * does not validate them.
         */
        private var hostName: String = ""
        private var overrideAppId: String = ""
        private var simulatorUsername: String = ""
        private var simulatorMobileSessionId: String = ""

        /**
         * Gives back a [ElriFenConfiguration] object to be used in the initialization of the SDK.
         *
         * @param application the application on which the SDK is being initialized.
         */
        fun build(application: Application): ElriFenConfiguration = ElriFenConfiguration(
            application,
            hostName,
            overrideAppId,
            debugMode,
            simulatorUsername,
            simulatorMobileSessionId
        )

        /**
         * Sets whether the SDK runs in debug mode.
         *
         * It's false by default.
         */
        fun setDebugMode(isDebugMode:Boolean): Builder = this.apply {
            debugMode = isDebugMode
        }

        /**
         * Sets the host name of the environment that the application should connect to.
         */
        fun setHostName(hostName: String): Builder = this.apply {
            this.hostName = hostName
        }

        /**
         * Sets the app ID to use instead of the default one.
         */
        fun setOverrideAppId( appID: String): Builder = this.apply {
           overrideAppId = appID
        }
        /**
         * Sets the simulator data used to debug an identification setup.
         *
         * @param simulatorUsername the custom property or e-mail used to identify in the debugging phase.
         * @param simulatorMobileSessionId the custom cookie value used to identify in the debugging phase.
         */
        fun setSimulatorData(simulatorUsername:String, simulatorMobileSessionId:String): Builder = this.apply{
            // Both simulator values are always set together, so one can't be updated without the
            // other.
            this.simulatorUsername = simulatorUsername
            this.simulatorMobileSessionId = simulatorMobileSessionId
        }
    }
}
