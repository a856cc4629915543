/*
 * Rewrites a URL so that each query parameter whose value is a placeholder such as "__Name__" gets
 * the value stored under that key in the analytics context from the provider given at
 * construction. decorateUrl rebuilds scheme, authority, path and fragment, appends every parameter
 * with its possibly replaced value, and returns the input string unchanged when the URL is opaque,
 * has no query, nothing was replaced, or building fails.
 */
package fi.selbenix.common.analytics;

import android.net.Uri;

import fi.selbenix.common.interfaces.AnalyticsContextProvider;

import java.util.Map;

public class UrlAnalyticsDecorator {

  AnalyticsContextProvider mContextProvider;

  public UrlAnalyticsDecorator(AnalyticsContextProvider contextProvider) {
    mContextProvider = contextProvider;
  }

  /**
   * A placeholder is two underscores, at least one character, then two underscores, and the inner
   * text is the context key. For example "__Version__" looks up "Version" and gives "3.1" if the
   * context holds 3.1, or "" if the key is absent. "____" does not match and is kept, as are null
   * and "".
   */
  private static String replaceValueIfItIsAPlaceholder(
    String value,
    Map<String, Object> analyticsContext
  ) {
    if (value == null) {
      return null;
    }
    if (value.isEmpty()) {
      return "";
    }
    if (value.matches("__.+__")) {
      final Object result = analyticsContext.get(value.substring(2, value.length() - 2));
      if (result != null) {
        return result.toString();
      } else {
        return "";
      }
    } else {
      return value;
    }
  }

  public String decorateUrl(String url) {
    Uri uri = Uri.parse(url);
    if (uri == null || uri.isOpaque()) {
      return url;
    }
    final String queryString = uri.getQuery();
    if (queryString == null || queryString.isEmpty()) {
      return url;
    }
    final Uri.Builder builder = new Uri.Builder()
      .scheme(uri.getScheme())
      .authority(uri.getAuthority())
      .path(uri.getPath())
      .fragment(uri.getFragment());
    if (builder == null) {
      return url;
    }
    final Map<String, Object> analyticsContext = mContextProvider.analyticsContext();
    boolean edited = false;
    // getQueryParameterNames yields each name once and getQueryParameter returns its first value,
    // so "a=1&a=2" is rebuilt with a single "a".
    for (final String parameterName : uri.getQueryParameterNames()) {
      String parameterValue = uri.getQueryParameter(parameterName);
      String newParameterValue = replaceValueIfItIsAPlaceholder(
        parameterValue,
        analyticsContext
      );
      // A placeholder whose key is absent becomes "", which differs from the original and so still
      // counts as an edit.
      if (
        parameterValue != null &&
        newParameterValue != null &&
        !parameterValue.equals(newParameterValue)
      ) {
        edited = true;
      }
      builder.appendQueryParameter(parameterName, newParameterValue);
    }

    if (!edited) {
      return url;
    }

    try {
      return builder.build().toString();
    } catch (Exception ignored) {
      // catch stupid build errors, shouldn't happen
    }

    return url;
  }
}
