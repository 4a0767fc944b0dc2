(function () {
    /* The live media stream bridge. MediaStream injects this file, receives the creative's calls
     * as mnstream://command?key=value&... and reports back through the mnstream._on functions. */
    var mnstream = window.mnstream = {};

    function call(command, params) {
        var query = [];
        for (var key in (params || {})) {
            query.push(encodeURIComponent(key) + "=" + encodeURIComponent(params[key]));
        }
        window.location = "mnstream://" + command + (query.length ? "?" + query.join("&") : "");
    }

    /* MediaStream parses the numbers unguarded, so each is always sent, 0 when none is given. */
    function number(value) { return Number(value) || 0; }

    /* Calls from MediaStream; each calls the creative's handler of that name when one is set. */
    ["open", "failed", "error", "idletimeout", "close"].forEach(function (name) {
        mnstream["_on" + name] = function () {
            if (typeof mnstream["on" + name] === "function") mnstream["on" + name]();
        };
    });

    /* The creative's calls; timeouts are in milliseconds. */
    mnstream.open = function (url, connectTimeout, idleTimeout) {
        call("open", { url: url, ct: number(connectTimeout), it: number(idleTimeout) });
    };
    /* Without a url, MediaStream reconnects to the last one. */
    mnstream.reconnect = function (url, connectTimeout, idleTimeout) {
        var params = { ct: number(connectTimeout), it: number(idleTimeout) };
        if (url) params.url = url;
        call("reconnect", params);
    };
    mnstream.close = function () { call("close"); };
    mnstream.mute = function () { call("mute"); };
    mnstream.unmute = function () { call("unmute"); };
    mnstream.position = function (x, y, width, height, uiOrientation, videoOrientation) {
        call("position", {
            x: number(x), y: number(y), w: number(width), h: number(height),
            uo: number(uiOrientation), vo: number(videoOrientation)
        });
    };
})();
