/*
 * Stand-in for the public IP services that fetchIpv4 and fetchIpv6 call, which can't be had here:
 * an HTTP server on the loopback, at 127.0.0.1 and [::1] on one port, that answers GET /ip.php with
 * {"ip": ..., "hostname": ...} for the address the request came from.
 */
package ipservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class IpService {

	private final HttpServer ipv4;
	private final HttpServer ipv6;

	/** Starts listening on a free port of 127.0.0.1 and the same port of [::1]. */
	public IpService() throws IOException {
		ipv4 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ipv6 = HttpServer.create(new InetSocketAddress("::1", getPort()), 0);
		for (HttpServer server : new HttpServer[] { ipv4, ipv6 }) {
			server.createContext("/ip.php", IpService::answer);
			server.start();
		}
	}

	public int getPort() {
		return ipv4.getAddress().getPort();
	}

	public void stop() {
		ipv4.stop(0);
		ipv6.stop(0);
	}

	private static void answer(HttpExchange exchange) throws IOException {
		InetAddress from = exchange.getRemoteAddress().getAddress();
		String json = new JSONObject(Map.of("ip", from.getHostAddress(), "hostname", from.getHostName())).toString();
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
