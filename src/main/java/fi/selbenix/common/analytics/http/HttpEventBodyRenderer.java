/*
 * Turns an HTTP analytics event's configured body into UTF-8 bytes, chosen by output mode. TEXT
 * renders the text template and JSON renders the JSON template through the mustache renderer, with
 * its last argument true only for JSON. FORM joins the body parameters as key=value pairs with
 * "&".
 */
package fi.selbenix.common.analytics.http;

import android.net.Uri;

import java.nio.charset.Charset;
import java.util.HashMap;

class HttpEventBodyRenderer {

  public HttpEventBodyRenderer() {}

  /**
   * Each value is rendered as a template and then passed through Uri.encode, but keys are written
   * as they are. For example {a: "x y"} gives "a=x%20y". Pair order follows the map's key
   * iteration.
   */
  private static String renderBody(HttpAnalyticsEvent event, HashMap<String, Object> eventContext) {
    boolean isFirstItem = true;

    String body = "";
    for (String key : event.getBodyParameters().keySet()) {
      final String value = Uri.encode(renderValue(event.getBodyParameters(), eventContext, key));

      final String separator = isFirstItem ? "" : "&";
      isFirstItem = false;
      body += separator + key + "=" + value;
    }
    return body;
  }

  public static byte[] renderEventBody(
    HttpAnalyticsEvent event,
    HashMap<String, Object> eventContext
  ) {
    final HttpAnalyticsEvent.OutputMode outputMode = event.getOutputMode();

    String toRender = null;
    if (outputMode == HttpAnalyticsEvent.OutputMode.TEXT) {
      toRender =
        HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(
          event.getBody(),
          eventContext,
          false
        );
    } else if (outputMode == HttpAnalyticsEvent.OutputMode.JSON) {
      toRender =
        HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(
          event.getBodyJson(),
          eventContext,
          true
        );
    } else if (outputMode == HttpAnalyticsEvent.OutputMode.FORM) {
      toRender = renderBody(event, eventContext);
    }

    // A mode other than the three, or a null rendering, yields null, so the request carries no
    // body.
    if (toRender != null) {
      return toRender.getBytes(Charset.forName("UTF-8"));
    } else {
      return null;
    }
  }

  private static String renderValue(
    HashMap<String, String> body,
    HashMap<String, Object> eventAttributes,
    String key
  ) {
    final String value = body.get(key);
    return HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(value, eventAttributes, false);
  }
}
