/*
 * Each public method names a remote operation and passes its parameters to call. call builds the
 * SOAP envelope as text, posts it with HttpURLConnection and pulls the method's Result element out
 * of the reply with a regex, and the public methods then decode that text from JSON. A fault whose
 * code ends in Credentials becomes TokenException; any other fault becomes SoapException.
 * Global._Credentials and the server URL preference must be set before any call.
 */
package com.obrovio.core.managers;

import com.google.gson.reflect.TypeToken;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.SystemVariables;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.messages.MessageCategory;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SOAP 1.1 client of the web service at the server URL setting. Each call sends the credentials
 * first, then its parameters; the result is JSON text.
 */
public class ServiceManager {

	public static ArrayList<Message> getReceivedUserMessagesFromDate(String date, int skip, int take, boolean fromDate) throws SoapException, IOException, TokenException {
		// Parameters go in pairs, a name and then its value; ints and booleans are written through
		// String.valueOf, so fromDate true becomes <fromDate>true</fromDate>.
		return toMessages(call("GetReceivedUserMessagesFromDate", "date", date, "skip", skip, "take", take, "fromDate", fromDate));
	}

	public static ArrayList<Message> getSentUserMessagesFromDate(String date, int skip, int take, boolean fromDate) throws SoapException, IOException, TokenException {
		return toMessages(call("GetSentUserMessagesFromDate", "date", date, "skip", skip, "take", take, "fromDate", fromDate));
	}

	public static ArrayList<Message> getLastUserMessages(String date) throws SoapException, IOException, TokenException {
		return toMessages(call("GetLastUserMessages", "date", date));
	}

	public static Message getMessageById(String id) throws SoapException, IOException, TokenException {
		return (Message) JsonHelper.fromJson(call("GetMessageById", "id", id), Message.class);
	}

	/**
	 * Sets the id the web service gives the message.
	 */
	public static void sendMessage(Message message) throws SoapException, IOException, TokenException {
		// The result text must be a decimal number, or Long.parseLong throws
		// NumberFormatException.
		message.setId(Long.parseLong(call("SendMessage", "message", JsonHelper.toJson(message))));
	}

	public static void deleteMessage(String id, boolean fromInbox) throws SoapException, IOException, TokenException {
		call("DeleteMessage", "id", id, "fromInbox", fromInbox);
	}

	@SuppressWarnings("unchecked")
	public static ArrayList<MessageCategory> getClientMessageCategories(String languageId) throws SoapException, IOException, TokenException {
		// The TypeToken's Type carries the element type, so the JSON array is read as
		// MessageCategory entries.
		return (ArrayList<MessageCategory>) JsonHelper.fromJson(call("GetClientMessageCategories", "languageId", languageId), new TypeToken<ArrayList<MessageCategory>>() {}.getType());
	}

	public static void sendEntity(EntityVersion entity) throws SoapException, IOException, TokenException {
		// The entity's DataSerialized must be set beforehand, as SynchroManager.syncSend does; its
		// rows travel as one JSON text inside <rows>.
		call("SendEntity", "name", entity.getName(), "rows", JsonHelper.toJson(entity.getXmlDataSerialized().getEntity().getRows()));
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Message> toMessages(String json) {
		return (ArrayList<Message>) JsonHelper.fromJson(json, new TypeToken<ArrayList<Message>>() {}.getType());
	}

	/**
	 * Posts the method with its parameters (name, value, name, value...) and answers its result.
	 */
	private static String call(String method, Object... parameters) throws SoapException, IOException, TokenException {
		// The credentials are always the first child element; a null value is sent as an empty
		// element.
		StringBuilder body = new StringBuilder("<credentials>").append(escape(Global._Credentials)).append("</credentials>");

		// For example, the pair ("id", 5) appends <id>5</id>; an odd count of parameters throws
		// ArrayIndexOutOfBoundsException on the missing value.
		for (int i = 0; i < parameters.length; i += 2)
			body.append('<').append(parameters[i]).append('>').append(escape(String.valueOf(parameters[i + 1]))).append("</").append(parameters[i]).append('>');

		// The operation name is both the body element and the SOAPAction header.
		byte[] envelope = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
				+ method + ">" + body + "</" + method + "></soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);

		// A null server URL makes the URL constructor throw MalformedURLException, which is an
		// IOException.
		HttpURLConnection connection = (HttpURLConnection) new URL(SystemVariables.getServerUrl()).openConnection();
		// setDoOutput turns the request into a POST.
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		connection.setRequestProperty("SOAPAction", method);

		try (OutputStream out = connection.getOutputStream()) {
			out.write(envelope);
		}

		String response;

		// For status 400 and above the reply is read from the error stream, where getInputStream
		// would throw; this is how fault bodies are read. The \A delimiter reads the whole stream
		// as one token, and an empty body throws NoSuchElementException.
		try (Scanner scanner = new Scanner(connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream(), "UTF-8")) {
			response = scanner.useDelimiter("\\A").next();
		} finally {
			// Disconnects even when reading the reply fails.
			connection.disconnect();
		}

		String fault = element(response, "faultstring");

		if (fault != null) {
			// Any faultcode text that ends in Credentials counts as refused credentials, with or
			// without a namespace prefix.
			if (element(response, "faultcode").endsWith("Credentials"))
				throw new TokenException(fault);

			throw new SoapException(fault);
		}

		// Null when the reply has no element named after the method plus Result.
		return element(response, method + "Result");
	}

	private static String escape(String text) {
		// & is replaced first, so the entities the later replacements add are not escaped a second
		// time.
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String element(String xml, String name) {
		// Matches the first element of that name, with any namespace prefix and attributes. The
		// lazy (.*?) stops at the first closing tag, and DOTALL lets the text span several lines.
		Matcher matcher = Pattern.compile("<(\\w+:)?" + name + "[^>]*>(.*?)</(\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);

		// &amp; is decoded last, so &amp;lt; becomes &lt; and not <.
		return matcher.find() ? matcher.group(2).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&") : null;
	}
}
