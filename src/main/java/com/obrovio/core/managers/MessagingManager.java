/*
 * Keeps the local message store in step with the web service: the download methods ask the service
 * for received or sent messages by date, offset and page size and pass the results to the global
 * database manager, while send and delete call the service before touching local rows. Inbox
 * downloads and single-message downloads then rewrite the X_MENSAJES_OBROVIO entity with one Added
 * row per message id, insert it and start synchronisation. The class holds only constants; all
 * state lives in the database manager and the entity list returned by EntityManager.
 */
package com.obrovio.core.managers;

import android.os.Bundle;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.messages.MessageCategory;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.sqliteprovider.connectors.MessagingConnector;
import com.obrovio.utils.DateTime;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Static helpers that pull messages from the web service into the local database, send and delete
 * them, and queue message ids in the X_MENSAJES_OBROVIO entity for synchronisation.
 */
public class MessagingManager {
	// Messaging
	public final static int STORE_MESSAGES_ERROR = 1;
	
	public static final String ACTION_BOX_UPDATE = "com.obrovio.core.BOX_UPDATE";
	public static final String SYNCHRO_TAG = "SYNCHRO";
	public static final String TEXT_TAG = "TEXT";
	
	static final int NUMBER_PAGE_MESSAGES = 50; // Número de mensajes por página
	
	/**
	 * Fallback timestamp used when a box has no stored messages, and the start date for fetching
	 * older pages, so those requests reach back over the whole history.
	 */
	static final String DEFAULT_DATE = "01/01/1970 00:00:00";
	
	/* MESSAGES */
	
	public static int downloadAndInsertNewerInboxMessages() throws Exception {
		DatabaseManager databaseManager = Global.getDatabaseManager();
		
		// An empty string means the inbox holds no messages yet; that case fetches a single first
		// page, while a stored timestamp leads to the paging loop below.
		String lastElementDate = databaseManager.getLastMessageTimestampByBoxType(MessagingConnector.BoxType.INBOX);
		boolean hasRows = true;
		
		if (lastElementDate.equals("")) {
			lastElementDate = DEFAULT_DATE;
			hasRows = false;
		}
		
		// Conversión de la fecha al formato .NET
		lastElementDate = DateTime.getNETDateTime(lastElementDate);
		
		ArrayList<Message> messages = new ArrayList<Message>();
		
		if (hasRows) {
			ArrayList<Message> messagesPage = new ArrayList<Message>();
			int pageNumber = 0;
			
			// Pages are requested until one comes back null or shorter than 50: with 120 newer
			// messages the offsets are 0, 50 and 100 and the loop stops after the 20-item page;
			// with exactly 100, a fourth call is needed to see an empty page.
			do {
				messagesPage = ServiceManager.getReceivedUserMessagesFromDate(lastElementDate, pageNumber * NUMBER_PAGE_MESSAGES, NUMBER_PAGE_MESSAGES, true);
				
				if (messagesPage != null && messagesPage.size() > 0) {
					messages.addAll(messagesPage);
				}
				
				pageNumber++;
			} while (messagesPage != null && messagesPage.size() == NUMBER_PAGE_MESSAGES);
		} else {
			// With an empty inbox only the first 50 messages are taken; anything beyond them is
			// left to downloadAndInsertOlderInboxMessages, which pages by the stored count.
			messages = ServiceManager.getReceivedUserMessagesFromDate(lastElementDate, 0, NUMBER_PAGE_MESSAGES, hasRows);
		}
		
		int elementsDownloaded = 0;
		
		if (messages != null && messages.size() > 0) {
			databaseManager.insertInboxMessages(messages);
			
			ArrayList<EntityVersion> entities = EntityManager.getEntities();
			EntityVersion entity = null;
			
			// Linear search of the cached entity list; when no entity has this name the messages
			// are still stored and counted, but no ids are queued.
			for (EntityVersion item : entities) {
				if (item.getName().equals("X_MENSAJES_OBROVIO")) {
					entity = item;
					break;
				}
			}
			
			if (entity != null) {
				// Replaces any rows and row states the entity already held, so it carries only
				// this batch; each row and its Added state are appended together, keeping index i
				// of both lists on the same message.
				entity.setXmlDataSerialized(new DataSerialized(new Entity("X_MENSAJES_OBROVIO")));
				entity.getXmlDataSerialized().getEntity().setRows(new ArrayList<EntityRow>());
				entity.setXmlRowState(new ArrayList<String>());
				
				for (Message message : messages) {
					EntityRow entityRow = new EntityRow("X_MENSAJES_OBROVIO");
					entityRow.addColumn("ID_MENSAJE", String.valueOf(message.getId()));

					entity.getXmlDataSerialized().getEntity().getRows().add(entityRow);
					entity.getXmlRowState().add("Added");
				}
				
				databaseManager.insertEntity(entity, EntitiesConnector.ActionOperation.INSERT, true);

				// Synchronisation is started only when the X_MENSAJES_OBROVIO entity exists.
				SynchroManager.start(Global._Context, false);
			}
			
			// The result is the number of messages the service returned, 0 when the response is
			// null or empty.
			elementsDownloaded = messages.size();
		}
		
		return elementsDownloaded;
	}
	
