/*
 * Runs a JavaScript ad selector in an embedded Duktape engine and forwards slot ad queries and
 * display events to it. Construction loads the engine and exposes a global window object whose two
 * methods read and write the supplied key-value store. It then evaluates the selector script and
 * stores adSelector.getInstance() in the script global as. Each later method builds a script call
 * on as with its string arguments quoted as JSON literals, and it returns a JSON string where the
 * call has a result. Script errors are logged rather than thrown, and after release or a failed
 * engine load the calls do nothing and the getters return null.
 */
package fi.selbenix.ads

import com.squareup.duktape.Duktape
import fi.selbenix.ads.interfaces.ISlotAdSelector
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.Log
import org.json.JSONObject

internal class SlotAdSelector(
    adSelectorJavascript: String,
    globalParameters: ReadWriteKeyValueStore
) : ISlotAdSelector {
    interface AdSelectorJavaInterface {
        fun richieGlobalParams(key: String?): String?
        fun setRichieGlobalParams(key: String?, value: String?, maxAge: Int)
    }

    /**
     * Null when the engine failed to load or after release, and because every method uses ?. it
     * then does nothing.
     */
    private var duktape: Duktape?

    init {
        // Catches Error rather than Exception, so a failure to load the native engine leaves the
        // selector disabled instead of crashing.
        duktape = try {
            Duktape.create()
        } catch (e: Error) {
            Log.error("Could not load Duktape. Slot ads are effectively disabled.")
            Log.error(e)
            null
        }
        duktape?.apply {
            set(
                "window", AdSelectorJavaInterface::class.java,
                object : AdSelectorJavaInterface {
                    // A null key yields null without touching the store.
                    override fun richieGlobalParams(key: String?): String? =
                        key?.let {
                            globalParameters.get(it)
                        }

                    override fun setRichieGlobalParams(key: String?, value: String?, maxAge: Int) =
                        key?.let {
                            // A positive maxAge stores the value with that age as a double, while
                            // zero or a negative age stores it without one, and a null key is
                            // ignored.
                            if (maxAge > 0) {
                                globalParameters.set(it, value, maxAge.toDouble())
                            } else {
                                globalParameters.set(it, value)
                            }
                        } ?: Unit
                }
            )

            // The script must define adSelector before the next line runs, and an error thrown
            // here propagates out of the constructor, unlike errors in the later calls.
            evaluate(adSelectorJavascript)
            evaluate("var as = adSelector.getInstance()")
        }
    }

    override fun adDidDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            // JSONObject.quote turns each value into an escaped JSON string literal, so quotes
            // inside an identifier stay within its argument.
            duktape?.evaluate("as.didShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun adDidNotDisplay(adIdentifier: String, slotName: String) {
        Log.debug { "$adIdentifier, $slotName" }
        try {
            duktape?.evaluate("as.didNotShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun enableAd(identifier: String) {
        Log.debug { "Enabling ad: $identifier" }
        try {
            duktape?.evaluate("as.enableAd(${JSONObject.quote(identifier)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun getAd(slot: String): String? {
        Log.debug { "slot: $slot" }
        return try {
            // The script result is serialised with JSON.stringify, and the nullable cast keeps a
            // null result as null.
            duktape?.evaluate("JSON.stringify(as.getAd({\"slotName\":${JSONObject.quote(slot)}}))") as String?
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    override fun getAdList(): String? {
        return try {
            // When the engine is null, casting null to the non-null String throws, and the catch
            // then returns null.
            duktape?.evaluate("JSON.stringify(as.getAdList())") as String
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    override fun getState(): String? {
        return try {
            duktape?.evaluate("JSON.stringify(as.getState())") as String
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    override fun release() {
        // Closing frees the engine, and nulling it turns all later calls into no-ops.
        duktape?.close()
        duktape = null
    }

    override fun setState(state: String) {
        try {
            duktape?.evaluate("as.setState(${JSONObject.quote(state)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }
}
