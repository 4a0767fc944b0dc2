(function () {
    /* The MRAID 2.0 bridge. MRAIDView injects this file, keeps the state below up to date through
     * the mraid._ functions, and receives the creative's calls as mraid://command?key=value&... */
    var mraid = window.mraid = {};

    var state = "loading";
    var placementType = "inline";
    var isViewable = false;
    var features = {};
    var listeners = {};
    var expandProperties = { width: 0, height: 0, useCustomClose: false, isModal: true };
    var resizeProperties = { width: 0, height: 0, offsetX: 0, offsetY: 0, customClosePosition: "top-right", allowOffscreen: true };
    var orientationProperties = { allowOrientationChange: true, forceOrientation: "none" };
    var currentPosition = { x: 0, y: 0, width: 0, height: 0 };
    var defaultPosition = { x: 0, y: 0, width: 0, height: 0 };
    var maxSize = { width: 0, height: 0 };
    var screenSize = { width: 0, height: 0 };

    /* Calls from MRAIDView. */

    mraid._setState = function (value) { state = value; };
    mraid._setPlacementType = function (value) { placementType = value; };
    mraid._setIsViewable = function (value) { isViewable = value; };
    mraid._setExpandPropertyUseCustomClose = function (value) { expandProperties.useCustomClose = value; };
    mraid._setOrientationPropertyAllowOrientationChange = function (value) { orientationProperties.allowOrientationChange = value; };
    mraid._setOrientationPropertyForceOrientation = function (value) { orientationProperties.forceOrientation = value; };
    mraid._setResizePropertyCustomClosePosition = function (value) { resizeProperties.customClosePosition = value; };
    mraid._setResizePropertyAllowOffscreen = function (value) { resizeProperties.allowOffscreen = value; };
    mraid._addFeature = function (feature) { features[feature] = true; };
    mraid._removeFeature = function (feature) { delete features[feature]; };
    mraid._setExpandSize = function (width, height) { expandProperties.width = width; expandProperties.height = height; };
    mraid._setResizePosition = function (x, y, width, height) {
        resizeProperties.offsetX = x; resizeProperties.offsetY = y;
        resizeProperties.width = width; resizeProperties.height = height;
    };
    mraid._setCurrentPosition = function (x, y, width, height) { currentPosition = { x: x, y: y, width: width, height: height }; };
    mraid._setMaxSize = function (width, height) { maxSize = { width: width, height: height }; };
    mraid._setDefaultPosition = function (x, y, width, height) { defaultPosition = { x: x, y: y, width: width, height: height }; };
    mraid._setScreenSize = function (width, height) { screenSize = { width: width, height: height }; };

    /* Passes an event (ready, error, stateChange, viewableChange, sizeChange) with its arguments
     * to each listener added for it. */
    mraid._fireEvent = function (event) {
        var args = Array.prototype.slice.call(arguments, 1);
        var eventListeners = (listeners[event] || []).slice();
        for (var i = 0; i < eventListeners.length; i++) {
            eventListeners[i].apply(window, args);
        }
    };

    /* Sends a command to MRAIDView by navigating the page, with keys and values URI-encoded. */
    mraid._call = function (command, params) {
        var query = [];
        for (var key in (params || {})) {
            query.push(encodeURIComponent(key) + "=" + encodeURIComponent(params[key]));
        }
        window.location = "mraid://" + command + (query.length ? "?" + query.join("&") : "");
    };

    /* The creative's MRAID 2.0 calls. */

    mraid.getVersion = function () { return "2.0"; };
    mraid.addEventListener = function (event, listener) {
        (listeners[event] = listeners[event] || []).push(listener);
    };
    mraid.removeEventListener = function (event, listener) {
        var eventListeners = listeners[event] || [];
        for (var i = eventListeners.length - 1; i >= 0; i--) {
            if (listener === undefined || eventListeners[i] === listener) eventListeners.splice(i, 1);
        }
    };
    mraid.getState = function () { return state; };
    mraid.getPlacementType = function () { return placementType; };
    mraid.isViewable = function () { return isViewable; };
    mraid.supports = function (feature) { return features[feature] === true; };
    mraid.getCurrentPosition = function () { return currentPosition; };
    mraid.getDefaultPosition = function () { return defaultPosition; };
    mraid.getMaxSize = function () { return maxSize; };
    mraid.getScreenSize = function () { return screenSize; };

    /* MRAIDView parses the url unguarded, so it is always sent, empty when there is none. */
    mraid.open = function (url) { mraid._call("open", { url: url || "" }); };
    mraid.close = function () { mraid._call("close"); };
    mraid.expand = function (url) { mraid._call("expand", { url: url || "" }); };
    mraid.resize = function () { mraid._call("resize"); };

    mraid.getExpandProperties = function () { return expandProperties; };
    mraid.setExpandProperties = function (properties) {
        for (var key in properties) expandProperties[key] = properties[key];
        mraid._call("expandProperties", {
            width: expandProperties.width, height: expandProperties.height,
            useCustomClose: expandProperties.useCustomClose
        });
    };
    mraid.useCustomClose = function (value) { mraid.setExpandProperties({ useCustomClose: value }); };

    mraid.getResizeProperties = function () { return resizeProperties; };
    mraid.setResizeProperties = function (properties) {
        for (var key in properties) resizeProperties[key] = properties[key];
        mraid._call("resizeProperties", resizeProperties);
    };

    mraid.getOrientationProperties = function () { return orientationProperties; };
    mraid.setOrientationProperties = function (properties) {
        for (var key in properties) orientationProperties[key] = properties[key];
        mraid._call("orientationProperties", orientationProperties);
    };
})();