	/**
	 * The offset passed to the service is the stored count rounded down to whole pages of 50, so
	 * 120 stored messages skip 100.
	 */
	public static int downloadAndInsertOlderInboxMessages() throws Exception {
		DatabaseManager databaseManager = Global.getDatabaseManager();
		int pageNumber = databaseManager.getMessagesCountByBoxType(MessagingConnector.BoxType.INBOX) / NUMBER_PAGE_MESSAGES;
		// Fetches one page per call; a return of 0 means the service gave nothing for that offset.
		ArrayList<Message> messages = ServiceManager.getReceivedUserMessagesFromDate(DateTime.getNETDateTime(DEFAULT_DATE), pageNumber * NUMBER_PAGE_MESSAGES, NUMBER_PAGE_MESSAGES, false);
		
		int elementsDownloaded = 0;
		
		if (messages != null && messages.size() > 0) {
			databaseManager.insertInboxMessages(messages);			
			
			elementsDownloaded = messages.size();
		}
		
		return elementsDownloaded;
	}
	
	public static int downloadAndInsertNewerSentboxMessages() throws Exception {
		DatabaseManager databaseManager = Global.getDatabaseManager();
		String lastElementDate = databaseManager.getLastMessageTimestampByBoxType(MessagingConnector.BoxType.SENTBOX);
		
		boolean hasRows = true;
		
		// Same scheme as the inbox version: an empty timestamp gives one first page, otherwise
		// pages are read until a short one, but no entity rows are queued and synchronisation is
		// not started.
		if (lastElementDate.equals("")) {
			lastElementDate = DEFAULT_DATE;
			hasRows = false;
		}
		
		// Conversión de la fecha al formato .NET
		lastElementDate = DateTime.getNETDateTime(lastElementDate);
		
		ArrayList<Message> messages = new ArrayList<Message>();
		
		if (hasRows) {
			ArrayList<Message> messagesPage = new ArrayList<Message>();
			int pageNumber = 0;
			
			do {
				messagesPage = ServiceManager.getSentUserMessagesFromDate(lastElementDate, pageNumber * NUMBER_PAGE_MESSAGES, NUMBER_PAGE_MESSAGES, true);
				
				if (messagesPage != null && messagesPage.size() > 0) {
					messages.addAll(messagesPage);
				}
				
				pageNumber++;
			} while (messagesPage != null && messagesPage.size() == NUMBER_PAGE_MESSAGES);
		} else {
			messages = ServiceManager.getSentUserMessagesFromDate(lastElementDate, 0, NUMBER_PAGE_MESSAGES, hasRows);
		}
		
		int elementsDownloaded = 0;
		
		if (messages != null && messages.size() > 0) {
			databaseManager.insertSentboxMessages(messages);
			
			elementsDownloaded = messages.size();
		}
		
		return elementsDownloaded;
	}
	
