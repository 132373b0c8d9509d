package com.belritra.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.belritra.android.beans.AuthToken;
import com.belritra.android.beans.ResolverFilter;
import com.belritra.android.beans.ResolverResult;
import com.belritra.android.beans.SuccessResponse;
import com.belritra.android.beans.filters.UserProductTrackBean;
import com.belritra.android.beans.model.ExternalService;
import com.belritra.android.beans.model.User;
import com.belritra.android.beans.model.UserProductTrack;
import com.belritra.android.beans.model.UserExternalIdentification;
import com.belritra.android.beans.model.WaitPeriodUnit;
import com.belritra.android.rest.client.RestClient;
import com.belritra.android.utils.PreferencesUtils;
import com.belritra.deo.server.DeoServer;
import com.facebook.Session;
import com.google.android.gms.common.api.GoogleApiClient;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the tests share: the Deo server stand-in and a store serving pages on this machine, both
 * started once per Robolectric sandbox; a signed-in user; and waiting for the app's worker threads
 * while the main looper runs.
 */
public final class Harness {

	public static DeoServer deo;
	static HttpServer store;
	static final Map<String, String> PAGES = new ConcurrentHashMap<String, String>();
	static final AtomicInteger COUNTER = new AtomicInteger();

	private Harness() {
	}

	/** Starts the servers once, points SERVER_URL at the Deo stand-in and forgets any session. */
	public static Application begin() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (deo == null) {
			deo = DeoServer.start(0);
			store = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			store.createContext("/", exchange -> {
				String html = PAGES.get(exchange.getRequestURI().toString());
				byte[] bytes = html == null ? new byte[0] : html.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				exchange.sendResponseHeaders(html == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
				exchange.getResponseBody().write(bytes);
				exchange.close();
			});
			store.start();
		}
		pointRestClientAt(app, deo.url());
		DeoSession.token = null;
		DeoSession.email = null;
		DeoSession.userName = null;
		DeoSession.googleAccountName = null;
		DeoSession.googlePerson = null;
		DeoSession.facebookSession = null;
		DeoSession.facebookUser = null;
		Session.setActiveSession(null);
		Session.setDeviceAccount(null, null, null);
		GoogleApiClient.setDeviceAccount(null, null, null);
		LoginActivity.googleLoginClient = null;
		LoginActivity.activityToGoAfterLogin = null;
		MainActivity.updateUi = true;
		MainActivity.lastProductTrackOnDetail = null;
		return app;
	}

