// Stand-in for the app's own Deo server (not available here): the REST API, in memory. See below.
package com.belritra.deo.server;

import com.belritra.android.ExceptionCodes;
import com.belritra.android.beans.AuthToken;
import com.belritra.android.beans.BaseBean;
import com.belritra.android.beans.DeoList;
import com.belritra.android.beans.ResolverFilter;
import com.belritra.android.beans.ResolverResult;
import com.belritra.android.beans.SuccessResponse;
import com.belritra.android.beans.filters.UserProductTrackBean;
import com.belritra.android.beans.model.Partner;
import com.belritra.android.beans.model.Product;
import com.belritra.android.beans.model.ProductHistory;
import com.belritra.android.beans.model.ProductOnProvider;
import com.belritra.android.beans.model.ProductOption;
import com.belritra.android.beans.model.ProductProvider;
import com.belritra.android.beans.model.User;
import com.belritra.android.beans.model.UserProductTrack;
import com.belritra.android.beans.model.WaitPeriodUnit;
import com.belritra.android.rest.client.RestClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's own server ("Deo"): the REST calls of UserService and ProductService,
 * answered with the app's beans in RestClient.GSON's JSON. Users, tokens, products and tracks live
 * in memory; every answer is computed from what the app sends. Rule errors come back as HTTP 200
 * with errorCode and errorMessage set (ExceptionCodes), as the app reads them.
 *
 * The resolver reads the store pages the app fetches and posts (ResolverFilter), by these marks:
 * - name: the text of h1#title, else the page's title;
 * - price: the first [itemprop=price] element, its content attribute or else its text ("$12.34",
 *   "1,299.00": commas are dropped, the dot is the decimal point); none gives
 *   ProductOnProvider.UNAVAILABLE_PRODUCT_PRICE;
 * - image: meta[property=og:image] content, else img#main-image src;
 * - store URL: link[rel=canonical] href when there is one (the SEM_3 url, and its host without
 *   "www." is the site), else the fetched URL; the product is known under both;
 * - partners: each meta[name=partner] content naming a Partner, e.g. TWO_TAP;
 * - variants: a#options href is the product's options page (Amazon style, so it must carry a
 *   query string). On the option pages each a element whose class holds a-touch-link is an
 *   option: its text (less its price mark) the description, its href the url, its data-price
 *   attribute or else its [itemprop=price] child the price, its img child the image. The one whose
 *   class holds a-active is the variant the main page shows.
 * Products read less than freshMillis ago (6 hours) are answered without asking for the page.
 */
public class DeoServer {

	public static final long SIX_HOURS = 6 * 60 * 60 * 1000L;

	/** Products read less than this long ago are answered from memory. */
	public volatile long freshMillis = SIX_HOURS;

	private static class Account {
		User user;
		Map<Long, UserProductTrack> tracks = new LinkedHashMap<Long, UserProductTrack>();
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> tokens = new HashMap<String, Account>();
	private final Map<Long, Product> products = new HashMap<Long, Product>();
	private final Map<String, Product> productsByUrl = new HashMap<String, Product>();
	private long lastId;

	private HttpServer server;
	private ExecutorService executor;

