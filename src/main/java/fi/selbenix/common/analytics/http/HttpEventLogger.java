/*
 * Sends analytics events as HTTP requests described by a configuration. onEvent adds app, device,
 * time, session, consent, global and external attributes to the event. Then, for each HTTP event
 * configured under its name, it checks the required consent and builds a context from those
 * attributes, minus any whose consent is missing, plus bound parameters. It renders body, headers
 * and URL against that context and queues a download. App name, version, package and display stay
 * at their defaults until onCreate runs. analyticsContext builds the same kind of context without
 * a real event.
 */
package fi.selbenix.common.analytics.http;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.view.Display;

import androidx.core.os.ConfigurationCompat;

import fi.selbenix.common.Log;
import fi.selbenix.common.R;
import fi.selbenix.common.analytics.AnalyticsUtils;
import fi.selbenix.common.analytics.AppInstallIdentifier;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.extensions.StringKt;
import fi.selbenix.common.interfaces.AnalyticsContextProvider;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.urldownload.ContentType;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.common.urldownload.URLDownloadExtensionsKt;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.common.utils.MapExtensionsKt;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpEventLogger
  implements LibraryEventLogger, AnalyticsContextProvider {

  /**
   * Asked afresh each time consent matters, so consent changes apply from the next event. A null
   * result blocks HTTP events that require a consent key, skips consent attributes and bound
   * parameters, and leaves every attribute in the context.
   */
  public interface PrivacyPolicyConsentProvider {
    PrivacyPolicyConsentInterface privacyPolicyConsent();
  }

  private final IUrlDownloadQueue mDownloadQueue;
  private final HttpAnalyticsConfiguration mAnalyticsConfiguration;
  private final String mAppSetIdentifier;
  private final String mUserAgent;
  /**
   * Merged by addExternalAttributes and pruned by removeExternalAttribute, then copied into every
   * event.
   */
  private Map<String, Object> mExternalAttributes;
  private JSONObject mGlobalAttributes;
  private final PrivacyPolicyConsentProvider mPrivacyPolicyConsentProvider;
  /**
   * Microsecond pattern in UTC; SimpleDateFormat has only milliseconds, so the last three digits
   * are zeros, e.g. 12:00:00.123 gives ".123000".
   */
  private final SimpleDateFormat mTimestampFormatDefault = new SimpleDateFormat(
    "yyyy-MM-dd'T'HH:mm:ss.SSS'000'",
    Locale.US
  );
  private final SimpleDateFormat mTimestampFormatRFC3339UTC = new SimpleDateFormat(
    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
    Locale.US
  );
  /**
   * No time zone is set on this formatter, so it prints the device's default zone with its offset,
   * while the other two are fixed to UTC.
   */
  private final SimpleDateFormat mTimestampFormatRFC3339 = new SimpleDateFormat(
    "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ",
    Locale.US
  );
  private Display mDisplay;
  private String mVersionNumber = "unknown";
  private String mAppName = "unknown";
  private String mApplicationId = "unknown";
  private String mDeviceType = "Android";
  private String mFirebaseInstanceId;
  private boolean mIsSignedIn;

  public HttpEventLogger(
    HttpAnalyticsConfiguration config,
    String appSetId,
    IUrlDownloadQueue downloadQueue,
    String userAgent,
    PrivacyPolicyConsentProvider privacyPolicyConsentProvider,
    String firebaseInstanceId
  ) {
    mAnalyticsConfiguration = config;
    mAppSetIdentifier = appSetId;
    mDownloadQueue = downloadQueue;
    mUserAgent = userAgent;
    mPrivacyPolicyConsentProvider = privacyPolicyConsentProvider;
    mFirebaseInstanceId = firebaseInstanceId;
    mTimestampFormatDefault.setTimeZone(TimeZone.getTimeZone("UTC"));
    mTimestampFormatRFC3339UTC.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /**
   * Returns null for an event without attributes, and the renderers then receive a null context.
   */
  private HashMap<String, Object> createEventContext(Event event) {
    if (event.getAttributes() == null) {
      return null;
    }

    HashMap<String, Object> eventContext = new HashMap<>();
    setEventContextFromAttributes(event, eventContext);
    injectBoundParameters(eventContext);
    return eventContext;
  }

  /**
   * Returns null, and so nothing is queued, when the URL is null or unparsable, or the method is
   * missing or not supported. setMaxRetryCount(0) leaves no retries. A content type is inferred
   * from the output mode only when the headers give none, and TEXT mode never gets one inferred.
   * The logger's User-Agent is set after the configured headers.
   */
  private URLDownload createUrlDownload(
    HttpAnalyticsEvent event,
    String url,
    byte[] data,
    Map<String, String> headers
  ) {
    if (url == null) {
      return null;
    }

    final URL downloadUrl = URLDownload.getUrlFromString(url);
    if (downloadUrl == null) {
      return null;
    }
    final URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(downloadUrl);
    download.setListener(new URLDownload.Listener() {});

    for (String key : headers.keySet()) {
      download.setRequestHeader(key, headers.get(key));
    }

    final String contentType = MapExtensionsKt.getCaseInsensitive(headers, "content-type");
    if (contentType == null) {
      if (event.getOutputMode() == HttpAnalyticsEvent.OutputMode.JSON) {
        URLDownloadExtensionsKt.setContentType(download, ContentType.JSON);
      } else if (event.getOutputMode() == HttpAnalyticsEvent.OutputMode.FORM) {
        URLDownloadExtensionsKt.setContentType(download, ContentType.FORM);
      }
    }
    download.setBytesToUpload(data);

    download.setMaxRetryCount(0);

    final String methodString = event.getMethod();
    if (methodString == null) {
      return null;
    }
    final URLDownload.RequestMethod requestMethod = getRequestMethod(methodString);
    if (requestMethod == null) {
      return null;
    }
    download.setRequestMethod(requestMethod);

    download.setRequestHeader("User-Agent", mUserAgent);

    return download;
  }

  /**
   * Matching is exact and case-sensitive. "get" or "PUT" log an error and return null, which drops
   * the request.
   */
  private static URLDownload.RequestMethod getRequestMethod(String methodString) {
    switch (methodString) {
      case "GET":
        return URLDownload.RequestMethod.GET;
      case "POST":
        return URLDownload.RequestMethod.POST;
    }
    Log.error("Unexpected method: " + methodString);
    return null;
  }

  /**
   * Locale is the first system locale from Resources.getSystem, for example "en_US", not a locale
   * overridden for the app.
   */
  private void injectAppInfo(Event event) {
    event.setAttribute("AppName", mAppName);
    final AppInstallIdentifier appInstallIdentifier = AppInstallIdentifier
      .Companion
      .getProvider();
    if (appInstallIdentifier != null) {
      event.setAttribute("AppInstallIdentifier", appInstallIdentifier.getId());
    }
    event.setAttribute("Version", mVersionNumber);
    event.setAttribute("BundleID", mApplicationId);
    event.setAttribute(
      "Locale",
      ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).toString()
    );
    event.setAttribute("Platform", "Android");
  }

  private void injectAppSetInfo(Event event) {
    if (mAppSetIdentifier != null) {
      event.setAttribute("AppSetIdentifier", mAppSetIdentifier);
    }
  }

  /**
   * Every bound parameter writes into the context using the current consent. The whole step is
   * skipped when there is no configuration or no consent object.
   */
  private void injectBoundParameters(HashMap<String, Object> eventContext) {
    if (mAnalyticsConfiguration != null) {
      PrivacyPolicyConsentInterface privacyPolicyConsent = mPrivacyPolicyConsentProvider.privacyPolicyConsent();
      if (privacyPolicyConsent != null) {
        BoundParameter[] boundParameters = mAnalyticsConfiguration.getBoundParameters();
        if (boundParameters != null) {
          for (BoundParameter parameter : boundParameters) {
            parameter.injectIntoContext(eventContext, privacyPolicyConsent);
          }
        }
      }
    }
  }

  private void injectConsent(Event event) {
    PrivacyPolicyConsentInterface privacyPolicyConsent = mPrivacyPolicyConsentProvider.privacyPolicyConsent();
    if (privacyPolicyConsent == null) {
      return;
    }

    event.setAttribute(
      "PrivacyPolicyConsentString",
      privacyPolicyConsent.getAnalyticsPrivacyPolicyConsentString()
    );
    event.setAttribute("IABTCString", privacyPolicyConsent.getIabString());
    event.setAttribute("USTCString", privacyPolicyConsent.getUsString());
  }

  private void injectDeviceInfo(Event event) {
    event.setAttribute("Device", mDeviceType);
    event.setAttribute("DeviceModel", Build.MANUFACTURER + " " + Build.MODEL);
  }

  private void injectExternalAttributes(Event event) {
    if (mExternalAttributes != null) {
      for (Map.Entry<String, Object> entry : mExternalAttributes.entrySet()) {
        event.setAttribute(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * injectOrientation keeps an Orientation that is already present. Every other step writes its
   * keys unconditionally, so when keys clash the later step's write comes last. App info, device
   * info and consent therefore come after external and global attributes.
   */
  private void injectExtraAttributes(Event event) {
    injectAppSetInfo(event);
    injectGlobalAttributes(event);
    injectOrientation(event);
    injectTimestamp(event);
    injectSystemInfo(event);
    injectSignedInStatus(event);
    injectExternalAttributes(event);
    injectAppInfo(event);
    injectDeviceInfo(event);

    injectConsent(event);
  }

  /**
   * A JSONException stops the loop. Keys copied before it stay set and the remaining keys are
   * skipped.
   */
  private void injectGlobalAttributes(Event event) {
    if (mGlobalAttributes != null) {
      Iterator i = mGlobalAttributes.keys();
      while (i.hasNext()) {
        String key = (String) i.next();
        Object value;
        try {
          value = mGlobalAttributes.get(key);
        } catch (JSONException e) {
          Log.error(e);
          return;
        }
        event.setAttribute(key, value);
      }
    }
  }

  /**
   * Orientation is derived from the display resolution only when onCreate has supplied a display.
   */
  private void injectOrientation(Event event) {
    if (mDisplay == null) {
      return;
    }
    if (
      event.getAttributes() == null ||
      !event.getAttributes().containsKey("Orientation")
    ) {
      event.setAttribute(
        "Orientation",
        AnalyticsUtils.getAnalyticsOrientation(
          AnalyticsUtils.getOrientationFromResolution(mDisplay)
        )
      );
    }
  }

  private void injectSignedInStatus(Event event) {
    event.setAttribute("UserIsSignedIn", mIsSignedIn);
  }

  private void injectSystemInfo(Event event) {
    event.setAttribute("OSVersion", Build.VERSION.RELEASE);
    event.setAttribute("IsAndroid", true);
    event.setAttribute("SDKVersion", 202402007);
    if (mFirebaseInstanceId != null) {
      event.setAttribute("FirebaseInstanceId", mFirebaseInstanceId);
    }
  }

  /**
   * One Date feeds all three formats, so they describe the same instant.
   */
  private void injectTimestamp(Event event) {
    Date now = new Date();
    event.setAttribute("Timestamp", mTimestampFormatDefault.format(now));
    event.setAttribute("TimestampUTC", mTimestampFormatRFC3339UTC.format(now));
    event.setAttribute("TimestampLocalTZ", mTimestampFormatRFC3339.format(now));
  }

  /**
   * An HTTP event with no required consent key is sent whatever the consent state. One with a key
   * needs a consent object that grants that key.
   */
  private void processAndSendHttpEvent(HttpAnalyticsEvent event, Event libraryEvent) {
    if (mAnalyticsConfiguration == null) {
      return;
    }

    PrivacyPolicyConsentInterface privacyPolicyConsent = mPrivacyPolicyConsentProvider.privacyPolicyConsent();
    String requiredConsent = event.getRequiredPrivacyPolicyConsentKey();
    if (requiredConsent != null && privacyPolicyConsent == null) {
      return;
    }
    if (
      requiredConsent != null &&
      !privacyPolicyConsent.hasPrivacyConsentForKey(requiredConsent)
    ) {
      return;
    }
    HashMap<String, Object> eventContext = createEventContext(libraryEvent);
    byte[] bodyBytes = HttpEventBodyRenderer.renderEventBody(event, eventContext);

    Map<String, String> headers = new HashMap<>();
    // Header values are templates too. A header whose rendering is null is left out, not sent
    // empty.
    if (event.getHeaders() != null && event.getHeaders().size() > 0) {
      for (String key : event.getHeaders().keySet()) {
        final String unparsedValue = event.getHeaders().get(key);
        final String value = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(
          unparsedValue,
          eventContext,
          false
        );
        if (value != null) {
          headers.put(key, value);
        }
      }
    }

    String unparsedUrl = event.getUrl();
    // The URL is rendered first and then passed through encodeUrlQueryAllowed, so substituted
    // values go through that encoding before the URL is parsed.
    String parsedUrl = HttpEventMustacheBodyRenderer.INSTANCE.renderTemplate(
      unparsedUrl,
      eventContext,
      false
    );
    final String encodedUrl = StringKt.encodeUrlQueryAllowed(parsedUrl);

    URLDownload download = createUrlDownload(event, encodedUrl, bodyBytes, headers);
    if (download != null) {
      mDownloadQueue.queueDownload(download);
    }
  }

  /**
   * For each configured consent key that is not granted, all attributes listed for it are removed.
   * For example, key "ads" listing "AdId" without consent drops "AdId". Without a configuration or
   * consent object nothing is removed.
   */
  private void removeAttributesWithoutConsent(HashMap<String, Object> attributes) {
    if (mAnalyticsConfiguration == null) {
      return;
    }
    PrivacyPolicyConsentInterface privacyPolicyConsent = mPrivacyPolicyConsentProvider.privacyPolicyConsent();
    if (privacyPolicyConsent == null) {
      return;
    }

    for (String consentKey : mAnalyticsConfiguration.getConsentKeys()) {
      if (!privacyPolicyConsent.hasPrivacyConsentForKey(consentKey)) {
        for (String attribute : mAnalyticsConfiguration.attributesForConsentKey(consentKey)) {
          attributes.remove(attribute);
        }
      }
    }
  }

  /**
   * Filtering works on the copy in eventContext, so the Event keeps its own attributes, including
   * removed ones.
   */
  private void setEventContextFromAttributes(Event event, HashMap<String, Object> eventContext) {
    Map<String, Object> eventAttributes = event.getAttributes();
    if (eventAttributes == null) {
      return;
    }
    eventContext.putAll(eventAttributes);
    removeAttributesWithoutConsent(eventContext);
  }

  /**
   * Later values replace earlier ones for the same key. The first call copies the map, so later
   * changes to the caller's map do not reach the logger.
   */
  @Override
  public void addExternalAttributes(Map<String, Object> newExternalAttributes) {
    if (mExternalAttributes != null) {
      mExternalAttributes.putAll(newExternalAttributes);
    } else {
      mExternalAttributes = new HashMap<>(newExternalAttributes);
    }
  }

  /**
   * Runs the same injection, consent filtering and bound parameters as a real event on a throwaway
   * event named "". The result lacks event-specific attributes and, unlike createEventContext, is
   * never null.
   */
  @Override
  public Map<String, Object> analyticsContext() {
    Event bogusEvent = Event.create("");
    injectExtraAttributes(bogusEvent);
    HashMap<String, Object> eventContext = new HashMap<>();
    Map<String, Object> eventAttributes = bogusEvent.getAttributes();
    if (eventAttributes == null) {
      return eventContext;
    }
    eventContext.putAll(eventAttributes);
    removeAttributesWithoutConsent(eventContext);
    injectBoundParameters(eventContext);

    return eventContext;
  }

  @Override
  public void endSession() {
    onEvent(Event.create("Did end session"));
  }

  public JSONObject getGlobalAttributes() {
    return mGlobalAttributes;
  }

  /**
   * If package lookup throws NameNotFoundException, fields set before the throw keep their values
   * and the rest stay "unknown", including the application id. The device type is still read from
   * resources afterwards.
   */
  @SuppressLint("HardwareIds")
  @Override
  public void onCreate(Context context) {
    mDisplay = AndroidVersionUtils.display(context);

    PackageManager packageManager;
    try {
      packageManager = context.getPackageManager();
      if (packageManager != null) {
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        mVersionNumber = packageInfo.versionName;
        ApplicationInfo ai = packageManager.getApplicationInfo(
          context.getApplicationInfo().packageName,
          0
        );
        if (ai != null) {
          mAppName = packageManager.getApplicationLabel(ai).toString();
        }
      }
      mApplicationId = context.getPackageName();
    } catch (PackageManager.NameNotFoundException e) {
      Log.error("unable to get app info for analytics");
    }
    mDeviceType = context.getString(R.string.richie_http_event_device_type);
  }

  /**
   * Without a configuration or event map nothing happens. Otherwise the passed Event is enriched
   * in place even when its name has no HTTP events. Each configured HTTP event is processed and
   * consent-checked on its own.
   */
  @Override
  public void onEvent(Event event) {
    if (
      mAnalyticsConfiguration == null ||
      mAnalyticsConfiguration.getEvents() == null
    ) {
      return;
    }
    Log.verbose("Logging event: " + event.getName());
    injectExtraAttributes(event);

    if (mAnalyticsConfiguration.getEvents().containsKey(event.getName())) {
      HttpAnalyticsEvent[] httpEvents = mAnalyticsConfiguration
        .getEvents()
        .get(event.getName());
      if (httpEvents != null) {
        for (HttpAnalyticsEvent httpEvent : httpEvents) {
          processAndSendHttpEvent(httpEvent, event);
        }
      }
    }
  }

  @Override
  public void removeExternalAttribute(String oldExternalAttributeKey) {
    if (mExternalAttributes != null) {
      mExternalAttributes.remove(oldExternalAttributeKey);
    }
  }

  @Override
  public void resumeSession() {
    onEvent(Event.create("Did resume session"));
  }

  /**
   * Replaces the whole object, and null stops global attributes from being added.
   */
  @Override
  public void setGlobalAttributes(JSONObject jsonObject) {
    mGlobalAttributes = jsonObject;
  }

  @Override
  public void setSignedIn(boolean isSignedIn) {
    mIsSignedIn = isSignedIn;
  }

  @Override
  public void startSession() {
    onEvent(Event.create("Did start session"));
  }
}