	/** Makes RestClient build its adapter again, for the server at url (it keeps the first one it built). */
	public static void pointRestClientAt(Application app, String url) throws Exception {
		for (String name : new String[] { "restAdapter", "userService", "productService" }) {
			Field field = RestClient.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, null);
		}
		PreferencesUtils.setServerUrl(app, url);
	}

	/** The URL of a local port on which nothing listens. */
	public static String closedUrl() throws Exception {
		try (ServerSocket closed = new ServerSocket(0)) {
			return "http://localhost:" + closed.getLocalPort();
		}
	}

	/**
	 * Points RestClient at the local store, which answers every Deo request with 404: requests then
	 * fail as on a server error, without a connection failure.
	 */
	public static void failRequests(Application app) throws Exception {
		pointRestClientAt(app, page("/failing", ""));
	}

	/**
	 * Waits until the latest toast says that Deo is unavailable and the progress dialog is closed,
	 * then forgets the toasts, so that a later wait sees only a new one.
	 */
	public static void waitForDeoUnavailable(Application app) {
		waitForToast(app, R.string.deo_unavailable);
		waitUntil("the progress dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		ShadowToast.reset();
	}

	/** A new email each call, so that every test has a user of its own on the shared server. */
	public static String newEmail() {
		return "user" + COUNTER.incrementAndGet() + "@mail.example";
	}

	/** Serves html at path on the local store and returns its URL. */
	public static String page(String path, String html) {
		PAGES.put(path, html);
		return "http://127.0.0.1:" + store.getAddress().getPort() + path;
	}

	/** A product page with the marks the Deo stand-in reads: a title, a price and an image. */
	public static String productPage(String name, String price) {
		String path = "/p/" + COUNTER.incrementAndGet();
		return page(path, "<html><head><title>" + name + "</title><meta property=\"og:image\" content=\"/img" + path
				+ ".png\"></head><body><h1 id=\"title\">" + name + "</h1><span itemprop=\"price\">" + price
				+ "</span></body></html>");
	}

	/** Signs in on the Deo server as LoginActivity does after a Google sign-in. */
	public static String signIn(Application app) {
		String email = newEmail();
		User user = new User();
		user.email = email;
		user.name = "Tester " + email;
		user.externalIds = new HashSet<UserExternalIdentification>();
		UserExternalIdentification external = new UserExternalIdentification();
		external.email = email;
		external.externalCode = email;
		external.service = ExternalService.GOOGLE;
		user.externalIds.add(external);
		AuthToken token = RestClient.getUserService(app).login(user);
		DeoSession.token = token.token;
		DeoSession.email = email;
		DeoSession.userName = token.userName;
		DeoSession.googleAccountName = email;
		PreferencesUtils.setLastLoginProvider(app, ExternalService.GOOGLE);
		PreferencesUtils.setEmailLogged(app, email);
		return email;
	}

	/** Resolves the page at url as the app does (fetching what the server asks for) and tracks it. */
	public static ResolverResult resolve(Application app, String url) {
		ResolverFilter filter = new ResolverFilter();
		filter.url = url;
		ResolverResult result = RestClient.getProductService(app).resolve(filter);
		if (result.needMoreData) {
			ParentActivity.resolveItemMoreData(filter, result, R.string.item_could_not_be_resolved, app);
		}
		return result;
	}

	/** Tracks the product at url for the signed-in user; returns the server's answer. */
	public static SuccessResponse track(Application app, String url, double targetPrice) {
		UserProductTrackBean bean = new UserProductTrackBean();
		bean.productId = resolve(app, url).product.id;
		bean.productUrl = url;
		bean.targetPrice = targetPrice;
		bean.waitPeriodValue = 3;
		bean.waitPeriodUnit = WaitPeriodUnit.WEEKS;
		return RestClient.getUserService(app).track(DeoSession.token, bean);
	}

	/** The signed-in user's tracks, as the server keeps them. */
	public static List<UserProductTrack> serverTracks(Application app) {
		return RestClient.getUserService(app).track(DeoSession.token, null, null, true).result;
	}

	/** Waits until MainActivity's list shows count tracks and is laid out. */
	public static void waitForList(MainActivity main, int count) {
		ListView list = (ListView) main.findViewById(R.id.listItems);
		waitUntil(count + " tracks listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == count
				&& !list.isLayoutRequested());
	}

	/** Waits until the latest toast shows the string id. */
	public static void waitForToast(Application app, int id) {
		waitUntil("toast " + app.getString(id), () -> app.getString(id).equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Runs the main looper until the condition holds, while the app's worker threads go on. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		fail("Timed out waiting for: " + what);
	}

	/** Waits for the activity the app starts next and builds it from the app's intent. */
	public static <T extends Activity> T next(Application app, Class<T> type) {
		Intent[] started = new Intent[1];
		waitUntil(type.getSimpleName() + " started", () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(type.getName(), started[0].getComponent().getClassName());
		return Robolectric.buildActivity(type, started[0]).setup().get();
	}

	/**
	 * Runs the service the app started last (after what the main looper holds, e.g. a broadcast) as
	 * Android does: created, started and waited for until it stops itself (an IntentService works
	 * on a thread of its own), then destroyed.
	 */
	public static void runStartedService(Application app) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		android.content.Intent intent = shadowOf(app).getNextStartedService();
		if (intent == null) {
			fail("No service was started");
		}
		org.robolectric.android.controller.ServiceController<? extends android.app.Service> service = org.robolectric.Robolectric
				.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(android.app.Service.class), intent)
				.create().startCommand(0, 1);
		waitUntil("the service to stop itself", () -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}

	/** Starts MainActivity for the signed-in user and returns the first row of its list once shown. */
	public static android.view.View firstTrackRow() {
		android.widget.ListView list = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.listItems);
		waitUntil("the tracked items", () -> list.getChildCount() > 0);
		return list.getChildAt(0);
	}

	/** Opens the first track's detail as its Details button does and waits until it is shown. */
	public static ItemDetailActivity openDetail(Application app) {
		firstTrackRow().findViewById(R.id.btnDetails).performClick();
		ItemDetailActivity detail = org.robolectric.Robolectric.buildActivity(ItemDetailActivity.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
		waitUntil("the detail", () -> detail.findViewById(R.id.layoutDetailItem).getVisibility() == android.view.View.VISIBLE);
		return detail;
	}
}
