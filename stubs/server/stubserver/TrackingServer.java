// Stand-in for the tracking server: its HTTP side (see the class comment).
package stubserver;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the tracking server that the app calls on ApiDefine.DOMAIN: an HTTP/1.1 server on
 * the loopback address, one request per connection, that TrackingApi answers from its state in
 * memory and from the data files in the folder named by the system property stubserver.data
 * (default stubs/server/data). It is written on a plain socket because JDK's
 * com.sun.net.httpserver sends the header "Set-Cookie" as "Set-cookie", and the app looks for
 * "Set-Cookie" exactly.
 */
public class TrackingServer {

	private final ServerSocket serverSocket;
	private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "stubserver");
		thread.setDaemon(true);
		return thread;
	});
	private final TrackingApi api;

	private TrackingServer(int port) throws IOException {
		api = new TrackingApi(new File(System.getProperty("stubserver.data", "stubs/server/data")));
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		workers.execute(this::acceptLoop);
	}

	/**
	 * Starts a server on the port (0 for a free one).
	 */
	public static TrackingServer start(int port) {
		try {
			return new TrackingServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() {
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		workers.shutdownNow();
	}

	/**
	 * The last SMS or e-mail code sent to that phone number or e-mail address, or null.
	 */
	public String lastCode(String to) {
		return api.lastCode(to);
	}

	public static void main(String[] args) throws InterruptedException {
		TrackingServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Tracking server on http://127.0.0.1:" + server.getPort());
		Thread.currentThread().join();
	}

	private void acceptLoop() {
		while (!serverSocket.isClosed()) {
			try {
				Socket socket = serverSocket.accept();
				workers.execute(() -> serve(socket));
			} catch (IOException e) {
				// stop() closed the socket
			}
		}
	}

	private void serve(Socket socket) {
		try (Socket s = socket) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			String[] requestLine = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<>();
			for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
				String name = line.substring(0, line.indexOf(':')).trim().toLowerCase(Locale.ROOT);
				String value = line.substring(line.indexOf(':') + 1).trim();
				headers.put(name, headers.containsKey(name) ? headers.get(name) + ";" + value : value);
			}
			if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
				out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			}
			byte[] body = new byte[headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0];
			new DataInputStream(in).readFully(body);
			Call call = new Call(requestLine[1], headers, body);

			Object answer;
			synchronized (api) {
				answer = api.answer(call);
			}
			byte[] content;
			String type;
			if (answer == null) {
				content = "Not found".getBytes(StandardCharsets.UTF_8);
				type = "text/plain; charset=utf-8";
			} else if (answer instanceof byte[]) {
				content = (byte[]) answer;
				type = call.path.endsWith(".png") ? "image/png" : "image/jpeg";
			} else {
				content = answer.toString().getBytes(StandardCharsets.UTF_8);
				type = answer instanceof String ? "text/html; charset=utf-8" : "application/json; charset=utf-8";
			}
			String head = "HTTP/1.1 " + (answer == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: " + type
					+ "\r\nContent-Length: " + content.length + "\r\n"
					+ (call.setCookie == null ? "" : "Set-Cookie: " + call.setCookie + "\r\n") + "Connection: close\r\n\r\n";
			out.write(head.getBytes(StandardCharsets.ISO_8859_1));
			out.write(content);
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r') line.append((char) c);
		}
		return c == -1 && line.length() == 0 ? null : line.toString();
	}

	/**
	 * One request: its path, its form or multipart fields, its files and cookies, and the cookie to
	 * set in the reply.
	 */
	static class Call {
		final String path;
		final Map<String, String> params = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		final Map<String, String> cookies = new HashMap<>();
		/** The address the app reached this server at, for the links in replies. */
		final String base;
		String setCookie;

		Call(String target, Map<String, String> headers, byte[] body) {
			int query = target.indexOf('?');
			path = query < 0 ? target : target.substring(0, query);
			if (query >= 0) parseForm(target.substring(query + 1));
			base = "http://" + headers.get("host");
			String type = headers.containsKey("content-type") ? headers.get("content-type") : "";
			if (type.startsWith("multipart/form-data")) {
				parseMultipart(body, ("--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1));
			} else {
				parseForm(new String(body, StandardCharsets.ISO_8859_1));
			}
			if (headers.containsKey("cookie")) {
				for (String cookie : headers.get("cookie").split(";")) {
					int eq = cookie.indexOf('=');
					if (eq > 0) cookies.put(cookie.substring(0, eq).trim(), cookie.substring(eq + 1).trim());
				}
			}
		}

		/** The field's value, or "" when it was not sent. */
		String param(String name) {
			return params.containsKey(name) ? params.get(name) : "";
		}

		private void parseForm(String form) {
			try {
				for (String pair : form.split("&")) {
					int eq = pair.indexOf('=');
					if (!pair.isEmpty()) {
						params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
								eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}

		private void parseMultipart(byte[] body, byte[] boundary) {
			Pattern namePattern = Pattern.compile("\\bname=\"([^\"]*)\"");
			byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, boundary, 0);
			while (at >= 0) {
				int start = at + boundary.length + 2;
				int next = indexOf(body, boundary, start);
				if (next < 0) break;
				int contentStart = indexOf(body, headEnd, start) + headEnd.length;
				String head = new String(body, start, contentStart - start, StandardCharsets.UTF_8);
				byte[] content = Arrays.copyOfRange(body, contentStart, next - 2);
				Matcher name = namePattern.matcher(head);
				if (name.find()) {
					if (head.contains("filename=")) {
						files.put(name.group(1), content);
					} else {
						params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
					}
				}
				at = next;
			}
		}

		private static int indexOf(byte[] data, byte[] part, int from) {
			for (int i = from; i <= data.length - part.length; i++) {
				int j = 0;
				while (j < part.length && data[i + j] == part[j]) j++;
				if (j == part.length) return i;
			}
			return -1;
		}
	}
}
