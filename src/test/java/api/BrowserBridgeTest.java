package api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Suppliers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import sun.reflect.ReflectionFactory;

class BrowserBridgeTest {

    public static final class Size {
        public int width;
        public int height;
    }

    public static final class ShapeApi {
        public String describe(Size size, int times) {
            return size.width + "x" + size.height + " " + times + " times";
        }

        public int area(Size size) throws Exception {
            if (size.width < 0) {
                throw new Exception("Negative size");
            }
            return size.width * size.height;
        }
    }

    /** The page's browser, with no engine behind it: it records the scripts run in the page. */
    public static class PageBrowser extends Browser {
        Display display;
        List<String> scripts;

        public PageBrowser() {
            super(null, 0);
        }

        @Override
        protected void checkWidget() {
        }

        @Override
        public Display getDisplay() {
            return display;
        }

        @Override
        public String getUrl() {
            return "about:blank";
        }

        @Override
        public void addLocationListener(LocationListener listener) {
        }

        @Override
        public boolean execute(String script) {
            scripts.add(script);
            return true;
        }
    }

    @Test
    void callsFromThePageReachTheApiAndTheirResultsOrErrorsComeBack() throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "needs an X display, e.g. xvfb-run");
        Display display = new Display();
        try {
            // a browser object made without its native widget
            PageBrowser browser = (PageBrowser) ReflectionFactory.getReflectionFactory()
                    .newConstructorForSerialization(PageBrowser.class, Object.class.getDeclaredConstructor()).newInstance();
            browser.display = display;
            browser.scripts = new CopyOnWriteArrayList<>();

            ScriptInjector injector = new ScriptInjector("page", browser);
            injector.registerApi("shapes", Suppliers.ofInstance(new ShapeApi()), null);
            BrowserBridge bridge = new BrowserBridge(injector, false);

            // callJavaApiSync('shapes', 'describe', {width: 2, height: 3}, 2)
            assertEquals("\"2x3 2 times\"", bridge.call(new Object[]{"shapes", "describe", false, "[{\"width\":2,\"height\":3},2]"}));
            assertThrows(ApiException.class, () -> bridge.call(new Object[]{"shapes", "area", false, "[{\"width\":-1,\"height\":3}]"}));

            // callJavaApi('shapes', 'area', callback, {...}): the answer comes through the page's callback
            bridge.call(new Object[]{"shapes", "area", "cb1", "[{\"width\":2,\"height\":3}]"});
            bridge.call(new Object[]{"shapes", "area", "cb2", "[{\"width\":-1,\"height\":3}]"});
            long end = System.currentTimeMillis() + 10000;
            while (browser.scripts.size() < 2 && System.currentTimeMillis() < end) {
                if (!display.readAndDispatch()) {
                    Thread.sleep(10);
                }
            }
            String answers = String.join("\n", browser.scripts);
            assertTrue(answers.contains("window.callJavaApiCallbacks[\"cb1\"]") && answers.contains("cb(6,null)"), answers);
            assertTrue(answers.contains("window.callJavaApiCallbacks[\"cb2\"]") && answers.contains("cb(null,\"Negative size\")"), answers);
        } finally {
            display.dispose();
        }
    }
}
