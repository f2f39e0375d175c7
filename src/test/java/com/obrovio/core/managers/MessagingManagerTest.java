/*
 * Exercises the messaging manager against WebServiceStandIn and the local database: downloading
 * newer, older and last messages into the inbox and sent box, fetching one message's body,
 * sending, deleting and categories. Messages are first posted on the server with post. The
 * manager's download calls are then checked by the count each returns, by box counts, and by the
 * X_MENSAJES_OBROVIO rows that reach the server asynchronously, which is why those checks go
 * through await.
 */
package com.obrovio.core.managers;

import static com.obrovio.sqliteprovider.connectors.MessagingConnector.BoxType.INBOX;
import static com.obrovio.sqliteprovider.connectors.MessagingConnector.BoxType.OUTBOX;
import static com.obrovio.sqliteprovider.connectors.MessagingConnector.BoxType.SENTBOX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.obrovio.SignedInTest;
import com.obrovio.core.globals.Global;
import com.obrovio.data.services.messages.Message;
import com.obrovio.utils.serializer.JsonHelper;
import com.obrovio.webservice.objects.SoapException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.junit.Test;

public class MessagingManagerTest extends SignedInTest {

	@Test
	public void newerInboxMessagesAreStoredQueuedAndSynchronised() throws Exception {
		post(OTHER, USER, "01/02/2026 09:00:00");
		// As text this sorts after the previous one, because day-first strings compare by day
		// before month, so a string maximum would pick it over the newest.
		post(OTHER, USER, "31/01/2026 10:00:00");
		post(OTHER, USER, "15/12/2025 08:00:00");

		assertEquals(3, MessagingManager.downloadAndInsertNewerInboxMessages());
		assertEquals(3, MessagingManager.getMessagesCount(INBOX));
		await(() -> standIn.getRows("X_MENSAJES_OBROVIO").size() == 3);
		// Row values come back as raw JSON, hence the quotes; the third row is for the message
		// with id 3.
		assertEquals("\"3\"", standIn.getRows("X_MENSAJES_OBROVIO").get(2).get("ID_MENSAJE"));

		// The newest stored is the newest in time, across months and years
		assertEquals("01/02/2026 09:00:00", db.getLastMessageTimestampByBoxType(INBOX));
		post(OTHER, USER, "01/01/2027 00:00:00");
		// Both are newer than the last stored message, so two are new; the next-year one is the
		// newest even though its text starts with the lowest day.
		post(OTHER, USER, "02/02/2026 08:00:00");
		assertEquals(2, MessagingManager.downloadAndInsertNewerInboxMessages());
		assertEquals("01/01/2027 00:00:00", db.getLastMessageTimestampByBoxType(INBOX));
		// 3 + 2 rows, one per message from the two newer downloads.
		await(() -> standIn.getRows("X_MENSAJES_OBROVIO").size() == 5);
	}

	@Test
	public void pagesOverlapButEachMessageIsStoredOnce() throws Exception {
		DateTimeFormatter format = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");

		for (int i = 0; i < 130; i++) {
			// 10 of them arrive after the first download
			if (i == 120)
				assertEquals(50, MessagingManager.downloadAndInsertNewerInboxMessages());

			// Each pair is one minute apart and goes both ways, so each box ends with 130
			// messages, 120 of them already on the server at the first download.
			post(OTHER, USER, LocalDateTime.of(2026, 1, 1, 0, 0).plusMinutes(i).format(format));
			post(USER, OTHER, LocalDateTime.of(2026, 1, 1, 0, 0).plusMinutes(i).format(format));
		}

		// Only the 10 posted after the first download are newer.
		assertEquals(10, MessagingManager.downloadAndInsertNewerInboxMessages());
		// The page holds 50, but the count goes from 60 to 100, so 10 of them were already stored
		// and are kept once.
		assertEquals(50, MessagingManager.downloadAndInsertOlderInboxMessages());
		assertEquals(100, MessagingManager.getMessagesCount(INBOX));
		// The last 30 are all new: 100 + 30 = 130.
		assertEquals(30, MessagingManager.downloadAndInsertOlderInboxMessages());
		assertEquals(130, MessagingManager.getMessagesCount(INBOX));
		// 60 matches the 50 + 10 messages of the two newer downloads.
		await(() -> standIn.getRows("X_MENSAJES_OBROVIO").size() == 60);

		// These are the sent copies of the same 130 pairs; one newer and one older page give 100.
		assertEquals(50, MessagingManager.downloadAndInsertNewerSentboxMessages());
		MessagingManager.downloadAndInsertOlderSentboxMessages();
		assertEquals(100, MessagingManager.getMessagesCount(SENTBOX));
	}

	@Test
	public void sentAndLastMessagesGoToTheirBoxes() throws Exception {
		post(USER, OTHER, "01/03/2026 10:00:00");
		post(USER, OTHER, "02/03/2026 10:00:00");

		assertEquals(2, MessagingManager.downloadAndInsertNewerSentboxMessages());
		// The same two come back on the older page and are not stored twice.
		assertEquals(2, MessagingManager.downloadAndInsertOlderSentboxMessages());
		assertEquals(2, MessagingManager.getMessagesCount(SENTBOX));
		// Sent-box downloads put no rows in the local X_MENSAJES_OBROVIO table.
		assertEquals(0, db.getRowsCount("X_MENSAJES_OBROVIO"));

		post(OTHER, USER, "03/03/2026 10:00:00");
		post(USER, OTHER, "04/03/2026 10:00:00");
		// Picks up the later received message and the later sent one, each into its own box.
		MessagingManager.downloadAndInsertLastMessages();
		assertEquals(1, MessagingManager.getMessagesCount(INBOX));
		assertEquals(3, MessagingManager.getMessagesCount(SENTBOX));
	}

