/*
 * Hosts one applet page screen: a swipe-back layout that holds either a single PageContainer or
 * one container per tab item, plus a navigation bar, an optional top or bottom TabBar and a
 * MoreMenu. Route calls (onAppLaunch, onNavigateTo, onRedirectTo, onReLaunch, switchTabPage,
 * onNavigateBack) update pagePath and either switch which tab container is visible or post
 * applyPageConfig, which styles the background, status bar, navigation bar and orientation before
 * loading content. Navigation bar colors and titles come first from per-path overrides kept in
 * navBarStyles and customTitles, and otherwise from AppConfig. Events from containers arrive
 * through onPublish and onInvoke, and subscribe dispatches reach containers by web view id. The
 * domReady flag holds back tab taps until shortly after the first DOM-content-loaded event.
 */
package com.syvonix.lib.applet.page;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.syvonix.lib.applet.AppletIds;
import com.syvonix.lib.applet.ResourceLayouts;
import com.syvonix.lib.applet.api.WebApisManager;
import com.syvonix.lib.applet.client.FinAppConfig;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.OnEventListener;
import com.syvonix.lib.applet.main.DomainCrtCache;
import com.syvonix.lib.applet.main.FinAppBaseActivity;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.TabItemInfo;
import com.syvonix.lib.applet.extensions.ContextScreenKt;
import com.syvonix.lib.applet.extensions.StatusBarUtilsKt;
import com.syvonix.lib.applet.modules.swipeback.SwipeBackHelper;
import com.syvonix.lib.applet.modules.swipeback.SwipeBackLayout;
import com.syvonix.lib.applet.page.view.NavigationBar;
import com.syvonix.lib.applet.page.view.NavigationBarStyle;
import com.syvonix.lib.applet.page.view.TabBar;
import com.syvonix.lib.applet.page.view.TabItemView;
import com.syvonix.lib.applet.page.view.moremenu.MoreMenu;
import com.syvonix.lib.applet.page.view.refresh.DefaultRefreshHeader;
import com.syvonix.lib.applet.page.view.refresh.RefreshHeader;
import com.syvonix.lib.applet.page.view.webview.PageWebView;
import com.syvonix.lib.applet.page.view.webview.WebViewBridge;
import com.syvonix.lib.applet.servicehost.ServiceView;
import com.syvonix.lib.applet.utils.BitmapUtils;
import com.syvonix.lib.applet.utils.ColorUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class PageInstance extends SwipeBackLayout implements PageWebView.PageWebViewListener, TabBar.TabBarListener, PageContainer.PageCallback {
    private AppConfig appConfig;
    private FrameLayout pageContainer;
    private FrameLayout customNavContainer;
    private FrameLayout defaultNavContainer;
    /**
     * Container treated as visible. createPageCore overwrites it on every creation, so after
     * initTabBar it is the last tab's container until switchToPage picks the matching one.
     */
    private PageContainer currentPage;
    /**
     * Route path of the latest load or switch, which can include a query string. Lookups by path
     * compare only the URI path part, but preloadPage compares this whole string.
     */
    private String pagePath;
    private NavigationBar navigationBar;
    private TabBar tabBar;
    private MoreMenu moreMenu;
    private ServiceView appService;
    private WebApisManager apiHandler;
    private OnEventListener eventListener;
    private FrameLayout coverLayout;
    private SwipeBackHelper swipeBackHelper;
    /**
     * Stays false until one second after the first DOM-content-loaded event. While it is false,
     * onTabItemTap only moves the tab selection.
     */
    private boolean domReady;
    /**
     * Null means there is no title, and showTitleDialog then does nothing.
     */
    private String dialogTitle = null;
    private BackGestureChecker backGestureChecker;
    /**
     * Per-path color overrides written by changeNavigationBarColor, keyed by the exact pagePath
     * string. When a path has an entry here, the getters for text and background color return its
     * values instead of the AppConfig ones.
     */
    private Map<String, NavigationBarStyle> navBarStyles;
    /**
     * Titles set through setNavigationBarTitle, keyed by pagePath. applyNavigationBar prefers them
     * over the configured title, so a custom title comes back when the path is shown again.
     */
    private Map<String, String> customTitles;
    /**
     * Holds the running color animation so that a later call can cancel it before starting a new
     * one.
     */
    private ValueAnimator titleAnimator;

    public PageInstance(Context context, String pagePath, AppConfig appConfig,
                        WebApisManager apiHandler, ServiceView appService, OnEventListener eventListener, BackGestureChecker backGestureChecker) {
        super(context);
        this.appConfig = appConfig;
        this.apiHandler = apiHandler;
        this.appService = appService;
        this.eventListener = eventListener;
        this.backGestureChecker = backGestureChecker;

        // Both maps must exist before initView, because its applyNavigationBarColors call reads
        // navBarStyles.
        navBarStyles = new HashMap<>();
        customTitles = new HashMap<>();

        initView(context, pagePath);
        // When the current container has its page container shown, a back swipe closes that
        // container at once and the page itself stays.
        setSwipeBackInterceptCallback(new SwipeBackInterceptCallback() {
            @Override
            public boolean shouldIntercept() {
                return currentPage != null && currentPage.isPageContainerShown();
            }

            @Override
            public void onIntercept() {
                if (currentPage != null) {
                    currentPage.closePageContainerNow();
                }
            }
        });
    }

    /**
     * Fallback target for enable and disable requests whose JSON names no web view ids.
     */
    private void disableCurrentPullDownRefresh() {
        PageContainer page = currentPage;
        if (null == page) return;
        page.disablePullDown();
    }

    private void enableCurrentPullDownRefresh() {
        PageContainer page = currentPage;
        if (null == page) return;
        page.enablePullDownIfAllowed();
    }

    /**
     * The menu is added to the root layout and aligned to its bottom. Its listener answers from
     * the current container each time it is asked, so it follows tab switches.
     */
    private void initMoreMenu() {
        moreMenu = MoreMenu.Companion.create(getContext());
        RelativeLayout rootLayout = findViewById(AppletIds.ROOT_LAYOUT);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        rootLayout.addView(moreMenu, layoutParams);
        moreMenu.setMoreMenuListener(new MoreMenu.MoreMenuListener() {
            @Override
            public String getCurrentUrl() {
                if (currentPage == null) {
                    return null;
                }
                WebViewBridge webViewBridge = currentPage.getHtmlWebLayout();
                // A URL is reported only while the embedded HTML web layout is visible. For a
                // plain page this returns null.
                if (webViewBridge.getVisibility() == View.VISIBLE) {
                    return webViewBridge.getUrl();
                } else {
                    return null;
                }
            }

            @Override
            public boolean isShowBackToHome() {
                return appConfig.isShowBackToHomePage();
            }

            @Override
            public int getViewId() {
                return getWebViewId();
            }

            @Override
            public String getPath() {
                return getPagePath();
            }
        });

        // The layout rule for the current orientation is applied right away;
        // updateLayoutsForOrientation reapplies it after rotation.
        int orientation = ContextScreenKt.getScreenOrientation(getContext());
        updateMoreMenuLayout(orientation);
    }

    /**
     * Makes the inflated root layout the swipe-back content. The helper registered here is removed
     * again in onDetachedFromWindow.
     */
    private void initContentView() {
        RelativeLayout contentView = findViewById(AppletIds.ROOT_LAYOUT);
        setContentView(contentView);
        swipeBackHelper = new SwipeBackHelper(this);
        addSwipeListener(swipeBackHelper);
    }

    /**
     * Returns 0 for a null web view, and getWebViewId uses the same 0 when there is no current
     * page.
     */
    private int viewIdOf(PageWebView webView) {
        return null != webView ? webView.getViewId() : 0;
    }

    /**
     * In portrait the custom bar is pushed down by the status bar height. In landscape the margin
     * is 0, because applyStatusBar switches the activity to full screen there. The layout params
     * are changed in place.
     */
    private void updateCustomNavMargin(int orientation) {
        RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams) customNavContainer.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.topMargin = ContextScreenKt.getStatusBarHeight(getContext());
        } else {
            layoutParams.topMargin = 0;
        }
    }

    /**
     * Builds a container for url and makes it currentPage. The context must be a
     * FinAppHomeActivity, because the cast fails for any other context.
     */
    private PageContainer createPageCore(Context context, String url) {
        currentPage = new PageContainer((FinAppHomeActivity) context, appConfig, appService, apiHandler, this,
                url, eventListener, this, new WebViewBridge.HtmlWebLayoutCallback() {
            @Override
            public void onNavigationChanged() {
                updateNavigationBackButton();
            }

            @Override
            public void onReceivedTitle(@NotNull String title) {
                // A received title is applied only when the title for pagePath is not fixed in the
                // config, and only when the current container's web view tag equals this
                // container's url. This keeps titles from hidden tab containers off the bar.
                if (!appConfig.isNavigationBarTitleFixed(pagePath) && currentPage.getPageWebView().getTag().equals(url)) {
                    navigationBar.setTitle(title);
                }
            }
        });
        return currentPage;
    }

    private void updateDefaultNavMargin(int orientation) {
        RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams) defaultNavContainer.getLayoutParams();
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.topMargin = ContextScreenKt.getStatusBarHeight(getContext());
        } else {
            layoutParams.topMargin = 0;
        }
    }

    /**
     * Used in single-page mode. It reads the pagePath field, so initView has to assign that field
     * first.
     */
    private void addPageCore(Context context) {
        pageContainer = findViewById(AppletIds.PAGE_CONTAINER);
        pageContainer.addView(createPageCore(context, pagePath), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * In portrait, or in float mode, the menu is aligned to the top of the navigation bar anchor.
     * In landscape outside float mode the rule is removed and the menu stays at the bottom.
     */
    private void updateMoreMenuLayout(int orientation) {
        if (moreMenu == null) return;

        moreMenu.setOrientationLayout(orientation);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) moreMenu.getLayoutParams();

        boolean isFloatModel = DomainCrtCache.AppletConfigs.isFloatModel();
        if (orientation == Configuration.ORIENTATION_PORTRAIT || isFloatModel) {
            layoutParams.addRule(RelativeLayout.ALIGN_TOP, AppletIds.NAV_BAR_ANCHOR);
        } else {
            layoutParams.removeRule(RelativeLayout.ALIGN_TOP);
        }
    }

    private void updateTabBarLayout(int orientation) {
        if (tabBar == null) return;

        tabBar.updateLayout(orientation);
    }

    /**
     * A no-op when no container has the given web view id.
     */
    private void disablePullDownRefreshById(int webViewId) {
        PageContainer page = findPageCoreById(webViewId);
        if (null == page) return;
        page.disablePullDown();
    }

    private void notifySubscribeHandler(String event, String params, int webViewId) {
        eventListener.notifyServiceSubscribeHandler(event, params, webViewId);
    }
    private void enablePullDownRefreshById(int webViewId) {
        PageContainer page = findPageCoreById(webViewId);
        if (null == page) return;
        page.enablePullDownIfAllowed();
    }

    /**
     * params is expected as JSON such as {"webviewIds":[3,7]}, and each listed container is
     * disabled. A missing, empty or unparsable input disables the current container instead.
     */
    private void disablePullDownRefresh(String jsonStr) {
        forEachWebViewId(jsonStr, new Function0<Void>() {
            @Override
            public Void invoke() {
                disableCurrentPullDownRefresh();
                return null;
            }
        }, new Function1<Integer, Void>() {
            @Override
            public Void invoke(Integer webViewId) {
                disablePullDownRefreshById(webViewId);
                return null;
            }
        });
    }

    /**
     * Linear scan over the children that returns the first match. Every child of pageContainer is
     * cast to PageContainer.
     */
    private PageContainer findPageCoreById(int webViewId) {
        int n = pageContainer.getChildCount();
        for (int i = 0; i < n; i++) {
            PageContainer page = (PageContainer) pageContainer.getChildAt(i);
            if (page.getPageWebView().getViewId() == webViewId)
                return page;
        }
        return null;
    }

    /**
     * Parses {"webviewIds":[...]} and calls onVisit once per element in order. For example, [3,7]
     * gives onVisit(3) and then onVisit(7). Empty text, a missing array or an empty array call
     * onError once. An element that is not a number is passed as -1. Only the JSONObject
     * constructor can throw here, so onError on a parse failure always runs before any visit.
     */
    private void forEachWebViewId(String jsonStr, Function0<Void> onError, Function1<Integer, Void> onVisit) {
        if (TextUtils.isEmpty(jsonStr)) {
            onError.invoke();
            return;
        }

        JSONObject json;
        try {
            json = new JSONObject(jsonStr);
            JSONArray array = json.optJSONArray("webviewIds");
            if (array == null) {
                onError.invoke();
                return;
            }
            int n = array.length();
            if (n < 1) {
                onError.invoke();
                return;
            }
            for (int i = 0; i < n; i++) {
                onVisit.invoke(array.optInt(i, -1));
            }
        } catch (JSONException e) {
            // Invalid JSON is logged and treated like missing ids, so the current container is
            // used.
            e.printStackTrace();
            onError.invoke();
        }
    }

    /**
     * Mirror of disablePullDownRefresh. Listed ids are enabled when their container allows it, and
     * otherwise the current container is used.
     */
    private void enablePullDownRefresh(String jsonStr) {
        forEachWebViewId(jsonStr, new Function0<Void>() {
            @Override
            public Void invoke() {
                enableCurrentPullDownRefresh();
                return null;
            }
        }, new Function1<Integer, Void>() {
            @Override
            public Void invoke(Integer webViewId) {
                enablePullDownRefreshById(webViewId);
                return null;
            }
        });
    }

    /**
     * Maps the timing name to an interpolator. Null or any unknown name, for example "ease", falls
     * back to a linear one.
     */
    private TimeInterpolator createTimeInterpolator(String timingFunc) {
        if ("easeInOut".equals(timingFunc)) {
            return new AccelerateDecelerateInterpolator();
        } else if ("easeIn".equals(timingFunc)) {
            return new AccelerateInterpolator();
        } else if ("easeOut".equals(timingFunc)) {
            return new DecelerateInterpolator();
        } else {
            return new LinearInterpolator();
        }
    }

    /**
     * Returns the configured style for path, except that "custom" becomes "default" while the
     * current container shows its HTML web layout, so a full-width bar appears over embedded web
     * content. The check uses currentPage, not the container for path.
     */
    private String resolveNavigationStyle(String path) {
        String navigationStyle = appConfig.getNavigationStyle(path);
        PageContainer page = currentPage;
        return (page != null && page.isHtmlWebLayoutVisible() && "custom".equals(navigationStyle)) ? "default" : navigationStyle;
    }

    /**
     * Matches on the URI path part only, so "pages/a?x=1" finds a container tagged "pages/a?y=2".
     * Containers whose web view has no tag are skipped.
     */
    private PageContainer findPageCoreByPath(String pagePath) {
        int n = pageContainer.getChildCount();
        for (int i = 0; i < n; i++) {
            PageContainer page = (PageContainer) pageContainer.getChildAt(i);
            Object tag = page.getPageWebView().getTag();
            if (null == tag) continue;
            if (TextUtils.equals(Uri.parse(pagePath).getPath(), Uri.parse(tag.toString()).getPath()))
                return page;
        }
        return null;
    }

    private Boolean isDefaultNavigationStyle(String path) {
        return "default".equals(resolveNavigationStyle(path));
    }

    /**
     * Loads one container per step, starting at index, and schedules the next index 100 ms later.
     * For three tabs launched on tab 0: step 0 skips tab 0, tab 1 loads about 100 ms later, and
     * tab 2 about 100 ms after that. The container whose tag equals the full pagePath string is
     * skipped, because switchToPage already loaded it.
     */
    private void preloadPage(final int index, final boolean reLaunch) {
        if (index >= pageContainer.getChildCount()) return;

        PageContainer page = (PageContainer) pageContainer.getChildAt(index);
        Object tag = page.getPageWebView().getTag();
        if (null != tag && !TextUtils.equals(pagePath, tag.toString())) {
            page.setPreload(true);
            // Normal mode loads content with the launch open type. Injected-HTML mode injects the
            // page HTML instead.
            if (!DomainCrtCache.AppletEnvironment.isInjectedHtmlMode()) {
                page.loadContent(reLaunch ? "reLaunch" : "appLaunch");
            } else {
                page.injectPageHtml();
            }
        }
        if (index + 1 < pageContainer.getChildCount()) {
            pageContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadPage(index + 1, reLaunch);
                }
            }, 100);
        }
    }

    private void initView(Context context, final String pagePath) {
        // Inflates the page layout into this view. Every findViewById below depends on that
        // layout.
        FrameLayout.inflate(context, ResourceLayouts.PAGE_LAYOUT, this);
        customNavContainer = findViewById(AppletIds.CUSTOM_NAV_CONTAINER);
        defaultNavContainer = findViewById(AppletIds.DEFAULT_NAV_CONTAINER);

        int orientation = ContextScreenKt.getScreenOrientation(context);
        updateCustomNavMargin(orientation);
        updateDefaultNavMargin(orientation);

        pageContainer = findViewById(AppletIds.PAGE_CONTAINER);
        // Clipping is turned off so that children may draw outside the container bounds.
        pageContainer.setClipChildren(false);
        pageContainer.setClipToPadding(false);
        coverLayout = findViewById(AppletIds.COVER_LAYOUT);
        navigationBar = new NavigationBar(context);
        // The more button starts hidden. onPublish and applyNavigationBar show it once the page
        // DOM is ready.
        navigationBar.setButtonsVisible(false,
                !appConfig.isHideNavigationBarCloseButton(pagePath));
        // moreMenu is read at click time. initMoreMenu runs later in this method, so the field is
        // set by the time a click can happen.
        navigationBar.moreClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                moreMenu.toggle();
            }
        };
        navigationBar.closeClickListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                ((FinAppHomeActivity)getContext()).onNavigationBarCloseButtonClicked();
            }
        };
        // Must be assigned before addPageCore and initTabBar, which read or compare against this
        // path.
        this.pagePath = pagePath;
        applyNavigationBarColors(pagePath);
        // A tab path gets one container per configured tab item. Any other path gets a single
        // container.
        if (isTabPath(pagePath)) {
            initTabBar(context, pagePath);
        } else {
            addPageCore(context);
        }
        // The menu and the swipe content are set up after the containers exist, because both work
        // on the inflated root layout.
        initMoreMenu();
        initContentView();

    }


    private boolean isTabPath(String pagePath) {
        return appConfig.isTabPage(pagePath);
    }

    /**
     * Sends to the page's HTML web view layer, while dispatchSubscribe sends to the page web view.
     */
    private void sendToPageCore(PageContainer page, String event, String params) {
        if (null == page) return;
        page.publishToHtmlWebView(event, params);
    }

    /**
     * The bar is laid out first, then its text and background are styled. The back button is shown
     * when the config enables it, but it is hidden again whenever the back gesture is allowed, so
     * the gesture check wins.
     */
    private void applyNavigationBar(String pagePath) {
        setNavigationBarLayout(pagePath);
        setNavigationBarTextStyle(pagePath);
        setNavigationBarBackgroundColor(pagePath);
        if (appConfig.isNavigationBackEnabled(pagePath)) {
            navigationBar.setBackButtonVisible(true);
        }
        if (backGestureChecker.isBackGestureAllowed(this)) {
            navigationBar.setBackButtonVisible(false);
        }
        String title = customTitles.get(pagePath);
        if (title == null) {
            title = appConfig.getNavigationBarTitleText(pagePath);
        }
        navigationBar.setTitle(title);
        // The more button shows only when the container for this path reports its page ready and
        // the config does not hide it.
        PageContainer page = findPageCoreByPath(pagePath);
        boolean isDomReady = page != null && page.getPageWebView().isPageReady();
        navigationBar.setButtonsVisible(
                isDomReady && !appConfig.isHideNavigationBarMoreButton(pagePath),
                !appConfig.isHideNavigationBarCloseButton(pagePath));
    }

    /**
     * The screen is styled before content loads. Orientation is not set for "appLaunch"; onPublish
     * sets it when the DOM-content-loaded event arrives. With no container matching the path, only
     * the styling happens.
     */
    private void applyPageConfig(String pagePath, String openType) {
        setBackgroundColor(appConfig.getBackgroundColor(getContext(), pagePath));
        setBackgroundTextStyle(appConfig.getBackgroundTextStyle(getContext(), pagePath));
        applyNavigationBarColors(pagePath);
        applyNavigationBar(pagePath);
        if (!"appLaunch".equals(openType)) {
            setRequestedOrientation(pagePath);
        }
        PageContainer page = findPageCoreByPath(pagePath);
        if (null == page) return;
        page.loadContent(openType);
    }

    private void setNavigationBarBackgroundColor(String pagePath) {
        int backgroundColor = getNavigationBarBackgroundColor(pagePath);
        navigationBar.setBackgroundColor(backgroundColor);
    }

    /**
     * Does nothing when the resolved style equals the bar's current style. The first call always
     * proceeds, because the bar starts with an empty style. Otherwise the bar is detached and
     * reattached under the matching container.
     */
    private void setNavigationBarLayout(String pagePath) {
        String lastNavigationStyle = navigationBar.getNavigationStyle();
        String navigationStyle = resolveNavigationStyle(pagePath);
        if (!TextUtils.isEmpty(lastNavigationStyle) && lastNavigationStyle.equals(navigationStyle)) return;

        ViewParent parent = navigationBar.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(navigationBar);
        }

        // Custom style keeps only a wrap-content bar at the end edge. Default style gives a
        // full-width bar. Any other value hides both containers and leaves the bar detached.
        if ("custom".equals(navigationStyle)) {
            navigationBar.setNavigationStyle("custom");
            customNavContainer.setVisibility(VISIBLE);
            defaultNavContainer.setVisibility(GONE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.END;
            customNavContainer.addView(navigationBar, layoutParams);
        } else if ("default".equals(navigationStyle)) {
            navigationBar.setNavigationStyle("default");
            customNavContainer.setVisibility(GONE);
            defaultNavContainer.setVisibility(VISIBLE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            defaultNavContainer.addView(navigationBar, layoutParams);
        } else {
            navigationBar.setNavigationStyle("hide");
            customNavContainer.setVisibility(GONE);
            defaultNavContainer.setVisibility(GONE);
        }
    }

    /**
     * Reduces the computed color to one of two looks. For example, a configured "#333333" is not
     * light, so the title becomes black with "dark" buttons. A light color gives a white title and
     * "light" buttons.
     */
    private void setNavigationBarTextStyle(String pagePath) {
        int titleTextColor = getNavigationBarTextColor(pagePath);
        if (ColorUtils.isLightColor(titleTextColor)) {
            navigationBar.setTitleTextColor(ColorUtils.parseColor("#ffffffff"));
            navigationBar.setButtonStyle("light");
        } else {
            navigationBar.setTitleTextColor(ColorUtils.parseColor("#ff000000"));
            navigationBar.setButtonStyle("dark");
        }
    }

    /**
     * Float mode always asks for any user rotation. Otherwise "auto" lets the user rotate,
     * "landscape" locks to the user's landscape, and every other value locks to portrait.
     */
    private void setRequestedOrientation(String pagePath) {
        if (appConfig == null) return;
        FinAppBaseActivity activity = (FinAppHomeActivity) getContext();
        if (activity == null) return;
        String pageOrientation = appConfig.getPageOrientation(pagePath);
        if (DomainCrtCache.AppletConfigs.isFloatModel()) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
            return;
        }
        switch (pageOrientation) {
            case "auto":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                break;
            case "landscape":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                break;
            default:   // portrait
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
        }
    }

    /**
     * Puts the top tab container below whichever navigation container the resolved style uses.
     * RelativeLayout keeps one BELOW rule, so each call replaces the previous anchor.
     */
    private void setTopLayout(String currentPagePath) {
        LinearLayout tabContainer = findViewById(AppletIds.TOP_TAB_CONTAINER);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tabContainer.getLayoutParams();
        if ("default".equals(resolveNavigationStyle(currentPagePath))) {
            layoutParams.addRule(RelativeLayout.BELOW, AppletIds.DEFAULT_NAV_CONTAINER);
        } else {
            layoutParams.addRule(RelativeLayout.BELOW, AppletIds.CUSTOM_NAV_CONTAINER);
        }
    }

    /**
     * The bar goes into the top or the bottom container depending on the config, and the other
     * container is hidden. Each tab item then gets its own container, in item order.
     */
    private void initTabBar(Context context, String pagePath) {
        tabBar = new TabBar(context, appConfig);
        tabBar.setTabBarListener(this);
        LinearLayout topTabContainer = findViewById(AppletIds.TOP_TAB_CONTAINER);
        LinearLayout bottomTabContainer = findViewById(AppletIds.BOTTOM_TAB_CONTAINER);
        if (appConfig.isTopTabBar()) {
            topTabContainer.setVisibility(VISIBLE);
            bottomTabContainer.setVisibility(GONE);
            topTabContainer.addView(tabBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            setTopLayout(pagePath);
        } else {
            topTabContainer.setVisibility(GONE);
            bottomTabContainer.setVisibility(VISIBLE);
            bottomTabContainer.addView(tabBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        }
        List<TabItemInfo> items = appConfig.getTabItemList();
        int n = items == null ? 0 : items.size();
        for (int i = 0; i < n; i++) {
            TabItemInfo item = items.get(i);
            String tabPagePath = null != item ? item.pagePath : null;
            // The launch tab keeps the full pagePath, including any query, as its url. Its tag
            // then equals pagePath exactly, which is how preloadPage recognizes and skips it. A
            // null item produces a container with a null url.
            if (Uri.parse(pagePath).getPath().equals(tabPagePath)) {
                tabPagePath = pagePath;
            }
            View pageCore = createPageCore(context, tabPagePath);
            pageContainer.addView(pageCore, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Shows the one container whose tag path matches and hides all others, stopping their refresh.
     * A container that has never loaded goes through loadUrl. One already loaded keeps its
     * content and only gets the page config plus an app-route notification with the new open type.
     */
    private void switchToPage(String pagePath, String openType) {
        String targetPagePath = Uri.parse(pagePath).getPath();
        PageContainer target;

        if (null != tabBar) {
            tabBar.setSelectedPath(targetPagePath);
        }
        // Re-anchored on every switch, because the resolved navigation style can differ between
        // tabs.
        if (appConfig.isTopTabBar()) {
            setTopLayout(pagePath);
        }

        int n = pageContainer.getChildCount();
        for (int i = 0; i < n; i++) {
            target = (PageContainer) pageContainer.getChildAt(i);
            WebView webView = target.getPageWebView();
            Object tag = webView.getTag();
            if (null != tag && TextUtils.equals(targetPagePath, Uri.parse(tag.toString()).getPath())) {
                target.setPreload(false);
                target.setVisibility(VISIBLE);
                currentPage = target;
                // A container that has never loaded goes through loadUrl, which posts the full
                // applyPageConfig. A loaded one is restyled at once, and pagePath is updated
                // immediately.
                if (TextUtils.isEmpty(webView.getUrl())) {
                    loadUrl(pagePath, openType);
                } else {
                    this.pagePath = pagePath;
                    target.setOpenType(openType);
                    setBackgroundColor(appConfig.getBackgroundColor(getContext(), pagePath));
                    setBackgroundTextStyle(appConfig.getBackgroundTextStyle(getContext(), pagePath));
                    applyNavigationBarColors(pagePath);
                    applyNavigationBar(pagePath);
                    setRequestedOrientation(pagePath);
                    target.notifyAppRoute();
                }
            } else {
                target.stopRefresh();
                target.setVisibility(GONE);
            }
        }
    }

    /**
     * Called when a container reports a navigation change. The back icon is black for the "black"
     * text style and white for any other style. When the activity cannot go back, the button is
     * hidden.
     */
    private void updateNavigationBackButton() {
        if (((FinAppHomeActivity) getContext()).canGoBack()) {
            int iconColor;
            String navigationBarTextStyle = appConfig.getNavigationBarTextStyle(getContext(), pagePath);
            if ("black".equals(navigationBarTextStyle)) {
                iconColor = ColorUtils.parseColor("#ff000000");
            } else {
                iconColor = ColorUtils.parseColor("#ffffffff");
            }
            navigationBar.showBackButton(getContext(), iconColor, false);
        } else {
            navigationBar.setBackButtonVisible(false);
        }
    }

    public int getNavigationBarTextColor(String pagePath) {
        // Marker meaning no override was found. If navBarStyles has no entry for the path, the
        // configured text style is used.
        int textColor = -2147483647;
        if (null!= navBarStyles && navBarStyles.containsKey(pagePath)) {
            NavigationBarStyle style = navBarStyles.get(pagePath);
            if (style != null) {
                textColor = style.getTextColor();
            }
        }
        if (textColor == -2147483647) {
            // 读appConfig的值
            String navigationBarTextStyle = appConfig.getNavigationBarTextStyle(getContext(), pagePath);
            // The names "black" and "white" become hex strings. Any other value, such as
            // "#336699", is parsed as it is.
            if ("black".equals(navigationBarTextStyle)) {
                navigationBarTextStyle = "#000000";
            } else if ("white".equals(navigationBarTextStyle)) {
                navigationBarTextStyle = "#ffffff";
            }
            textColor = ColorUtils.parseColor(navigationBarTextStyle);
        }
        return textColor;
    }

    /**
     * Returns true whenever a container with the id exists, even if refresh did not start because
     * the container is disabled or already refreshing. Returns false only when the id is unknown.
     */
    public boolean startPullDownRefreshById(int webViewId) {
        PageContainer page = findPageCoreById(webViewId);
        if (null == page) {
            return false;
        }
        if (page.isEnabled() && !page.isRefreshing()) {
            page.setRefreshing(true);
        }
        return true;
    }

    /**
     * A tab launch shows the matching container and then preloads the other tabs starting 100 ms
     * later. Any other path takes the posted loadUrl route. In both cases the back-to-home option
     * is turned off.
     */
    public void onAppLaunch(String url) {
        FinAppTrace.d(
                "Page",
                String.format("onAppLaunch view@%s (%s)", getWebViewId(), url)
        );
        if (isTabPath(url)) {
            switchToPage(url, "appLaunch");
            pageContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadPage(0, false);
                }
            }, 100);
        } else {
            loadUrl(url, "appLaunch");
        }
        appConfig.setShowBackToHomePage(false);
    }

    @Override
    public boolean canSwipeBack() {
        // Swiping back is blocked while the embedded HTML web layout is active.
        return super.canSwipeBack() && !isHtmlWebLayoutActive();
    }

    public boolean isHtmlWebLayoutActive() {
        if (null == currentPage) return false;
        return currentPage.getHtmlWebLayout().isActive();
    }

    public boolean stopPullDownRefreshById(int webViewId) {
        PageContainer page = findPageCoreById(webViewId);
        if (null == page) {
            return false;
        }
        if (page.isRefreshing()) {
            page.stopRefresh();
        }
        return true;
    }

    public void clearDialogTitle() {
        dialogTitle = null;
    }

    /*
     截图只需要考虑下面情况
     1、Page自身的WebView可见
     2、Page内的HTML5的WebLayout可见
     */
    public Bitmap captureScreenshot(boolean top) {
        PageWebView webView;
        // The top flag is passed unchanged to BitmapUtils.captureWebView, and the context must be
        // an Activity for the cast.
        if (null == currentPage || !currentPage.isHtmlWebLayoutVisible()) {
            webView = currentPage.getPageWebView();
        } else {
            webView = currentPage.getHtmlWebLayout().getWebView();
        }
        Context context = getContext();
        return BitmapUtils.captureWebView((Activity) context, webView, top);
    }

    public void onNavigateTo(String url) {
        FinAppTrace.d(
                "Page",
                String.format("Page route onNavigateTo view@%s, url:%s", getWebViewId(), url)
        );
        loadUrl(url, "navigateTo");
    }

    /**
     * Only the current container's HTML web layout receives the result.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null == currentPage) return;
        WebViewBridge webLayout = currentPage.getHtmlWebLayout();
        webLayout.onActivityResult(requestCode, resultCode, data);
    }

    public void refreshNavigationBar() {
        navigationBar.refreshButtons();
    }

    public void setTabItemText(int index, String text) {
        if (null == tabBar) return;
        tabBar.setItemText(index, text);
    }

    public void setTabItemStyle(int index, String color, String selectedColor, String backgroundColor) {
        if (null == tabBar) return;
        tabBar.setItemStyle(index, color, selectedColor, backgroundColor);
    }

    /**
     * Same as onAppLaunch, but the preloaded tabs load with "reLaunch". Back-to-home is turned off
     * only when the url is the root path.
     */
    public void onReLaunch(String url) {
        FinAppTrace.d(
                "Page",
                String.format("Page route onReLaunch view@%s onReLaunch(%s)", getWebViewId(), url)
        );
        if (isTabPath(url)) {
            switchToPage(url, "reLaunch");
            pageContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    preloadPage(0, true);
                }
            }, 100);
        } else {
            loadUrl(url, "reLaunch");
        }
        if (appConfig.isRootPath(url)) {
            appConfig.setShowBackToHomePage(false);
        }
    }

    public void setTabItemBadge(int index, String text) {
        if (null == tabBar) return;
        tabBar.setItemBadge(index, text);
    }

    public void setTabBarStyle(String color, String selectedColor, String backgroundColor, String borderStyle) {
        if (null == tabBar) return;
        tabBar.setStyle(color, selectedColor, backgroundColor, borderStyle);
    }

    /**
     * Updates the text and both icons. The index is passed as a string to setItemIcons, and no red
     * dot color is given.
     */
    public void setTabBarItem(int index, String text, String iconPath, String selectedIconPath) {
        if (null == tabBar) return;
        tabBar.setItemText(index, text);
        tabBar.setItemIcons(String.valueOf(index), iconPath, selectedIconPath, null);
    }

    public void showNavigationBarLoading() {
        navigationBar.showLoading();
    }

    public void hideNavigationBarLoading() {
        navigationBar.hideLoading();
    }

    public void setTabItemRedDot(int index, boolean show) {
        if (null == tabBar) return;
        tabBar.setItemRedDot(index, show);
    }

    public void hideForwardMenu() {
        if (moreMenu == null) return;
        moreMenu.setShowForwardMenuByAppletApi(false);
    }

    /**
     * The positive button runs onClickListener and the negative button only dismisses. Without a
     * title, nothing is shown.
     */
    public void showTitleDialog(DialogInterface.OnClickListener onClickListener) {
        if (hasDialogTitle()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(dialogTitle);
            builder.setPositiveButton(android.R.string.ok, onClickListener);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.create().show();
        }
    }

    public void onRedirectTo(String url) {
        FinAppTrace.d(
                "Page",
                String.format("Page route onRedirectTo view@%s, url:%s", getWebViewId(), url)
        );
        // The tab bar is hidden before the redirect loads, and nothing in this method shows it
        // again.
        if (null != tabBar) {
            tabBar.setVisibility(View.GONE);
        }
        loadUrl(url, "redirectTo");
    }

    public void dispatchSubscribe(PageContainer page, String event, String params) {
        if (null == page) return;
        page.publishToPageWebView(event, params);
    }

    /**
     * Despite the name, this only updates the status bar, using the same override-then-config
     * colors as the navigation bar.
     */
    public void applyNavigationBarColors(String pagePath) {
        int textColor = getNavigationBarTextColor(pagePath);
        int backgroundColor = getNavigationBarBackgroundColor(pagePath);
        applyStatusBar(pagePath, textColor, backgroundColor);
    }

    /**
     * Skipped for any context that is not the home activity, and skipped in float mode. Landscape
     * always goes full screen. Otherwise the default style tints the status bar with both colors,
     * while custom and hidden styles make it transparent over the background color.
     */
    public void applyStatusBar(String pagePath, int textColor, int backgroundColor) {
        Context context = getContext();
        if (!(context instanceof FinAppHomeActivity)) {
            return;
        }
        if (DomainCrtCache.AppletConfigs.isFloatModel()) {
            return;
        }
        String navigationStyle = resolveNavigationStyle(pagePath);
        boolean isDefaultStyle = "default".equals(navigationStyle);
        FinAppHomeActivity activity = (FinAppHomeActivity) context;
        int orientation = ContextScreenKt.getScreenOrientation(activity);
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            StatusBarUtilsKt.switchToFullScreen(activity);
        } else if (isDefaultStyle){
            StatusBarUtilsKt.setStatusBarColor(activity, textColor, backgroundColor);
        } else {
            StatusBarUtilsKt.setStatusBarTransparent(activity, backgroundColor);
        }
    }

    public boolean hideCurrentPageToast() {
        if (null == currentPage) return false;
        currentPage.hideToast();
        return true;
    }

    public void invokeCurrentPageNativeViewTask(String params, ICallback callback) {
        if (null == currentPage) return;
        currentPage.invokeNativeView(params, callback);
    }

    /**
     * Empty urls are ignored. pagePath is set at once, but the posted step reads the field when it
     * runs. If loadUrl is called twice before that, both runnables style and load the second path,
     * each with its own openType.
     */
    public void loadUrl(String url, final String openType) {
        FinAppTrace.d("Page", String.format("loadUrl(%s, %s) view@%s", url, openType, getWebViewId()));
        if (TextUtils.isEmpty(url)) return;
        pagePath = url;
        post(new Runnable() {
            @Override
            public void run() {
                applyPageConfig(pagePath, openType);
            }
        });
    }

    public void switchTabPage(String targetPagePath) {
        switchToPage(targetPagePath, "switchTab");
    }

    public boolean isHtmlWebLayoutLoading() {
        if (currentPage == null)
            return false;
        return currentPage.getHtmlWebLayout().isLoading();
    }

    /**
     * Only the DOM-content-loaded event is handled. It reveals the bar buttons and applies the
     * orientation that applyPageConfig skipped for "appLaunch".
     */
    @Override
    public void onPublish(@NotNull PageContainer page, String event, String params, String viewIds) {
        FinAppTrace.d("Page", String.format("view@%s publish(), event=%s, params=%s, viewIds=%s",
                viewIdOf(page.getPageWebView()),
                event,
                params,
                viewIds
        ));

        if ("custom_event_DOMContentLoaded".equals(event)) {
            FinAppTrace.d("Page", "custom_event_DOMContentLoaded");

            navigationBar.setButtonsVisible(
                    !appConfig.isHideNavigationBarMoreButton(pagePath),
                    !appConfig.isHideNavigationBarCloseButton(pagePath)
            );

            if ("appLaunch".equals(page.getOpenType())) {
                setRequestedOrientation(pagePath);
            }

            // The first time, the code waits one second, marks the DOM ready, and switches to the
            // tab that is selected if it differs from pagePath. For example, a tap on tab 2 made
            // earlier only moved the selection; this step now opens tab 2. Until the runnable
            // runs, each further event schedules another one.
            if (!domReady) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        domReady = true;
                        if (null != tabBar) {
                            TabItemView tabItemView = tabBar.getCurrentTabItemView();
                            if (null != tabItemView) {
                                String targetPagePath = tabItemView.getPagePath();
                                if (!TextUtils.equals(targetPagePath, Uri.parse(pagePath).getPath())) {
                                    switchTabPage(targetPagePath);
                                }
                            }
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * Builds a javascript: URL that calls FinChatJSBridge.subscribeHandler. eventName is placed in
     * single quotes, and jsonStr and webId are inserted as they are. The script runs in the
     * current container's HTML web layout, and nothing happens when there is no current container.
     */
    public void sendSubscribeCallback(String eventName, String jsonStr, int webId, final ValueCallback<String> evalListener) {
        if (null != currentPage) {
            FinAppTrace.d("Page", String.format("page webSubscribeCallBackHandler('%s',%s,%s)", eventName, jsonStr, webId));
            String js = String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s,%s)", eventName, jsonStr, webId);
            currentPage.getHtmlWebLayout().evaluateJavascript(js, evalListener);
        }
    }

    @Override
    public void onTabItemTap(int index, TabItemInfo tabItemInfo) {
        if (null == tabItemInfo) return;
        String targetPagePath = tabItemInfo.pagePath;
        // Before the DOM is ready, a tap only moves the selection; onPublish later switches to
        // that tab.
        if (!domReady) {
            if (null != tabBar) {
                tabBar.setSelectedPath(targetPagePath);
            }
            return;
        }
        // The service is told about the tap with its index, pagePath and text, and then the tab
        // switch follows. A JSON failure is logged, and a partly filled object is still sent.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("index", index);
            jsonObject.put("pagePath", targetPagePath);
            jsonObject.put("text", tabItemInfo.text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        notifySubscribeHandler("onTabItemTap", jsonObject.toString(), getWebViewId());
        switchTabPage(targetPagePath);
    }

    public void changeNavigationBarColor(final String frontColor, String backgroundColor, int duration, String timingFunc) {
        final FinAppHomeActivity homeActivity = (FinAppHomeActivity) getContext();
        final int newTextColor = ColorUtils.parseColor(frontColor);
        final int newBgColor = ColorUtils.parseColor(backgroundColor);
        // Colors change instantly when the resolved style is not "default" or the duration is 0 or
        // less. The buttons become "light" only when frontColor is exactly "#ffffff", and the
        // stored override then drives the status bar.
        if (!isDefaultNavigationStyle(pagePath) || duration <= 0) {
            navigationBar.setTitleTextColor(newTextColor);
            navigationBar.setBackgroundColor(newBgColor);
            navigationBar.applyCapsuleStyle();
            if ("#ffffff".equals(frontColor)) {
                navigationBar.setButtonStyle("light");
            } else {
                navigationBar.setButtonStyle("dark");
            }
            NavigationBarStyle style = new NavigationBarStyle(newTextColor, newBgColor);
            navBarStyles.put(pagePath, style);
            // The status bar reads the style just saved.
            applyNavigationBarColors(pagePath);
        } else {
            // The override object is stored before the animation starts and is updated every
            // frame, so the color getters return values from the middle of the animation while it
            // runs.
            NavigationBarStyle oldStyle = navBarStyles.get(pagePath);
            final NavigationBarStyle newStyle = new NavigationBarStyle(-1, -1);
            navBarStyles.put(pagePath, newStyle);

            // The animation starts from the previous override. Without one, the text starts white
            // for the configured "white" style and black otherwise, and the background starts from
            // the configured value parsed directly.
            int startTextColor;
            if (oldStyle != null) {
                startTextColor = oldStyle.getTextColor();
            } else {
                String navigationBarTextStyle = appConfig.getNavigationBarTextStyle(getContext(), pagePath);
                if ("white".equals(navigationBarTextStyle)) {
                    startTextColor = 0xffffffff;
                } else {
                    startTextColor = 0xff000000;
                }
            }
            newStyle.setTextColor(startTextColor);
            PropertyValuesHolder propFontColor = PropertyValuesHolder.ofInt("titleTextColor", startTextColor, newTextColor);
            propFontColor.setEvaluator(new ArgbEvaluator());
            int startBackgroundColor;
            if (oldStyle != null) {
                startBackgroundColor = oldStyle.getBackgroundColor();
            } else {
                startBackgroundColor = ColorUtils.parseColor(appConfig.getNavigationBarBackgroundColor(getContext(), pagePath));
            }
            newStyle.setBackgroundColor(startBackgroundColor);
            PropertyValuesHolder propBackgroundColor = PropertyValuesHolder.ofInt("backgroundColor", startBackgroundColor, newBgColor);
            propBackgroundColor.setEvaluator(new ArgbEvaluator());

            String style = navigationBar.getMButtonStyle();
            FinAppConfig.UIConfig.CapsuleConfig capsuleConfig = navigationBar.getCapsuleConfig();
            int startButtonEffectColor, newButtonEffectColor;
            int startButtonContainerColor, newButtonContainerColor;
            int startButtonDividerColor, newButtonDividerColor;
            if ("light".equals(style)) {
                startButtonEffectColor = 0xffffffff;
                startButtonContainerColor = capsuleConfig.capsuleBgLightColor;
                startButtonDividerColor = capsuleConfig.capsuleDividerLightColor;
            } else {
                startButtonEffectColor = 0xff000000;
                startButtonContainerColor = capsuleConfig.capsuleBgDarkColor;
                startButtonDividerColor = capsuleConfig.capsuleDividerDarkColor;
            }

            if (ColorUtils.isLightColor(newTextColor)) {
                newButtonEffectColor = 0xffffffff;
                newButtonContainerColor = capsuleConfig.capsuleBgLightColor;
                newButtonDividerColor = capsuleConfig.capsuleDividerLightColor;
            } else {
                newButtonEffectColor = 0xff000000;
                newButtonContainerColor = capsuleConfig.capsuleBgDarkColor;
                newButtonDividerColor = capsuleConfig.capsuleDividerDarkColor;
            }

            PropertyValuesHolder buttonEffectColor = PropertyValuesHolder.ofInt("buttonColorFilter", startButtonEffectColor, newButtonEffectColor);
            buttonEffectColor.setEvaluator(new ArgbEvaluator());
            PropertyValuesHolder buttonContainerColor = PropertyValuesHolder.ofInt("buttonContainerColor", startButtonContainerColor, newButtonContainerColor);
            buttonContainerColor.setEvaluator(new ArgbEvaluator());
            PropertyValuesHolder buttonDividerColor = PropertyValuesHolder.ofInt("buttonDividerColor", startButtonDividerColor, newButtonDividerColor);
            buttonDividerColor.setEvaluator(new ArgbEvaluator());

            // Cancelling also fires the old animator's end listener, so its button style is
            // applied before the new animation begins.
            if (titleAnimator != null) {
                titleAnimator.cancel();
            }
            // The animator sets the navigation bar's titleTextColor and backgroundColor properties
            // through its matching setters. ArgbEvaluator blends each color channel between the
            // start and end values.
            titleAnimator = ObjectAnimator.ofPropertyValuesHolder(navigationBar, propFontColor, propBackgroundColor);
            titleAnimator.setDuration(duration);
            titleAnimator.setInterpolator(createTimeInterpolator(timingFunc));
            titleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (animation == null) {
                        return;
                    }

                    int titleTextColor = (Integer) animation.getAnimatedValue("titleTextColor");
                    int backgroundColor = (Integer) animation.getAnimatedValue("backgroundColor");

                    newStyle.setTextColor(titleTextColor);
                    newStyle.setBackgroundColor(backgroundColor);

                    // The status bar follows the animated colors only in portrait. In landscape,
                    // applyStatusBar keeps the screen full screen.
                    int orientation = ContextScreenKt.getScreenOrientation(homeActivity);
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        StatusBarUtilsKt.setStatusBarColor(homeActivity, titleTextColor, backgroundColor);
                    }
                }
            });
            titleAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // When the animation ends, the button style follows frontColor, and the status
                    // bar is synced from the stored final colors.
                    navigationBar.applyCapsuleStyle();
                    if ("#ffffff".equals(frontColor)) {
                        navigationBar.setButtonStyle("light");
                    } else {
                        navigationBar.setButtonStyle("dark");
                    }
                    applyNavigationBarColors(pagePath);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            titleAnimator.start();
        }
    }

    @Override
    public void onInvoke(@NotNull PageContainer page, String event, String params, String viewIds) {
        FinAppTrace.d("Page", String.format("view@%s invoke(), event=%s, params=%s, callbackIds=%s",
                viewIdOf(page.getPageWebView()),
                event,
                params,
                viewIds
        ));
        // Inserting an HTML web view changes the resolved style, because "custom" becomes
        // "default", so the whole bar is restyled. Removing one only needs the layout switched
        // back.
        if ("insertHTMLWebView".equals(event)) {
            applyNavigationBarColors(pagePath);
            applyNavigationBar(pagePath);
        } else if ("removeHTMLWebView".equals(event)) {
            setNavigationBarLayout(pagePath);
        } else if ("enablePullDownRefresh".equals(event)) {
            enablePullDownRefresh(params);
        } else if ("disablePullDownRefresh".equals(event)) {
            disablePullDownRefresh(params);
        }
    }

    public void setTabItemIcons(String index, String iconPath, String selectedIconPath, String redDotColor) {
        if (null == tabBar) return;
        tabBar.setItemIcons(index, iconPath, selectedIconPath, redDotColor);
    }

    public boolean isCurrentPageError() {
        if (null == currentPage) return false;
        return currentPage.isErrorStatus();
    }

    /**
     * Each container whose web view id appears in ids gets the event once; the break skips
     * duplicate ids. Null or empty ids send nothing, with no fallback to the current container.
     */
    public void dispatchSubscribeHandler(String event, String jsonString, int[] ids) {
        FinAppTrace.d("Page", String.format("subscribeHandler('%s',%s)", event, jsonString));
        if (null == ids || ids.length == 0) return;
        int count = pageContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            PageContainer page = (PageContainer) pageContainer.getChildAt(i);
            PageWebView webView = page.getPageWebView();
            for (int id : ids) {
                if (id == webView.getViewId()) {
                    dispatchSubscribe(page, event, jsonString);
                    break;
                }
            }
        }
    }

    public void setTabBarVisible(boolean visible, boolean animation) {
        if (null == tabBar) return;
        // The visibility changes right away.
        tabBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public boolean isCurrentTabPage() {
        return isTabPath(pagePath);
    }

    public boolean hasPageCoreById(int webViewId) {
        return null != findPageCoreById(webViewId);
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public RelativeLayout getButtonContainer() {
        return navigationBar == null ? null : navigationBar.getButtonContainer();
    }

    public PageContainer getCurrentPageCore() {
        return currentPage;
    }

    public String getHtmlWebViewUrl() {
        if (null == currentPage) return null;
        return currentPage.getHtmlWebViewUrl();
    }

    public String getHtmlWebViewUserAgent() {
        if (null == currentPage) return null;
        return currentPage.getHtmlWebViewUserAgent();
    }

    public String getPagePath() {
        return pagePath;
    }

    public Pair<Integer, Integer> getSelectedTextRange() {
        if (null == currentPage) return null;
        return currentPage.getSelectedTextRange();
    }

    public int getTabBarHeight() {
        if (null == tabBar) return 0;
        // View height is 0 until the bar has been laid out.
        return tabBar.getHeight();
    }

    public int getWebViewId() {
        // 0 when there is no current container, the same value viewIdOf uses for a missing web
        // view.
        if (null == currentPage) return 0;
        return viewIdOf(currentPage.getPageWebView());
    }

    public boolean showToastById(int webViewId, boolean showLoading, String params) {
        PageContainer page = findPageCoreById(webViewId);
        if (null == page) {
            return false;
        }
        page.showToast(showLoading, params);
        return true;
    }

    public boolean hasDialogTitle() {
        return dialogTitle != null;
    }

    public boolean hasPageForPath(String path) {
        // True only when this instance's own path is a tab page and some container matches path,
        // comparing path parts without the query.
        if (appConfig.isTabPage(pagePath)) {
            PageContainer target = findPageCoreByPath(path);
            if (null != target) {
                return true;
            }
        }
        return false;
    }

    public boolean closeCurrentPageContainerIfShown() {
        return currentPage != null && currentPage.closePageContainerIfShown();
    }

    public boolean showCurrentPageToast(boolean showLoading, String params) {
        if (null == currentPage) return false;
        currentPage.showToast(showLoading, params);
        return true;
    }

    @Override
    public boolean isSwipeBackCloseApplet() {
        // The checker's answer also decides, in onAttachedToWindow and setEnableGesture, whether
        // the back button is hidden and whether the UI config's gesture flag applies.
        return backGestureChecker.isBackGestureAllowed(this);
    }

    public void hideWebRTCLayouts() {
        int count = pageContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            PageContainer page = (PageContainer) pageContainer.getChildAt(i);
            page.hideWebRTCLayout();
        }
    }

    public void setDialogTitle(@NotNull String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void showWebRTCLayouts() {
        int count = pageContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            PageContainer page = (PageContainer) pageContainer.getChildAt(i);
            page.showWebRTCLayout();
        }
    }

    /**
     * String overload, separate from View.setBackgroundColor(int). It colors the current container
     * and, when the refresh header is a View, the header too.
     */
    public void setBackgroundColor(String backgroundColor) {
        if (null == currentPage) return;
        currentPage.setBackgroundColor(ColorUtils.parseColor(backgroundColor));
        RefreshHeader header = currentPage.getHeader();
        if (header instanceof View) {
            ((View) header).setBackgroundColor(ColorUtils.parseColor(backgroundColor));
        }
    }

    public void setBackgroundTextStyle(String textColor) {
        if (null == currentPage) return;
        // Only the default refresh header has a text view to recolor; other header types are left
        // unchanged.
        RefreshHeader header = currentPage.getHeader();
        if (header instanceof DefaultRefreshHeader) {
            ((DefaultRefreshHeader) header).getTextView().setTextColor(ColorUtils.parseColor(textColor));
        }
    }

    public void setCoverVisibility(boolean visible) {
        if (null == coverLayout) return;
        if (visible) {
            coverLayout.setVisibility(View.VISIBLE);
        } else {
            coverLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void setEnableGesture(boolean enableGesture) {
        // Enabling respects the UI config's flag against slide-to-close when the back gesture is
        // allowed, and otherwise always enables. Disabling always applies.
        if (enableGesture) {
            if (backGestureChecker.isBackGestureAllowed(this)) {
                FinAppConfig.UIConfig config = DomainCrtCache.AppletConfigs.getUiConfig();
                boolean isDisableGesture = config != null && config.isDisableSlideCloseAppletGesture();
                super.setEnableGesture(!isDisableGesture);
            } else {
                super.setEnableGesture(true);
            }
        } else {
            super.setEnableGesture(false);
        }
    }

    public void setNavigationBarTitle(String title) {
        FinAppTrace.d("Page", String.format("setNavigationBarTitle view@%s", getWebViewId()));
        // Stored under the current pagePath, so applyNavigationBar restores this title when the
        // path is shown again.
        customTitles.put(pagePath, title);
        navigationBar.setTitle(title);
    }

    /**
     * Same id matching as dispatchSubscribeHandler, but the event goes to each matched container's
     * HTML web view layer.
     */
    public void dispatchWebSubscribe(String event, String paramsStr, int[] ids) {
        FinAppTrace.d("Page", String.format("webSubscribeHandler('%s',%s)", event, paramsStr));
        if (null == ids || ids.length == 0) return;
        int count = pageContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            PageContainer page = (PageContainer) pageContainer.getChildAt(i);
            PageWebView webView = page.getPageWebView();
            for (int id : ids) {
                if (id == webView.getViewId()) {
                    sendToPageCore(page, event, paramsStr);
                    break;
                }

            }
        }

    }

    public void flushPendingAppRouteEvents() {
        int count = pageContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            PageContainer page = (PageContainer) pageContainer.getChildAt(i);
            page.flushPendingAppRouteEvent();
        }
    }

    public boolean hideToastById(int webViewId) {
        PageContainer page = findPageCoreById(webViewId);
        if (null == page) {
            return false;
        }
        page.hideToast();
        return true;
    }

    public boolean tryCloseCurrentPageContainer() {
        return currentPage.tryClosePageContainer();
    }

    public int getNavigationBarBackgroundColor(String pagePath) {
        // Marker meaning no override was found. If navBarStyles has no entry for the path, the
        // configured value is used.
        int backgroundColor = -2147483647;
        if (null != navBarStyles && navBarStyles.containsKey(pagePath)) {
            NavigationBarStyle style = navBarStyles.get(pagePath);
            if (style != null) {
                backgroundColor = style.getBackgroundColor();
            }
        }
        if (backgroundColor == -2147483647) {
            // 读appConfig的值
            String navigationBarBackgroundStyle = appConfig.getNavigationBarBackgroundColor(getContext(), pagePath);
            if ("black".equals(navigationBarBackgroundStyle)) {
                navigationBarBackgroundStyle = "#000000";
            } else if ("white".equals(navigationBarBackgroundStyle) || (navigationBarBackgroundStyle != null && !navigationBarBackgroundStyle.startsWith("#"))) {
                navigationBarBackgroundStyle = "#ffffff";
            }
            backgroundColor = ColorUtils.parseColor(navigationBarBackgroundStyle);
        }
        return backgroundColor;
    }

    public void resetNavigationBar() {
        navigationBar.reset();
    }

    /**
     * Reapplies every orientation-dependent layout: menu alignment, tab bar layout, and both
     * navigation margins.
     */
    public void updateLayoutsForOrientation(int orientation) {
        updateMoreMenuLayout(orientation);
        updateTabBarLayout(orientation);
        updateCustomNavMargin(orientation);
        updateDefaultNavMargin(orientation);
    }

    public void showForwardMenu() {
        if (moreMenu == null) return;
        moreMenu.setShowForwardMenuByAppletApi(true);
    }

    /**
     * Same rule as startPullDownRefreshById, applied to the current page.
     */
    public boolean startCurrentPullDownRefresh() {
        if (null == currentPage) return false;
        if (currentPage.isEnabled() && !currentPage.isRefreshing()) {
            currentPage.setRefreshing(true);
        }
        return true;
    }

    public boolean stopCurrentPullDownRefresh() {
        if (null == currentPage) return false;
        if (currentPage.isRefreshing()) {
            currentPage.stopRefresh();
        }
        return true;
    }

    public void onNavigateBack() {
        FinAppTrace.d("Page", String.format("Page route onNavigateBack view@%s", getWebViewId()));
        // pagePath is not changed here. The current container is told about a navigateBack route,
        // and then the status bar and orientation are reapplied for the stored path.
        if (currentPage != null) {
            currentPage.setOpenType("navigateBack");
            currentPage.notifyAppRoute();
        }
        applyNavigationBarColors(pagePath);
        setRequestedOrientation(pagePath);
    }

    public void scrollPageTo(int scrollTop, int duration) {
        if (currentPage == null) return;
        WebView webView = currentPage.getPageWebView();
        // An ObjectAnimator given one value animates scrollY from the web view's current scroll to
        // scrollTop over duration milliseconds.
        ObjectAnimator.ofInt(webView, "scrollY", scrollTop).setDuration(duration).start();
    }

    public void showCurrentPage() {
        currentPage.resumeVideoPlayer();
    }

    public void hideCurrentPage() {
        currentPage.pauseVideoPlayer();
    }

    @Override
    protected void onAttachedToWindow() {
        // When the back gesture is allowed, the back button is hidden and the gesture follows the
        // UI config's slide-to-close flag.
        super.onAttachedToWindow();
        FinAppTrace.d("Page", String.format("view@%s onAttachedToWindow()", getWebViewId()));
        if (backGestureChecker.isBackGestureAllowed(this)) {
            navigationBar.setBackButtonVisible(false);
            FinAppConfig.UIConfig config = DomainCrtCache.AppletConfigs.getUiConfig();
            boolean isDisableGesture = config != null && config.isDisableSlideCloseAppletGesture();
            setEnableGesture(!isDisableGesture);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        FinAppTrace.d("Page", String.format("view@%s onDetachedFromWindow()", getWebViewId()));
        // The soft keyboard is hidden for this window, and the swipe listener added in
        // initContentView is removed.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        removeSwipeListener(swipeBackHelper);
    }

    /**
     * Supplied by the creator and asked per page. Its answer is returned by
     * isSwipeBackCloseApplet, and it also controls whether the back button is hidden.
     */
    public interface BackGestureChecker {
        boolean isBackGestureAllowed(PageInstance page);
    }

}
