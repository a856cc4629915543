/*
 * Holds the current appconfig, parsed with a Gson instance that deserializes the config class via
 * SdkConfigDeserializer, and persists its raw JSON in SharedPreferences. The constructor restores
 * and parses the stored JSON; setAppConfig parses new JSON and only then saves it and replaces the
 * held values. Each successfully parsed config is pushed to a BehaviorSubject, so subscribers of
 * appconfigListener get the latest config on subscribe.
 */
package fi.selbenix.common.appconfig

import android.content.SharedPreferences

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject

class AppconfigStore<T : SdkConfig>(
    private val configClass: Class<out T>,
    private val preferences: SharedPreferences,
    nestedConfigKey: String? = null
) {

    private val gson: Gson by lazy {
        GsonProvider.defaultGson
            .newBuilder()
            .registerTypeAdapter(configClass,
                SdkConfigDeserializer(configClass, nestedConfigKey)).create()
    }

    private val appconfigListenerSubject: BehaviorSubject<T> = BehaviorSubject.create()

    val appconfigListener: CurrentValueObservable<T> =
        CurrentValueObservable(appconfigListenerSubject)

    var appconfig: T? = null
        private set
    var appconfigJsonString: String? = null
        private set

    init {
        appconfigJsonString = preferences.getString("richieappconfig", null)

        appconfig = parseAppconfig(appconfigJsonString)
        updateSubject(appconfig)
    }

    private fun parseAppconfig(appconfigJson: String?): T? {
        return try {
            // Any parse error is logged and yields null, so callers see a failed parse the same as
            // a missing config.
            gson.fromJson(appconfigJson, configClass)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    /**
     * Null is skipped because the subject cannot emit null; with nothing stored, listeners receive
     * nothing until a config is set.
     */
    private fun updateSubject(appconfig: T?) {
        appconfig?.let {
            appconfigListenerSubject.onNext(it)
        }
    }

    fun setAppConfig(json: String): Boolean {
        // Parsing happens before saving, so invalid JSON returns false and leaves the stored JSON
        // and current config unchanged.
        val newConfig = parseAppconfig(json) ?: return false

        preferences.editAndApply { putString("richieappconfig", json) }

        this.appconfigJsonString = json
        this.appconfig = newConfig

        updateSubject(newConfig)
        return true
    }
}