	@Test
	public void oneMessageIsDownloadedWithItsBody() throws Exception {
		Message posted = post(OTHER, USER, "01/03/2026 10:00:00");
		MessagingManager.downloadAndInsertNewerInboxMessages();
		// List pages from WebServiceStandIn leave out the body, so the stored message is marked as
		// not downloaded.
		assertTrue(firstRow("SELECT data FROM messages").contains("\"downloaded\":false"));

		// Fetching by id returns the body and rewrites the stored JSON with downloaded set to
		// true.
		assertEquals("Texto", MessagingManager.downloadAndInsertMessage(String.valueOf(posted.getId())).getBody());
		assertTrue(firstRow("SELECT data FROM messages").contains("\"body\":\"Texto\",\"date\":\"01/03/2026 10:00:00\",\"downloaded\":true"));
		await(() -> standIn.getRows("X_MENSAJES_OBROVIO").size() == 2);

		// An id that no box of the user holds gets a fault, which surfaces as SoapException.
		assertThrows(SoapException.class, () -> MessagingManager.downloadAndInsertMessage("99"));
	}

	@Test
	public void sentMessageIsDeliveredAndStoredWithItsNewId() throws Exception {
		// No date is set, so WebServiceStandIn stamps the current time.
		Message message = message(OTHER);
		MessagingManager.sendMessage(message, INBOX);

		assertTrue(message.getId() > 0);
		assertEquals(String.valueOf(message.getId()), firstRow("SELECT id FROM messages WHERE box = 'SENTBOX'"));
		Global._Credentials = OTHER + ":secret";
		// Delivery is checked from the receiver's side, with OTHER's credentials, over all
		// messages since an early date.
		assertEquals(1, ServiceManager.getReceivedUserMessagesFromDate("2000-01-01T00:00:00", 0, 50, true).size());
	}

	@Test
	public void unsentMessagesFromTheInboxAreKeptInTheOutbox() throws Exception {
		setOnline(false);
		// The box passed in decides the wording: INBOX keeps the message in the outbox, SENTBOX
		// does not.
		assertEquals("No Internet connection. It is kept in the outbox", assertThrows(Exception.class, () -> MessagingManager.sendMessage(message(OTHER), INBOX)).getMessage());
		assertEquals("No Internet connection. The message cannot be sent", assertThrows(Exception.class, () -> MessagingManager.sendMessage(message(OTHER), SENTBOX)).getMessage());

		setOnline(true);
		// WebServiceStandIn rejects these credentials with a fault, so the send fails even while
		// online.
		Global._Credentials = USER + ":wrong";
		assertEquals("The message cannot be sent. It is kept in the outbox", assertThrows(Exception.class, () -> MessagingManager.sendMessage(message(OTHER), INBOX)).getMessage());
		assertEquals("The message cannot be sent", assertThrows(Exception.class, () -> MessagingManager.sendMessage(message(OTHER), SENTBOX)).getMessage());

		// Only the two INBOX attempts were kept.
		assertEquals(2, MessagingManager.getMessagesCount(OUTBOX));
		assertEquals(0, MessagingManager.getMessagesCount(SENTBOX));
	}

	@Test
	public void deletedMessagesLeaveTheirBoxHereAndOnTheServer() throws Exception {
		Message received = post(OTHER, USER, "01/03/2026 10:00:00");
		Message sent = post(USER, OTHER, "02/03/2026 10:00:00");
		// Both messages are stored before either is deleted.
		MessagingManager.downloadAndInsertLastMessages();

		MessagingManager.deleteReceiverMessage(received);
		MessagingManager.deleteSenderMessage(sent);

		assertEquals(0, MessagingManager.getMessagesCount(INBOX) + MessagingManager.getMessagesCount(SENTBOX));
		// Each message left the only box the signed-in user had for it, so the server no longer
		// finds it for that user.
		assertThrows(SoapException.class, () -> ServiceManager.getMessageById(String.valueOf(received.getId())));
		assertThrows(SoapException.class, () -> ServiceManager.getMessageById(String.valueOf(sent.getId())));
	}

	@Test
	public void categoriesOfTheLanguageAndTexts() throws Exception {
		// Registered under the default locale's language; the stored row below shows the download
		// found it there.
		standIn.addCategory(Locale.getDefault().getLanguage(), 7, "Avisos");

		MessagingManager.downloadAndInsertMessageCategories();
		assertEquals("7|Avisos", firstRow("SELECT id, name FROM message_categories"));

		assertEquals("The messages cannot be stored", MessagingManager.getErrorMessage(MessagingManager.STORE_MESSAGES_ERROR));
		// 0 is not a known code and falls back to the generic text.
		assertEquals("Messaging error", MessagingManager.getErrorMessage(0));
		// The bundle carries the given text under TEXT_TAG.
		assertEquals("Aviso", MessagingManager.getTextBundled("Aviso").getString(MessagingManager.TEXT_TAG));
	}

	private static Message message(String destination) {
		return (Message) JsonHelper.fromJson("{\"destination\":\"" + destination + "\",\"subject\":\"Hola\",\"body\":\"Texto\"}", Message.class);
	}
}
