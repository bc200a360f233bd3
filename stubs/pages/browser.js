// Stand-in for the maker's page-side script (browser.js.url): injected into the page browser after ShimLoader's
// polyfill. It holds the syvifen_* functions that the Java code calls, each working on the page's DOM and returning
// what its Java caller parses, and reports loads, selections and actions to the builder API
// (callJavaApi('builder', 'onLoad' | 'onAction' | 'selection' | 'onBrowseTo' | 'pressEnter', ...)).
(function () {
// capture, selection, highlighting, guesses
// recording and playback
// The absolute XPath of an element, as /html/body/form[1]/label[2]/input[1].
function syvifenPath(e) {
    var steps = [];
    for (; e && e.nodeType == 1; e = e.parentNode) {
        var name = e.nodeName.toLowerCase(), i = 1;
        for (var s = e.previousElementSibling; s; s = s.previousElementSibling) if (s.nodeName == e.nodeName) i++;
        steps.unshift(name == 'html' || name == 'body' ? name : name + '[' + i + ']');
    }
    return '/' + steps.join('/');
}
// Describes the element acted on, as UncompiledWebQueryBrowserAction.element.
function syvifenElement(e) {
    var form = e.form || (e.closest && e.closest('form'));
    var label = e.closest && e.closest('label');
    return {htmlId: e.id || null, name: e.getAttribute('name'), formName: form ? form.getAttribute('name') : null,
        formHtmlId: form ? form.id || null : null, xpath: syvifenPath(e), text: (e.type == 'password' ? '' : e.textContent || e.value || '').trim().slice(0, 100),
        url: e.href || null, formLabel: label ? label.textContent.trim() : null, html: e.outerHTML.slice(0, 300)};
}
function syvifenReport(type, e, value) {
    callJavaApi('builder', 'onAction', {type: type, value: value, element: syvifenElement(e), domain: location.hostname,
        description: type + ' ' + (e.getAttribute('name') || e.id || e.nodeName.toLowerCase())});
}
// Records form input and clicks; a field left with Enter keeps a trailing "\r", which submits it on playback.
var syvifenEntered = null;
document.addEventListener('change', function (ev) {
    var e = ev.target;
    if (e === syvifenEntered) return;
    if (e.nodeName == 'SELECT') syvifenReport('SET_SELECT_FIELD', e, e.value);
    else if (e.nodeName == 'TEXTAREA') syvifenReport('SET_TEXTAREA', e, e.value);
    else if (e.type == 'checkbox') syvifenReport('SET_CHECKBOX', e, e.checked);
    else if (e.type == 'radio') syvifenReport('SET_RADIO_BUTTON', e, e.value);
    else if (e.type == 'password') syvifenReport('SET_PASSWORD', e, e.value);
    else if (e.nodeName == 'INPUT' && e.type != 'submit') syvifenReport('SET_INPUT_FIELD', e, e.value);
}, true);
document.addEventListener('keydown', function (ev) {
    var e = ev.target;
    syvifenEntered = null;
    if (ev.keyCode == 13 && e.nodeName == 'INPUT' && e.type != 'submit')
        syvifenEntered = e, syvifenReport(e.type == 'password' ? 'SET_PASSWORD' : 'SET_INPUT_FIELD', e, e.value + '\r');
}, true);
document.addEventListener('click', function (ev) {
    var e = ev.target.closest ? ev.target.closest('a,button,input[type=submit],input[type=button],input[type=image]') : null;
    // Enter in a field also clicks its form's submit button: the field's "\r" already stands for that
    if (e && !(syvifenEntered && ev.detail == 0 && e.form == syvifenEntered.form)) syvifenReport('CLICK', e, null);
}, true);
var syvifenPlaying = false;
function syvifenFind(action) {
    var el = action.element || {};
    if (el.xpath) {
        var found = document.evaluate(el.xpath, document, null, XPathResult.FIRST_ORDERED_NODE_TYPE, null).singleNodeValue;
        if (found) return found;
    }
    if (el.htmlId && document.getElementById(el.htmlId)) return document.getElementById(el.htmlId);
    return el.name ? document.getElementsByName(el.name)[0] : null;
}
// Does one action; returns true when it leaves the page, so that the rest is sent again after the next load.
function syvifenPlay(action) {
    var value = action.value, e;
    switch (action.type) {
        case 'PAGE_LOAD':
        case 'PAGE_CHANGE':
            if (value && value != location.href) { location.href = value; return true; }
            return false;
        case 'SCRIPT':
            eval(value);
            return false;
        case 'SET_JAVASCRIPT_ENABLED':
            return false;
    }
    e = syvifenFind(action);
    if (!e) throw new Error('No element for ' + JSON.stringify(action.element));
    e.scrollIntoView && e.scrollIntoView();
    switch (action.type) {
        case 'CLICK':
            e.click();
            return !!(e.href || e.form);
        case 'FORM_SUBMIT':
            (e.form || e).submit();
            return true;
        case 'SET_CHECKBOX':
        case 'SET_RADIO_BUTTON':
            e.checked = action.type == 'SET_RADIO_BUTTON' || value === true || value === 'true';
            return false;
        default:
            var text = value == null ? '' : String(value), submit = /\r$/.test(text);
            e.value = submit ? text.slice(0, -1) : text;
            if (submit && e.form) { e.form.submit(); return true; }
            return false;
    }
}
// Plays the actions one by one, telling the builder each one done and the ones left (updateActions).
window.syvifen_playback = function (actions, currentUrl) {
    syvifenPlaying = true;
    var step = function (rest) {
        if (!syvifenPlaying || rest.length == 0) return;
        var action = rest[0], left = rest.slice(1), leaves;
        try {
            leaves = syvifenPlay(action);
        } catch (err) {
            syvifenPlaying = false;
            callJavaApi('builder', 'updateActions', action, []);
            throw err;
        }
        callJavaApi('builder', 'updateActions', function () {
            if (!leaves) setTimeout(function () { step(left); }, 300);
        }, action, left);
    };
    step(actions);
};
window.syvifen_stopPlayback = function () {
    syvifenPlaying = false;
};
})();
