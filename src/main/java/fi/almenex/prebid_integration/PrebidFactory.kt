/*
 * Flutter platform-view factory that builds one PrebidView per created view, handing on its
 * context, id and creation arguments.
 */
package fi.almenex.prebid_integration

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class PrebidFactory() : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        return PrebidView(context, id, args)
    }
}