	public static int downloadAndInsertOlderSentboxMessages() throws Exception {
		DatabaseManager databaseManager = Global.getDatabaseManager();
		// Same offset rounding as for the inbox: 75 sent messages give page 1 and offset 50.
		int pageNumber = databaseManager.getMessagesCountByBoxType(MessagingConnector.BoxType.SENTBOX) / NUMBER_PAGE_MESSAGES;
		ArrayList<Message> messages = ServiceManager.getSentUserMessagesFromDate(DateTime.getNETDateTime(DEFAULT_DATE), pageNumber * NUMBER_PAGE_MESSAGES, NUMBER_PAGE_MESSAGES, false);
		
		int elementsDownloaded = 0;
		
		if (messages != null && messages.size() > 0) {
			databaseManager.insertSentboxMessages(messages);			
			
			elementsDownloaded = messages.size();
		}
		
		return elementsDownloaded;
	}
	
	public static void downloadAndInsertLastMessages() throws Exception {
		DatabaseManager databaseManager = Global.getDatabaseManager();
		
		// Descarga de mensajes
		String lastElementDate = databaseManager.getLastMessageTimestamp();
		
		// Unlike the paged methods, this date goes to the service without .NET conversion, and a
		// single call with no paging covers both boxes.
		if (lastElementDate.equals(""))
			lastElementDate = DEFAULT_DATE;
		
		ArrayList<Message> messages =  ServiceManager.getLastUserMessages(lastElementDate);
		
		// Inserción de mensajes
		ArrayList<Message> inboxMessages = new ArrayList<Message>();
		ArrayList<Message> sentboxMessages = new ArrayList<Message>();
		
		// The two lists are filled in place; a null or empty response leaves both empty, so
		// neither insert runs.
		splitMessagesByBoxType(messages, inboxMessages, sentboxMessages);
		
		if (inboxMessages.size() > 0)
			databaseManager.insertInboxMessages(inboxMessages);
		
		if (sentboxMessages.size() > 0)
			databaseManager.insertSentboxMessages(sentboxMessages);
	}
	
	public static Message downloadAndInsertMessage(String id) throws SoapException, IOException, TokenException {
		Message message = ServiceManager.getMessageById(id);
		// The message is marked downloaded and given an empty body in place of null before it is
		// stored.
		message.setDownloaded(true);
		
		if (message.getBody() == null)
			message.setBody("");
		
		DatabaseManager databaseManager = Global.getDatabaseManager();
		
		// A failed local update is swallowed, so the fetched message is still queued for
		// synchronisation and returned.
		try {
			databaseManager.updateMessage(id, message);
		} catch (Exception e) { }
		
		ArrayList<EntityVersion> entities = EntityManager.getEntities();
		EntityVersion entity = null;
		
		for (EntityVersion item : entities) {
			if (item.getName().equals("X_MENSAJES_OBROVIO")) {
				entity = item;
				break;
			}
		}
		
		if (entity != null) {
			entity.setXmlDataSerialized(new DataSerialized(new Entity("X_MENSAJES_OBROVIO")));
			entity.getXmlDataSerialized().getEntity().setRows(new ArrayList<EntityRow>());
			entity.setXmlRowState(new ArrayList<String>());
			
			// Queues only this one id, replacing whatever rows the entity held before.
			EntityRow entityRow = new EntityRow("X_MENSAJES_OBROVIO");
			entityRow.addColumn("ID_MENSAJE", String.valueOf(message.getId()));

			entity.getXmlDataSerialized().getEntity().getRows().add(entityRow);
			entity.getXmlRowState().add("Added");
			
			databaseManager.insertEntity(entity, EntitiesConnector.ActionOperation.INSERT, true);

			SynchroManager.start(Global._Context, false);
		}
		
		return message;
	}
	
