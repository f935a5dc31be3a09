// Stands in for the servers the app reaches over HTTPS: the shop's order API and coupon file,
// the Facebook Graph photo calls, the Instagram API with its sign-in page, and Amazon Cloud Drive
// (endpoint, metadata and content). Written from the app's calls (ApiClient, InstagramLoginDialog,
// ThumbGridAdapter). It works on its own data: orders, payments, uploaded images and issues are
// kept in memory (images in a temp folder), photos are listed from <stubs.data>/photos, coupon
// files are read from <stubs.data>/<tenant>-coupons.xml. Requests are routed by their Host header.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReplacementServer
{
	/** Every host name served; the certificate's SAN and the hosts file list the same names. */
	public static final String[] HOSTS = { "api.vendor.example", "api.dev.vendor.example", "vendor.example",
			"graph.facebook.com", "scontent.xx.fbcdn.net", "api.instagram.com", "scontent.cdninstagram.com",
			"drive.amazonaws.com", "cdws.amazonaws.com", "content-na.drive.amazonaws.com" };

	static final String METADATA_URL = "https://cdws.amazonaws.com/drive/v1/";
	static final String CONTENT_URL = "https://content-na.drive.amazonaws.com/cdproxy/";
	static final String FB_PHOTO_HOST = "scontent.xx.fbcdn.net";
	static final String INSTAGRAM_PHOTO_HOST = "scontent.cdninstagram.com";

	private static HttpsServer _server;
	private static Path _photos;
	private static Path _data;
	private static Path _uploads;
	private static final Gson _gson = new Gson();
	private static final SecureRandom _random = new SecureRandom();
	private static final Map<String, OrderState> _orders = new ConcurrentHashMap<>();
	private static final Set<String> _instagramTokens = ConcurrentHashMap.newKeySet();
	private static final Map<String, int[]> _sizes = new ConcurrentHashMap<>();
	private static final Map<String, byte[]> _scaled = new ConcurrentHashMap<>();

	static final class OrderState
	{
		JsonObject order;
		JsonObject payment;
		final Set<String> imageIDs = new LinkedHashSet<>();
		final Map<String, Path> images = new ConcurrentHashMap<>();
		final List<JsonObject> issues = new CopyOnWriteArrayList<>();
	}

	public static void main(String[] args) throws InterruptedException
	{
		start();
		Thread.currentThread().join();
	}

	/** Starts the one server on 127.0.0.1:443; does nothing when it runs already or the port is taken. */
	public static synchronized void start()
	{
		if (_server != null)
			return;
		try
		{
			char[] password = System.getProperty("stubs.keystore.password", "changeit").toCharArray();
			KeyStore keyStore = KeyStore.getInstance(new File(System.getProperty("stubs.keystore", "target/stubs-keystore.jks")), password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			// no provider named: inside a Robolectric JVM Conscrypt comes first and must be used
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(kmf.getKeyManagers(), null, null);

			_data = Paths.get(System.getProperty("stubs.data", "stubs/data")).toAbsolutePath().normalize();
			_photos = _data.resolve("photos");
			HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }), 443), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
			server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubs-server"); t.setDaemon(true); return t; }));
			server.createContext("/", ReplacementServer::handle);
			_uploads = Files.createTempDirectory("stubs-uploads");
			// started from a daemon thread so that the dispatcher thread is a daemon too and never
			// keeps a test JVM alive
			Thread starter = new Thread(server::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			_server = server;
			System.out.println("[stubs] replacement server on https://127.0.0.1:443, data " + _data);
		}
		catch (BindException ex)
		{
			System.out.println("[stubs] port 443 already bound, replacement server not started again");
		}
		catch (Exception ex)
		{
			throw new IllegalStateException("replacement server could not start", ex);
		}
	}

	private static void handle(HttpExchange ex)
	{
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase();
		String path = ex.getRequestURI().getPath();
		try
		{
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> query = query(ex.getRequestURI().getRawQuery());
			switch (host)
			{
				case "api.vendor.example": case "api.dev.vendor.example": shop(ex, path, body); break;
				case "vendor.example": couponFile(ex, path); break;
				case "graph.facebook.com": graph(ex, path, query); break;
				case "api.instagram.com": instagram(ex, path, query); break;
				case "drive.amazonaws.com": case "cdws.amazonaws.com": case "content-na.drive.amazonaws.com": drive(ex, host, path, query); break;
				case FB_PHOTO_HOST: case INSTAGRAM_PHOTO_HOST: photoFile(ex, path, query); break;
				default: sendJson(ex, 404, message("unknown host " + host));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try { sendJson(ex, 500, message(e.toString())); } catch (Exception ignored) { }
		}
		finally
		{
			System.out.println("[stubs] " + ex.getRequestMethod() + " " + host + ex.getRequestURI() + " -> " + ex.getResponseCode());
			ex.close();
		}
	}

	// ---- shop order API -------------------------------------------------------------------

	private static void shop(HttpExchange ex, String path, byte[] body) throws Exception
	{
		if (!"POST".equals(ex.getRequestMethod()))
		{
			sendJson(ex, 405, result(1, "POST expected"));
			return;
		}
		JsonObject reply;
		try
		{
			switch (path)
			{
				case "/GiftShop/Order/CreateOrder": reply = createOrder(json(body)); break;
				case "/GiftShop/Order/OrderPaid": reply = orderPaid(json(body)); break;
				case "/GiftShop/Order/CheckOrder": reply = checkOrder(json(body)); break;
				case "/GiftShop/Order/ReportIssue": reply = reportIssue(json(body)); break;
				case "/GiftShop/Order/ImageUpload": reply = imageUpload(multipart(ex.getRequestHeaders().getFirst("Content-Type"), body)); break;
				default: sendJson(ex, 404, result(1, "no such call " + path)); return;
			}
		}
		catch (RuntimeException malformed)
		{
			sendJson(ex, 400, result(1, "malformed request: " + malformed.getMessage()));
			return;
		}
		sendJson(ex, 200, reply);
	}

	private static JsonObject createOrder(JsonObject order)
	{
		String tenant = str(order, "TenantId"), id = str(order, "OrderId");
		JsonObject customer = order.get("Customer") instanceof JsonObject c ? c : null;
		JsonArray items = order.get("OrderItems") instanceof JsonArray a ? a : new JsonArray();
		if (blank(tenant) || blank(id))
			return result(1, "TenantId and OrderId are required");
		if (customer == null || (blank(str(customer, "FirstName")) && blank(str(customer, "LastName"))))
			return result(1, "customer name is required");
		if (items.isEmpty())
			return result(1, "order has no items");
		OrderState state = new OrderState();
		for (JsonElement item : items)
		{
			JsonObject o = item instanceof JsonObject j ? j : new JsonObject();
			String imageID = str(o, "ImageID"), quantity = str(o, "Quantity");
			if (blank(imageID) || blank(quantity) || Double.parseDouble(quantity) < 1)
				return result(1, "every item needs an ImageID and a quantity");
			state.imageIDs.add(imageID.toLowerCase());
		}
		OrderState old = _orders.get(key(tenant, id));
		if (old != null && old.payment != null)
			return result(3, "order " + id + " is already paid");
		state.order = order;
		_orders.put(key(tenant, id), state);
		return result(0, null);
	}

	private static JsonObject orderPaid(JsonObject payment)
	{
		OrderState state = _orders.get(key(str(payment, "TenantID"), str(payment, "OrderID")));
		if (state == null)
			return result(2, "unknown order");
		if (!(payment.get("Confirmation") instanceof JsonObject))
			return result(1, "payment confirmation is required");
		state.payment = payment;
		return result(0, null);
	}

	private static JsonObject imageUpload(Map<String, byte[]> parts) throws Exception
	{
		String tenant = text(parts.get("tenantID")), orderID = text(parts.get("orderID")), imageID = text(parts.get("imageID"));
		byte[] file = parts.get("file");
		OrderState state = _orders.get(key(tenant, orderID));
		if (state == null)
			return result(2, "unknown order");
		if (imageID == null || !state.imageIDs.contains(imageID.toLowerCase()))
			return result(3, "image " + imageID + " is not part of order " + orderID);
		if (file == null || file.length == 0)
			return result(1, "file is missing");
		String format;
		try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(file)))
		{
			Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
			if (!readers.hasNext())
				return result(1, "file is not an image");
			format = readers.next().getFormatName().toLowerCase();
		}
		Path stored = Files.createTempFile(_uploads, "image-", "." + format);
		Files.write(stored, file);
		state.images.put(imageID.toLowerCase(), stored);
		return result(0, null);
	}

	private static JsonObject checkOrder(JsonObject identifier)
	{
		OrderState state = _orders.get(key(str(identifier, "TenantID"), str(identifier, "OrderID")));
		if (state == null)
			return result(2, "unknown order");
		JsonObject reply = result(0, null);
		reply.addProperty("TenantID", str(identifier, "TenantID"));
		reply.addProperty("OrderID", str(identifier, "OrderID"));
		reply.addProperty("Status", status(state));
		return reply;
	}

	/** 1 received, 2 paid, 3 paid and some images uploaded, 4 paid with every image: shipped. */
	static int status(OrderState state)
	{
		if (state.payment == null)
			return 1;
		int uploaded = state.images.size();
		return uploaded >= state.imageIDs.size() ? 4 : uploaded > 0 ? 3 : 2;
	}

	private static JsonObject reportIssue(JsonObject issue)
	{
		OrderState state = _orders.get(key(str(issue, "TenantID"), str(issue, "OrderID")));
		if (state == null)
			return result(2, "unknown order");
		if (blank(str(issue, "Description")))
			return result(1, "description is required");
		state.issues.add(issue);
		return result(0, null);
	}

	// ---- coupon file ----------------------------------------------------------------------

	private static void couponFile(HttpExchange ex, String path) throws Exception
	{
		Matcher m = Pattern.compile("/static/([A-Za-z0-9_-]+)-coupons\\.xml").matcher(path);
		Path file = m.matches() ? _data.resolve(m.group(1) + "-coupons.xml") : null;
		if (!"GET".equals(ex.getRequestMethod()) || file == null || !Files.isRegularFile(file))
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		else
		{
			byte[] body = Files.readAllBytes(file);
			String accept = ex.getRequestHeaders().getFirst("Accept-Encoding");
			// gzip only when -Dstubs.gzip=true (read on every request): the app's GZIPInputStream
			// stops at the gzip trailer and never reads the response to its end, so the pooled
			// connection is never released; a third fetch then waits 30 s for the pool and fails
			if (Boolean.getBoolean("stubs.gzip") && accept != null && accept.toLowerCase().contains("gzip"))
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (GZIPOutputStream gzip = new GZIPOutputStream(out))
				{
					gzip.write(body);
				}
				body = out.toByteArray();
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			send(ex, 200, "application/xml", body);
		}
	}

	// ---- Facebook Graph -------------------------------------------------------------------

	private static void graph(HttpExchange ex, String path, Map<String, String> query) throws Exception
	{
		// Any access token passes except a missing, blank or literal null one, whereas the real
		// Graph API rejects tokens it did not issue or that have expired.
		if (!token(query.get("access_token")))
		{
			JsonObject error = message("An active access token must be used to query information about the current user.");
			error.addProperty("type", "OAuthException");
			error.addProperty("code", 2500);
			JsonObject reply = new JsonObject();
			reply.add("error", error);
			sendJson(ex, 400, reply);
			return;
		}
		// Only the path and access_token are read; fields, limit and the other parameters the real
		// Graph API honours are ignored.
		String[] parts = path.replaceAll("^/+|/+$", "").split("/");
		Path album = parts.length == 2 ? byID(parts[0]) : null;
		JsonObject reply = new JsonObject();
		// The current user is one fixed id and name whatever the token, not the account that
		// signed in.
		if (parts.length == 1 && parts[0].equals("me"))
		{
			reply.addProperty("id", "100000000000001");
			reply.addProperty("name", "Sam Sample");
		}
		else if (parts.length == 2 && parts[0].equals("me") && parts[1].equals("albums"))
		{
			// Albums are the photo folder's sub-folders, listed whole with no paging cursors,
			// whereas the real Graph API pages its lists and returns the signed-in account's
			// albums.
			JsonArray data = new JsonArray();
			for (Path folder : children(_photos, true))
			{
				JsonObject item = new JsonObject();
				item.addProperty("id", id(folder));
				item.addProperty("name", folder.getFileName().toString());
				item.addProperty("count", children(folder, false).size());
				data.add(item);
			}
			reply.add("data", data);
		}
		else if (parts.length == 2 && parts[1].equals("photos") && album != null && Files.isDirectory(album) && !album.equals(_photos))
		{
			JsonArray data = new JsonArray();
			for (Path photo : children(album, false))
			{
				int[] size = size(photo);
				JsonObject item = new JsonObject();
				item.addProperty("id", id(photo));
				item.addProperty("width", size[0]);
				item.addProperty("height", size[1]);
				JsonArray images = new JsonArray();
				// Each photo gets only two renditions, full size and a quarter of its longer side,
				// both served by this server. The real Graph API lists more sizes on its own
				// content hosts.
				images.add(rendition(FB_PHOTO_HOST, photo, Integer.MAX_VALUE, "source"));
				images.add(rendition(FB_PHOTO_HOST, photo, Math.max(1, Math.max(size[0], size[1]) / 4), "source"));
				item.add("images", images);
				data.add(item);
			}
			reply.add("data", data);
		}
		else
		{
			sendJson(ex, 404, message("Unsupported get request: " + path));
			return;
		}
		sendJson(ex, 200, reply);
	}

	// ---- Instagram ------------------------------------------------------------------------

	private static void instagram(HttpExchange ex, String path, Map<String, String> query) throws Exception
	{
		path = path.replaceAll("/+$", "");
		if (path.equals("/oauth/authorize"))
		{
			String redirect = query.get("redirect_uri");
			// client_id is only checked for presence, never matched to a registered app as real
			// Instagram does.
			if (blank(query.get("client_id")) || blank(redirect) || !"token".equals(query.get("response_type")))
			{
				send(ex, 400, "text/html", "<html><head><title>Instagram</title></head><body>client_id, redirect_uri and response_type=token are required</body></html>".getBytes(StandardCharsets.UTF_8));
				return;
			}
			// signs the user in at once and hands the new token to the app in the redirect fragment
			byte[] bytes = new byte[16];
			_random.nextBytes(bytes);
			// The token is 32 hex digits from 16 random bytes and is kept only in memory, so after
			// a restart this server rejects every token it issued before.
			String token = HexFormat.of().formatHex(bytes);
			_instagramTokens.add(token);
			String location = redirect + "#access_token=" + token;
			ex.getResponseHeaders().set("Location", location);
			send(ex, 302, "text/html", ("<html><head><title>Instagram</title></head><body><a href=\"" + location + "\">Continue</a></body></html>").getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (!_instagramTokens.contains(String.valueOf(query.get("access_token"))))
		{
			JsonObject meta = new JsonObject();
			meta.addProperty("error_type", "OAuthAccessTokenException");
			meta.addProperty("code", 400);
			meta.addProperty("error_message", "The access_token provided is invalid.");
			JsonObject reply = new JsonObject();
			reply.add("meta", meta);
			sendJson(ex, 400, reply);
			return;
		}
		JsonObject reply = new JsonObject();
		if (path.equals("/v1/users/self"))
		{
			JsonObject user = new JsonObject();
			// One fixed user answers for every valid token.
			user.addProperty("id", "1574083");
			user.addProperty("username", "sam_sample");
			reply.add("data", user);
		}
		else if (path.equals("/v1/users/self/media/recent"))
		{
			// count caps the reply, but there is no pagination and no max_id handling, unlike real
			// Instagram. Photos come from every sub-folder, sorted by path.
			int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 20;
			JsonArray data = new JsonArray();
			for (Path photo : allPhotos(_photos))
			{
				if (data.size() >= count)
					break;
				JsonObject images = new JsonObject();
				images.add("thumbnail", rendition(INSTAGRAM_PHOTO_HOST, photo, 150, "url"));
				images.add("standard_resolution", rendition(INSTAGRAM_PHOTO_HOST, photo, Integer.MAX_VALUE, "url"));
				JsonObject item = new JsonObject();
				item.addProperty("id", id(photo));
				item.addProperty("type", "image");
				item.add("images", images);
				data.add(item);
			}
			reply.add("data", data);
		}
		else
		{
			sendJson(ex, 404, message("no such call " + path));
			return;
		}
		sendJson(ex, 200, reply);
	}

	// ---- Amazon Cloud Drive ---------------------------------------------------------------

	private static void drive(HttpExchange ex, String host, String path, Map<String, String> query) throws Exception
	{
		String authorization = ex.getRequestHeaders().getFirst("Authorization");
		// Any Bearer value that token accepts passes, whereas Cloud Drive checks the token with
		// Amazon's authorization service.
		if (authorization == null || !authorization.startsWith("Bearer ") || !token(authorization.substring(7).trim()))
		{
			sendJson(ex, 401, message("Authorization header with a Bearer token is required"));
			return;
		}
		path = path.replaceAll("/+$", "");
		Matcher node = Pattern.compile("/drive/v1/nodes/([0-9a-f]+)/children").matcher(path);
		Matcher content = Pattern.compile("/cdproxy/nodes/([0-9a-f]+)/content").matcher(path);
		Path p = node.matches() ? byID(node.group(1)) : content.matches() ? byID(content.group(1)) : null;
		if (host.equals("drive.amazonaws.com") && path.equals("/drive/v1/account/endpoint"))
		{
			JsonObject reply = new JsonObject();
			reply.addProperty("customerExists", true);
			reply.addProperty("contentUrl", CONTENT_URL);
			reply.addProperty("metadataUrl", METADATA_URL);
			sendJson(ex, 200, reply);
		}
		else if (host.equals("cdws.amazonaws.com") && path.equals("/drive/v1/nodes"))
		{
			// the app's only query: the root folder, i.e. the photos folder
			if (String.valueOf(query.get("filters")).equalsIgnoreCase("isRoot:true"))
				sendJson(ex, 200, nodeList(List.of(_photos)));
			else
				sendJson(ex, 400, message("only filters=isRoot:TRUE is supported"));
		}
		else if (host.equals("cdws.amazonaws.com") && node.matches() && p != null)
		{
			if (Files.isDirectory(p))
			{
				// All children come back in one reply, folders first and then photos, with none of
				// the nextToken paging Cloud Drive uses.
				List<Path> nodes = new ArrayList<>(children(p, true));
				nodes.addAll(children(p, false));
				sendJson(ex, 200, nodeList(nodes));
			}
			else
				sendJson(ex, 400, message("node " + node.group(1) + " is not a folder"));
		}
		else if (host.equals("content-na.drive.amazonaws.com") && content.matches() && p != null && isPhoto(p))
		{
			int box = query.containsKey("viewBox") ? Integer.parseInt(query.get("viewBox")) : Integer.MAX_VALUE;
			sendImage(ex, p, box, box);
		}
		else
			sendJson(ex, 404, message("node not found: " + path));
	}

	private static JsonObject nodeList(List<Path> nodes) throws Exception
	{
		JsonArray data = new JsonArray();
		for (Path p : nodes)
			data.add(node(p));
		JsonObject reply = new JsonObject();
		reply.addProperty("count", data.size());
		reply.add("data", data);
		return reply;
	}

	private static JsonObject node(Path p) throws Exception
	{
		boolean root = p.equals(_photos);
		JsonObject node = new JsonObject();
		node.addProperty("id", id(p));
		if (!root)
			node.addProperty("name", p.getFileName().toString());
		node.addProperty("kind", Files.isDirectory(p) ? "FOLDER" : "FILE");
		node.addProperty("isRoot", root);
		// Every node reports AVAILABLE, so Cloud Drive's trashed and pending states never occur
		// here.
		node.addProperty("status", "AVAILABLE");
		JsonArray parents = new JsonArray();
		if (!root)
			parents.add(id(p.getParent()));
		node.add("parents", parents);
		if (isPhoto(p))
		{
			int[] size = size(p);
			JsonObject image = new JsonObject();
			image.addProperty("width", size[0]);
			image.addProperty("height", size[1]);
			JsonObject properties = new JsonObject();
			properties.addProperty("contentType", contentType(p));
			properties.addProperty("size", Files.size(p));
			properties.add("image", image);
			node.add("contentProperties", properties);
		}
		return node;
	}

	// ---- photo files (Facebook and Instagram renditions) ----------------------------------

	private static void photoFile(HttpExchange ex, String path, Map<String, String> query) throws Exception
	{
		Matcher m = Pattern.compile("/stubphotos/([0-9a-f]+)").matcher(path);
		Path p = m.matches() ? byID(m.group(1)) : null;
		if (p != null && isPhoto(p))
			sendImage(ex, p, query.containsKey("w") ? Integer.parseInt(query.get("w")) : Integer.MAX_VALUE,
					query.containsKey("h") ? Integer.parseInt(query.get("h")) : Integer.MAX_VALUE);
		else
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}

	/** A rendition fitting maxSize x maxSize: {"width","height",urlKey} with a URL this server serves. */
	private static JsonObject rendition(String host, Path photo, int maxSize, String urlKey) throws Exception
	{
		int[] size = size(photo), fit = fit(size, maxSize, maxSize);
		// These URLs carry only the photo id and target size, and photoFile answers them without
		// the signature check that the real content hosts' URLs need.
		String url = "https://" + host + "/stubphotos/" + id(photo) + (fit[0] == size[0] && fit[1] == size[1] ? "" : "?w=" + fit[0] + "&h=" + fit[1]);
		JsonObject rendition = new JsonObject();
		rendition.addProperty("width", fit[0]);
		rendition.addProperty("height", fit[1]);
		rendition.addProperty(urlKey, url);
		return rendition;
	}

	// ---- photo folder ---------------------------------------------------------------------

	/** Stable node, album and photo id: hex of "/" + the path relative to the photos folder. */
	static String id(Path p)
	{
		// Ids follow the file path, so they survive a restart but change when a photo or folder is
		// renamed or moved, unlike the real services' fixed ids.
		return HexFormat.of().formatHex(("/" + _photos.relativize(p).toString().replace('\\', '/')).getBytes(StandardCharsets.UTF_8));
	}

	static Path byID(String id)
	{
		try
		{
			Path p = _photos.resolve(new String(HexFormat.of().parseHex(id), StandardCharsets.UTF_8).substring(1)).normalize();
			return p.startsWith(_photos) && Files.exists(p) ? p : null;
		}
		catch (RuntimeException ex)
		{
			return null;
		}
	}

	static boolean isPhoto(Path p)
	{
		return Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().matches(".*\\.(jpe?g|png)");
	}

	/** Sub-folders or photos directly inside a folder, sorted by name. */
	static List<Path> children(Path folder, boolean folders) throws Exception
	{
		try (Stream<Path> list = Files.list(folder))
		{
			return list.filter(p -> folders ? Files.isDirectory(p) : isPhoto(p)).sorted().collect(Collectors.toList());
		}
	}

	static List<Path> allPhotos(Path folder) throws Exception
	{
		try (Stream<Path> all = Files.walk(folder))
		{
			return all.filter(ReplacementServer::isPhoto).sorted().collect(Collectors.toList());
		}
	}

	static int[] size(Path p) throws Exception
	{
		int[] size = _sizes.get(p.toString());
		if (size == null)
		{
			try (ImageInputStream in = ImageIO.createImageInputStream(p.toFile()))
			{
				ImageReader reader = ImageIO.getImageReaders(in).next();
				reader.setInput(in);
				size = new int[] { reader.getWidth(0), reader.getHeight(0) };
				reader.dispose();
			}
			_sizes.put(p.toString(), size);
		}
		return size;
	}

	/** Size scaled down (never up) to fit maxWidth x maxHeight, keeping the aspect ratio. */
	static int[] fit(int[] size, int maxWidth, int maxHeight)
	{
		double scale = Math.min(1.0, Math.min((double) maxWidth / size[0], (double) maxHeight / size[1]));
		return new int[] { Math.max(1, (int) Math.round(size[0] * scale)), Math.max(1, (int) Math.round(size[1] * scale)) };
	}

	private static void sendImage(HttpExchange ex, Path p, int maxWidth, int maxHeight) throws Exception
	{
		int[] size = size(p), fit = fit(size, maxWidth, maxHeight);
		if (fit[0] == size[0] && fit[1] == size[1])
		{
			send(ex, 200, contentType(p), Files.readAllBytes(p));
			return;
		}
		byte[] bytes = _scaled.get(p + "@" + fit[0] + "x" + fit[1]);
		if (bytes == null)
		{
			BufferedImage source = ImageIO.read(p.toFile());
			BufferedImage scaled = new BufferedImage(fit[0], fit[1], BufferedImage.TYPE_INT_RGB);
			Graphics2D g = scaled.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(source, 0, 0, fit[0], fit[1], null);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(scaled, "jpg", out);
			bytes = out.toByteArray();
			_scaled.put(p + "@" + fit[0] + "x" + fit[1], bytes);
		}
		send(ex, 200, "image/jpeg", bytes);
	}

	static String contentType(Path p)
	{
		return p.getFileName().toString().toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg";
	}

	// ---- helpers --------------------------------------------------------------------------

	/** The parts of a multipart/form-data body by name; the boundary comes from the Content-Type. */
	static Map<String, byte[]> multipart(String contentType, byte[] body)
	{
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(contentType));
		if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data") || !m.find())
			throw new IllegalArgumentException("multipart/form-data expected");
		byte[] first = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] delimiter = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<>();
		int pos = indexOf(body, first, 0);
		int end = pos + first.length;
		while (pos >= 0 && end + 1 < body.length && !(body[end] == '-' && body[end + 1] == '-'))
		{
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), end);
			int next = indexOf(body, delimiter, headersEnd);
			if (headersEnd < 0 || next < 0)
				throw new IllegalArgumentException("truncated multipart body");
			String headers = new String(body, end, headersEnd - end, StandardCharsets.UTF_8);
			Matcher name = Pattern.compile("(?i)content-disposition:.*?\\bname=\"([^\"]*)\"").matcher(headers);
			if (name.find())
				parts.put(name.group(1), Arrays.copyOfRange(body, headersEnd + 4, next));
			pos = next;
			end = next + delimiter.length;
		}
		return parts;
	}

	static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = Math.max(0, from); i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static Map<String, String> query(String raw)
	{
		Map<String, String> query = new HashMap<>();
		if (raw != null)
			for (String pair : raw.split("&"))
			{
				int eq = pair.indexOf('=');
				query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		return query;
	}

	/**
	 * The app replaces each doubled backslash of Gson's output with a single one before posting, so
	 * a backslash that starts no JSON escape is read as a plain backslash.
	 */
	static JsonObject json(byte[] body)
	{
		String text = Pattern.compile("\\\\([\"\\\\/bfnrtu]?)").matcher(new String(body, StandardCharsets.UTF_8))
				.replaceAll(m -> m.group(1).isEmpty() ? "\\\\\\\\" : Matcher.quoteReplacement(m.group()));
		return JsonParser.parseString(text).getAsJsonObject();
	}

	static String str(JsonObject o, String key)
	{
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	static String text(byte[] part)
	{
		return part == null ? null : new String(part, StandardCharsets.UTF_8).trim();
	}

	static boolean blank(String s)
	{
		return s == null || s.trim().isEmpty();
	}

	/** A token the SDK stand-ins issued on the device: anything but missing, empty or "null". */
	static boolean token(String token)
	{
		return !blank(token) && !token.equals("null");
	}

	static String key(String tenant, String orderID)
	{
		return tenant + "|" + String.valueOf(orderID).toLowerCase();
	}

	static JsonObject result(int result, String error)
	{
		JsonObject reply = new JsonObject();
		reply.addProperty("Version", 1);
		reply.addProperty("Result", result);
		if (error != null)
			reply.addProperty("Error", error);
		return reply;
	}

	static JsonObject message(String text)
	{
		JsonObject reply = new JsonObject();
		reply.addProperty("message", text);
		return reply;
	}

	static void sendJson(HttpExchange ex, int status, JsonObject reply) throws Exception
	{
		send(ex, status, "application/json; charset=utf-8", _gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			ex.getResponseBody().write(body);
	}
}
