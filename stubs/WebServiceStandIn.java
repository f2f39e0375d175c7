/*
 * Runs a loopback HTTP server whose single handler takes each request body, picks the operation
 * from the SOAPAction header, pulls parameters out of the XML by tag name with regular
 * expressions, and answers with a SOAP envelope. Before dispatching, every call checks the
 * credentials parameter, split at its last colon into user and password, against the user:password
 * pairs given to the constructor; a mismatch, like an unknown operation, becomes a 500 fault.
 * Messages, categories and received entity rows live in in-memory collections that handle,
 * addCategory and getRows share under the instance lock, with lastId numbering sent messages from
 * 1.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the app's SOAP web service (not part of this project): JDK only, state in memory.
 * By hand: java stubs/WebServiceStandIn.java PORT [compoundUser:password ...], then set the app's
 * serverUrl preference to http://127.0.0.1:PORT/. Messages are kept as their JSON fields (raw
 * values); $inbox and $sentbox mark the boxes that still hold them.
 */
public class WebServiceStandIn {
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
	private static final Pattern OBJECT = Pattern.compile("\\{(?:[^{}\"]|\"(?:[^\"\\\\]|\\\\.)*\")*\\}");
	private static final Pattern FIELD = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");

	private final HttpServer server;
	private final Map<String, String> passwords = new HashMap<>();
	private final List<Map<String, String>> messages = new ArrayList<>();
	private final Map<String, List<String>> categories = new HashMap<>();
	private final Map<String, List<Map<String, String>>> entities = new HashMap<>();
	private long lastId;

