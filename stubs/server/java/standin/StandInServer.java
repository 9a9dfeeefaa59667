/*
 * Stand-in for the app's servers, which cannot be had here (see README.md). One small server does
 * their work on the data in stubs/server/data: HTTPS on 127.0.0.1:443 for ws_host, api_host and
 * secure_host (all "localhost"), with the certificate the build makes, and plain HTTP on
 * 127.0.0.1:8089, which the app's JVM uses as its http proxy for the NextBus feed. Each area of the
 * app registers its calls from its own class (see AREAS).
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer
{
	public static final int HTTPS_PORT = 443;
	public static final int PROXY_PORT = 8089;

	/** A call the server answers; it gets the parsed request and gives the reply. */
	public interface Route
	{
		Response handle(Request request) throws Exception;
	}

	/** The classes that register the calls of each area of the app. */
	private static final Runnable[] AREAS = {
		Accounts::register,
		Stations::register,
		Home::register,
		Schedules::register,
		Tickets::register,
		BusFeed::register,
		Chat::register,
	};

	/** Path prefix (with a leading slash) to route; the longest matching prefix wins. */
	private static final Map<String, Route> ROUTES = new LinkedHashMap<>();

	private static boolean started;

	private StandInServer()
	{
	}

	public static void main(String[] args) throws Exception
	{
		start();
		System.out.println("Stand-in server: https://localhost:" + HTTPS_PORT + "/ and http proxy 127.0.0.1:" + PROXY_PORT);
		Thread.currentThread().join();
	}

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void start() throws Exception
	{
		if (started)
			return;
		for (Runnable area : AREAS)
			area.run();

		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		char[] password = "standin".toCharArray();
		try (InputStream in = new FileInputStream("target/standin.p12"))
		{
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		listen(tls.getServerSocketFactory().createServerSocket(HTTPS_PORT, 50, loopback));
		listen(new ServerSocket(PROXY_PORT, 50, loopback));
		started = true;
	}

	/** Serves the path with the route; gives the one it served with before, if any. */
	public static synchronized Route route(String pathPrefix, Route route)
	{
		return ROUTES.put(pathPrefix, route);
	}

	/** A file of stubs/server/data. */
	public static File dataFile(String name)
	{
		return new File("stubs/server/data", name);
	}

	/** Text made safe for XML and HTML, in elements and in quoted attributes. */
	static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static String readData(String name) throws IOException
	{
		return new String(Files.readAllBytes(dataFile(name).toPath()), StandardCharsets.UTF_8);
	}

	private static void listen(final ServerSocket server)
	{
		Thread acceptor = new Thread(() -> {
			while (true)
			{
				try
				{
					final Socket socket = server.accept();
					Thread worker = new Thread(() -> serve(socket));
					worker.setDaemon(true);
					worker.start();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}, "standin-" + server.getLocalPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private static void serve(Socket socket)
	{
		try (Socket s = socket)
		{
			InputStream in = new BufferedInputStream(s.getInputStream());
			Request request = Request.read(in);
			if (request == null)
				return;
			Response response;
			try
			{
				Route route = find(request.path);
				response = route == null ? Response.status(404, "No such call: " + request.path) : route.handle(request);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				response = Response.status(500, String.valueOf(e));
			}
			response.write(s.getOutputStream());
		}
		catch (IOException e)
		{
			// The client went away; nothing to answer.
		}
	}

	private static synchronized Route find(String path)
	{
		String best = null;
		for (String prefix : ROUTES.keySet())
			if (path.startsWith(prefix) && (best == null || prefix.length() > best.length()))
				best = prefix;
		return best == null ? null : ROUTES.get(best);
	}

	/** One HTTP request: the path always starts with "/", the query and a form body are split. */
	public static final class Request
	{
		public String path;
		public final Map<String, String> query = new LinkedHashMap<>();
		/** The query as sent, for names that repeat (the query map keeps the last). */
		public String rawQuery = "";
		/** The body split on "&" and the first "=", not decoded, as the app sends it. */
		public final Map<String, String> form = new LinkedHashMap<>();
		public String body = "";

		static Request read(InputStream in) throws IOException
		{
			String line = readLine(in);
			if (line == null || line.isEmpty())
				return null;
			String[] parts = line.split(" ");
			Request request = new Request();
			String target = parts.length > 1 ? parts[1] : "/";
			// Absolute form (through the proxy): drop the scheme and host.
			int scheme = target.indexOf("://");
			if (scheme >= 0)
			{
				int slash = target.indexOf('/', scheme + 3);
				target = slash < 0 ? "/" : target.substring(slash);
			}
			// The app's POST request lines carry no leading slash.
			if (!target.startsWith("/"))
				target = "/" + target;
			int q = target.indexOf('?');
			request.path = q < 0 ? target : target.substring(0, q);
			if (q >= 0)
			{
				request.rawQuery = target.substring(q + 1);
				split(request.rawQuery, request.query, true);
			}

			int length = 0;
			while ((line = readLine(in)) != null && !line.isEmpty())
			{
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length"))
					length = Integer.parseInt(line.substring(colon + 1).trim());
			}
			byte[] body = in.readNBytes(length);
			request.body = new String(body, StandardCharsets.UTF_8);
			split(request.body, request.form, false);
			return request;
		}

		private static void split(String text, Map<String, String> into, boolean decode)
		{
			for (String pair : text.split("&"))
			{
				if (pair.isEmpty())
					continue;
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				into.put(key, decode ? java.net.URLDecoder.decode(value, StandardCharsets.UTF_8) : value);
			}
		}

		private static String readLine(InputStream in) throws IOException
		{
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1 && c != '\n')
				if (c != '\r')
					line.write(c);
			if (c == -1 && line.size() == 0)
				return null;
			return line.toString(StandardCharsets.UTF_8);
		}

		/** A field of the URL-encoded form, decoded; empty when absent. */
		public String field(String name)
		{
			return java.net.URLDecoder.decode(form.getOrDefault(name, ""), StandardCharsets.UTF_8);
		}

		/** The part of the path after the given prefix, URL-decoded. */
		public String after(String prefix)
		{
			return java.net.URLDecoder.decode(path.substring(prefix.length()).replace("+", "%2B"), StandardCharsets.UTF_8);
		}
	}

	/** One HTTP reply. */
	public static final class Response
	{
		final int status;
		final String type;
		final byte[] body;

		public Response(int status, String type, byte[] body)
		{
			this.status = status;
			this.type = type;
			this.body = body;
		}

		public static Response json(Object json)
		{
			return new Response(200, "application/json", String.valueOf(json).getBytes(StandardCharsets.UTF_8));
		}

		public static Response xml(String xml)
		{
			return new Response(200, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
		}

		public static Response text(String text)
		{
			return new Response(200, "text/plain", text.getBytes(StandardCharsets.UTF_8));
		}

		public static Response html(String html)
		{
			return new Response(200, "text/html", html.getBytes(StandardCharsets.UTF_8));
		}

		public static Response status(int status, String text)
		{
			return new Response(status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
		}

		void write(OutputStream out) throws IOException
		{
			String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
				+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
		}
	}
}
