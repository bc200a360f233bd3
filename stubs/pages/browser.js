// Stand-in for the maker's page-side script (browser.js.url): injected into the page browser after ShimLoader's
// polyfill. It holds the syvifen_* functions that the Java code calls, each working on the page's DOM and returning
// what its Java caller parses, and reports loads, selections and actions to the builder API
// (callJavaApi('builder', 'onLoad' | 'onAction' | 'selection' | 'onBrowseTo' | 'pressEnter', ...)).
(function () {
// capture, selection, highlighting, guesses
var S = window.syvifen_state = window.syvifen_state || {selected: null, rows: [], hidden: [], mode: null, hover: null};
var VOID = /^(area|base|br|col|embed|hr|img|input|link|meta|param|source|track|wbr)$/;
function esc(text, attr) {
    text = String(text).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;');
    return attr ? text.replace(/"/g, '&quot;') : text;
}
// the node as XHTML, without this script's own marks (DomLoader.parse and the selection parser read it as XML)
function xhtml(node) {
    if (node.nodeType == 3) return esc(node.nodeValue);
    if (node.nodeType == 4) return esc(node.nodeValue);
    if (node.nodeType != 1 || node.id == 'syvifen-style') return '';
    var name = node.nodeName.toLowerCase(), out = '<' + name;
    for (var i = 0; i < node.attributes.length; i++) {
        var a = node.attributes[i];
        if (a.name.indexOf('data-syvifen') != 0 && /^[a-zA-Z_][-a-zA-Z0-9_.]*$/.test(a.name)) out += ' ' + a.name.toLowerCase() + '="' + esc(a.value, true) + '"';
    }
    if (VOID.test(name)) return out + '/>';
    out += '>';
    if (name == 'script' || name == 'style') return out + (node.textContent ? '<![CDATA[' + node.textContent.replace(/\]\]>/g, ']]]]><![CDATA[>') + ']]>' : '') + '</' + name + '>';
    for (var c = node.firstChild; c; c = c.nextSibling) out += xhtml(c);
    return out + '</' + name + '>';
}
window.syvifen_outerXHTML = function (node) { return xhtml(node || document.documentElement); };
// the path of element from ancestor (exclusive), with the position among same-named siblings at each step
function path(element, ancestor) {
    var steps = [];
    for (var e = element; e && e != ancestor && e.nodeType == 1; e = e.parentNode) {
        var name = e.nodeName.toLowerCase();
        if (!ancestor && (name == 'html' || name == 'body')) { steps.unshift(name); continue; }
        var n = 1;
        for (var s = e.previousSibling; s; s = s.previousSibling) if (s.nodeType == 1 && s.nodeName == e.nodeName) n++;
        steps.unshift(name + '[' + n + ']');
    }
    return '/' + steps.join('/');
}
function nodes(xpath, context) {
    var found = [];
    if (!xpath) return found;
    if (context && xpath.charAt(0) == '/') xpath = '.' + xpath;
    try {
        var r = document.evaluate(xpath, context || document, null, XPathResult.ORDERED_NODE_SNAPSHOT_TYPE, null);
        for (var i = 0; i < r.snapshotLength; i++) {
            var n = r.snapshotItem(i);
            found.push(n.nodeType == 1 ? n : (n.ownerElement || n.parentNode));
        }
    } catch (e) { console.error('bad xpath ' + xpath + ': ' + e); }
    return found;
}
function mark(elements, name, regexp) {
    var re = regexp ? new RegExp(regexp) : null, count = 0;
    elements.forEach(function (e) {
        if (e && e.setAttribute && (!re || re.test(e.textContent))) { e.setAttribute(name, '1'); count++; }
    });
    return count;
}
function unmark(name) {
    Array.prototype.forEach.call(document.querySelectorAll('[' + name + ']'), function (e) { e.removeAttribute(name); });
}
function style() {
    if (document.getElementById('syvifen-style') || !document.head) return;
    var css = document.createElement('style');
    css.id = 'syvifen-style';
    css.textContent = '[data-syvifen-selected]{outline:3px solid #e33 !important}'
        + '[data-syvifen-row]{background:#ffe9a8 !important;outline:1px dashed #c90 !important}'
        + '[data-syvifen-field]{background:#9fe39f !important}'
        + '[data-syvifen-mark]{background:#f9a !important}'
        + '[data-syvifen-hover]{outline:2px dotted #36c !important}'
        + '[data-syvifen-guess]{outline:2px solid #93c !important}';
    document.head.appendChild(css);
}
function rowOf(element) {
    for (var e = element; e && e.nodeType == 1; e = e.parentNode) if (e.hasAttribute('data-syvifen-row')) return e;
    for (var i = 0; i < S.rows.length; i++) if (S.rows[i].contains(element)) return S.rows[i];
    return null;
}
// a selection as SelectionFactory.create reads it; fields of a result row get paths relative to the row
function selection(element, text, relative) {
    var row = relative ? rowOf(element) : null, sel = window.getSelection(), before = '', after = '', value;
    if (text && sel && !sel.isCollapsed && element.contains(sel.anchorNode) && element.contains(sel.focusNode)) {
        var whole = element.textContent, picked = sel.toString(), at = whole.indexOf(picked);
        value = picked;
        if (at >= 0) { before = whole.substring(0, at); after = whole.substring(at + picked.length); }
    } else {
        value = text ? element.textContent.trim() : xhtml(element);
    }
    var result = {
        selectedHTML: value, before: before, after: after,
        xpaths: [path(element, row)], outerXPaths: [path(element, row)],
        resultHTML: row ? xhtml(row) : null,
        ancestors: [], cssClass: element.getAttribute('class')
    };
    for (var e = element.parentNode; e && e.nodeType == 1; e = e.parentNode) result.ancestors.push(e.nodeName.toLowerCase());
    return result;
}
function onClick(event) {
    if (!S.mode) return;
    event.preventDefault();
    event.stopPropagation();
    if (S.selected) S.selected.removeAttribute('data-syvifen-selected');
    S.selected = event.target;
    S.selected.setAttribute('data-syvifen-selected', '1');
    if (window.callJavaApi) callJavaApi('builder', 'selection', true);
}
// Enter while capturing goes to the builder page (the builder clicks its focused control)
function onKey(event) {
    if (!S.mode || event.keyCode != 13) return;
    event.preventDefault();
    if (window.callJavaApi) callJavaApi('builder', 'pressEnter');
}
function onHover(event) {
    unmark('data-syvifen-hover');
    if (S.hover && S.hover != 'off' && event.target.setAttribute) event.target.setAttribute('data-syvifen-hover', '1');
}
window.syvifen_captureOn = function (mappingMode) {
    style();
    S.mode = mappingMode || 'MULTI';
    document.addEventListener('click', onClick, true);
    document.addEventListener('keydown', onKey, true);
    return true;
};
window.syvifen_captureOff = function () {
    S.mode = null;
    document.removeEventListener('click', onClick, true);
    document.removeEventListener('keydown', onKey, true);
    window.syvifen_clearSelection();
    unmark('data-syvifen-row'); unmark('data-syvifen-field'); unmark('data-syvifen-mark'); unmark('data-syvifen-guess');
    return true;
};
window.syvifen_clearSelection = function () {
    unmark('data-syvifen-selected');
    S.selected = null;
    if (window.getSelection()) window.getSelection().removeAllRanges();
    return true;
};
// text (or the element, text false) selected; a field's paths are relative to its result row when it is in one
window.syvifen_captureSelection = function (text, resultField) {
    var e = S.selected;
    if (!e) return null;
    if (!text && S.rows.indexOf(e) < 0) S.rows.push(e);
    return JSON.stringify(selection(e, text, text || resultField));
};
window.syvifen_captureImageSelection = function () {
    var e = S.selected;
    if (!e) return null;
    var img = e.nodeName == 'IMG' ? e : e.querySelector('img');
    if (!img) return null;
    var result = selection(img, false, true);
    result.selectedHTML = img.getAttribute('src');
    result.imageUrl = img.getAttribute('src');
    return JSON.stringify(result);
};
window.syvifen_captureLinkSelection = function () {
    var a = S.selected;
    while (a && a.nodeName != 'A') a = a.parentNode;
    if (!a) return null;
    var result = selection(a, true, true);
    result.selectedHTML = a.getAttribute('href');
    return JSON.stringify(result);
};
// the table holding the selection (or the page's largest table), read as a TableDOM
window.syvifen_captureTable = function () {
    var table = S.selected;
    while (table && table.nodeName != 'TABLE') table = table.parentNode;
    if (!table) {
        Array.prototype.forEach.call(document.getElementsByTagName('table'), function (t) {
            if (!table || t.rows.length > table.rows.length) table = t;
        });
    }
    return table ? JSON.stringify({tableDom: xhtml(table), tableXPaths: [path(table)]}) : null;
};
function key(e) { return e.nodeName + '.' + (e.getAttribute('class') || ''); }
// the largest set of like siblings (same tag and class) with text or an element of the given tag in each
window.syvifen_guessRows = function (tag) {
    var best = [];
    Array.prototype.forEach.call(document.body.getElementsByTagName('*'), function (parent) {
        var groups = {};
        Array.prototype.forEach.call(parent.children, function (c) {
            if (c.textContent.trim() || (tag && c.getElementsByTagName(tag).length)) (groups[key(c)] = groups[key(c)] || []).push(c);
        });
        for (var k in groups) if (groups[k].length > best.length && groups[k][0].children.length) best = groups[k];
    });
    unmark('data-syvifen-guess');
    mark(best, 'data-syvifen-guess');
    return best.length > 1 ? JSON.stringify(best.map(function (e) { return selection(e, false, false); })) : JSON.stringify([]);
};
// repeating leaf values (same tag path) seen at least minCount times, typed by the given tag types
window.syvifen_guessSimpleData = function (minCount, types) {
    var groups = {}, order = [];
    Array.prototype.forEach.call(document.body.getElementsByTagName('*'), function (e) {
        var name = e.nodeName.toLowerCase(), type = types[name];
        if (!type && (e.children.length || !e.textContent.trim())) return;
        var k = path(e).replace(/\[\d+\]/g, '') + '.' + (e.getAttribute('class') || '');
        if (!groups[k]) { groups[k] = []; order.push(k); }
        groups[k].push(e);
    });
    var guessed = [];
    order.forEach(function (k) {
        var elements = groups[k];
        if (elements.length < Math.max(2, minCount)) return;
        var first = elements[0], type = types[first.nodeName.toLowerCase()];
        var examples = elements.map(function (e) {
            var s = selection(e, true, false);
            if (type) {
                s.selectedHTML = e.getAttribute(type.variableAttributeName);
                if (type.type == 'IMAGE') s.imageUrl = s.selectedHTML;
            }
            return s;
        });
        var numeric = examples.every(function (s) { return /^[-+]?[\d,]*\.?\d+$/.test((s.selectedHTML || '').trim()); });
        guessed.push({type: type ? type.type : numeric ? 'DOUBLE' : 'STRING', examples: examples});
    });
    return JSON.stringify(guessed);
};
window.syvifen_highlightResults = function (ignoreFirst, xpaths, regexp) {
    style();
    var rows = nodes(xpaths && xpaths[0]).slice(ignoreFirst || 0);
    return mark(rows, 'data-syvifen-row', regexp);
};
window.syvifen_unhighlightResults = function () { unmark('data-syvifen-row'); return true; };
// fields in each highlighted row (or in the page when there are none)
window.syvifen_highlightFields = function (xpaths, regexp, dynamicXPaths, checkedDynamicXPaths) {
    style();
    var rows = Array.prototype.slice.call(document.querySelectorAll('[data-syvifen-row]')), count = 0;
    (xpaths || []).forEach(function (xpath) {
        if (rows.length) rows.forEach(function (row) { count += mark(nodes(xpath, row), 'data-syvifen-field', regexp); });
        else count += mark(nodes(xpath), 'data-syvifen-field', regexp);
    });
    return count;
};
window.syvifen_unhighlightFields = function () { unmark('data-syvifen-field'); return true; };
window.syvifen_highlight = function (xpaths, regexp) {
    style();
    unmark('data-syvifen-mark');
    return mark(nodes(xpaths && xpaths[0]), 'data-syvifen-mark', regexp);
};
window.syvifen_hoverMode = function (mode) {
    style();
    S.hover = mode;
    document.removeEventListener('mouseover', onHover, true);
    if (mode && mode != 'off') document.addEventListener('mouseover', onHover, true);
    else unmark('data-syvifen-hover');
    return mode;
};
// hides the selected element; both answer how many elements are hidden
window.syvifen_hide = function () {
    if (S.selected) {
        S.hidden.push([S.selected, S.selected.style.display]);
        S.selected.style.display = 'none';
        window.syvifen_clearSelection();
    }
    return S.hidden.length;
};
window.syvifen_hide_undo = function () {
    var last = S.hidden.pop();
    if (last) last[0].style.display = last[1];
    return S.hidden.length;
};
function sheets(disabled) {
    Array.prototype.forEach.call(document.styleSheets, function (sheet) {
        if (!sheet.ownerNode || sheet.ownerNode.id != 'syvifen-style') sheet.disabled = disabled;
    });
    return !disabled;
}
window.syvifen_enableCSS = function () { return sheets(false); };
window.syvifen_disableCSS = function () { return sheets(true); };
// images that load lazily get their real address from the first of the given attributes they have
window.syvifen_setLazyImageAttributes = function (attributes) {
    Array.prototype.forEach.call(document.images, function (img) {
        for (var i = 0; i < attributes.length; i++) {
            var value = img.getAttribute(attributes[i]);
            if (value) { img.setAttribute('src', value); break; }
        }
    });
    return true;
};
// reports each page load to the builder (not the blank page the builder goes through)
if (window.callJavaApi && /^https?:/.test(location.href) && !window.syvifen_reported) {
    window.syvifen_reported = true;
    var report = function () { callJavaApi('builder', 'onLoad', location.href, document.title); };
    if (document.readyState == 'complete') report(); else window.addEventListener('load', report);
}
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