	public WebServiceStandIn(int port, String... users) throws IOException {
		for (String user : users)
			passwords.put(user.substring(0, user.lastIndexOf(':')), user.substring(user.lastIndexOf(':') + 1));

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		WebServiceStandIn standIn = new WebServiceStandIn(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Web-service stand-in on http://127.0.0.1:" + standIn.getPort() + "/");
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addCategory(String languageId, long id, String name) {
		categories.computeIfAbsent(languageId, k -> new ArrayList<>()).add("{\"id\":" + id + ",\"name\":" + quote(name) + "}");
	}

	/**
	 * The rows received for an entity: column to raw JSON value.
	 */
	public synchronized List<Map<String, String>> getRows(String entity) {
		return new ArrayList<>(entities.getOrDefault(entity, new ArrayList<>()));
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String method = exchange.getRequestHeaders().getFirst("SOAPAction").replace("\"", "");
		String body;
		int status = 200;

		try {
			body = "<" + method + "Response><" + method + "Result>" + escape(answer(method, request)) + "</" + method + "Result></" + method + "Response>";
		} catch (Fault fault) {
			status = 500;
			body = "<soap:Fault><faultcode>soap:" + fault.code + "</faultcode><faultstring>" + escape(fault.getMessage()) + "</faultstring></soap:Fault>";
		}

		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);

		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String method, String request) throws Fault {
		String user = user(param(request, "credentials"));

		switch (method) {
			case "GetReceivedUserMessagesFromDate":
				return page(box(user, true), request);
			case "GetSentUserMessagesFromDate":
				return page(box(user, false), request);
			case "GetLastUserMessages": {
				LocalDateTime from = LocalDateTime.parse(param(request, "date"), DATE);
				return json(messages.stream().filter(m -> (in(m, user, true) || in(m, user, false)) && date(m).isAfter(from))
						.sorted(Comparator.comparing(WebServiceStandIn::date)), false);
			}
			case "GetMessageById":
				return toJson(find(user, param(request, "id")), true);
			case "SendMessage": {
				Map<String, String> message = fields(param(request, "message"));
				message.put("id", String.valueOf(++lastId));
				message.put("sender", quote(user));
				message.putIfAbsent("date", quote(LocalDateTime.now().format(DATE)));
				message.put("$inbox", "true");
				message.put("$sentbox", "true");
				messages.add(message);
				return String.valueOf(lastId);
			}
			case "DeleteMessage":
				find(user, param(request, "id")).remove(Boolean.parseBoolean(param(request, "fromInbox")) ? "$inbox" : "$sentbox");
				return "true";
			case "GetClientMessageCategories":
				return "[" + String.join(",", categories.getOrDefault(param(request, "languageId"), new ArrayList<>())) + "]";
			case "SendEntity": {
				List<Map<String, String>> rows = new ArrayList<>();
				Matcher matcher = OBJECT.matcher(param(request, "rows"));

				while (matcher.find())
					rows.add(fields(matcher.group()));

				entities.computeIfAbsent(param(request, "name"), k -> new ArrayList<>()).addAll(rows);
				return String.valueOf(rows.size());
			}
			default:
				throw new Fault("Client", "UnknownMethod " + method);
		}
	}

	/**
	 * fromDate true: the messages newer than date (.NET format), oldest first, from offset skip.
	 * fromDate false: all, newest first, from offset skip.
	 */
	private String page(List<Map<String, String>> box, String request) {
		int skip = Integer.parseInt(param(request, "skip"));
		int take = Integer.parseInt(param(request, "take"));

		if (Boolean.parseBoolean(param(request, "fromDate"))) {
			LocalDateTime from = LocalDateTime.parse(param(request, "date"));
			return json(box.stream().filter(m -> date(m).isAfter(from)).sorted(Comparator.comparing(WebServiceStandIn::date)).skip(skip).limit(take), false);
		}

		return json(box.stream().sorted(Comparator.comparing(WebServiceStandIn::date).reversed()).skip(skip).limit(take), false);
	}

	private List<Map<String, String>> box(String user, boolean inbox) {
		return messages.stream().filter(m -> in(m, user, inbox)).collect(Collectors.toList());
	}

	private static boolean in(Map<String, String> message, String user, boolean inbox) {
		return message.containsKey(inbox ? "$inbox" : "$sentbox") && user.equals(text(message.get(inbox ? "destination" : "sender")));
	}

	private Map<String, String> find(String user, String id) throws Fault {
		for (Map<String, String> message : messages) {
			if (message.get("id").equals(id) && (in(message, user, true) || in(message, user, false)))
				return message;
		}

		throw new Fault("Client", "MessageNotFound " + id);
	}

	private String user(String credentials) throws Fault {
		int colon = credentials == null ? -1 : credentials.lastIndexOf(':');

		if (colon < 0 || !credentials.substring(colon + 1).equals(passwords.get(credentials.substring(0, colon))))
			throw new Fault("Client.Credentials", "InvalidCredentials");

		return credentials.substring(0, colon);
	}

	private static String json(Stream<Map<String, String>> messages, boolean withBody) {
		return messages.map(m -> toJson(m, withBody)).collect(Collectors.joining(",", "[", "]"));
	}

	private static String toJson(Map<String, String> message, boolean withBody) {
		return message.entrySet().stream().filter(e -> !e.getKey().startsWith("$") && (withBody || !e.getKey().equals("body")))
				.map(e -> quote(e.getKey()) + ":" + e.getValue()).collect(Collectors.joining(",", "{", "}"));
	}

	private static Map<String, String> fields(String object) {
		Map<String, String> fields = new LinkedHashMap<>();
		Matcher matcher = FIELD.matcher(object);

		while (matcher.find())
			fields.put(matcher.group(1), matcher.group(2));

		return fields;
	}

	private static LocalDateTime date(Map<String, String> message) {
		return LocalDateTime.parse(text(message.get("date")), DATE);
	}

	private static String param(String request, String name) {
		Matcher matcher = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(request);

		return matcher.find() ? matcher.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : null;
	}

	private static String text(String raw) {
		return raw == null || !raw.startsWith("\"") ? null : raw.substring(1, raw.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static class Fault extends Exception {
		final String code;

		Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}
}
