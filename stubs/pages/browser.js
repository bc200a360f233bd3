// Stand-in for the maker's page-side script (browser.js.url): injected into the page browser after ShimLoader's
// polyfill. It holds the syvifen_* functions that the Java code calls, each working on the page's DOM and returning
// what its Java caller parses, and reports loads, selections and actions to the builder API
// (callJavaApi('builder', 'onLoad' | 'onAction' | 'selection' | 'onBrowseTo' | 'pressEnter', ...)).
(function () {
// capture, selection, highlighting, guesses
// recording and playback
})();
