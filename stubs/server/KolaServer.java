/*
 * Stand-in for the app's content server, which can't be had here. It serves a data folder,
 * <data>/<id>/ holding application.json, my_categories.json, network_categories.json and www/,
 * on 127.0.0.1 at the port that R.string.server_api names:
 *   java stubs/server/KolaServer.java stubs/server/data
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class KolaServer {
	public static final int PORT = 18169;
	private static final Pattern ROUTES = Pattern.compile("/restapi/application/detail/(\\w+)"
			+ "|/restapi/store/(my_categories|network_categories)/(\\w+)/all|/application/resource/www/(\\w+)/2\\.0");

	public static HttpServer start(Path data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", exchange -> {
			try {
				answer(exchange, data);
			} finally {
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Path data) throws IOException {
		Matcher route = ROUTES.matcher(exchange.getRequestURI().getPath());
		byte[] body = !route.matches() ? null
				: route.group(1) != null ? read(data.resolve(route.group(1)).resolve("application.json"))
				: route.group(2) != null ? read(data.resolve(route.group(3)).resolve(route.group(2) + ".json"))
				: zip(data.resolve(route.group(4)));
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private static byte[] read(Path file) throws IOException {
		return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
	}

	/** The app's web content: the files under www/, with application.json as data/application.json. */
	private static byte[] zip(Path app) throws IOException {
		Path www = app.resolve("www");
		byte[] application = read(app.resolve("application.json"));
		if (application == null || !Files.isDirectory(www))
			return null;
		List<Path> files;
		try (Stream<Path> walk = Files.walk(www)) {
			files = walk.filter(Files::isRegularFile).collect(Collectors.toList());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Path file : files) {
				zip.putNextEntry(new ZipEntry(www.relativize(file).toString().replace(File.separatorChar, '/')));
				zip.write(Files.readAllBytes(file));
			}
			zip.putNextEntry(new ZipEntry("data/application.json"));
			zip.write(application);
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		start(Path.of(args[0]));
		System.out.println("Content server stand-in on http://127.0.0.1:" + PORT + ", serving " + args[0]);
	}
}
