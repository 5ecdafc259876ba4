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
				if (!file.isFile())
				{
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
					return;
				}
				send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
				return;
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
			case "unlock":
				// The unlock codes are the show owner's: this stand-in knows none, so it refuses
				return new JSONObject().put("success", false).put("features", new JSONArray());
			default:
				return null;
		}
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