	public static void sendMessage(Message message, MessagingConnector.BoxType boxType) throws Exception {
		DatabaseManager databaseManager = Global.getDatabaseManager();
		
		// Both the no-network and the failed-send paths end by throwing; only when boxType is
		// INBOX is the message first kept in the outbox, and the thrown text then says so.
		if (NetworkManager.isNetworkAvailable(Global._Context)) {
			try {
				ServiceManager.sendMessage(message);
				
				try {
					// Re-fetches the sent message so the service's copy is stored; if that fails,
					// only a warning is logged and the local object is stored instead.
					message = ServiceManager.getMessageById(String.valueOf(message.getId()));
				} catch (Exception e) {
					// Problemas al descargarse el mensaje
					AMPLogManager.warn("Mensajería - Envío de mensaje (descarga): " + e.getMessage());
				}
			} catch (Exception e) {
				// Problemas al enviar el mensaje
				AMPLogManager.warn("Mensajería - Envío de mensaje: " +  e.getMessage());
				
				if (boxType == MessagingConnector.BoxType.INBOX) {
					databaseManager.insertOutboxMessage(message);
					
					throw new Exception(LanguageManager.getText("CannotSendMessage") + ". " + LanguageManager.getText("OutboxMessageStore"));
				} else
					throw new Exception(LanguageManager.getText("CannotSendMessage"));
			}
			
			message.setDownloaded(true);
			
			databaseManager.insertSentboxMessage(message);
		} else {
			// No existe conexión a Internet
			if (boxType == MessagingConnector.BoxType.INBOX) {
				databaseManager.insertOutboxMessage(message);
				
				throw new Exception(LanguageManager.getText("NoInternetConnection") + ". " + LanguageManager.getText("OutboxMessageStore"));
			} else
				throw new Exception(LanguageManager.getText("NoInternetConnection") + ". " + LanguageManager.getText("CannotSendMessage"));
		}
	}
	
	public static void deleteReceiverMessage(Message message) throws Exception {
		deleteMessage(message, true); // Eliminación del buzón de entrada
	}
	
	public static void deleteSenderMessage(Message message) throws Exception {
		deleteMessage(message, false); // Eliminación del buzón de salida
	}
	
	/* MESSAGE CATEGORIES */
	
	public static void downloadAndInsertMessageCategories() throws Exception {
		// Categories are requested in the current language id and handed to the database as
		// returned, with no null or empty check here.
		ArrayList<MessageCategory> messageCategories = ServiceManager.getClientMessageCategories(LanguageManager.getId());
		
		Global.getDatabaseManager().insertMessageCategories(messageCategories);
	}
	
	/* COUNTS */
	
	public static int getMessagesCount(MessagingConnector.BoxType box) {
		// Reads the local count only; no service call is made.
		return Global.getDatabaseManager(Global._Context).getMessagesCountByBoxType(box);
	}
	
	/* AUXILIAR */
	
	public static Bundle getTextBundled(String text) {
		Bundle data = new Bundle();
		data.putString(MessagingManager.TEXT_TAG, text);
		
		return data;
	}
	
	public static String getErrorMessage(int messagingId) {
		String errorMessage = null;
		
		// Only STORE_MESSAGES_ERROR has its own text; every other id, including 0, maps to the
		// default text.
		switch(messagingId) {
			case STORE_MESSAGES_ERROR:
				errorMessage = LanguageManager.getText("StoreMessagesError");
				break;
			default:
				errorMessage = LanguageManager.getText("DefaultMessagesError");
				break;
		}
		
		return errorMessage;
	}
	
	/* INTERNAL */
	
	private static void deleteMessage(Message message, boolean fromInbox) throws Exception {
		String id = String.valueOf(message.getId());
		
		// The service call comes first; if it throws, the local row is kept and the exception
		// reaches the caller.
		ServiceManager.deleteMessage(id, fromInbox);
		Global.getDatabaseManager().deleteMessageById(id);
	}
	
	private static void splitMessagesByBoxType(ArrayList<Message> messages,  ArrayList<Message> inboxMessages, ArrayList<Message> sentboxMessages) {
		if (messages != null && messages.size() > 0) {
			if (inboxMessages == null)
				inboxMessages = new ArrayList<Message>();
			
			if (sentboxMessages == null)
				sentboxMessages = new ArrayList<Message>();
			
			// A message goes to the received list only when its destination equals the current
			// user's compound user; any other destination puts it in the sent list.
			String compoundUser = Global.getCurrentUser().getCompoundUser();
			
			for (Message message : messages) {
				if (message.getDestination().equals(compoundUser))
					inboxMessages.add(message);
				else
					sentboxMessages.add(message);
			}
		}
	}
}
