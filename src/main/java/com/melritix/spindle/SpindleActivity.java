/*
 * Native activity that offers Android services: a sandboxed WebView popup for HTML previews whose
 * in-scope GET requests are fetched here, clipboard copies, APK builds, executable downloads,
 * keystore AES-GCM protection of provider credentials, and a hidden 1x1 EditText that brokers the
 * soft keyboard. setComposerIme pushes text, selection and mode under a revision. Edits and cursor
 * moves publish a snapshot that takeComposerIme drains. closeComposerIme resets the revision to 0,
 * which silences publishing. View work is posted with runOnUiThread, and snapshot is atomic
 * because takeComposerIme reads it without that hop.
 */
package com.melritix.spindle;

import android.app.NativeActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.melritix.spindle.builder.ApkBuilder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class SpindleActivity extends NativeActivity implements TextWatcher {
  /**
   * Alias of the keystore entry; the key is created on the first encryption and reused afterwards,
   * so changing this string makes everything already protected undecryptable.
   */
  private static final String PROVIDER_KEY = "spindle-provider-credentials-v1";

  private EditText editor;
  /**
   * Latest composer state as {revision, text, selection start, selection end} in string form; null
   * means nothing new since the last take, and a newer publish overwrites an untaken one.
   */
  private final AtomicReference<String[]> snapshot = new AtomicReference<>();
  /**
   * Revision of the last state pushed by setComposerIme; 0 means the composer is closed, and
   * publish then does nothing.
   */
  private int revision;
  /**
   * 0 is multi-line text, 2 is single-line password input, and any other value is plain
   * single-line text; it starts at 0 to match the input type set in onCreate.
   */
  private int editorMode;
  /**
   * True while setComposerIme applies pushed state, so the change callbacks it triggers do not
   * echo that state back as a snapshot.
   */
  private boolean applying;
  /**
   * First child of the content view, captured before the editor is added; it gets focus back when
   * the composer closes.
   */
  private View nativeView;

  /**
   * These three preview fields are set together and cleared together by removeHtmlPreview.
   */
  private WebView htmlPreview;
  private String htmlPreviewUrl;
  private PopupWindow htmlPreviewWindow;

  public void showHtmlPreview(final String url, final String scope, final int x, final int y,
      final int width, final int height) {
    runOnUiThread(() -> {
      // A repeat call with the same URL only moves and resizes the popup, keeping the loaded page;
      // a different URL tears the old preview down first.
      if (htmlPreview != null && url.equals(htmlPreviewUrl)) {
        htmlPreviewWindow.update(x, y, width, height);
        return;
      }
      removeHtmlPreview();
      final WebView webView = new WebView(this);
      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      final WebSettings settings = webView.getSettings();
      settings.setJavaScriptEnabled(true);
      // With network loads blocked and file and content access off, pages get content only from
      // the responses shouldInterceptRequest returns.
      settings.setBlockNetworkLoads(true);
      settings.setAllowFileAccess(false);
      settings.setAllowContentAccess(false);
      settings.setGeolocationEnabled(false);
      webView.setWebViewClient(new WebViewClient() {
        @Override public void onReceivedError(
            WebView view, WebResourceRequest request, WebResourceError error) {
          if (request.isForMainFrame()) {
            Log.w("Spindle", "HTML preview load failed: " + error.getDescription());
          }
        }

        @Override public boolean shouldOverrideUrlLoading(
            WebView view, WebResourceRequest request) {
          // Returning true cancels the navigation, so the frame can only navigate to URLs that
          // begin with the scope string.
          return !request.getUrl().toString().startsWith(scope);
        }

        @Override public WebResourceResponse shouldInterceptRequest(
            WebView view, WebResourceRequest request) {
          final String requestUrl = request.getUrl().toString();
          // This runs on a WebView background thread, so the blocking fetch in previewResource
          // does not stall the UI; out-of-scope URLs and non-GET methods get the empty 404.
          return requestUrl.startsWith(scope) && "GET".equals(request.getMethod()) ?
              previewResource(requestUrl) : unavailablePreviewResource();
        }
      });
      htmlPreview = webView;
      htmlPreviewUrl = url;
      // On Q and later the popup takes focus but is not touch-modal, so touches outside it still
      // reach the activity.
      final PopupWindow popupWindow = new PopupWindow(webView, width, height, false);
      popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
      popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        popupWindow.setFocusable(true);
        popupWindow.setTouchModal(false);
      }
      htmlPreviewWindow = popupWindow;
      popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, x, y);
      webView.loadUrl(url);
    });
  }

  public void hideHtmlPreview() {
    runOnUiThread(this::removeHtmlPreview);
  }

  /**
   * Runs on the UI thread and returns early when no preview exists, so a repeated hide or the call
   * from onDestroy is a no-op; the popup is dismissed before its WebView is destroyed.
   */
  private void removeHtmlPreview() {
    if (htmlPreview == null) {
      return;
    }
    htmlPreviewWindow.dismiss();
    htmlPreviewWindow = null;
    htmlPreview.destroy();
    htmlPreview = null;
    htmlPreviewUrl = null;
  }

  /**
   * Empty-bodied 404 returned for every refused or failed preview request.
   */
  private static WebResourceResponse unavailablePreviewResource() {
    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.emptyMap(),
        new ByteArrayInputStream(new byte[0]));
  }

  /**
   * Fetches directly with no proxy, no redirects and 3 s connect and 5 s read timeouts; any status
   * but 200, including a 3xx redirect, becomes the 404.
   */
  private static WebResourceResponse previewResource(String requestUrl) {
    HttpURLConnection current = null;
    try {
      final HttpURLConnection connection =
          (HttpURLConnection) new URL(requestUrl).openConnection(Proxy.NO_PROXY);
      // The connection is also kept in current so the catch block can disconnect it.
      current = connection;
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(3000);
      connection.setReadTimeout(5000);
      if (connection.getResponseCode() != 200) {
        connection.disconnect();
        return unavailablePreviewResource();
      }
      final String contentTypeField = Objects.toString(connection.getContentType(), "");
      // "text/html; charset=utf-8" gives "text/html" and UTF-8; the match is case-sensitive, so
      // any other spelling leaves the encoding null. No Content-Type gives an empty type.
      final String mimeType = contentTypeField.split(";", 2)[0];
      final String encoding = contentTypeField.contains("charset=utf-8") ? "UTF-8" : null;
      // Only these five headers are copied into the response; all others are dropped.
      final Map<String, String> headers = new HashMap<>();
      for (final String name : new String[] { "Content-Security-Policy",
          "Access-Control-Allow-Origin", "Cache-Control", "Referrer-Policy",
          "X-Content-Type-Options" }) {
        final String value = connection.getHeaderField(name);
        if (value != null) {
          headers.put(name, value);
        }
      }
      return new WebResourceResponse(mimeType, encoding, 200, "OK", headers,
          new FilterInputStream(connection.getInputStream()) {
            @Override public void close() throws IOException {
              try {
                super.close();
              } finally {
                connection.disconnect();
              }
            }
          });
    } catch (IOException ignored) {
      // current is null when the URL or openConnection failed, and then there is nothing to
      // disconnect.
      if (current != null) {
        current.disconnect();
      }
      return unavailablePreviewResource();
    }
  }

  @Override protected void onDestroy() {
    // The preview popup is dismissed and its WebView destroyed before the activity itself is torn
    // down.
    removeHtmlPreview();
    super.onDestroy();
  }

  public void copyChatSelection(final String text) {
    runOnUiThread(() -> {
      final ClipboardManager clipboard =
          (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
      clipboard.setPrimaryClip(ClipData.newPlainText("Spindle", text));
    });
  }

  public String buildApk(final String request) {
    return ApkBuilder.build(this, request);
  }

  public String downloadApk(final String requestedName, final byte[] content)
      throws Exception {
    // The name must start with a letter or digit, have 0 to 95 more letters, digits, underscores,
    // dots or hyphens, and end in .apk, .exe or .elf; app-1.apk passes, while ../x.apk and .apk
    // fail.
    if (!requestedName.matches("[a-zA-Z0-9][a-zA-Z0-9_.-]{0,95}[.](apk|exe|elf)")) {
      throw new IllegalArgumentException("Invalid executable download name");
    }
    // Before Q the file goes to the app's external Downloads folder, and CREATE_NEW makes an
    // existing name fail instead of being overwritten; the absolute path is returned.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      final File directory = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
      if (directory == null) {
        throw new IOException("Downloads storage is unavailable");
      }
      final File output = new File(directory, requestedName);
      Files.write(output.toPath(), content, StandardOpenOption.CREATE_NEW);
      return output.getAbsolutePath();
    }

    final ContentResolver resolver = getContentResolver();
    final ContentValues values = new ContentValues();
    values.put(MediaStore.Downloads.DISPLAY_NAME, requestedName);
    values.put(MediaStore.Downloads.MIME_TYPE,
        requestedName.endsWith(".apk") ? "application/vnd.android.package-archive"
            : "application/octet-stream");
    values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
    // IS_PENDING 1 keeps the entry hidden from other apps until its bytes are written and the flag
    // is reset to 0.
    values.put(MediaStore.Downloads.IS_PENDING, 1);
    final Uri item = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
    if (item == null) {
      throw new IOException("Could not create the APK download");
    }
    try {
      try (OutputStream output = resolver.openOutputStream(item)) {
        if (output == null) {
          throw new IOException("Could not open the APK download");
        }
        output.write(content);
      }
      values.clear();
      values.put(MediaStore.Downloads.IS_PENDING, 0);
      resolver.update(item, values, null, null);
      // The provider can store a different display name than the one requested, so the name is
      // read back, falling back to the requested name when no row comes back.
      String displayName = requestedName;
      try (Cursor cursor = resolver.query(item, new String[] { MediaStore.Downloads.DISPLAY_NAME },
          null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) {
          displayName = cursor.getString(0);
        }
      }
      return "Downloads/" + displayName;
    } catch (Exception failure) {
      // Any failure after the insert, including a null stream, deletes the pending entry before
      // rethrowing.
      resolver.delete(item, null, null);
      throw failure;
    }
  }

  /** The protected form is the 12-byte GCM IV followed by the ciphertext. */
  public synchronized byte[] protectProviderCredential(
      final byte[] value, final boolean encrypt) throws Exception {
    // The method is synchronized so concurrent first encryptions cannot both generate a key under
    // the same alias.
    KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
    keyStore.load(null);
    SecretKey key = (SecretKey) keyStore.getKey(PROVIDER_KEY, null);
    // Only encryption creates a missing key, so decrypting before anything was ever encrypted
    // throws KeyStoreException.
    if (encrypt && key == null) {
      KeyGenerator generator =
          KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
      KeyGenParameterSpec specification = new KeyGenParameterSpec.Builder(
          PROVIDER_KEY, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).build();
      generator.init(specification);
      key = generator.generateKey();
    }
    if (key == null) {
      throw new KeyStoreException("Credential key is unavailable");
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    if (!encrypt) {
      // 28 bytes is a 12-byte IV plus a 16-byte (128-bit) GCM tag, the shortest valid input, which
      // decrypts to an empty value.
      if (value.length < 28) {
        throw new IllegalArgumentException("Invalid credential");
      }
      cipher.init(Cipher.DECRYPT_MODE, key,
          new GCMParameterSpec(128, value, 0, 12));
      // doFinal checks the tag over the ciphertext and fails on altered data or a different key.
      return cipher.doFinal(value, 12, value.length - 12);
    }
    // No IV is passed in; the cipher generates a fresh one for each encryption, which is read back
    // and stored in front of the result.
    cipher.init(Cipher.ENCRYPT_MODE, key);
    byte[] iv = cipher.getIV();
    if (iv.length != 12) {
      throw new GeneralSecurityException("Unexpected IV length");
    }
    byte[] encrypted = cipher.doFinal(value);
    // For a 5-byte value the result is 12 IV bytes plus 5 ciphertext bytes plus a 16-byte tag, 33
    // bytes in all.
    byte[] combined = Arrays.copyOf(iv, iv.length + encrypted.length);
    System.arraycopy(encrypted, 0, combined, iv.length, encrypted.length);
    return combined;
  }

  @Override protected void onCreate(final Bundle savedState) {
    super.onCreate(savedState);
    final ViewGroup host = findViewById(android.R.id.content);
    // Read before the editor is added, so index 0 is still the native content view.
    nativeView = host.getChildAt(0);
    editor = new ComposerEditor(this);
    editor.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
        | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
    editor.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
        | EditorInfo.IME_FLAG_NO_FULLSCREEN);
    // The editor only receives keyboard input: it is transparent, hidden, skipped by accessibility
    // and not state-saved, so the system never restores stale text into it.
    editor.setAlpha(0.0f);
    editor.setSaveEnabled(false);
    editor.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    editor.setVisibility(View.INVISIBLE);
    editor.addTextChangedListener(this);
    host.addView(editor, new ViewGroup.LayoutParams(1, 1));
  }

  @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
  @Override public void afterTextChanged(Editable s) { publish(); }

  private void publish() {
    // Nothing is published before onCreate, while the composer is closed, or while pushed state is
    // being applied.
    if (editor == null || revision == 0 || applying) {
      return;
    }
    // Text "hi" with the caret after it under revision 3 gives {"3", "hi", "2", "2"}.
    snapshot.set(new String[] { Integer.toString(revision), editor.getText().toString(),
        Integer.toString(editor.getSelectionStart()), Integer.toString(editor.getSelectionEnd()) });
  }

  private static final class ComposerEditor extends EditText {
    private final SpindleActivity activity;

    ComposerEditor(SpindleActivity activity) {
      super(activity);
      this.activity = activity;
    }

    /**
     * Cursor moves do not fire the TextWatcher, so this override publishes them; it can run from
     * the super constructor before activity is assigned, hence the null check.
     */
    @Override protected void onSelectionChanged(int start, int end) {
      super.onSelectionChanged(start, end);
      if (activity != null) {
        activity.publish();
      }
    }
  }

  public void setComposerIme(final int nextRevision, final String text,
      final int start, final int end, final boolean focus, final int mode) {
    runOnUiThread(() -> {
      if (editor == null) {
        return;
      }
      // Read before any change, so a call on a hidden editor counts as opening the composer.
      boolean opened = editor.getVisibility() != View.VISIBLE;
      revision = nextRevision;
      applying = true;
      try {
        // Input type and IME flags are reapplied only when the mode changes, because each change
        // can restart the keyboard's input session.
        if (mode != editorMode) {
          editorMode = mode;
          editor.setSingleLine(mode != 0);
          editor.setInputType(mode == 0 ?
              InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                  | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_MULTI_LINE :
              mode == 2 ?
                  InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                      | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS : InputType.TYPE_CLASS_TEXT);
          editor.setImeOptions((mode == 2 ? EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING : 0)
              | EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        }
        // Text is replaced only when it differs, so a push that matches what the user typed does
        // not reset the editor's contents.
        if (!text.contentEquals(editor.getText())) {
          editor.setText(text);
        }
        int length = editor.length();
        // The selection is clamped to the text; for a length of 4, start -1 and end 9 become 0 and
        // 4.
        editor.setSelection(Math.max(0, Math.min(start, length)), Math.max(0, Math.min(end, length)));
        if (opened) {
          editor.setVisibility(View.VISIBLE);
        }
        if (!editor.hasFocus()) {
          editor.requestFocus();
        }
        if (opened || focus) {
          // The keyboard request is posted so it runs after the visibility and focus changes, and
          // it re-checks revision in case the composer was closed in between.
          editor.post(() -> {
            if (revision != 0 && editor.hasFocus()) {
              InputMethodManager input = getSystemService(InputMethodManager.class);
              input.showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT);
            }
          });
        }
      } finally {
        // Cleared even if applying throws, or the composer would never publish again.
        applying = false;
      }
    });
  }

  public String[] takeComposerIme() {
    // Reads and clears in one step, so each snapshot is taken at most once and null means nothing
    // changed since the last call.
    return snapshot.getAndSet(null);
  }

  public void closeComposerIme() {
    runOnUiThread(() -> {
      // Closing an already hidden composer does nothing.
      if (editor == null || editor.getVisibility() != View.VISIBLE) {
        return;
      }
      // The revision is zeroed first so the setText("") below does not publish an empty snapshot.
      revision = 0;
      InputMethodManager input = getSystemService(InputMethodManager.class);
      input.hideSoftInputFromWindow(editor.getWindowToken(), 0);
      editor.clearFocus();
      editor.setVisibility(View.INVISIBLE);
      editor.setText("");
      // Any snapshot published before the close is discarded so it cannot be taken afterwards.
      snapshot.set(null);
      if (nativeView != null) {
        nativeView.requestFocus();
      }
    });
  }
}
