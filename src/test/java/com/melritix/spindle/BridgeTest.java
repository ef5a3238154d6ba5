/*
 * Exercises SpindleActivity's bridge methods under Robolectric after Start.launch, which first
 * installs the in-memory key store and the build host. Each test covers one area: credential
 * encryption, writing downloads through MediaStore's pending-row protocol, and an HTML preview
 * popup. That popup's WebView fetches only same-scope GET resources from a local HttpServer. The
 * remaining tests cover clipboard copying and a hidden composer editor that reports only user
 * edits. The private helpers find the newest popup, read its window placement and build minimal
 * WebResourceRequests, so the WebViewClient can be called directly.
 */
package com.melritix.spindle;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.melritix.spindle.stubs.Start;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  @Test
  public void protectsProviderCredentials() throws Exception {
    SpindleActivity activity = Start.launch().get();
    // Start.launch has just installed an empty key store, so decrypting before anything was
    // encrypted must fail with KeyStoreException.
    assertThrows(KeyStoreException.class,
        () -> activity.protectProviderCredential(new byte[40], false));
    byte[] value = "api-key-42".getBytes(UTF_8);
    byte[] first = activity.protectProviderCredential(value, true);
    // For the 10-byte value the output is 12 + 10 + 16 = 38 bytes, a fixed overhead of 28 bytes.
    assertEquals(12 + value.length + 16, first.length);
    // Encrypting the same value twice must give different bytes, so the output is not
    // deterministic.
    assertFalse(Arrays.equals(first, activity.protectProviderCredential(value, true)));
    assertArrayEquals(value, activity.protectProviderCredential(first, false));
    // 27 bytes is one less than the 28-byte overhead, too short to hold any protected value, and
    // is refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class,
        () -> activity.protectProviderCredential(new byte[27], false));
    // Flipping one bit at offset 20 of the 38-byte blob must make decryption fail rather than
    // return altered bytes.
    first[20] ^= 1;
    assertThrows(GeneralSecurityException.class,
        () -> activity.protectProviderCredential(first, false));
  }

  @Test
  public void downloadsApkThroughMediaStore() throws Exception {
    SpindleActivity activity = Start.launch().get();
    ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
    ByteArrayOutputStream stored = new ByteArrayOutputStream();
    // The two downloadApk calls below insert two rows. Ids 1 and 2 both map to the same stream, so
    // either write lands in stored.
    for (int item = 1; item <= 2; item++) {
      resolver.registerOutputStream(
          ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, item), stored);
    }
    // The returned path reads "Downloads/" plus the name, while the RELATIVE_PATH stored in the
    // row is "Download".
    assertEquals("Downloads/app-1.0.apk", activity.downloadApk("app-1.0.apk", new byte[] {1, 2}));
    ContentValues inserted = resolver.getInsertStatements().get(0).getContentValues();
    assertEquals("app-1.0.apk", inserted.getAsString(MediaStore.Downloads.DISPLAY_NAME));
    assertEquals("application/vnd.android.package-archive",
        inserted.getAsString(MediaStore.Downloads.MIME_TYPE));
    assertEquals("Download", inserted.getAsString(MediaStore.Downloads.RELATIVE_PATH));
    // The row is inserted with IS_PENDING 1, its bytes are written, and it is then updated to 0,
    // so the file becomes visible only once complete.
    assertEquals(1, (int) inserted.getAsInteger(MediaStore.Downloads.IS_PENDING));
    assertArrayEquals(new byte[] {1, 2}, stored.toByteArray());
    assertEquals(0, (int) resolver.getUpdateStatements().get(0).getContentValues()
        .getAsInteger(MediaStore.Downloads.IS_PENDING));
    // tool.elf is accepted and stored as application/octet-stream, while a.txt below is refused.
    // Acceptance therefore depends on the extension, not on the file being an APK.
    activity.downloadApk("tool.elf", new byte[] {3});
    assertEquals("application/octet-stream", resolver.getInsertStatements().get(1)
        .getContentValues().getAsString(MediaStore.Downloads.MIME_TYPE));
    // The refused names are a parent-directory path, a leading dot and a txt extension.
    for (String name : new String[] {"../a.apk", ".a.apk", "a.txt"}) {
      assertThrows(IllegalArgumentException.class, () -> activity.downloadApk(name, new byte[1]));
    }
  }

  @Test
  public void showsHtmlPreviewFetchingOnlyInScope() throws Exception {
    // Port 0 lets the system pick a free port. Paths ending in /page, .css or .txt get a small
    // body; everything else gets a 302 to /site/page.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      byte[] body = "<p>hi</p>".getBytes(UTF_8);
      if (path.endsWith("/page") || path.endsWith(".css") || path.endsWith(".txt")) {
        // .txt responses carry no Content-Type, to check how the preview reports a missing type.
        if (!path.endsWith(".txt")) {
          exchange.getResponseHeaders().add("Content-Type",
              path.endsWith(".css") ? "text/css" : "text/html; charset=utf-8");
        }
        // Cache-Control and X-Frame-Options are both sent so the test can see which headers the
        // preview passes on.
        exchange.getResponseHeaders().add("Cache-Control", "no-store");
        exchange.getResponseHeaders().add("X-Frame-Options", "DENY");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      } else {
        exchange.getResponseHeaders().add("Location", "/site/page");
        exchange.sendResponseHeaders(302, -1);
      }
      exchange.close();
    });
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getAddress().getPort();
      String scope = base + "/site/";
      ActivityController<SpindleActivity> controller = Start.launch();
      SpindleActivity activity = controller.get();
      activity.showHtmlPreview(scope + "page", scope, 10, 20, 300, 200);
      PopupWindow popup = latestPopup();
      WebView webView = (WebView) popup.getContentView();
      assertTrue(popup.isShowing());
      assertPlaced(popup, 10, 20, 300, 200);
      assertEquals(scope + "page", shadowOf(webView).getLastLoadedUrl());

      WebViewClient client = shadowOf(webView).getWebViewClient();
      // Calling shouldInterceptRequest directly runs the client's own fetch against the local
      // server, without the WebView loading anything.
      WebResourceResponse page = client.shouldInterceptRequest(webView, request(scope + "page", "GET"));
      assertEquals(200, page.getStatusCode());
      // "text/html; charset=utf-8" is split into MIME type text/html and encoding UTF-8. Of the
      // response headers only Cache-Control survives; X-Frame-Options is dropped.
      assertEquals("text/html", page.getMimeType());
      assertEquals("UTF-8", page.getEncoding());
      assertEquals(Collections.singletonMap("Cache-Control", "no-store"), page.getResponseHeaders());
      assertEquals("<p>hi</p>", new String(page.getData().readAllBytes(), UTF_8));
      page.getData().close();
      WebResourceResponse css = client.shouldInterceptRequest(webView, request(scope + "a.css", "GET"));
      assertEquals("text/css", css.getMimeType());
      // text/css has no charset parameter, so the encoding is null rather than a default.
      assertNull(css.getEncoding());
      WebResourceResponse plain = client.shouldInterceptRequest(webView, request(scope + "a.txt", "GET"));
      assertEquals(200, plain.getStatusCode());
      // With no Content-Type at all, the MIME type is an empty string, not null.
      assertEquals("", plain.getMimeType());
      // Each of these cases must yield an empty 404: a redirect (moved → 302), which is not
      // followed; a POST; and base + /page, which lies outside the /site/ scope prefix.
      for (WebResourceResponse missing : new WebResourceResponse[] {
          client.shouldInterceptRequest(webView, request(scope + "moved", "GET")),
          client.shouldInterceptRequest(webView, request(scope + "page", "POST")),
          client.shouldInterceptRequest(webView, request(base + "/page", "GET"))}) {
        assertEquals(404, missing.getStatusCode());
        assertEquals(0, missing.getData().readAllBytes().length);
      }
      // Navigation within the scope stays in the WebView (false); a URL outside it is overridden
      // (true).
      assertFalse(client.shouldOverrideUrlLoading(webView, request(scope + "next", "GET")));
      assertTrue(client.shouldOverrideUrlLoading(webView, request(base + "/page", "GET")));

      // The same URL again reuses the popup and only moves and resizes it. A different URL
      // dismisses it, destroys its WebView and opens a new popup.
      activity.showHtmlPreview(scope + "page", scope, 30, 40, 100, 50);
      assertSame(popup, latestPopup());
      assertPlaced(popup, 30, 40, 100, 50);
      activity.showHtmlPreview(scope + "other", scope, 30, 40, 100, 50);
      assertFalse(popup.isShowing());
      assertTrue(shadowOf(webView).wasDestroyCalled());
      PopupWindow replaced = latestPopup();
      assertNotSame(webView, replaced.getContentView());
      activity.hideHtmlPreview();
      assertFalse(replaced.isShowing());
      assertTrue(shadowOf((WebView) replaced.getContentView()).wasDestroyCalled());

      // Destroying the activity must also close an open preview and destroy its WebView, so none
      // outlives the activity.
      activity.showHtmlPreview(scope + "page", scope, 0, 0, 10, 10);
      PopupWindow open = latestPopup();
      controller.pause().stop().destroy();
      assertFalse(open.isShowing());
      assertTrue(shadowOf((WebView) open.getContentView()).wasDestroyCalled());
    } finally {
      // Stopping in finally shuts the server down even when an assertion fails; 0 means no wait
      // for open exchanges.
      server.stop(0);
    }
  }

  @Test
  public void copiesChatSelection() throws Exception {
    SpindleActivity activity = Start.launch().get();
    activity.copyChatSelection("quoted text");
    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    assertEquals("quoted text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
  }

  @Test
  public void composerPublishesOnlyUserEdits() throws Exception {
    SpindleActivity activity = Start.launch().get();
    // The composer is the second child of the content frame, after the native view, as StartTest
    // checks.
    EditText editor = (EditText)
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(1);
    // The selection -3..50 is clamped to the 10-character text, giving 0..10. Setting the text
    // this way is not a user edit, so nothing is waiting to be taken.
    activity.setComposerIme(5, "0123456789", -3, 50, false, 0);
    assertEquals(View.VISIBLE, editor.getVisibility());
    assertEquals("0123456789", editor.getText().toString());
    assertEquals(0, editor.getSelectionStart());
    assertEquals(10, editor.getSelectionEnd());
    assertNull(activity.takeComposerIme());

    // A user edit is reported once as strings {id, text, selection start, selection end}. The next
    // take returns null until the user edits again.
    editor.getText().append('!');
    assertArrayEquals(new String[] {"5", "0123456789!", Integer.toString(editor.getSelectionStart()),
        Integer.toString(editor.getSelectionEnd())}, activity.takeComposerIme());
    assertNull(activity.takeComposerIme());

    // Passing true as the fifth argument switches the editor to the password input variation.
    activity.setComposerIme(6, "secret", 6, 6, true, 2);
    assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD,
        editor.getInputType() & InputType.TYPE_MASK_VARIATION);
    editor.getText().append('x');
    // Closing hides the editor, clears its text and discards the pending edit from the 'x' append,
    // so take returns null.
    activity.closeComposerIme();
    assertEquals(View.INVISIBLE, editor.getVisibility());
    assertEquals("", editor.getText().toString());
    assertNull(activity.takeComposerIme());
  }

  private static PopupWindow latestPopup() {
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
  }

  /**
   * The window's x, y, width and height are read from the layout params of the popup content's
   * root view.
   */
  private static void assertPlaced(PopupWindow popup, int x, int y, int width, int height) {
    WindowManager.LayoutParams params =
        (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
    assertArrayEquals(new int[] {x, y, width, height},
        new int[] {params.x, params.y, params.width, params.height});
  }

  /**
   * Every request is a main-frame, non-redirect request without a gesture or headers, so only the
   * URL and method vary between calls.
   */
  private static WebResourceRequest request(String url, String method) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() {
        return Uri.parse(url);
      }

      @Override public boolean isForMainFrame() {
        return true;
      }

      @Override public boolean isRedirect() {
        return false;
      }

      @Override public boolean hasGesture() {
        return false;
      }

      @Override public String getMethod() {
        return method;
      }

      @Override public Map<String, String> getRequestHeaders() {
        return Collections.emptyMap();
      }
    };
  }
}
