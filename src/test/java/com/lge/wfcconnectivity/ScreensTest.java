/*
 * Drives the AT&T and TELUS web sheet activities, the Canada web view and the VZW terms page under
 * Robolectric, where ShadowWebView records WebView loads and script interfaces instead of running
 * them. Each sheet test first binds the service with its operator number. It then walks each way a
 * sheet can end and reads the WFC_RESULT and LAST_ERROR settings left behind: table 2 for AT&T and
 * table 1 for TELUS. The values are compared as strings because Host.setting reads them back with
 * getString.
 */
package com.lge.wfcconnectivity;

import static com.lge.wfcconnectivity.Host.setting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.lge.wfcconnectivity.canada.WebViewActivity;
import com.lge.wfcconnectivity.vzw.TCWebViewActivity;
import com.lge.wfcsupport.WfcDBSetting;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The web sheets of both engines and the two screens the settings app starts by component. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = Host.app();

    private static <T extends Activity> ShadowWebView webView(T activity) {
        // Idling the main looper first lets the activity finish inflating and loading before its
        // WebView shadow is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((WebView) activity.findViewById(R.id.webview));
    }

    private <T extends Activity> ActivityController<T> sheet(Class<T> type, String action) {
        // Every sheet gets the same server-url and server-data extras; the shadow only records the
        // URL and fetches nothing.
        Intent intent = new Intent(action).putExtra("server-url", "http://127.0.0.1:1/websheet")
                .putExtra("server-data", "device-id=abc");
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void attWebSheetReportsEachWayOut() throws Exception {
        Host.bind(2);
        ActivityController<com.lge.wfcconnectivity.att.WebSheetActivity> controller =
                sheet(com.lge.wfcconnectivity.att.WebSheetActivity.class, "com.lge.wfcconnectivity.att.WebSheetActivity");
        com.lge.wfcconnectivity.att.WebSheetActivity sheet = controller.get();
        // The page's script interface object is the sheet activity itself, so its public callbacks
        // used below are the ones the page would reach.
        assertSame(sheet, webView(sheet).getJavascriptInterface("WiFiCallingWebViewController"));
        sheet.findViewById(R.id.cancel_btn).performClick();
        assertEquals("5", setting("WFC_RESULT", 2));
        assertTrue(sheet.isFinishing());

        // Later sheets use a throwaway action, since buildActivity targets the class directly.
        sheet = sheet(com.lge.wfcconnectivity.att.WebSheetActivity.class, "x").get();
        sheet.phoneServicesAccountStatusChanged(false);
        assertEquals("3", setting("WFC_RESULT", 2));
        // The newest broadcast is the sheet's answer, and its state 0 goes with the false account
        // status.
        Intent response = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.lge.wfcservice.action.WEB_SHEET_RSP", response.getAction());
        assertEquals(0, response.getIntExtra("state", -1));

        // success goes on with the method 7 check on the engine's thread; without a SIM it stops at 103
        ShadowLooper engine = shadowOf(AppContext.getMainHandler().getLooper());
        // Pausing the engine looper holds the step that workflowCompleted queues, so the 8 written
        // at once is read before that step runs; idle then runs it on demand.
        engine.pause();
        sheet(com.lge.wfcconnectivity.att.WebSheetActivity.class, "x").get().workflowCompleted();
        assertEquals("8", setting("WFC_RESULT", 2));
        engine.idle();
        engine.unPause();
        assertEquals("103", setting("LAST_ERROR", 2));

        // the page's own answer is the only one: closing the sheet after it reports nothing more
        controller = sheet(com.lge.wfcconnectivity.att.WebSheetActivity.class, "x");
        controller.get().workflowAbandoned();
        assertEquals("3", setting("WFC_RESULT", 2));
        controller.pause().stop().destroy();
        assertEquals("3", setting("WFC_RESULT", 2));

        // leaving the sheet during S&T without the back key leaves an error record
        WfcDBSetting.putInt(app, "SNT_STATUS", 1, 2);
        // Only pause and stop run here, with no back press and no answer from the page, and that
        // yields 5 together with 9000.
        sheet(com.lge.wfcconnectivity.att.WebSheetActivity.class, "x").pause().stop();
        assertEquals("5", setting("WFC_RESULT", 2));
        assertEquals("9000", setting("LAST_ERROR", 2));
    }

    @Test
    public void telusWebSheetReportsEachWayOut() throws Exception {
        Host.bind(7);
        com.lge.wfcconnectivity.telus.WebSheetActivity sheet = sheet(com.lge.wfcconnectivity.telus.WebSheetActivity.class,
                "com.lge.wfcconnectivity.telus.WebSheetActivity").get();
        ShadowWebView web = webView(sheet);
        // The TELUS sheet loads server-url through loadUrl as given.
        assertEquals("http://127.0.0.1:1/websheet", web.getLastLoadedUrl());
        assertSame(sheet, web.getJavascriptInterface("WiFiCallingWebViewController"));
        sheet.findViewById(R.id.cancel_btn).performClick();
        assertEquals("5", setting("WFC_RESULT", 1));

        sheet = sheet(com.lge.wfcconnectivity.telus.WebSheetActivity.class, "x").get();
        // the page closing itself is its success
        web = webView(sheet);
        // Calling the chrome client's onCloseWindow directly plays the page closing its own
        // window, and that gives 2 and finishes the sheet.
        web.getWebChromeClient().onCloseWindow((WebView) sheet.findViewById(R.id.webview));
        assertEquals("2", setting("WFC_RESULT", 1));
        assertTrue(sheet.isFinishing());

        sheet(com.lge.wfcconnectivity.telus.WebSheetActivity.class, "x").get().workflowAbandoned();
        assertEquals("5", setting("WFC_RESULT", 1));
        // Resetting to 7 before each of the next two sheets means the 8 that follows can come only
        // from that sheet.
        WfcDBSetting.putInt(app, "WFC_RESULT", 7);
        sheet(com.lge.wfcconnectivity.telus.WebSheetActivity.class, "x").get().phoneServicesAccountStatusChanged(true);
        assertEquals("8", setting("WFC_RESULT", 1));
        WfcDBSetting.putInt(app, "WFC_RESULT", 7);
        ActivityController<com.lge.wfcconnectivity.telus.WebSheetActivity> completed =
                sheet(com.lge.wfcconnectivity.telus.WebSheetActivity.class, "x");
        completed.get().workflowCompleted();
        // Closing the sheet after workflowCompleted must keep the 8 rather than turn it into a
        // cancel.
        completed.pause().stop().destroy();
        assertEquals("8", setting("WFC_RESULT", 1));
        // A sheet left without any answer ends as 5, the same as a cancel.
        sheet(com.lge.wfcconnectivity.telus.WebSheetActivity.class, "x").pause().stop();
        assertEquals("5", setting("WFC_RESULT", 1));
    }

    @Test
    public void canadaWebViewLoadsTheUrlAndHandlesItsCalls() {
        Intent intent = new Intent().putExtra("url", "https://example.org/provision").putExtra("JS_PARMS", true);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity activity = controller.get();
        ShadowWebView web = webView(activity);
        assertEquals("https://example.org/provision", web.getLastLoadedUrl());
        // The load carries the default locale's language as Accept-Language.
        assertEquals(Locale.getDefault().getLanguage(), web.getLastAdditionalHttpHeaders().get("Accept-Language"));

        // With history to go back to, the back key walks the WebView back once and keeps the
        // activity open.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // CloseWebView hands over to the settings screen by class name and finishes.
        activity.CloseWebView();
        assertEquals("com.lge.wfcsettings.Settings", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        WebViewActivity other = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        other.cancelButtonPressed();
        assertTrue(other.isFinishing());
        // With no url extra at all, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(WebViewActivity.class, new Intent()).setup().get().isFinishing());
    }

    @Test
    public void vzwTermsPageShowsTheGzipPage() throws Exception {
        // The page holds a percent sign and a fragment link, and both must reach the loaded data
        // unchanged.
        String html = "<html><body>100% of the <a href=\"#fees\">fees</a></body></html>";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(html.getBytes(StandardCharsets.UTF_8));
        }
        // The extra carries the page gzip-compressed, so the activity must inflate it and load it
        // as HTML.
        Intent intent = new Intent().putExtra("VZW_TC_PAGE", bytes.toByteArray());
        TCWebViewActivity activity = Robolectric.buildActivity(TCWebViewActivity.class, intent).setup().get();
        ShadowWebView.LoadDataWithBaseURL page = webView(activity).getLastLoadDataWithBaseURL();
        assertEquals(html, page.data);
        assertEquals("text/html", page.mimeType);
    }
}
