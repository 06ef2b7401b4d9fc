package ie.elrodor.stub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.htmlunit.BrowserVersion;
import org.htmlunit.Page;
import org.htmlunit.ScriptException;
import org.htmlunit.StorageHolder;
import org.htmlunit.TopLevelWindow;
import org.htmlunit.WebClient;
import org.htmlunit.WebConnection;
import org.htmlunit.WebConsole;
import org.htmlunit.WebRequest;
import org.htmlunit.WebResponse;
import org.htmlunit.WebResponseData;
import org.htmlunit.WebWindow;
import org.htmlunit.corejs.javascript.Context;
import org.htmlunit.corejs.javascript.LambdaFunction;
import org.htmlunit.corejs.javascript.Scriptable;
import org.htmlunit.corejs.javascript.ScriptableObject;
import org.htmlunit.corejs.javascript.Undefined;
import org.htmlunit.html.HtmlFileInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.javascript.HtmlUnitScriptable;
import org.htmlunit.javascript.SilentJavaScriptErrorListener;
import org.htmlunit.javascript.host.Window;
import org.htmlunit.javascript.host.event.Event;
import org.htmlunit.util.NameValuePair;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the engine behind android.webkit.WebView, which runs no script under Robolectric:
 * a Robolectric shadow (registered in robolectric.properties) that loads each page into HtmlUnit
 * and runs its script for real. Every request, the page itself included, goes through the view's
 * own WebViewClient.shouldInterceptRequest; an unanswered request gets a 404, as this stand-in
 * loads nothing from the network itself. Objects given to addJavascriptInterface appear to the
 * next page under their name with their @JavascriptInterface methods; as on a device, page script
 * waits while such a method runs on a background "JavaBridge" thread. loadUrl and
 * evaluateJavascript run on the main looper, and console messages reach the WebChromeClient.
 * A click on a file input asks the WebChromeClient's onShowFileChooser, and the files it answers
 * with (any Uri the ContentResolver opens) become the input's files, followed by a change event.
 * Web storage, such as a page's localStorage, is the app's: every view of the app shares it.
 * The view measures and lays out as the engine's does, and draws the page's text as plain lines,
 * so a screen picture (the start command's) shows what the page says.
 *
 * Threads, for tests: page script runs on the main (test) thread when the main looper is idled,
 * or when a test clicks the page through page(); bridge methods post UI work back to the main
 * looper, and the app's server calls come back on it later. await(condition) pumps all of them
 * (main looper, HtmlUnit's timer jobs) until the condition holds.
 */
@Implements(WebView.class)
public class HtmlUnitWebView extends ShadowWebView {
    @RealObject private WebView view;
    private final Map<String, Object> bridges = new ConcurrentHashMap<>();
    private final ExecutorService bridgeThread = Executors.newSingleThreadExecutor(work -> {
        Thread thread = new Thread(work, "JavaBridge");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Each app's (each test's) web storage, which HtmlUnit keeps per origin. */
    private static final Map<Object, StorageHolder> STORAGE = Collections.synchronizedMap(new WeakHashMap<>());
    private Browser browser;
    private HtmlPage page;
    private String loading;

    /** The shadow of the first WebView in an activity's views, for tests. */
    public static HtmlUnitWebView in(Activity activity) {
        WebView found = find(activity.getWindow().getDecorView());
        if (found == null) throw new AssertionError("No WebView in " + activity);
        return org.robolectric.shadow.api.Shadow.extract(found);
    }

    private static WebView find(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The page as it stands, to read and click with HtmlUnit; null before the first load. */
    public HtmlPage page() {
        return page;
    }

    /** The page's visible text, "" before the first load. */
    public String text() {
        return page == null ? "" : page.asNormalizedText();
    }

    /**
     * Runs the main looper, and lets HtmlUnit's timer jobs run, until the condition holds; fails
     * after 20 seconds with what the page shows.
     */
    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out; the page shows:\n" + text());
            if (browser != null) browser.waitForBackgroundJavaScript(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException stop) {
                throw new AssertionError(stop);
            }
        }
    }

    @Implementation
    protected void loadUrl(String url) {
        super.loadUrl(url);
        main.post(() -> open(url));
    }

    @Implementation
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        bridges.put(name, object);
    }

    @Implementation
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        bridges.remove(name);
    }

    /** The result reaches the callback as JSON text, "null" for undefined, as on a device. */
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        main.post(() -> {
            if (page == null || !view.getSettings().getJavaScriptEnabled()) return;
            Object value = page.executeJavaScript("(function(v){return v===undefined?'null':JSON.stringify(v)})"
                    + "((0,eval)(" + JSONObject.quote(script) + "))").getJavaScriptResult();
            if (callback != null) callback.onReceiveValue(String.valueOf(value));
        });
    }

    /** The size offered, as the engine measures a WebView. */
    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        ReflectionHelpers.callInstanceMethod(View.class, view, "setMeasuredDimension",
                ClassParameter.from(int.class, View.getDefaultSize(0, widthSpec)),
                ClassParameter.from(int.class, View.getDefaultSize(0, heightSpec)));
    }

    /** WebView leaves its frame to the engine, which sets it as View does. */
    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(Frame.class, view).setFrame(left, top, right, bottom);
    }

    @ForType(View.class)
    private interface Frame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /** HtmlUnit lays nothing out: the view draws the page's text, so a screen picture shows it. */
    @Implementation
    protected void onDraw(Canvas canvas) {
        Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        ink.setColor(0xff14284b);
        float density = view.getResources().getDisplayMetrics().density;
        ink.setTextSize(15 * density);
        float left = 16 * density;
        float y = 28 * density;
        for (String line : text().split("\n")) {
            while (!line.isEmpty() && y < view.getHeight()) {
                int fits = Math.max(1, ink.breakText(line, true, view.getWidth() - 2 * left, null));
                canvas.drawText(line, 0, fits, left, y, ink);
                line = line.substring(fits);
                y += 22 * density;
            }
        }
    }

    @Implementation
    protected void destroy() {
        super.destroy();
        bridgeThread.shutdownNow();
        if (browser != null) browser.close();
        browser = null;
        page = null;
    }

    private void open(String url) {
        if (wasDestroyCalled()) return;
        if (browser == null) browser = new Browser();
        loading = url;
        // As the engine does, so that onDraw runs (a ViewGroup draws nothing of its own by default).
        view.setWillNotDraw(false);
        browser.getOptions().setJavaScriptEnabled(view.getSettings().getJavaScriptEnabled());
        try {
            Page loaded = browser.getPage(url);
            page = loaded instanceof HtmlPage ? (HtmlPage) loaded : null;
            if (page != null && browser.isJavaScriptEnabled()) listenForFileInputs(page);
        } catch (IOException failure) {
            throw new IllegalStateException("Could not load " + url, failure);
        }
    }

    /** Clicks on file inputs open the chooser, as the engine does. */
    private void listenForFileInputs(HtmlPage loaded) {
        Window window = loaded.getEnclosingWindow().getScriptableObject();
        browser.getJavaScriptEngine().getContextFactory().call(context -> {
            window.addEventListener("click", new LambdaFunction(window, "choose", 1, (cx, scope, self, arguments) -> {
                Object clicked = ((Event) arguments[0]).getTarget();
                if (clicked instanceof HtmlUnitScriptable
                        && ((HtmlUnitScriptable) clicked).getDomNodeOrDie() instanceof HtmlFileInput) {
                    choose((HtmlFileInput) ((HtmlUnitScriptable) clicked).getDomNodeOrDie());
                }
                return Undefined.instance;
            }), true);
            return null;
        });
    }

    /** Answers a request from the view's WebViewClient, as the engine asks it on a device. */
    private WebResponse respond(WebRequest request) throws IOException {
        WebViewClient client = getWebViewClient();
        Uri url = Uri.parse(request.getUrl().toString());
        WebResourceResponse reply = client == null ? null : client.shouldInterceptRequest(view, new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return url.toString().equals(loading); }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return request.getHttpMethod().name(); }
            @Override public Map<String, String> getRequestHeaders() { return request.getAdditionalHeaders(); }
        });
        if (reply == null) return new WebResponse(new WebResponseData(new byte[0], 404, "Not found", List.of()), request, 0);
        List<NameValuePair> headers = new ArrayList<>();
        if (reply.getMimeType() != null) headers.add(new NameValuePair("Content-Type", reply.getMimeType()
                + (reply.getEncoding() != null ? "; charset=" + reply.getEncoding() : "")));
        if (reply.getResponseHeaders() != null) reply.getResponseHeaders().forEach((name, value) -> headers.add(new NameValuePair(name, value)));
        byte[] body = reply.getData() == null ? new byte[0] : reply.getData().readAllBytes();
        // A response made without a status (the three-argument constructor) counts as 200 OK.
        int status = reply.getStatusCode() == 0 ? 200 : reply.getStatusCode();
        String reason = reply.getReasonPhrase() == null ? "OK" : reply.getReasonPhrase();
        return new WebResponse(new WebResponseData(body, status, reason, headers), request, 0);
    }

    /** The object page script sees for one bridge: a function a @JavascriptInterface method. */
    private Scriptable bridge(Context context, Scriptable window, Object target) {
        Scriptable object = context.newObject(window);
        for (Method method : target.getClass().getMethods()) {
            if (!method.isAnnotationPresent(JavascriptInterface.class)) continue;
            method.setAccessible(true);
            ScriptableObject.putProperty(object, method.getName(), new LambdaFunction(window, method.getName(),
                    method.getParameterCount(), (cx, scope, self, arguments) -> call(target, method, arguments)));
        }
        return object;
    }

    private Object call(Object target, Method method, Object[] arguments) {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            Object argument = i < arguments.length ? arguments[i] : Undefined.instance;
            boolean missing = argument == null || argument == Undefined.instance;
            if (types[i] == String.class) values[i] = missing ? null : Context.toString(argument);
            else if (types[i] == boolean.class) values[i] = Context.toBoolean(argument);
            else if (types[i] == int.class) values[i] = (int) Context.toNumber(argument);
            else if (types[i] == double.class) values[i] = Context.toNumber(argument);
        }
        try {
            Object result = bridgeThread.submit(() -> method.invoke(target, values)).get();
            return result == null ? Undefined.instance : result instanceof String ? result : Context.javaToJS(result, null);
        } catch (ExecutionException failure) {
            Throwable cause = failure.getCause() instanceof InvocationTargetException ? failure.getCause().getCause() : failure.getCause();
            cause.printStackTrace();
            throw Context.reportRuntimeError("Java exception was raised during method invocation: " + cause);
        } catch (InterruptedException stopped) {
            throw Context.reportRuntimeError("Interrupted");
        }
    }

    /** What the engine does for a click on a file input: the app's chooser picks the files. */
    private void choose(HtmlFileInput input) {
        WebChromeClient chrome = getWebChromeClient();
        if (chrome == null) return;
        WebChromeClient.FileChooserParams parameters = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return input.getAttribute("accept").split(","); }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public android.content.Intent createIntent() { return null; }
        };
        main.post(() -> chrome.onShowFileChooser(view, uris -> {
            if (uris == null) return;
            File[] files = new File[uris.length];
            try {
                for (int i = 0; i < uris.length; i++) {
                    files[i] = new File(Files.createTempDirectory("chosen").toFile(), uris[i].getLastPathSegment());
                    try (InputStream chosen = view.getContext().getContentResolver().openInputStream(uris[i])) {
                        Files.copy(chosen, files[i].toPath());
                    }
                }
            } catch (IOException unreadable) {
                throw new IllegalStateException("Could not read the chosen file", unreadable);
            }
            input.setFiles(files);
            input.fireEvent("change");
        }, parameters));
    }

    private void console(ConsoleMessage.MessageLevel level, Object message, String source) {
        WebChromeClient chrome = getWebChromeClient();
        if (chrome != null) main.post(() -> chrome.onConsoleMessage(new ConsoleMessage(String.valueOf(message), source, 0, level)));
    }

    /** HtmlUnit's browser for this view: requests go to respond, bridges join each new page. */
    private final class Browser extends WebClient {
        Browser() {
            super(BrowserVersion.CHROME);
            getOptions().setCssEnabled(true);
            getOptions().setDownloadImages(true);
            getOptions().setThrowExceptionOnFailingStatusCode(false);
            getOptions().setThrowExceptionOnScriptError(false);
            setWebConnection(new WebConnection() {
                @Override public WebResponse getResponse(WebRequest request) throws IOException { return respond(request); }
                @Override public void close() {}
            });
            // Script errors are printed as well, so a failing test shows why.
            setJavaScriptErrorListener(new SilentJavaScriptErrorListener() {
                @Override public void scriptException(HtmlPage where, ScriptException failure) {
                    System.err.println("Page script error: " + failure.getMessage());
                    console(ConsoleMessage.MessageLevel.ERROR, failure.getMessage(), String.valueOf(where.getUrl()));
                }
            });
            getWebConsole().setLogger(new WebConsole.Logger() {
                @Override public boolean isTraceEnabled() { return true; }
                @Override public void trace(Object message) { console(ConsoleMessage.MessageLevel.TIP, message, ""); }
                @Override public boolean isDebugEnabled() { return true; }
                @Override public void debug(Object message) { console(ConsoleMessage.MessageLevel.DEBUG, message, ""); }
                @Override public boolean isInfoEnabled() { return true; }
                @Override public void info(Object message) { console(ConsoleMessage.MessageLevel.LOG, message, ""); }
                @Override public boolean isWarnEnabled() { return true; }
                @Override public void warn(Object message) { console(ConsoleMessage.MessageLevel.WARNING, message, ""); }
                @Override public boolean isErrorEnabled() { return true; }
                @Override public void error(Object message) { console(ConsoleMessage.MessageLevel.ERROR, message, ""); }
            });
        }

        /** The app's web storage, which outlives each view: one for every view of the app. */
        @Override
        public StorageHolder getStorageHolder() {
            return STORAGE.computeIfAbsent(view.getContext().getApplicationContext(), app -> new StorageHolder());
        }

        /** Adds the bridges to each new page's window before its script runs. */
        @Override
        public void initialize(WebWindow window, Page newPage) {
            super.initialize(window, newPage);
            if (!(window instanceof TopLevelWindow) || !isJavaScriptEnabled()) return;
            Scriptable scope = window.getScriptableObject();
            getJavaScriptEngine().getContextFactory().call(context -> {
                bridges.forEach((name, target) -> ((ScriptableObject) scope).defineProperty(name,
                        bridge(context, scope, target), ScriptableObject.READONLY));
                return null;
            });
        }
    }
}
