// Preferences of the embedded browser (copied into <xulrunner>/defaults/preferences at start-up)
user_pref("browser.dom.window.dump.enabled", true);
user_pref("dom.disable_open_during_load", false);
user_pref("dom.max_script_run_time", 0);
user_pref("network.cookie.cookieBehavior", 0);
user_pref("places.history.enabled", true);
