/*
 * Stand-in for the dictionary server, which can't be had: a small HTTP server on this machine
 * that serves the files of stubs/dictserver/files (the .wlb dictionaries and dict_versions.txt)
 * and the sizes file dict_sizes.txt, made from the sizes of the .wlb files that are there.
 * Its address is the one the resources give (127.0.0.1:8766).
 * Run alone: java stubs/dictserver/java/dictserver/DictionaryServer.java [folder] [port]
 */
package dictserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class DictionaryServer {

	public static final int PORT = 8766;
	private static HttpServer server = null;

	/** Starts the server once; a server already listening on the port is kept. */
	public static synchronized void start(final File folder, int port) throws IOException {
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String name = new File(exchange.getRequestURI().getPath()).getName();
				byte[] body = null;
				if (name.equals("dict_sizes.txt"))
					body = sizes(folder).getBytes(StandardCharsets.UTF_8);
				else if (!name.isEmpty() && new File(folder, name).isFile())
					body = Files.readAllBytes(new File(folder, name).toPath());
				if (body == null) {
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(200, body.length);
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
	}

	/** Starts it on the default folder and port, from the project's top folder. */
	public static void start() throws IOException {
		start(new File("stubs/dictserver/files"), PORT);
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	/** One line "<ShortName> <bytes>" for each .wlb file in the folder. */
	static String sizes(File folder) {
		StringBuilder out = new StringBuilder();
		File[] files = folder.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files)
				if (f.getName().endsWith(".wlb"))
					out.append(f.getName(), 0, f.getName().length() - 4).append(' ').append(f.length()).append('\n');
		}
		return out.toString();
	}

	public static void main(String[] args) throws IOException {
		start(new File(args.length > 0 ? args[0] : "stubs/dictserver/files"),
				args.length > 1 ? Integer.parseInt(args[1]) : PORT);
		System.out.println("dictionary server on 127.0.0.1:" + (args.length > 1 ? args[1] : PORT));
	}
}
