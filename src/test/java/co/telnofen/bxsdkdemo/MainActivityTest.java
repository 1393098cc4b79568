/*
 * Drives MainActivity under Robolectric through the callbacks it installs on its web view. Each
 * test starts the activity with a url extra, then calls the WebViewClient, WebChromeClient, key
 * handler or JavaScript bridge by hand. It checks what the ShadowWebView recorded, which activity
 * was started, or which overlays show. Local mode is the shop-URL case, bringing headers, rewrite
 * scripts and served images. Most tests also start example.com to show these are absent elsewhere.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.telnofen.bxsdkdemo.ui.start.UserAgreementActivity;
import co.telnofen.bxsdkdemo.ui.util.JS;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Starting with exactly this URL is what switches local mode on in these tests.
     */
    static final String SHOP = "https://h5.youzan.com/wscshop/showcase/homepage?alias=1bz2l5yzs";

    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView view;
    ShadowWebView web;
    WebViewClient client;

    /**
     * Only creates and starts the activity, so a test can change views before onResume runs; each
     * call replaces all five fields, so checks after a second start see only the new activity.
     */
    void start(String url, boolean gotoqq) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("url", url).putExtra("gotoqq", gotoqq);
        controller = Robolectric.buildActivity(MainActivity.class, intent).create().start();
        activity = controller.get();
        // The layout holds the Tencent SDK web view; its getView() is cast to the platform
        // WebView, whose shadow records loads, headers and clients.
        view = (WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.webview)).getView();
        web = shadowOf(view);
        client = web.getWebViewClient();
    }

    void start(String url) {
        start(url, false);
        controller.resume().visible();
    }

    @Test
    public void startLoadsTheUrlAndTurnsLocalModeOnOnlyForTheShop() {
        start(SHOP);
        assertEquals(SHOP, web.getLastLoadedUrl());
        // In local mode the client takes over the link, returning true, and loads it with a
        // Referer header.
        assertTrue(client.shouldOverrideUrlLoading(view, "https://h5.youzan.com/a"));
        assertEquals("https://cashier.youzan.com", web.getLastAdditionalHttpHeaders().get("Referer"));

        start("https://example.com/");
        assertEquals("https://example.com/", web.getLastLoadedUrl());
        client.shouldOverrideUrlLoading(view, "https://h5.youzan.com/a");
        assertEquals("https://h5.youzan.com/a", web.getLastLoadedUrl());
        // Outside local mode the link loads without extra headers; the shadow may keep these as
        // null or as an empty map.
        assertTrue(web.getLastAdditionalHttpHeaders() == null || web.getLastAdditionalHttpHeaders().isEmpty());
    }

    @Test
    public void overlaysFollowThePageAndTheErrorPanelRetries() {
        start("https://example.com/");
        View spinner = activity.findViewById(R.id.spin_kit);
        View error = activity.findViewById(R.id.net_error);
        client.onPageStarted(view, "https://example.com/a", null);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        // The error panel shows on a failed load and, as the next checks prove, stays after the
        // page finishes while the spinner hides.
        client.onReceivedError(view, -2, "offline", "https://example.com/a");
        assertEquals(View.VISIBLE, error.getVisibility());
        client.onPageFinished(view, "https://example.com/a");
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, error.getVisibility());
        // Loading another page before the click shows that retry reloads the URL that failed, not
        // the last one loaded.
        view.loadUrl("https://example.com/b");
        error.performClick();
        assertEquals("https://example.com/a", web.getLastLoadedUrl());

        // A new start for that URL hides the panel again.
        client.onPageStarted(view, "https://example.com/a", null);
        assertEquals(View.GONE, error.getVisibility());
        client.onPageFinished(view, "https://example.com/a");
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
    }

    @Test
    public void otherSchemesGoToAnOutsideAppAndTheStartUrlLoadsAgain() {
        start("https://example.com/");
        client.shouldOverrideUrlLoading(view, "https://example.com/b");
        assertEquals("https://example.com/b", web.getLastLoadedUrl());
        // Plain https links load in place and start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        client.shouldOverrideUrlLoading(view, "weixin://dl/business");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("weixin://dl/business"), intent.getData());
        // After a non-http scheme is handed to ACTION_VIEW, the start URL loads again; history is
        // cleared only later, here within 500 ms of looper time.
        assertEquals("https://example.com/", web.getLastLoadedUrl());
        assertFalse(web.wasClearHistoryCalled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(web.wasClearHistoryCalled());
    }

    @Test
    public void aNewWindowsFirstLinkGoesToAnOutsideApp() {
        start("https://example.com/");
        WebView.WebViewTransport transport = view.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(web.getWebChromeClient().onCreateWindow(view, false, true, message));
        // Idling the main looper delivers the message, so the transport holds the new window
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        WebView window = transport.getWebView();
        // Even an https link in that window is sent out as ACTION_VIEW rather than loaded.
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, "https://pay.example.com/");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://pay.example.com/"), intent.getData());
    }

    @Test
    public void forumThreadsOpenTheAgreementNamingTheCompany() {
        start(SHOP);
        // A forum-thread link starts UserAgreementActivity and leaves the shop page loaded;
        // building that activity from the same intent proves the extra carries the company name.
        client.shouldOverrideUrlLoading(view, "https://bbs.youzan.com/forum.php?mod=viewthread&tid=1");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserAgreementActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SHOP, web.getLastLoadedUrl());
        UserAgreementActivity agreement = Robolectric.buildActivity(UserAgreementActivity.class, intent).setup().get();
        assertTrue(((TextView) agreement.findViewById(R.id.agreement)).getText().toString().contains("示例企业"));
    }

    @Test
    public void localPagesGetTheRewriteScripts() {
        start(SHOP);
        String name = activity.getString(R.string.app_name);
        // When the order list page finishes, the shop name in the eighth list-item header is
        // rewritten; the script arrives as the last loaded URL.
        client.onPageFinished(view, "https://h5.youzan.com/wsctrade/order/list?type=all");
        assertEquals(JS.getReplaceInnerHTMLByClassName("list-item__header", 7, "店铺：快看漫画", "店铺：" + name), web.getLastLoadedUrl());
        // A resource load on the shop page injects the shop-name rewrite.
        client.onLoadResource(view, "https://img.yzcdn.cn/a.js");
        assertEquals(JS.getReplaceInnerHTMLByClassName("van-hairline--bottom", "shop-name", 0, "快看漫画", name), web.getLastLoadedUrl());

        start("https://example.com/");
        client.onPageFinished(view, "https://example.com/");
        client.onLoadResource(view, "https://example.com/a.js");
        // Outside local mode neither callback loads a script, so the start URL stays last.
        assertEquals("https://example.com/", web.getLastLoadedUrl());
    }

    /**
     * WebResourceRequest is an interface, so a proxy answers three getters and returns false for
     * every other method; a method with another return type would fail when the client calls it.
     */
    WebResourceResponse request(String url) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getUrl" -> Uri.parse(url);
                    case "getMethod" -> "GET";
                    case "getRequestHeaders" -> new HashMap<String, String>();
                    default -> false;
                });
        return client.shouldInterceptRequest(view, request);
    }

    @Test
    public void localModeServesTheLogoForTheListedImages() throws Exception {
        start(SHOP);
        // A listed image, even with a query string, is served as the bundled sdklogo.png asset;
        // unlisted images give null, so the web view fetches them itself.
        WebResourceResponse response = request("https://img.yzcdn.cn/upload_files/avatar.png?w=40");
        assertEquals("image/png", response.getMimeType());
        byte[] served = response.getData().readAllBytes();
        try (InputStream asset = activity.getAssets().open("sdklogo.png")) {
            assertArrayEquals(asset.readAllBytes(), served);
        }
        assertNotNull(request("https://img.yzcdn.cn/x/147254715710645931.png"));
        assertNull(request("https://img.yzcdn.cn/x/other.png"));

        start("https://example.com/");
        assertNull(request("https://img.yzcdn.cn/upload_files/avatar.png"));
    }

    @Test
    public void backOnTheShopPageAsksForASecondPress() {
        start(SHOP);
        // On the shop page the first back press is consumed and only shows a toast.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backElsewhereGoesBackInHistoryOrFinishes() {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        start("https://example.com/");
        client.shouldOverrideUrlLoading(view, "https://example.com/b");
        // The shadow reports no history until told to, so this fakes a page to go back to.
        web.setCanGoBack(true);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());

        // After this link, back is still consumed, but goBack is not called again.
        client.shouldOverrideUrlLoading(view, "https://u.jd.com/7dDMJB");
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, web.getGoBackInvocations());
        assertEquals("https://u.jd.com/7dDMJB", web.getLastLoadedUrl());

        // A fresh activity has no history, so back is not consumed and the activity finishes.
        start("https://example.com/");
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gotoqqClearsTheWebViewsMargins() {
        start("https://example.com/", true);
        // Margins are set between start and resume, so the check proves that onResume clears them
        // when gotoqq is true.
        View webView = activity.findViewById(R.id.webview);
        ((RelativeLayout.LayoutParams) webView.getLayoutParams()).setMargins(0, 40, 0, 60);
        controller.resume();
        assertEquals(0, ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin);
        assertEquals(0, ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin);
    }

    @Test
    public void pagesWriteToTheLogThroughLocalObj() {
        start("https://example.com/");
        // The bridge is registered under local_obj; showSource logs under the ssssssss tag with a
        // prefix, while showLog logs the bare text under jslog.
        MainActivity.InJavaScriptLocalObj bridge = (MainActivity.InJavaScriptLocalObj) web.getJavascriptInterface("local_obj");
        bridge.showSource("<html></html>");
        bridge.showLog("ready");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ssssssss");
        assertEquals("showSource： <html></html>", logs.get(logs.size() - 1).msg);
        assertEquals("ready", ShadowLog.getLogsForTag("jslog").get(0).msg);
    }

    @Test
    public void aViewShowingQQBrowserIsHiddenAtTheNextLayout() {
        start("https://example.com/");
        TextView banner = new TextView(activity);
        banner.setText("由QQ浏览器提供技术支持");
        TextView other = new TextView(activity);
        other.setText("other");
        RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.net_error).getParent();
        root.addView(banner);
        root.addView(other);
        // Idling runs the pending layout pass, after which the view holding the banner text is
        // gone and the other stays.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.VISIBLE, other.getVisibility());
    }

    @Test
    public void aCertificateErrorCancelsTheLoad() {
        start("https://example.com/");
        boolean[] cancelled = {false};
        // The handler only records cancel; the client must call it for an untrusted certificate.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, new SslError(SslError.SSL_UNTRUSTED, new android.net.http.SslCertificate("a", "b", "c", "d"), "https://example.com/"));
        assertTrue(cancelled[0]);
    }
}
