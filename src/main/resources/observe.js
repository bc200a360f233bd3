// Applies what a page set on its window to the page's own requests: window.ua becomes the
// User-Agent header, and window.disableCookies sends no cookies.
(function () {
    if (typeof Components === "undefined") {
        return; // only XULRunner lets chrome code see the requests
    }
    var Ci = Components.interfaces;
    var observers = Components.classes["@mozilla.org/observer-service;1"].getService(Ci.nsIObserverService);
    function pageWindow(channel) {
        try {
            var callbacks = channel.notificationCallbacks || (channel.loadGroup && channel.loadGroup.notificationCallbacks);
            return callbacks.getInterface(Ci.nsILoadContext).associatedWindow.top.wrappedJSObject;
        } catch (e) {
            return null;
        }
    }
    observers.addObserver({
        observe: function (subject) {
            var channel = subject.QueryInterface(Ci.nsIHttpChannel);
            var win = pageWindow(channel);
            if (!win) {
                return;
            }
            if (win.ua) {
                channel.setRequestHeader("User-Agent", win.ua, false);
            }
            if (win.disableCookies) {
                channel.setRequestHeader("Cookie", "", false);
            }
        }
    }, "http-on-modify-request", false);
})();
