/*
 * Supplies JavaScript shim text: a built-in polyfill string, and a shims script read from a
 * directory that is fixed once in the static initializer.
 */
package shim;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import java.io.File;

import lombok.Lombok;

public final class ShimLoader
{
	private static File scraperDir;
	static
	{
		// setup directories etc
		scraperDir = new File("/home/user/workspace/project/com.syvifen.scraper.impl.shared");
	}

	/**
	 * Defines Function.prototype.bind only when it is missing, and installs two stub globals on
	 * window.
	 */
	public static String getPolyfillScript()
	{
		return "Function.prototype.bind||(Function.prototype.bind=function(a){function c(){return d.apply(this instanceof b&&a?this:a,e.concat(Array.prototype.slice.call(arguments)))}function b(){}if(\"function\"!==typeof this)throw new TypeError(\"Function.prototype.bind - what is trying to be bound is not callable\");var e=Array.prototype.slice.call(arguments,1),d=this;b.prototype=this.prototype;c.prototype=new b;return c});window.FB={};window.FB.init=function(){return!0};window._gaq={};\nwindow._gaq.push=function(a){if(1<a.length)\"_link\"==a[0]&&(window.location=a[1]);else if(\"function\"==typeof a)return a();return!0};\n";
	}

	/**
	 * Reads the shims script from the scraper injection directory.
	 */
	public static String loadShims()
	{
		// The file is read as UTF-8 on every call, with no caching. Any failure, such as a missing
		// file, is rethrown unchanged without being declared.
		try
		{
			return Files.toString(new File(scraperDir + File.separator + "scraper_injection", "shims.js").getAbsoluteFile(), Charsets.UTF_8);
		} catch (Throwable t)
		{
			throw Lombok.sneakyThrow(t);
		}
	}
}
