/*
 * Hosts a WebView that shows the URL passed in the launching Intent, with a loading spinner and a
 * tap-to-retry error panel. The WebViewClient keeps http(s) links in the same view and hands other
 * schemes and new-window requests to external apps. When the start URL equals one fixed shop
 * homepage (isLocalApp), it also adds a Referer header, opens forum thread links in
 * UserAgreementActivity, swaps two image URLs for a bundled asset, and runs JS snippets that hide
 * page nodes and put the app name in place of the shop name. net_err carries the error state from
 * onReceivedError to onPageFinished, which picks the overlay to show. The back key walks WebView
 * history, and on the homepage it needs two presses within two seconds to exit.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;
import android.widget.Toast;

import co.telnofen.bxsdkdemo.ui.start.UserAgreementActivity;
import co.telnofen.bxsdkdemo.ui.util.JS;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends Activity {

    private WebView webView;
    /**
     * Read from the launching Intent; when true, onResume sets the WebView's top and bottom
     * margins to zero.
     */
    private boolean gotoqq = false;
    /**
     * Time of the last back press on the homepage; it starts at 0, so the first press always
     * differs by more than 2000 ms and only shows the toast.
     */
    private long mPressedTime = 0;
    private WebSettings webSettings;
    /**
     * True only when the start URL equals the fixed homepage string in onCreate; it gates the
     * Referer header, the forum redirect, the image swap and the JS injection.
     */
    private boolean isLocalApp = false;
    private WebChromeClient webChromeClient;
    private RelativeLayout net_error;
    private SpinKitView spin_kit;
    /**
     * Set by onReceivedError and cleared by onPageStarted, so onPageFinished knows whether the
     * load that just ended reported an error.
     */
    private boolean net_err = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // May be null if the extra is absent; equals(null) is false, so isLocalApp is then false.
        String url = getIntent().getStringExtra("url");
        gotoqq = getIntent().getBooleanExtra("gotoqq", false);
        webView = findViewById(R.id.webview);
        net_error =findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);
        // Exact string match, so an extra query parameter or a trailing slash on the start URL
        // turns off all the shop-specific handling.
        isLocalApp = "https://h5.youzan.com/wscshop/showcase/homepage?alias=1bz2l5yzs".equals(url);
        initWebView(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (gotoqq) {
            // The cast requires the WebView's layout params to be RelativeLayout params; any other
            // parent throws ClassCastException, which is caught and logged.
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets up the WebView and its clients, then loads url_top; the non-http branch of
     * shouldOverrideUrlLoading also uses url_top as the page to return to.
     */
    private void initWebView(String url_top) {
        webView.setDrawingCacheEnabled(true);
        webChromeClient=new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView webView, String title) { //获得页面标题
                super.onReceivedTitle(webView, title);
            }

            @Override
            public boolean onCreateWindow(WebView webView, boolean arg1, boolean arg2, Message message) { //新窗口的链接交给外部应用打开
                Log.e("ssssssss", "onCreateWindow");
                // A throwaway WebView receives the popup, and its first navigation is turned into
                // an ACTION_VIEW intent instead of being loaded, so window.open targets open in
                // another app.
                WebView newWebView = new WebView(webView.getContext());
                newWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                });
                // message.obj carries the transport; giving it the new view and sending the
                // message completes the window the page asked for, and returning true reports that
                // a window was supplied.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
                transport.setWebView(newWebView);
                message.sendToTarget();
                return true;
            }
        };
        webView.setWebChromeClient(webChromeClient);
        // Several settings below are set more than once and the last call wins; overview mode is
        // false here but set true further down, which is the value in effect.
        webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);// 保存表单数据
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 使用默认缓存模式
        webSettings.setSupportZoom(true);// 启用或禁用WebView缩放功能
        webSettings.setBuiltInZoomControls(true);//支持放大缩小
        webSettings.setDisplayZoomControls(false);//隐藏缩放控制按钮
        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true); // 设置此属性，适应手机屏幕 - 将图片调整到适合webview的大小
        webSettings.setSavePassword(true); //保存密码
        webSettings.setGeolocationEnabled(true);//允许使用定位功能
        webSettings.setDomStorageEnabled(true);//设置启用或禁用DOM Storage API
        webSettings.setJavaScriptEnabled(true); //启用JavaScript
        webSettings.setAppCacheEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 使用默认缓存模式
        webSettings.setUseWideViewPort(true);// 设置此属性，适应手机屏幕 - 将图片调整到适合webview的大小
        webSettings.setSupportZoom(true);// 启用或禁用WebView缩放功能
        webSettings.setBuiltInZoomControls(true);// 支持缩放
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Together with setJavaScriptCanOpenWindowsAutomatically, this lets page window.open calls
        // reach onCreateWindow above.
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);//设置此属性，可任意比例缩放。大视图模式
        webSettings.setAllowFileAccess(true);// 设置允许访问文件
        webSettings.setUseWideViewPort(true);//将图片调整到适合WebView的大小
        webSettings.setLoadWithOverviewMode(true);//缩放至屏幕大小
        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); //支持通过JS打开新窗口
        webSettings.setLoadsImagesAutomatically(true); //支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");//设置编码格式
        webSettings.setDomStorageEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);

        // Exposes the bridge to page scripts as window.local_obj; only methods annotated
        // @JavascriptInterface can be called from JS.
        webView.addJavascriptInterface(new InJavaScriptLocalObj(), "local_obj");

        webView.setDrawingCacheEnabled(true);

        // 隐藏界面上显示“QQ浏览器”文字的控件
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Runs on every layout pass of the window. It searches the whole view tree for
                // that text and hides only the first match, so a second matching view stays
                // visible.
                ArrayList<View> outView = new ArrayList<>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView != null && outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
                Log.e("ssssssss", "shouldOverrideUrlLoading");
                // startsWith("http") already matches https, so only non-http schemes such as tel:
                // reach the else branch.
                if (url.startsWith("http") || url.startsWith("https")) {
                    if (isLocalApp) {
                        // Forum thread links open the native UserAgreementActivity instead of
                        // loading, so the WebView stays on the current page.
                        if (url.contains("https://bbs.youzan.com/forum.php?mod=viewthread")) {
                            Intent intent = new Intent(MainActivity.this, UserAgreementActivity.class);
                            intent.putExtra("company_name", "示例企业");
                            startActivity(intent);
                        } else {
                            // Every other http(s) link is loaded by this WebView itself, with a
                            // fixed Referer header added.
                            Map<String, String> extraHeaders = new HashMap<>();
                            extraHeaders.put("Referer", "https://cashier.youzan.com");
                            webView.loadUrl(url, extraHeaders);
                        }
                    } else {
                        webView.loadUrl(url);
                    }
                }else {
                    // 非http链接交给外部应用处理，并回到首页
                    try {
                        Log.e("ssssssss", "clearHistory");
                        // If no app handles the URI, startActivity throws before the reload, and
                        // the catch leaves the WebView where it was.
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        MainActivity.this.startActivity(in);
                        webView.loadUrl(url_top);
                        // History is cleared 500 ms later on the UI thread, after the reload of
                        // url_top has started. The back key then finds no earlier page.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.clearHistory();
                            }
                        }, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Returning true in every branch means the engine never navigates on its own; each
                // load above is issued explicitly.
                return true;
            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                Log.e("ssssssss", "onPageStarted");
                // A new load clears the error flag and shows the spinner; an error during this
                // load sets the flag again before onPageFinished reads it.
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;
            }

            @Override
            public void onPageFinished(WebView webView, String url) { //页面加载完成
                Log.e("ssssssss", "onPageFinished: " + url);
                super.onPageFinished(webView, url);
                // The error panel is shown only if onReceivedError fired during this load. Tapping
                // it reloads the same URL, and that load's onPageStarted hides the panel again.
                if (net_err) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            webView.loadUrl(url);
                            Log.e("ssssssss", "重新记载网页:" + url);
                        }
                    });
                } else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
                if (isLocalApp) {
                    // onLoadResource below also injects the snippets, so they run many times per
                    // page and reach nodes rendered after the first load.
                    executeCommonJs(webView, url);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.e("ssssssss", "onLoadResource: " + url);
                super.onLoadResource(view, url);
                if (isLocalApp) {
                    executeCommonJs(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss", "onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);
                spin_kit.setVisibility(View.GONE);
                // Shows the error panel at once, and onPageFinished keeps it up because net_err is
                // now true.
                net_error.setVisibility(View.VISIBLE);
                net_err = true;
             }

            // 用本地资源替换指定的图片
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // A null response falls through to super, which lets the engine fetch the resource
                // normally.
                WebResourceResponse response = null;
                if (isLocalApp) {
                    String url = request.getUrl().toString();
                    if (url.contains("/147254715710645931.png") || url.contains("/upload_files/avatar.png")) {
                        // If the asset cannot be opened, replaceImgByAssetResource returns null
                        // and the request goes to the network as usual.
                        response = replaceImgByAssetResource("sdklogo.png");
                    }
                    if (response != null) {
                        return response;
                    }
                }

                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling refuses the certificate, so a page with an SSL error fails to load
                // rather than going on.
                handler.cancel(); //证书错误时停止加载
                Log.e("ssssssss", "onReceivedSslError: " + error);
            }
        });

        //加载需要显示的网页
        webView.loadUrl(url_top);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // On the homepage, back never navigates. A press more than 2000 ms after the last one
            // shows a toast and records the time, and a quicker second press finishes and ends the
            // process. Example: presses at 10000 and 11500 ms exit, while presses at 10000 and
            // 12500 ms only toast again.
            if ("https://h5.youzan.com/wscshop/showcase/homepage?alias=1bz2l5yzs".equals(webView.getUrl())) {
                long mNowTime = System.currentTimeMillis();//获取本次按键时间
                if ((mNowTime - mPressedTime) > 2000) {//比较两次按键时间差
                    Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                    mPressedTime = mNowTime;
                } else {//退出程序
                    this.finish();
                    System.exit(0);
                }
            } else if (webView.canGoBack()) {
                // For this one URL, back reloads the URL the current entry started from before
                // redirects instead of stepping back in history.
                if ("https://u.jd.com/7dDMJB".equals(webView.getUrl())) {
                    webView.loadUrl(webView.getOriginalUrl());
                } else {
                    webView.goBack();
                }
            } else {
                // With no history left, the activity finishes and returns false, so the key is
                // reported as not handled.
                this.finish();
                return false;
            }
            // Back is consumed in every branch above except the no-history case.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Bridge object registered as local_obj; both methods only write the received string to
     * logcat, showSource under the same tag as the WebView callbacks and showLog under jslog.
     */
    final class InJavaScriptLocalObj {
        @JavascriptInterface
        public void showSource(String html) {
            Log.e("ssssssss", "showSource： " + html);
        }

        @JavascriptInterface
        public void showLog(String log) {
            Log.d("jslog", log);
        }
    }

    /**
     * Sends a fixed list of JavaScript snippets built by JS through loadUrl, each hiding nodes by
     * id or class or replacing a fixed shop name with the app_name string. The view parameter is
     * ignored and the activity's webView is used. Snippets only affect nodes present when they
     * run, which is why callers repeat this on each page finish and resource load.
     */
    public void executeCommonJs(WebView view, String url) {

        // 隐藏页面中的部分节点
        webView.loadUrl(JS.getHideNodeById("lazyComponent110"));
        webView.loadUrl(JS.getHideNodeById("lazyComponent114"));

        webView.loadUrl(JS.getHideNodeByClassName("showcase-components"));
        webView.loadUrl(JS.getHideNodeByClassName("user-info__level-wrapper"));
        webView.loadUrl(JS.getHideNodeByClassName("copyright"));
        webView.loadUrl(JS.getHideNodeByClassName("offline-shop-info"));

        webView.loadUrl(JS.getHideNodeByClassName("goods-certification"));

        webView.loadUrl(JS.getHideNodeByClassName("footer__links"));
        webView.loadUrl(JS.getHideNodeByClassName("footer__copyright"));

        webView.loadUrl(JS.getHideNodeByClassName("classic-group", "classic-group__item", 1));
        // 把页面上的店铺名称替换为App名称
        webView.loadUrl(JS.getReplaceInnerHTMLByClassName("shop-topbar", 0, "shop-topbar__nickname", 0, "快看漫画", getString(R.string.app_name)));
        webView.loadUrl(JS.getReplaceInnerHTMLByClassName("shop-info", 0, "shop-name", 0, "快看漫画", getString(R.string.app_name)));
        webView.loadUrl(JS.getReplaceInnerHTMLByClassName("goods-shop__content--no-desc", 0, "goods-shop__title", 0, "快看漫画", getString(R.string.app_name)));
        webView.loadUrl(JS.getReplaceInnerHTMLByClassAndTagName("goods-list-header", "a", 0, "快看漫画", getString(R.string.app_name)));
        webView.loadUrl(JS.getReplaceInnerHTMLByClassName("van-hairline--bottom", "shop-name", 0, "快看漫画", getString(R.string.app_name)));

        // On order list pages the shop label in the first eight headers (indexes 0 to 7) is also
        // rewritten; any later rows keep the original text.
        if (url.contains("/wsctrade/order/list")) {
            webView.loadUrl(JS.getReplaceInnerHTMLByClassName("list-item__header", 0, "店铺：快看漫画", "店铺：" + getString(R.string.app_name)));
            webView.loadUrl(JS.getReplaceInnerHTMLByClassName("list-item__header", 1, "店铺：快看漫画", "店铺：" + getString(R.string.app_name)));
            webView.loadUrl(JS.getReplaceInnerHTMLByClassName("list-item__header", 2, "店铺：快看漫画", "店铺：" + getString(R.string.app_name)));
            webView.loadUrl(JS.getReplaceInnerHTMLByClassName("list-item__header", 3, "店铺：快看漫画", "店铺：" + getString(R.string.app_name)));
            webView.loadUrl(JS.getReplaceInnerHTMLByClassName("list-item__header", 4, "店铺：快看漫画", "店铺：" + getString(R.string.app_name)));
            webView.loadUrl(JS.getReplaceInnerHTMLByClassName("list-item__header", 5, "店铺：快看漫画", "店铺：" + getString(R.string.app_name)));
            webView.loadUrl(JS.getReplaceInnerHTMLByClassName("list-item__header", 6, "店铺：快看漫画", "店铺：" + getString(R.string.app_name)));
            webView.loadUrl(JS.getReplaceInnerHTMLByClassName("list-item__header", 7, "店铺：快看漫画", "店铺：" + getString(R.string.app_name)));
        }
    }

    /**
     * Wraps a file from the APK assets in a PNG response. On IOException, for example a missing
     * asset, it returns null, which shouldInterceptRequest treats as no replacement.
     */
    public WebResourceResponse replaceImgByAssetResource(String imgName) {
        WebResourceResponse response = null;
        try {
            response = new WebResourceResponse("image/png", "utf-8", getAssets().open(imgName));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return response;
    }
}
