// A stand-in for the IdolService that the app calls, for runs and tests on this machine (not the real service).
// Operators come from operators.csv beside it; their counts live in memory from the start.
// Run from the project's root: java stubs/IdolService.java [port]   (port 8081 by default)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdolService {

	static class Operator {
		String[] fields; // id, mobile, username, rank, craneno, area
		int total;
		long firstCount, latestCount;

		// Whole minutes from the first count to the latest, divided by the total; 0 when the total is 0
		long avgTime() {
			return total <= 0 ? 0 : (latestCount - firstCount) / 60000 / total;
		}
	}

	final List<Operator> operators = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
	}

	public static HttpServer start(int port) throws IOException {
		IdolService service = new IdolService();
		List<String> lines = Files.readAllLines(Paths.get("stubs/operators.csv"));
		for (String line : lines.subList(1, lines.size())) {
			Operator operator = new Operator();
			operator.fields = line.split(",");
			service.operators.add(operator);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/IdolService.svc/", service::handle);
		server.start();
		return server;
	}

	Operator find(int field, String value) {
		for (Operator operator : operators) {
			if (operator.fields[field].equals(value)) {
				return operator;
			}
		}
		return null;
	}

	static String param(String text, String pattern) {
		Matcher matcher = Pattern.compile(pattern).matcher(text == null ? "" : text);
		return matcher.find() ? URLDecoder.decode(matcher.group(1), StandardCharsets.UTF_8) : "";
	}

	void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		Operator operator = find(1, param(query, "MobileNo=([^&]*)"));
		String answer;
		if (path.endsWith("/CraneLogin")) {
			answer = operator == null ? "{\"status\":false}" : "{\"status\":true,\"id\":" + operator.fields[0]
					+ ",\"username\":\"" + operator.fields[2] + "\",\"rank\":\"" + operator.fields[3]
					+ "\",\"craneno\":\"" + operator.fields[4] + "\",\"area\":\"" + operator.fields[5]
					+ "\",\"TotalIdols\":\"" + operator.total + "\",\"AvgTime\":\"" + operator.avgTime() + "\"}";
		} else if (path.endsWith("/CraneLogout")) {
			answer = "{\"status\":" + (operator != null) + "}";
		} else if (path.endsWith("/GetIdolsCount")) {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			operator = find(0, param(body, "\"UserID\"\\s*:\\s*\"?(\\d+)"));
			if (operator == null) {
				answer = "{\"TotalIdols\":\"null\",\"AvgTime\":\"null\"}";
			} else {
				operator.total += Integer.parseInt(param(body, "\"Flag\"\\s*:\\s*\"\\+?(-?\\d+)"));
				operator.latestCount = System.currentTimeMillis();
				if (operator.firstCount == 0) {
					operator.firstCount = operator.latestCount;
				}
				answer = "{\"TotalIdols\":\"" + operator.total + "\",\"AvgTime\":\"" + operator.avgTime() + "\"}";
			}
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
