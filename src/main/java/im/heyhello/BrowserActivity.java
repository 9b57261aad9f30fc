/*
 * Hosts an in-app web browser: an address bar and a WebView stacked vertically, with a floating
 * capsule holding a menu button and a close button over the page. Typed text goes through
 * navigate, which normalizes it before loading. Each finished page is written back into the
 * address bar and prepended to a newline-separated history kept in the "browser" preferences. Page
 * script can switch fullscreen through the injected interface, and so can the menu. The flag full
 * is shared by fullscreen and menu so the last menu entry offers the opposite of the current
 * state.
 */
package im.heyhello;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class BrowserActivity extends Activity {
	FrameLayout frame;
	LinearLayout bar;
	View capsule;
	WebView web;
	EditText address;
	/**
	 * True while the address bar is hidden; only fullscreen writes it.
	 */
	boolean full = false;
	@Override
	protected void attachBaseContext(Context base) {
		// The context is wrapped before the activity attaches it, so strings loaded later through
		// getString come from the wrapped context.
		super.attachBaseContext(I18n.wrap(base));
	}
	int dp(int value) {
		// Converts dp to pixels, rounded; at density 2.75, dp(48) gives 132.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}
	View control(String name, int label, Runnable action) {
		// Builds a tappable frame with a 22dp icon centered in it; the label string becomes the
		// accessibility description, since the button has no visible text.
		FrameLayout button = new FrameLayout(this);
		button.setContentDescription(getString(label));
		button.setFocusable(true);
		button.setBackground(UiDialogs.ripple(this, 0, 12));
		button.addView(new UiIcon(this, name, 0xff24364f), new FrameLayout.LayoutParams(dp(22), dp(22), Gravity.CENTER));
		button.setOnClickListener(view -> action.run());
		return button;
	}
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		// From API 30 the content draws behind the system bars, and the insets listener below pads
		// the frame back out of them.
		if (Build.VERSION.SDK_INT >= 30)
			getWindow().setDecorFitsSystemWindows(false);
		frame = new FrameLayout(this);
		frame.setBackgroundColor(Color.WHITE);
		LinearLayout page = new LinearLayout(this);
		page.setOrientation(LinearLayout.VERTICAL);
		bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(dp(8), dp(4), dp(8), dp(4));
		address = new EditText(this);
		address.setSingleLine();
		address.setTextSize(14);
		address.setHint(R.string.ui_website_address);
		address.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
		address.setImeOptions(EditorInfo.IME_ACTION_GO);
		// Any editor action, not only Go, loads the typed text, and returning true consumes the
		// event.
		address.setOnEditorActionListener((view, id, event) -> {
			navigate(address.getText().toString());
			return true;
		});
		// Zero width with weight 1 lets the field take all the width left beside the 48dp button.
		bar.addView(address, new LinearLayout.LayoutParams(0, dp(48), 1));
		bar.addView(control("next", R.string.ui_go, () -> navigate(address.getText().toString())), new LinearLayout.LayoutParams(dp(48), dp(48)));
		page.addView(bar);
		web = new WebView(this);
		page.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));
		frame.addView(page);
		LinearLayout actions = new LinearLayout(this);
		GradientDrawable pill = new GradientDrawable();
		pill.setColor(0xf5ffffff);
		pill.setCornerRadius(dp(24));
		pill.setStroke(dp(1), 0xffdce3ed);
		actions.setBackground(pill);
		actions.setClipToOutline(true);
		actions.setElevation(dp(3));
		actions.addView(control("more-horizontal", R.string.ui_more_options, this::menu), new LinearLayout.LayoutParams(dp(48), dp(48)));
		View divider = new View(this);
		divider.setBackgroundColor(0xffdce3ed);
		LinearLayout.LayoutParams line = new LinearLayout.LayoutParams(dp(1), dp(22));
		line.gravity = Gravity.CENTER_VERTICAL;
		actions.addView(divider, line);
		actions.addView(control("close", R.string.ui_close, this::finish), new LinearLayout.LayoutParams(dp(48), dp(48)));
		capsule = actions;
		FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
		// The bar is 48dp tall plus 4dp padding above and below, 56dp in all, so 64dp places the
		// capsule 8dp below it.
		place.topMargin = dp(64);
		place.rightMargin = dp(12);
		frame.addView(capsule, place);
		setContentView(frame);
		// Pads the whole frame by the system-bar and cutout insets on API 30+; on older versions
		// no padding is applied here.
		frame.setOnApplyWindowInsetsListener((layout, inset) -> {
			if (Build.VERSION.SDK_INT >= 30) {
				Insets current = inset.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
				layout.setPadding(current.left, current.top, current.right, current.bottom);
			}
			return inset;
		});
		// Asks for an inset pass now, so the padding is in place before the first page shows.
		frame.requestApplyInsets();
		web.getSettings().setJavaScriptEnabled(true);
		web.getSettings().setDomStorageEnabled(true);
		web.getSettings().setAllowFileAccess(false);
		web.getSettings().setAllowContentAccess(false);
		web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		web.getSettings().setSafeBrowsingEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		// Page script reaches these methods through a global named HeyHello; they are called off
		// the UI thread, so each hops back with runOnUiThread before touching views.
		web.addJavascriptInterface(new Object() {
			@JavascriptInterface
			public void enterFullscreen() {
				runOnUiThread(() -> fullscreen(true));
			}
			@JavascriptInterface
			public void exitFullscreen() {
				runOnUiThread(() -> fullscreen(false));
			}
		}, "HeyHello");
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Shows the URL actually loaded, which may differ from the typed text after
				// redirects.
				address.setText(url);
				var settings = getSharedPreferences("browser", MODE_PRIVATE);
				String history = settings.getString("history", "");
				// The new URL goes first, followed by at most the first 10000 characters of the
				// old history, so the stored text stays bounded; with 12000 stored characters, the
				// last 2000 are dropped.
				settings.edit().putString("history", url + "\n" + history.substring(0, Math.min(10000, history.length()))).apply();
				// Persists cookies so sessions survive the activity being closed.
				CookieManager.getInstance().flush();
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String scheme = request.getUrl().getScheme();
				// Returning true blocks the load, so only http and https links open; other schemes
				// are dropped with no further action.
				return !"https".equals(scheme) && !"http".equals(scheme);
			}
		});
		web.setDownloadListener((url, agent, disposition, mime, length) -> {
			try {
				var request = new DownloadManager.Request(Uri.parse(url));
				// The page's cookies and user agent go with the download request, so the download
				// is made with the same session the page used.
				String cookie = CookieManager.getInstance().getCookie(url);
				if (cookie != null)
					request.addRequestHeader("Cookie", cookie);
				request.addRequestHeader("User-Agent", agent);
				request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				// The file name is guessed from the URL, Content-Disposition and MIME type, and
				// the file is saved to the public Downloads folder.
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, disposition, mime));
				((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
				Toast.makeText(this, R.string.ui_download_started, Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(this, I18n.error(this, e), Toast.LENGTH_LONG).show();
			}
		});
		// With no "url" extra, navigate returns at once and the page stays blank.
		navigate(getIntent().getStringExtra("url"));
	}
	void navigate(String value) {
		// Null or blank input is ignored, which also covers the empty entry that a blank history
		// produces.
		if (value == null || value.trim().isEmpty()) return;
		value = value.trim();
		if (!value.matches("(?i)^https?://.*"))
			value = "https://" + value;
		Uri uri = Uri.parse(value);
		web.loadUrl(uri.buildUpon().scheme(uri.getScheme().toLowerCase(Locale.ROOT)).build().toString());
	}
	void fullscreen(boolean value) {
		full = value;
		bar.setVisibility(value ? View.GONE : View.VISIBLE);
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams)capsule.getLayoutParams();
		// With the bar gone, the capsule moves up from 64dp to 10dp.
		place.topMargin = dp(value ? 10 : 64);
		capsule.setLayoutParams(place);
		// API 30+ hides the status bar through the insets controller; older versions use the
		// window fullscreen flag.
		if (Build.VERSION.SDK_INT >= 30) {
			WindowInsetsController controller = getWindow().getInsetsController();
			if (value)
				controller.hide(WindowInsets.Type.statusBars());
			else
				controller.show(WindowInsets.Type.statusBars());
		} else {
			if (value)
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			else
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	void menu() {
		// labels and icons are index-aligned, and the click handler relies on the same order: 0
		// share, 1 copy, 2 forward, 3 external, 4 history, 5 fullscreen toggle.
		int[] labels = {R.string.ui_share, R.string.ui_copy_link, R.string.ui_forward_to_chat, R.string.ui_external_browser, R.string.ui_history, full ? R.string.ui_exit_fullscreen : R.string.ui_fullscreen};
		String[] icons = {"share", "copy", "send", "external", "history", full ? "exit-fullscreen" : "fullscreen"};
		var adapter = new BaseAdapter() {
			public int getCount() {
				return labels.length;
			}
			public Object getItem(int index) {
				return getString(labels[index]);
			}
			public long getItemId(int index) {
				return index;
			}
			public View getView(int index, View current, ViewGroup parent) {
				LinearLayout row = new LinearLayout(BrowserActivity.this);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(dp(20), dp(14), dp(20), dp(14));
				row.addView(new UiIcon(BrowserActivity.this, icons[index], 0xff246bfd), new LinearLayout.LayoutParams(dp(24), dp(24)));
				TextView text = new TextView(BrowserActivity.this);
				text.setText(labels[index]);
				text.setTextColor(0xff142543);
				text.setTextSize(16);
				text.setPadding(dp(16), 0, 0, 0);
				row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
				return row;
			}
		};
		new UiDialogs.Builder(this).setAdapter(adapter, (dialog, which) -> {
			try {
				String url = web.getUrl();
				// Falls back to the address text when the WebView has no current URL.
				if (url == null) url = address.getText().toString();
				if (which == 0)
					startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), getString(R.string.ui_share)));
				else if (which == 1)
					((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(getString(R.string.ui_copy_link), url));
				else if (which == 2) {
					// Stores the URL under "forward" in the "prefs" preferences and closes the
					// browser.
					getSharedPreferences("prefs", MODE_PRIVATE).edit().putString("forward", url).apply();
					finish();
				} else if (which == 3)
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				else if (which == 4) {
					// An empty history splits into a single empty line, and picking it does
					// nothing, because navigate ignores blank input.
					String[] lines = getSharedPreferences("browser", MODE_PRIVATE).getString("history", "").split("\n");
					new UiDialogs.Builder(this).setTitle(R.string.ui_history).setItems(lines, (unused, item) -> navigate(lines[item])).setNegativeButton(R.string.ui_close, null).show();
				} else fullscreen(!full);
			} catch (Exception e) {
				Toast.makeText(this, I18n.error(this, e), Toast.LENGTH_LONG).show();
			}
		}).show();
	}
	@Override
	public void onBackPressed() {
		// Back first walks the WebView's own history and leaves the activity only when there is
		// none.
		if (web.canGoBack()) web.goBack();
		else super.onBackPressed();
	}
	@Override
	protected void onDestroy() {
		// Releases the WebView explicitly; the null check covers a destroy that happens before
		// onCreate assigned it.
		if (web != null) web.destroy();
		super.onDestroy();
	}
}
