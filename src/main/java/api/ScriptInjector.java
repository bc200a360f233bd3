package api;

import app.regex.PatternReplacer;

import app.regex.RegexPattern;
import jregex.MatchResult;
import jregex.Substitution;
import jregex.TextBuffer;

import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;

import app.ui.BrowserManager;

import app.codec.ByteSequence;

import lombok.SneakyThrows;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptInjector {
    static final Logger	log					            = LoggerFactory.getLogger(ScriptInjector.class);

    final NavigationGuard                                 listener	                                              = new NavigationGuard();

    private static final Long salt = new Random().nextLong();
    private static final boolean uncompiled = "true".equalsIgnoreCase(System.getProperty("uncompiled"));

    private static final String bootstrapScript     =
            ScriptInjector.wrapFunction("if(!window['console']){window['console']={};window['console']['log']=function(){};window['console']['error']=function(){};}" +
                            "if (window['callJavaApiInjected'] == true) return; window['callJavaApiInjected'] = true;" +
                            "window.syvifen_stringify=(function(){function a(a){return a<10?\"0\"+a:a}function h(a){return c.lastIndex=0,c.test(a)?'\"'+a.replace"
                            +
                            "(c,function(a){var b=f[a];return typeof b==\"string\"?b:\"\\\\u\"+(\"0000\"+a.charCodeAt(0).toString(16)).slice(-4)})+'\"':'\"'+a+'\"'}f"
                            +
                            "unction i(a,b){var c,f,j,k,l=d,m,n=b[a];typeof g==\"function\"&&(n=g.call(b,a,n));switch(typeof n){case\"string\":return h(n);case\"n"
                            +
                            "umber\":return isFinite(n)?String(n):\"null\";case\"boolean\":case\"null\":return String(n);case\"object\":if(!n)return\"null\";d+=e,"
                            +
                            "m=[];if(Object.prototype.toString.apply(n)===\"[object Array]\"){k=n.length;for(c=0;c<k;c+=1)m[c]=i(c,n)||\"null\";return j=m.length==="
                            +
                            "0?\"[]\":d?\"[\\n\"+d+m.join(\",\\n\"+d)+\"\\n\"+l+\"]\":\"[\"+m.join(\",\")+\"]\",d=l,j}if(g&&typeof g==\"object\"){k=g.length;for(c=0"
                            +
                            ";c<k;c+=1)typeof g[c]==\"string\"&&(f=g[c],j=i(f,n),j&&m.push(h(f)+(d?\": \":\":\")+j))}else for(f in n)Object.prototype.hasOwnPr"
                            +
                            "operty.call(n,f)&&(j=i(f,n),j&&m.push(h(f)+(d?\": \":\":\")+j));return j=m.length===0?\"{}\":d?\"{\\n\"+d+m.join(\",\\n\"+d)+\"\\n"
                            +
                            "\"+l+\"}\":\"{\"+m.join(\",\")+\"}\",d=l,j}}var b=/[\\u0000\\u00ad\\u0600-\\u0604\\u070f\\u17b4\\u17b5\\u200c-\\u200f\\u2028-\\u202f"
                            +
                            "\\u2060-\\u206f\\ufeff\\ufff0-\\uffff]/g,c=/[\\\\\\\"\\x00-\\x1f\\x7f-\\x9f\\u00ad\\u0600-\\u0604\\u070f\\u17b4\\u17b5\\u200c-\\u200"
                            +
                            "f\\u2028-\\u202f\\u2060-\\u206f\\ufeff\\ufff0-\\uffff]/g,d,e,f={\"\\b\":\"\\\\b\",\"\\t\":\"\\\\t\",\"\\n\":\"\\\\n\",\"\\f\":\"\\\\f"
                            +
                            "\",\"\\r\":\"\\\\r\",'\"':'\\\\\"',\"\\\\\":\"\\\\\\\\\"},g;return function(a,b,c){var f;d=\"\",e=\"\";if(typeof c==\"number\")for"
                            +
                            "(f=0;f<c;f+=1)e+=\" \";else typeof c==\"string\"&&(e=c);g=b;if(!b||typeof b==\"function\"||typeof b==\"object\"&&typeof b.length=="
                            +
                            "\"number\")return i(\"\",{\"\":a});throw new Error(\"JSON.stringify\")}})();window.callJavaApiCallbacksRandomString=function(a)"
                            +
                            "{var b='0123456789ABCDEFGHIJKLMNOPQRSTUVWXTZabcdefghiklmnopqrstuvwxyz'.split('');if(!a){a=Math.floor(Math.random()*b.length)}"
                            +
                            "var c='';for(var d=0;d<a;d++){c+=b[Math.floor(Math.random()*b.length)]}return c};" +
                            "window.callJavaApiCallbacks={};" +
                            "window.callJavaApi=function(apiName,methodName,callback){var ret,callback,input;var iscallback = callback instanceof Function;" +
                            "input=Array.prototype.slice.apply(arguments,[ iscallback ? 3 : 2 ]); " +
                            "var x=syvifen_stringify(input);var id = null;if ( iscallback ) {id=callJavaApiCallbacksRandomString(10);window.callJavaApiCallbacks[id] = callback;}__callJavaApi(apiName,methodName,id,x);};" +
                            "window.callJavaApiSync=function(apiName,methodName){var ret,callback,input;input=Array.prototype.slice.apply(arguments,[2]); var x=syvifen_stringify(input);" +
                            "return JSON.parse(__callJavaApi(apiName,methodName,false,x));};");

    private static byte[] md5(String input){
        try {
            final MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            md.reset();
            md.update(input.getBytes());
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

	// Replaces the bridge's global identifiers with salted hashes
	public final String obfuscate(String script){
        if (uncompiled || !obfuscated)
            return script;
	    PatternReplacer replacer = new PatternReplacer(new RegexPattern("syvifen_[a-zA-Z0-9_]+|callJavaApi"), new Substitution() {
            @Override
            public final void appendSubstitution(MatchResult m, TextBuffer out) {
                out.append("m" + ByteSequence.encode(md5(m.group(0) + salt)));
            }
        });
        return replacer.replaceAll(script);
    }

	private static Set<ScriptInjector> instances = Sets.newHashSet();

	public static String wrapFunction(String function){
		return "( function() { try {\n" + function + "\n} catch (e) { if (window.console) window.console.error(e); throw e;} })();";
	}

	public static String wrapBlock(String function){
		return "{ try {\n" + function + "\n} catch (e) { if (window.console) window.console.error(e); throw e;} }";
	}

	public static void executeAsync(final Browser browser, final String script) {
		Preconditions.checkNotNull(browser);
		if (browser.isDisposed()){
			return;
		}
		Runnable run = new Runnable() {
			public void run(){
				if (browser.isDisposed())
					return;
				execute(browser, script);
			}
		};
		final Thread curthread = Display.getDefault().getThread();

		if (curthread == Thread.currentThread())
			run.run();
		else
			browser.getDisplay().asyncExec(run);
	}


	@SneakyThrows
	public static int getOuterWindowId(Browser browser) {

		Integer cachedId = (Integer) browser.getData("outerWindowID");
		if (cachedId != null)
			return cachedId;
		
		Object result = evaluateAsync(browser, "return window.__windowId").get();
		if (result == null)
			return -1;
		int windowId = ((Number)result).intValue();
		browser.setData("outerWindowID", windowId);
		return windowId;
	}

	public static boolean execute(Browser browser, String script) {
		if (browser.isDisposed())
			return false;

		try {
            return browser.execute(wrapFunction(script));
		} catch (Exception e) {
			log.error("Exception", e);
			throw e;
		}
	}

    @SuppressWarnings("unchecked")
	public static <X> X evaluate(Browser browser, String script) {
		if (browser.isDisposed())
			return null;

		try {
			return (X) browser.evaluate("return " + wrapFunction("return " + script), false);
		} catch (Exception | Error e) {
			log.error("Exception", e);
			throw e;
		}
	}

	public static <X> ListenableFuture<X> evaluateAsync(final Browser browser, final String script) {
		final String function = "(function(){" + script + "})()";
		Thread curthread = Display.getDefault().getThread();

		if (curthread == Thread.currentThread())
			try {
				return Futures.<X>immediateFuture(ScriptInjector.<X>evaluate(browser, function));
			} catch (Exception e) {
				return Futures.<X>immediateFailedFuture(e);
			}
		else 
			return BrowserManager.<X>runOnUiThread(new Callable<X>() {
				public X call(){
					return evaluate(browser, function);
				}
			});
	}

	private final boolean obfuscated;
	private List<Callable<String>> afterScripts = Lists.newArrayList();
    private List<Callable<String>> beforeScripts = Lists.newArrayList();

	public Browser browser																  ;

	private List<JsFunction> functions															= new ArrayList<JsFunction>();

    private Map<String, ApiDescriptor> apis = new HashMap<String, ApiDescriptor>();

	public final void addAfterScript(Callable<String> script) {
		afterScripts.add(new Callable() {
            @Override
            public Object call() throws Exception {
                return ScriptInjector.wrapFunction(script.call());
            }
        });
	}

    public final void addBeforeScript(Callable<String> script) {
        beforeScripts.add(new Callable() {
            @Override
            public Object call() throws Exception {
                return ScriptInjector.wrapBlock(script.call());
            }
        });
    }

	private void registerFunctions() {
		try {
			for (JsFunction f : functions) {
				f.register(browser);
			}
		} catch (Exception e) {
			log.error("Exception", e);
			throw e;
		}

	}

    public ScriptInjector(String instanceName, Browser browser){
        this(instanceName, browser, false );
    }

	public final void reattach(final boolean verify){
		browser.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
                if (!browser.isDisposed()) {
	                browser.removeLocationListener(listener);
	                browser.addLocationListener(listener);

	                if (verify)
                        setMetaRedirectsAllowed(getOuterWindowId(browser), false);
                }
			}
		});
	}

	public final void reinject() {
		if (browser.isDisposed())
			return;

		browser.removeLocationListener(listener);
		setMetaRedirectsAllowed(getOuterWindowId(browser), true);
	}

	private ScriptInjector(String instanceName, Browser browser, boolean obfuscated) {
        instances.add(this);
		this.browser = browser;
        this.obfuscated = obfuscated;

		this.browser.setData(ScriptInjector.class.getName(), this);

		functions.add(new BrowserBridge(this, false));
		functions.add(new InfoFunction());

		inject();

		this.browser.addLocationListener(locationChangeListener);

		browser.addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(DisposeEvent e) {
				dispose();
			}
		});
	}

    public final void registerApi(String name, Supplier<?> api, String group, String... allowed) {
	   apis.put(name, new ApiDescriptor(api, name, allowed.length == 0 ? null : ImmutableSet.copyOf(allowed), group));
	}

    public final void dispose() {
        if (!browser.isDisposed())
       		browser.removeLocationListener(locationChangeListener);
		if (retryTask != null) 
			retryTask.cancel(true);
        instances.remove(this);
    }

	private LocationListener	locationChangeListener	= new ScriptLocationListener(this);
	public	String domain;
    ScheduledFuture<?> retryTask;
    static Set<ScriptInjector> getInstances()
    {
        return ImmutableSet.copyOf(instances);
    }
    boolean injected;
	@SneakyThrows
	public final void inject() {
    	if (browser.isDisposed())
    		return;

		String url = browser.getUrl();

		if (url == null || url.isEmpty() || url.equals("about:blank"))
			return;
 
		Boolean injected = (Boolean) evaluate(browser, "(function() { if ( window.self !== window.top || window['__injected__'] ) { return true; } else { window['__injected__']=true; return false;} })();");

        if (injected == null)
            return;

        if (injected){
            this.injected = true;
            return;
        }

        if (!(  url.startsWith("http:") || url.startsWith("https:") || url.startsWith("chrome:"))){
            return;
        }

        if (!url.startsWith("chrome:")) {
            String host = new URL(url).getHost();
            if (domain != null && !host.equals(domain) && !host.endsWith("." + domain)) {
                return;
            }
        }

		try {
            this.injected = true;
			registerFunctions();

            StringBuilder scb = new StringBuilder();

            for (Callable<String> before : beforeScripts){
                String script = before.call();

                scb.append("\n\n/** next **/\n\n"); scb.append(script);
            }

            if (scb.length() > 0){
                String s = scb.toString();
                browser.evaluate(s, true);
                scb.setLength(0);
            }

            if (obfuscated){
                scb.append(obfuscate(bootstrapScript));
            } else
			    scb.append(bootstrapScript);

			for (Callable<String> s : afterScripts) {
                String script = s.call();
                scb.append("\n\n/** next **/\n\n"); scb.append(script);
            }

            scb.append("\n\n/** next **/\n\n");
            scb.append(wrapFunction("var document=window.document;  var fire = function() { var evt = document.createEvent('CustomEvent');evt.initCustomEvent('io-load', false, false, null);document.dispatchEvent(evt);}; " +
                    "if ( document.readyState == 'complete' || document.readyState == 'interactive' ) fire(); else document.addEventListener('readystatechange',function() { if ( document.readyState == 'complete' || document.readyState == 'interactive' ) fire(); } );"));

            String s = scb.toString();
            browser.evaluate(s, false);

		} catch (Exception e) {
			log.warn("Failed to inject script", e);
			this.injected = false;
			evaluate(browser, "(function() { delete window['__injected__']})();");
		}

	}

	public static void setJavascriptAllowed(Browser browser, int outerWindowId, boolean allowed){
	    String expr = getOuterWindowExpression(outerWindowId);
        String s = expr + ".allowJavascript="  + allowed;
        executeInChrome(s);
        browser.setData("JS_DISABLED", !allowed);
	}

    public static String getOuterWindowExpression(int outerWindowId) {
        return "window.QueryInterface(Components.interfaces.nsIInterfaceRequestor).getInterface(Components.interfaces.nsIDOMWindowUtils)" +
                ".getOuterWindowWithId("+ outerWindowId +").QueryInterface(Components.interfaces.nsIInterfaceRequestor)" +
                ".getInterface(Components.interfaces.nsIWebNavigation).QueryInterface(Components.interfaces.nsIDocShell)";
    }

    static void setMetaRedirectsAllowed(int outerWindowId, boolean allowed){
        String expr = getOuterWindowExpression(outerWindowId);
        String s = expr + ".allowMetaRedirects="  + allowed;
        executeInChrome(s);
    }

	public static boolean executeInChrome(String s) {
		try {
			BrowserManager.getInstance().controlBrowser.evaluate(s, true);
		} catch (Exception e) {
			log.error("Exception", e);
			return false;
		}
		return true;
	}

	public static Object evaluateInChrome(String s) {
		try {
			return BrowserManager.getInstance().controlBrowser.evaluate("try{" + s + "}catch(e){window.alert('ERROR: '+e)}",
            true);
		} catch (Exception e) {
			log.error("Exception", e);
		}
		return null;
	}

	public static boolean hasMetaRefresh(Browser browser, String url) {
		String pathAndQuery;
		try {
			URL u = new URL(url);
			StringBuilder pn = new StringBuilder(u.getPath());
			if (u.getQuery() != null)
			{
				pn.append('?');
				pn.append(u.getQuery());
			}
			pathAndQuery = pn.toString();
		} catch (MalformedURLException e) {
			pathAndQuery = url;
		}
		return ((Double) evaluate(
			browser,
			"(function() {" +
			"return Array.prototype.slice.apply(document.getElementsByTagName('meta')).filter(" +
				"function(x) { " +
				"var hasNoScriptAncestor = function(n) {for(var x=n;x;x=x.parentNode){if(x.tagName=='NOSCRIPT') return true;} return false; }; " +
				"return x.getAttribute('http-equiv') && x.getAttribute('http-equiv').toLowerCase() == 'refresh' && x.getAttribute('content') && hasNoScriptAncestor(x) && " +
				"x.getAttribute('content').toLowerCase().indexOf(" + BrowserManager.getJsonCodec().toJson(pathAndQuery.toLowerCase()) + ") >= 0" + " } " +
			").length" +
            "})();")
        ) > 0;
	}

	@SneakyThrows
	public static void forceClose(Browser browser) {
		if (browser == null || browser.isDisposed())
			return;
		Field isClosing = Browser.class.getDeclaredField("isClosing");
		isClosing.setAccessible(true);
		isClosing.set(browser, true);
		ScriptInjector.execute(
			browser,
			"var bef=window.onbeforeunload;  try { if (bef) { bef();} } catch (e) {}; var evt = document.createEvent('HTMLEvents'); evt.initEvent('beforeunload', true, true ); window.dispatchEvent(evt);"
		);
		browser.dispose();
	}

    public final ApiDescriptor getApi(String name) {
        return apis.get(name);
    }

    static void setInjected(ScriptInjector injector, boolean value) {
        injector.injected = value;
    }
}
