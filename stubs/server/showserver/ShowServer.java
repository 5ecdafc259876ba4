package showserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the show server, which cannot be had here: a small JDK HTTP server on loopback that
 * serves the show in stubs/data (content rows, ads, files) and answers the app's other requests
 * from that data and from what the app has sent it. Run it alone with
 * {@code java showserver.ShowServer <port>} on the test classpath.
 */
public class ShowServer
{
	private final HttpServer server;
	private final File data;
	private final String base;

	public ShowServer(int port, File data) throws IOException
	{
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception
	{
		ShowServer server = new ShowServer(Integer.parseInt(args[0]), new File("stubs/data"));
		System.out.println("Show server at " + server.url());
	}

	/** The base URL, for the app's serverUrl setting */
	public String url()
	{
		return base;
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			URI uri = exchange.getRequestURI();
			String[] path = uri.getPath().substring(1).split("/", 2);
			Map<String, String> query = query(uri.getRawQuery());
			String rest = path.length > 1 ? path[1] : "";
			if (path[0].equals("files"))
			{
				File file = new File(new File(data, "files"), new File(rest).getName());
				if (uploads.containsKey(rest))
				{
					send(exchange, 200, "image/jpeg", uploads.get(rest));
					return;
				}
				if (!file.isFile())
				{
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
					return;
				}
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
				return;
			}
			if (exchange.getRequestMethod().equals("POST"))
			{
				query.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			}
			Object answer = answer(rest, query);
			if (answer == null)
			{
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(exchange, 200, "application/json", ascii(answer.toString()).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e)
		{
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The JSON answer to a request under /{abbreviation}/; null when there is none */
	protected synchronized Object answer(String request, Map<String, String> query) throws Exception
	{
		switch (request)
		{
			case "content.json":
				JSONObject tables = json("content.json").getJSONObject("tables");
				tables.put("geofences", encrypt(tables.getJSONArray("geofences"), "fence"));
				tables.put("beaconAlerts", encrypt(tables.getJSONArray("beaconAlerts"), "alert"));
				return new JSONObject().put("tables", tables);
			case "alerts":
				JSONArray due = new JSONArray();
				JSONArray all = new JSONArray(read("alerts.json"));
				long since = Long.parseLong(query.getOrDefault("since", "0"));
				for (int i = 0; i < all.length(); i++)
				{
					if (all.getJSONObject(i).getLong("date") > since && all.getJSONObject(i).getLong("date") <= System.currentTimeMillis() / 1000)
					{
						due.put(all.getJSONObject(i));
					}
				}
				return new JSONObject().put("alerts", due);
			case "ads/android.json":
				JSONArray rows = new JSONArray();
				JSONArray ads = new JSONArray(read("ads.json"));
				for (int i = 0; i < ads.length(); i++)
				{
					JSONObject ad = ads.getJSONObject(i);
					rows.put(new JSONObject().put("id", ad.remove("id")).put("value", ad));
				}
				return new JSONObject().put("rows", rows);
			case "abstract_body_on_demand":
				// The body the server has now, compared with the app's by its CRC32
				JSONObject bodies = json("abstract_bodies.json");
				String id = query.get("id");
				if (!bodies.has(id))
				{
					return new JSONObject().put("status", "not found");
				}
				CRC32 crc = new CRC32();
				crc.update(bodies.getString(id).getBytes(StandardCharsets.UTF_8));
				String current = Long.toHexString(crc.getValue());
				if (current.equals(query.get("body_crc32")))
				{
					return new JSONObject().put("status", "match");
				}
				return new JSONObject().put("status", "no match").put("new_body_crc32", current).put("body", bodies.getString(id));
			case "global_activities":
				return new JSONObject().put("posts", page(feed(query.get("query"), query.get("ga_id"), query.get("fmid")), query));
			case "conversation":
				JSONArray messages = new JSONArray();
				for (JSONObject message : list(conversations()))
				{
					if (message.getString("ga_id").equals(query.get("ga_id")))
					{
						messages.put(withAuthor(new JSONObject(message.toString())));
					}
				}
				return new JSONObject().put("messages", page(newestFirst(messages), query));
			case "global_activity_likes":
				JSONArray likers = new JSONArray();
				for (JSONObject post : list(posts()))
				{
					if (post.getString("ga_id").equals(query.get("ga_id")))
					{
						for (int i = 0; i < post.getJSONArray("likes").length(); i++)
						{
							JSONObject attendee = attendee(post.getJSONArray("likes").getString(i));
							if (attendee != null)
							{
								likers.put(attendee);
							}
						}
					}
				}
				return likers;
			case "attendees":
				return attendees();
			case "attendee":
				return attendee(query.get("id"));
			case "user_data":
				return receive(new JSONObject(query.get("body")));
			case "unlock":
				// The unlock codes are the show owner's: this stand-in knows none, so it refuses
				return new JSONObject().put("success", false).put("features", new JSONArray());
			default:
				return null;
		}
	}

	private JSONArray posts, conversations, attendees;
	private final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();

	private JSONArray posts() throws Exception
	{
		return posts != null ? posts : (posts = new JSONArray(read("feed.json")));
	}

	private JSONArray conversations() throws Exception
	{
		return conversations != null ? conversations : (conversations = new JSONArray(read("conversations.json")));
	}

	private JSONArray attendees() throws Exception
	{
		return attendees != null ? attendees : (attendees = new JSONArray(read("attendees.json")));
	}

	private static java.util.List<JSONObject> list(JSONArray array) throws Exception
	{
		java.util.List<JSONObject> list = new java.util.ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++)
		{
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private JSONObject attendee(String id) throws Exception
	{
		for (JSONObject attendee : list(attendees()))
		{
			if (attendee.getString("id").equals(id))
			{
				return attendee;
			}
		}
		return null;
	}

	private JSONObject withAuthor(JSONObject item) throws Exception
	{
		JSONObject author = attendee(item.optString("author_id"));
		return item.put("author_name", author != null ? author.getString("name") : "Guest");
	}

	private static JSONArray newestFirst(JSONArray items) throws Exception
	{
		java.util.List<JSONObject> sorted = list(items);
		sorted.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
		return new JSONArray(sorted);
	}

	/** One page (from 1) of limit items */
	private static JSONArray page(JSONArray items, Map<String, String> query) throws Exception
	{
		int page = Integer.parseInt(query.getOrDefault("page", "1"));
		int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
		JSONArray out = new JSONArray();
		for (int i = (page - 1) * limit; i < Math.min(items.length(), page * limit); i++)
		{
			out.put(items.get(i));
		}
		return out;
	}

	/** The posts matching the text (or #tag) and post id filters, newest first, as the user sees them */
	private JSONArray feed(String text, String gaId, String fmid) throws Exception
	{
		String me = fmid == null ? null : userId(fmid);
		JSONArray out = new JSONArray();
		for (JSONObject stored : list(posts()))
		{
			if ((text != null && !stored.getString("message").toLowerCase().contains(text.toLowerCase()))
					|| (gaId != null && !gaId.equals(stored.getString("ga_id"))))
			{
				continue;
			}
			JSONObject post = withAuthor(new JSONObject(stored.toString()));
			JSONArray likes = post.getJSONArray("likes");
			post.put("like_count", likes.length()).put("liked", likes.toString().contains("\"" + me + "\""));
			int comments = 0;
			for (JSONObject message : list(conversations()))
			{
				comments += message.getString("ga_id").equals(post.getString("ga_id")) ? 1 : 0;
			}
			post.put("comment_count", comments);
			if (post.has("image"))
			{
				post.put("image_url", base + "/files/" + post.remove("image"));
			}
			out.put(post);
		}
		return newestFirst(out);
	}

	/** The attendee id of an installation: its profile's, once it has published one */
	private final Map<String, String> users = new LinkedHashMap<String, String>();

	private String userId(String fmid)
	{
		return users.getOrDefault(fmid, fmid);
	}

	/** Applies what the app uploads: the profile, new posts, likes, flags, comments and shares */
	private JSONObject receive(JSONObject upload) throws Exception
	{
		String fmid = upload.getString("fmid");
		JSONObject profile = upload.optJSONObject("profile");
		if (profile != null && profile.optBoolean("published"))
		{
			String id = users.getOrDefault(fmid, "U" + fmid.replace("-", "").substring(0, 8));
			users.put(fmid, id);
			JSONObject attendee = attendee(id);
			if (attendee == null)
			{
				attendees().put(attendee = new JSONObject().put("id", id));
			}
			for (String field : new String[]{"name", "title", "company", "email"})
			{
				attendee.put(field, profile.optString(field));
			}
		}
		String me = userId(fmid);
		long now = System.currentTimeMillis() / 1000;
		JSONArray posts = upload.optJSONArray("posts");
		for (int i = 0; posts != null && i < posts.length(); i++)
		{
			JSONObject post = new JSONObject().put("ga_id", "GA" + (posts().length() + 1) + "-" + now).put("author_id", me)
					.put("message", posts.getJSONObject(i).optString("message")).put("date", now + i).put("likes", new JSONArray());
			if (posts.getJSONObject(i).has("image"))
			{
				String name = "upload-" + uploads.size() + ".jpg";
				uploads.put(name, Base64.getDecoder().decode(posts.getJSONObject(i).getString("image")));
				post.put("image", name);
			}
			posts().put(post);
		}
		JSONArray likes = upload.optJSONArray("likes");
		for (int i = 0; likes != null && i < likes.length(); i++)
		{
			for (JSONObject post : list(posts()))
			{
				if (post.getString("ga_id").equals(likes.getJSONObject(i).getString("ga_id")))
				{
					JSONArray kept = new JSONArray();
					for (int j = 0; j < post.getJSONArray("likes").length(); j++)
					{
						if (!post.getJSONArray("likes").getString(j).equals(me))
						{
							kept.put(post.getJSONArray("likes").getString(j));
						}
					}
					if (!"unlike".equals(likes.getJSONObject(i).optString("action")))
					{
						kept.put(me);
					}
					post.put("likes", kept);
				}
			}
		}
		JSONArray flags = upload.optJSONArray("flags");
		for (int i = 0; flags != null && i < flags.length(); i++)
		{
			String id = flags.getJSONObject(i).getString("id");
			for (JSONArray items : new JSONArray[]{posts(), conversations()})
			{
				for (int j = items.length() - 1; j >= 0; j--)
				{
					if (id.equals(items.getJSONObject(j).optString("ga_id", null)) && items == posts() || id.equals(items.getJSONObject(j).optString("mds_id", null)))
					{
						items.remove(j);
					}
				}
			}
		}
		JSONArray comments = upload.optJSONArray("comments");
		for (int i = 0; comments != null && i < comments.length(); i++)
		{
			conversations().put(new JSONObject().put("mds_id", "CM" + (conversations().length() + 1) + "-" + now).put("author_id", me)
					.put("ga_id", comments.getJSONObject(i).getString("ga_id")).put("message", comments.getJSONObject(i).getString("comment")).put("date", now + i));
		}
		JSONArray shares = upload.optJSONArray("shares");
		return new JSONObject().put("mds_id", users.get(fmid)).put("shared", shares == null ? 0 : shares.length());
	}

	/**
	 * Rows whose plain field is sent encrypted as the app's Utils.Crypt reads it, each with a new
	 * key
	 */
	private static JSONArray encrypt(JSONArray rows, String plainField) throws Exception
	{
		for (int i = 0; i < rows.length(); i++)
		{
			JSONObject row = rows.getJSONObject(i);
			String key = UUID.randomUUID().toString();
			byte[] aesKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
			byte[] iv = MessageDigest.getInstance("MD5").digest(row.getString("serverId").getBytes(StandardCharsets.UTF_8));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(row.remove(plainField).toString().getBytes(StandardCharsets.UTF_8));
			row.put("decryptKey", key).put("encryptedAsJson", Base64.getEncoder().encodeToString(encrypted));
		}
		return rows;
	}

	protected JSONObject json(String name) throws IOException, org.json.JSONException
	{
		return new JSONObject(read(name));
	}

	protected String read(String name) throws IOException
	{
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8).replace("%SERVER%", base);
	}

	private static Map<String, String> query(String raw)
	{
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (raw != null)
		{
			for (String pair : raw.split("&"))
			{
				String[] kv = pair.split("=", 2);
				query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	/** Escapes non-ASCII characters, since the app reads some answers byte by byte */
	private static String ascii(String text)
	{
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray())
		{
			out.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
		}
		return out.toString();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
