// Slot ad selector served by the backend stand-in (stubs/java/backend) at slots/v2/android/<app id>/adselector.js;
// "{{base}}" is replaced with the stand-in's base URL. The sample serves one slot ad, for the slot of Almenews Daily.
var adSelector = (function () {
  // Each slot ad: {"id": ..., "url": "{{base}}ads/packages/<id>.zip", "size": <bytes>, "slots": [slot names]}.
  var ads = [
    {id: "slot-ad", url: "{{base}}ads/packages/slot-ad.zip", size: 700, slots: ["almenews-daily"]}];
  var state = { enabled: {}, shown: {} };
  function Selector() {}
  Selector.prototype.getAdList = function () {
    return ads.map(function (a) { return { id: a.id, url: a.url, size: a.size }; });
  };
  Selector.prototype.enableAd = function (id) { state.enabled[id] = true; };
  Selector.prototype.getAd = function (query) {
    var best = null;
    ads.forEach(function (a) {
      if (!state.enabled[a.id] || a.slots.indexOf(query.slotName) < 0) return;
      if (best === null || (state.shown[a.id] || 0) < (state.shown[best.id] || 0)) best = a;
    });
    return best === null ? null : { id: best.id, url: best.url, size: best.size, slotName: query.slotName };
  };
  Selector.prototype.didShowAdForSlot = function (id, slot) { state.shown[id] = (state.shown[id] || 0) + 1; };
  Selector.prototype.didNotShowAdForSlot = function (id, slot) {};
  Selector.prototype.getState = function () { return state; };
  Selector.prototype.setState = function (saved) {
    try {
      var s = JSON.parse(saved);
      if (s && s.enabled && s.shown) state = s;
    } catch (e) {}
  };
  var instance = new Selector();
  return { getInstance: function () { return instance; } };
})();
