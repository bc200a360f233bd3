/*
 * Surfaces lazily loaded images by running a script in the browser. For each element carrying one
 * of the lazySrcAttributes names, that attribute's value becomes the src of the element itself if
 * it is an img, else of its first descendant img, else of a new img appended to it. Each such
 * image is shown as a block, and any prior style is saved in __preLazyStyle.
 */
package com.syvifen.builder.api.builder;

import app.scraper.LazyImageAttributes;

import api.ScriptInjector;

import app.ui.BrowserManager;

import org.eclipse.swt.browser.Browser;

public class LazyImages {

	public static void surfaceLazyImages(Browser browser) {
		// The attribute names reach the script as its JSON array argument.
		String attributes = BrowserManager.getJsonCodec().toJson(LazyImageAttributes.lazySrcAttributes);
		String hideImages = "(function(e){" +

				"var t=document.getElementsByTagName(\"*\");" +
				"for(var n=0;n<t.length;n++){"
				+
				"var r=t[n];" +
				"for(var i in e){"
				+
				"var s=e[i];" +
				"if(r.hasAttribute(s)){" +
				"var o=r.getAttribute(s);" +
				"if(r.tagName==\"IMG\"){"
				+
				"if(r.hasAttribute('style')){r.__preLazyStyle=r.getAttribute('style');}r.style.display=\"block\";r.src=o}else{" +
				"imgElts=r.getElementsByTagName(\"img\");" +
				"if(imgElts.length>0){var i=imgElts[0]; if(i.hasAttribute('style')){i.__preLazyStyle=i.getAttribute('style');}i.style.display=\"block\";i.src=o}else{" +
				"var u=document.createElement(\"img\");" +
				"u.style.display=\"block\";" +
				"u.src=o;" +
				"r.appendChild(u)" +
				"}}}}}})(" + attributes + ")";
		
		ScriptInjector.executeAsync(browser, hideImages);
	}

}
