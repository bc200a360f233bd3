// Debugging: every message of the browser console is written to standard output.
if (typeof Components !== "undefined") Components.classes["@mozilla.org/consoleservice;1"].getService(Components.interfaces.nsIConsoleService).registerListener({
    observe: function (message) {
        dump("[browser] " + message.message + "\n");
    }
});
