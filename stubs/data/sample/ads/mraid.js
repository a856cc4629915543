// MRAID bridge served by the backend stand-in (stubs/java/backend) at android/mraid/<version>.mraid.js.
// The SDK copies it next to each ad's index.html and calls richie.sdk.adWasLoaded/adBecameVisible/adWasDismissed.
(function () {
  var listeners = {};
  var state = "loading";
  var viewable = false;
  var supported = [];
  function fire(name) {
    var args = Array.prototype.slice.call(arguments, 1);
    (listeners[name] || []).forEach(function (f) { f.apply(null, args); });
  }
  function send(command, data) {
    if (window.RichieAndroidJSI) window.RichieAndroidJSI.messageReceived(command, JSON.stringify(data || {}), "");
  }
  window.mraid = {
    getVersion: function () { return "2.0"; },
    getState: function () { return state; },
    isViewable: function () { return viewable; },
    supports: function (feature) { return supported.indexOf(feature) >= 0; },
    addEventListener: function (name, f) { (listeners[name] = listeners[name] || []).push(f); },
    removeEventListener: function (name, f) {
      listeners[name] = (listeners[name] || []).filter(function (g) { return g !== f; });
    },
    // The SDK opens the URL outside the ad and records a click.
    open: function (url) { send("richie.openurl", { url: url }); },
    close: function () { send("close"); }
  };
  window.richie = window.richie || {};
  window.richie.sdk = {
    adWasLoaded: function (info) {
      supported = (info && info.supports) || [];
      state = "default";
      fire("ready");
      fire("stateChange", state);
    },
    adBecameVisible: function () { viewable = true; fire("viewableChange", true); },
    adWasDismissed: function () { viewable = false; fire("viewableChange", false); },
    // Custom analytics event: recorded by the SDK as ["script", ...path].
    analyticsEvent: function (path) {
      send("richie.analyticsevent", { notificationType: "richie.analyticsevent", payload: { event_name_path: path } });
    }
  };
})();
