// Keeps the builder's own pages out of the browser history: removes those already there and each
// new visit whose address matches window.historyBlacklist.
(function () {
    var Ci = Components.interfaces;
    var history = Components.classes["@mozilla.org/browser/nav-history-service;1"].getService(Ci.nsINavHistoryService);
    var browserHistory = history.QueryInterface(Ci.nsIBrowserHistory);
    var io = Components.classes["@mozilla.org/network/io-service;1"].getService(Ci.nsIIOService);
    window.historyBlacklistPages.forEach(function (page) {
        if (page) {
            try { browserHistory.removePage(io.newURI(page, null, null)); } catch (e) {}
        }
    });
    history.addObserver({
        onVisit: function (uri) {
            if (window.historyBlacklist.test(uri.spec)) {
                browserHistory.removePage(uri);
            }
        },
        onBeginUpdateBatch: function () {},
        onEndUpdateBatch: function () {},
        onTitleChanged: function () {},
        onDeleteURI: function () {},
        onClearHistory: function () {},
        onPageChanged: function () {},
        onDeleteVisits: function () {},
        QueryInterface: function () { return this; }
    }, false);
})();