	public static DeoServer start(int port) throws IOException {
		DeoServer deo = new DeoServer();
		deo.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		deo.executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "deo-server");
			t.setDaemon(true);
			return t;
		});
		deo.server.setExecutor(deo.executor);
		deo.server.createContext("/api/rest/", deo::serve);
		deo.server.start();
		return deo;
	}

	public String url() {
		InetSocketAddress address = server.getAddress();
		try {
			return new URI("http", null, address.getHostString(), address.getPort(), null, null, null).toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The user last signed in with this email, as the app sent it (with its notifications). */
	public synchronized User user(String email) {
		Account account = accounts.get(email);
		return account == null ? null : account.user;
	}

	public static void main(String[] args) throws IOException {
		DeoServer deo = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Deo server stand-in listening at " + deo.url());
	}

	// ---------------------------------------------------------------------------------------- HTTP

	private void serve(HttpExchange exchange) throws IOException {
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> query = new HashMap<String, String>();
			String rawQuery = exchange.getRequestURI().getRawQuery();
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0)
						query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
			String json = answer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(), query,
					exchange.getRequestHeaders().getFirst("token"), body);
			byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(json == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		} finally {
			exchange.close();
		}
	}

	private synchronized String answer(String call, Map<String, String> query, String token, String body) {
		Account account = tokens.get(token);
		switch (call) {
		case "POST /api/rest/user/login":
			return RestClient.GSON.toJson(login(RestClient.GSON.fromJson(body, User.class)));
		case "GET /api/rest/user/track":
			DeoList<UserProductTrack> list = new DeoList<UserProductTrack>();
			return RestClient.GSON.toJson(account == null ? denied(list) : tracks(account, query, list));
		case "POST /api/rest/user/track":
			SuccessResponse tracked = new SuccessResponse(true);
			return RestClient.GSON.toJson(account == null ? denied(tracked)
					: track(account, RestClient.GSON.fromJson(body, UserProductTrackBean.class), tracked));
		case "DELETE /api/rest/user/removeTrack":
		case "POST /api/rest/user/trackBought":
			SuccessResponse done = new SuccessResponse(true);
			if (account == null)
				return RestClient.GSON.toJson(denied(done));
			UserProductTrack track = account.tracks.get(Long.valueOf(query.get("trackId")));
			if (track == null)
				return RestClient.GSON.toJson(error(done, ExceptionCodes.DATA_NOT_FOUND_TO_REMOVE, "No track " + query.get("trackId") + " to remove or update"));
			if (call.startsWith("DELETE"))
				account.tracks.remove(track.id);
			else
				track.bought = !"false".equals(query.get("bought"));
			return RestClient.GSON.toJson(done);
		case "POST /api/rest/product/resolveS3":
			return RestClient.GSON.toJson(resolve(RestClient.GSON.fromJson(body, ResolverFilter.class)));
		default:
			return null;
		}
	}

	private static <T extends BaseBean> T error(T bean, int code, String message) {
		bean.errorCode = code;
		bean.errorMessage = message;
		if (bean instanceof SuccessResponse)
			((SuccessResponse) bean).success = false;
		return bean;
	}

	private static <T extends BaseBean> T denied(T bean) {
		return error(bean, ExceptionCodes.PERMISSION_DENIED, "Permission denied: sign in again");
	}

	// ---------------------------------------------------------------------------------- User calls

	private AuthToken login(User user) {
		AuthToken authToken = new AuthToken();
		if (user.email == null || user.email.isEmpty() || user.externalIds == null || user.externalIds.isEmpty())
			return error(authToken, ExceptionCodes.AUTH_INFO_NOT_SENT, "The email and the external identification must be sent");
		Account account = accounts.get(user.email);
		authToken.newUser = account == null;
		if (account == null) {
			account = new Account();
			accounts.put(user.email, account);
		} else if (user.notifications == null) {
			user.notifications = account.user.notifications;
		}
		account.user = user;
		authToken.token = UUID.randomUUID().toString();
		authToken.userName = user.name;
		authToken.lastUse = new Date();
		authToken.userStatus = user.status == null ? null : user.status.name();
		tokens.put(authToken.token, account);
		return authToken;
	}

	private DeoList<UserProductTrack> tracks(Account account, Map<String, String> query, DeoList<UserProductTrack> list) {
		String id = query.get("id");
		String name = query.get("productPartialName");
		for (UserProductTrack track : account.tracks.values()) {
			if (id != null && !track.id.equals(Long.valueOf(id)))
				continue;
			if (name != null && !name.isEmpty() && (track.product.name == null || !track.product.name.toLowerCase().contains(name.toLowerCase())))
				continue;
			list.result.add(track);
		}
		return list;
	}

	private SuccessResponse track(Account account, UserProductTrackBean bean, SuccessResponse response) {
		UserProductTrack track = null;
		if (bean.userProductTrackId != null) {
			track = account.tracks.get(bean.userProductTrackId);
			if (track == null)
				return error(response, ExceptionCodes.DATA_NOT_FOUND_TO_REMOVE, "No track " + bean.userProductTrackId + " to update");
		} else if (bean.productId == 0 && (bean.productUrl == null || bean.productUrl.isEmpty())) {
			return error(response, ExceptionCodes.PRODUCT_ID_NOT_SENT_AND_URL_ABSENT, "Neither a product id nor a product URL was sent");
		}
		// The track follows the product the app shows (an update may carry another option's id).
		Product product = products.get(bean.productId);
		if (product == null && track != null)
			product = track.product;
		if (product == null && bean.productUrl != null)
			product = productsByUrl.get(bean.productUrl);
		if (product == null)
			return error(response, ExceptionCodes.PRODUCT_ID_NOT_VALID, "Unknown product: resolve it first");
		if (bean.targetPrice == null || bean.targetPrice <= 0)
			return error(response, ExceptionCodes.TARGET_PRICE_CANNOT_BE_LOWER_THAN_ZERO, "The target price must be greater than zero");
		if (bean.targetPrice >= product.getLowestPrice())
			return error(response, ExceptionCodes.TARGET_PRICE_CANNOT_BE_GREATER_THAN_PRODUCT_PRICE, "The target price must be lower than the product's price");
		Date now = new Date();
		if (track == null) {
			track = new UserProductTrack();
			track.id = ++lastId;
			track.productUrlOriginal = bean.productUrl != null ? bean.productUrl : product.getProductOnProvider(ProductProvider.SEM_3).url;
			track.startedCheckingDate = now;
			track.lastCheck = now;
			track.lastPrice = product.getLowestPrice();
			track.valid = true;
			track.deviceUsed = bean.deviceType;
			account.tracks.put(track.id, track);
		}
		track.product = product;
		track.targetPrice = bean.targetPrice;
		track.waitPeriodValue = bean.waitPeriodValue;
		if (bean.waitPeriodUnit != null)
			track.waitPeriodUnit = bean.waitPeriodUnit;
		Calendar until = Calendar.getInstance();
		until.setTime(track.startedCheckingDate);
		until.add(track.waitPeriodUnit == WaitPeriodUnit.DAYS ? Calendar.DATE : track.waitPeriodUnit == WaitPeriodUnit.WEEKS ? Calendar.WEEK_OF_YEAR : Calendar.MONTH, track.waitPeriodValue);
		track.checkProductUntil = until.getTime();
		return response;
	}

	// ------------------------------------------------------------------------------------ Resolver

	private ResolverResult resolve(ResolverFilter filter) {
		ResolverResult result = new ResolverResult();
		if (filter.productId != null && products.containsKey(filter.productId)) {
			result.product = products.get(filter.productId);
			return result;
		}
		String url = filter.url;
		URI uri = null;
		try {
			uri = url == null ? null : new URI(url.trim());
		} catch (Exception e) {
			// not a URL
		}
		if (uri == null || uri.getHost() == null || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())))
			return error(result, ExceptionCodes.URL_COULD_NOT_BE_RESOLVED, "The URL could not be resolved: " + url);
		Product known = productsByUrl.get(url);
		if (filter.mobileMainHtml == null) {
			if (known != null && System.currentTimeMillis() - sem3(known).lastCheck.getTime() < freshMillis) {
				result.product = known;
			} else {
				result.needMoreData = true;
				result.needMobileMainHtml = true;
				result.mobileMainUrlToFetch = url;
			}
			return result;
		}

		Document page = Jsoup.parse(filter.mobileMainHtml, url);
		Element title = page.selectFirst("h1#title");
		String name = title != null ? title.text().trim() : page.title().trim();
		if (name.isEmpty())
			return error(result, ExceptionCodes.PARSING_PRODUCT_URL_ERROR, "No product could be read from " + url);
		Element image = page.selectFirst("meta[property=og:image]");
		String imageUrl = image != null ? image.absUrl("content") : null;
		if (image == null && (image = page.selectFirst("img#main-image")) != null)
			imageUrl = image.absUrl("src");
		Element canonical = page.selectFirst("link[rel=canonical]");
		String storeUrl = canonical != null && !canonical.absUrl("href").isEmpty() ? canonical.absUrl("href") : url;
		List<Partner> partners = new ArrayList<Partner>();
		for (Element partner : page.select("meta[name=partner]"))
			for (Partner p : Partner.values())
				if (p.name().equals(partner.attr("content").trim()))
					partners.add(p);
		Element optionsLink = page.selectFirst("a#options");
		String optionsUrl = optionsLink != null ? optionsLink.absUrl("href") : "";

		boolean readOptions = !optionsUrl.isEmpty() && !filter.dontNeedToResolveOptions;
		if (readOptions && (filter.mobileOptionHtmls == null || filter.mobileOptionHtmls.isEmpty())) {
			result.needMoreData = true;
			result.needMobileOptionsHtml = true;
			result.mobileOptionsUrlToFetch = optionsUrl;
			result.productProvider = ProductProvider.AMAZON;
			return result;
		}

		if (known == null)
			known = productsByUrl.get(storeUrl);
		Product product = read(known, url, storeUrl, name, price(page.selectFirst("[itemprop=price]")), imageUrl, partners);
		if (readOptions) {
			Map<String, ProductOption> options = new LinkedHashMap<String, ProductOption>();
			String active = "";
			for (String html : filter.mobileOptionHtmls) {
				for (Element link : Jsoup.parse(html, optionsUrl).getElementsByAttributeValueContaining("class", "a-touch-link")) {
					if (!link.tagName().equals("a") || link.absUrl("href").isEmpty())
						continue;
					Element text = link.clone();
					text.select("[itemprop=price]").remove();
					ProductOption option = new ProductOption();
					option.description = text.text().trim();
					option.url = link.absUrl("href");
					Element optionImage = link.selectFirst("img");
					option.imageUrl = optionImage != null ? optionImage.absUrl("src") : imageUrl;
					option.price = link.hasAttr("data-price") ? price(link.attr("data-price")) : price(link.selectFirst("[itemprop=price]"));
					if (link.attr("class").contains("a-active"))
						active = option.description;
					options.put(option.url, option);
				}
			}
			List<ProductOption> optionList = new ArrayList<ProductOption>(options.values());
			for (ProductOption option : optionList) {
				Product optionProduct = read(productsByUrl.get(option.url), option.url, option.url, name, option.price, option.imageUrl, partners);
				option.productId = optionProduct.id;
				optionProduct.groupId = product.id;
				optionProduct.options = optionList;
				sem3(optionProduct).optionDescription = option.description;
			}
			product.groupId = product.id;
			product.options = optionList;
			sem3(product).optionDescription = active;
		}
		result.product = product;
		return result;
	}

	/** Stores one reading of a product page: a new product or new data for a known one, and a history entry. */
	private Product read(Product product, String url, String storeUrl, String name, double price, String imageUrl, List<Partner> partners) {
		Date now = new Date();
		if (product == null) {
			product = new Product();
			product.id = ++lastId;
			product.options = new ArrayList<ProductOption>();
			product.productHistory = new ArrayList<ProductHistory>();
			product.productsOnProviders = new LinkedHashSet<ProductOnProvider>();
			ProductOnProvider sem3 = new ProductOnProvider();
			sem3.id = ++lastId;
			sem3.provider = ProductProvider.SEM_3;
			product.productsOnProviders.add(sem3);
			products.put(product.id, product);
		}
		product.name = name;
		ProductOnProvider sem3 = sem3(product);
		sem3.name = name;
		sem3.url = storeUrl;
		sem3.site = URI.create(storeUrl).getHost().replaceFirst("^www\\.", "");
		sem3.imageUrl = imageUrl;
		sem3.price = price;
		sem3.lastCheck = now;
		sem3.partners = partners;
		ProductHistory history = new ProductHistory();
		history.id = ++lastId;
		history.productId = product.id;
		history.provider = ProductProvider.SEM_3;
		history.price = price;
		history.checkedDate = now;
		product.productHistory.add(history);
		productsByUrl.put(url, product);
		productsByUrl.put(storeUrl, product);
		return product;
	}

	private static ProductOnProvider sem3(Product product) {
		return product.getProductOnProvider(ProductProvider.SEM_3);
	}

	private static double price(Element mark) {
		return mark == null ? ProductOnProvider.UNAVAILABLE_PRODUCT_PRICE : price(mark.hasAttr("content") ? mark.attr("content") : mark.text());
	}

	private static double price(String text) {
		String digits = text.replace(",", "").replaceAll("[^0-9.]", "");
		try {
			double price = Double.parseDouble(digits);
			return price > 0 ? price : ProductOnProvider.UNAVAILABLE_PRODUCT_PRICE;
		} catch (NumberFormatException e) {
			return ProductOnProvider.UNAVAILABLE_PRODUCT_PRICE;
		}
	}
}
