/*
 * Wraps one SQLite database at version 1, built from fixed tables plus one table per entity of the
 * schema file. Entity rows come in through insert or insertEntity, go out through getRowsToSend,
 * and are settled with setRowsSent after a send. Messages are stored per box, one copy per id and
 * box. getLastMessageTimestamp gives the newest stored date. Entity and column names come from the
 * schema and are wrapped in double quotes to be used as identifiers.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obrovio.core.globals.SystemVariables;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.messages.Message;
import com.obrovio.data.services.messages.MessageCategory;
import com.obrovio.data.services.users.UserContract;
import com.obrovio.sqliteprovider.connectors.EntitiesConnector;
import com.obrovio.sqliteprovider.connectors.MessagingConnector.BoxType;
import com.obrovio.utils.serializer.JsonHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * The app's SQLite database: users, messages by box, message categories and one table per entity
 * of the schema, with the entity's columns and $HDN_XCoord, $HDN_YCoord, $ready_to_send, $delete.
 */
public class DatabaseManager extends SQLiteOpenHelper {
	/**
	 * dd/MM/yyyy HH:mm:ss reordered as yyyyMMddHH:mm:ss, so that it sorts in time.
	 */
	private static final String NEWEST_FIRST = " ORDER BY substr(date, 7, 4) || substr(date, 4, 2) || substr(date, 1, 2) || substr(date, 12) DESC LIMIT 1";

	public DatabaseManager(Context context) {
		// onCreate runs only when amplus.db does not exist yet, so the entity tables match the
		// schema file as it was at that moment.
		super(context, "amplus.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE users (login TEXT PRIMARY KEY, compound_user TEXT, credentials TEXT)");
		// Outbox messages have no id yet, and NULL ids never clash
		db.execSQL("CREATE TABLE messages (id TEXT, box TEXT, date TEXT, data TEXT, UNIQUE (id, box))");
		db.execSQL("CREATE TABLE message_categories (id INTEGER PRIMARY KEY, name TEXT)");

		// EntityManager reads the schema file through Global._Context, which must already be set.
		for (EntityVersion entity : EntityManager.getEntities()) {
			ArrayList<String> columns = new ArrayList<String>(entity.getColumns());
			// The four bookkeeping columns follow the entity's own. Every column is TEXT, so the
			// flags are stored as the strings 'true' and 'false'.
			Collections.addAll(columns, "$HDN_XCoord", "$HDN_YCoord", "$ready_to_send", "$delete");

			// For example, entity E with columns a and b gives CREATE TABLE "E" ("a" TEXT, "b"
			// TEXT, "$HDN_XCoord" TEXT, ...) with the four extra columns.
			db.execSQL("CREATE TABLE " + quote(entity.getName()) + " (\"" + String.join("\" TEXT, \"", columns) + "\" TEXT)");
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * True when the query returns at least one row.
	 */
	public boolean check(String sql) {
		try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
			return cursor.moveToFirst();
		}
	}

	/* USERS */

	public UserContract getUser(String login) {
		String compoundUser = getString("SELECT compound_user FROM users WHERE login = ?", login);

		// Null when no row matches the login or its compound_user is null.
		return compoundUser == null ? null : new UserContract(login, compoundUser);
	}

	public String getCredentials() {
		// Null when no login is stored or no user row matches it.
		return getString("SELECT credentials FROM users WHERE login = ?", SystemVariables.getLogin());
	}

	/* ENTITIES */

	public void insert(String entityName, HashMap<String, String>[] rows, boolean inTransaction) {
		// The column list and the ? placeholders are built per row, so rows may have different
		// keys. For example, {a=1, b=2} gives INSERT INTO "E" ("a", "b") VALUES (?, ?) with the
		// values bound in the same order, since keySet and values of one HashMap iterate alike.
		SQLiteDatabase db = getWritableDatabase();

		// Without a transaction each statement commits on its own, so a failure part-way leaves
		// the earlier rows stored.
		if (inTransaction)
			db.beginTransaction();

		try {
			for (HashMap<String, String> row : rows) {
				db.execSQL("INSERT INTO " + quote(entityName) + " (\"" + String.join("\", \"", row.keySet()) + "\") VALUES ("
						+ String.join(", ", Collections.nCopies(row.size(), "?")) + ")", row.values().toArray());
			}

			if (inTransaction)
				db.setTransactionSuccessful();
		} finally {
			// endTransaction rolls back unless setTransactionSuccessful ran, so one failing row
			// discards the whole batch.
			if (inTransaction)
				db.endTransaction();
		}
	}

	/**
	 * Stores the rows of the entity's data. Ready to send, they are deleted once sent.
	 */
	public void insertEntity(EntityVersion entity, EntitiesConnector.ActionOperation operation, boolean readyToSend) {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();

		for (EntityRow entityRow : entity.getXmlDataSerialized().getEntity().getRows()) {
			// Copies the row's columns, so adding the flags does not change the EntityRow.
			HashMap<String, String> row = new HashMap<String, String>(entityRow.getColumns());
			row.put("$ready_to_send", String.valueOf(readyToSend));
			// $delete takes the same value, so rows stored as ready to send are removed after a
			// send and the others are kept.
			row.put("$delete", String.valueOf(readyToSend));
			rows.add(row);
		}

		// new HashMap[0] creates a raw array that insert receives through an unchecked conversion.
		insert(entity.getName(), rows.toArray(new HashMap[0]), true);
	}

	public int getRowsCount(String entityName) {
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), quote(entityName));
	}

	/**
	 * The rows flagged ready to send, by rowid.
	 */
	public LinkedHashMap<Long, EntityRow> getRowsToSend(String entityName) {
		LinkedHashMap<Long, EntityRow> rows = new LinkedHashMap<Long, EntityRow>();

		// The flag is compared with the text 'true' that insertEntity writes. Column 0 is rowid,
		// so the loop from 1 copies only the table's own columns into the EntityRow.
		try (Cursor cursor = getReadableDatabase().rawQuery("SELECT rowid, * FROM " + quote(entityName) + " WHERE \"$ready_to_send\" = ?", new String[]{"true"})) {
			while (cursor.moveToNext()) {
				EntityRow row = new EntityRow(entityName);

				for (int i = 1; i < cursor.getColumnCount(); i++)
					row.addColumn(cursor.getColumnName(i), cursor.getString(i));

				// The LinkedHashMap keeps the cursor order, and its rowid keys are what
				// setRowsSent takes back.
				rows.put(cursor.getLong(0), row);
			}
		}

		return rows;
	}

	/**
	 * Deletes the sent rows flagged $delete; the others are no longer ready to send.
	 */
	public void setRowsSent(String entityName, Set<Long> rowIds) {
		SQLiteDatabase db = getWritableDatabase();

		for (Long rowId : rowIds) {
			// Both statements run for every row. A deleted row makes the UPDATE match nothing,
			// while a kept row gets $ready_to_send 'false' so the next getRowsToSend skips it.
			db.execSQL("DELETE FROM " + quote(entityName) + " WHERE rowid = ? AND \"$delete\" = 'true'", new Object[]{rowId});
			db.execSQL("UPDATE " + quote(entityName) + " SET \"$ready_to_send\" = 'false' WHERE rowid = ?", new Object[]{rowId});
		}
	}

	/* MESSAGES */

	public String getLastMessageTimestampByBoxType(BoxType box) {
		return getLastMessageTimestamp("box = ?", box);
	}

	public String getLastMessageTimestamp() {
		// The newest date across all boxes except the outbox.
		return getLastMessageTimestamp("box <> ?", BoxType.OUTBOX);
	}

	public int getMessagesCountByBoxType(BoxType box) {
		// Boxes are stored by their enum name, as insertMessages writes them.
		return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), "messages", "box = ?", new String[]{box.name()});
	}

	public void insertInboxMessages(List<Message> messages) {
		insertMessages(messages, BoxType.INBOX);
	}

	public void insertSentboxMessages(List<Message> messages) {
		insertMessages(messages, BoxType.SENTBOX);
	}

	public void insertSentboxMessage(Message message) {
		insertMessages(Collections.singletonList(message), BoxType.SENTBOX);
	}

	public void insertOutboxMessage(Message message) {
		insertMessages(Collections.singletonList(message), BoxType.OUTBOX);
	}

	public void updateMessage(String id, Message message) {
		// Matches by id in every box, so a message stored in two boxes is updated in both.
		getWritableDatabase().execSQL("UPDATE messages SET date = ?, data = ? WHERE id = ?", new Object[]{message.getDate(), JsonHelper.toJson(message), id});
	}

	public void deleteMessageById(String id) {
		// Deletes the id from every box it is stored in.
		getWritableDatabase().execSQL("DELETE FROM messages WHERE id = ?", new Object[]{id});
	}

	/**
	 * Replaces the stored categories.
	 */
	public void insertMessageCategories(List<MessageCategory> categories) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();

		try {
			// Done inside the transaction, so a failed insert brings back the previous categories.
			db.execSQL("DELETE FROM message_categories");

			for (MessageCategory category : categories)
				db.execSQL("INSERT INTO message_categories (id, name) VALUES (?, ?)", new Object[]{category.getId(), category.getName()});

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/* INTERNAL */

	/**
	 * Each message is kept once a box: one already stored by id stays as it is.
	 */
	private void insertMessages(List<Message> messages, BoxType box) {
		for (Message message : messages) {
			// INSERT OR IGNORE against UNIQUE (id, box) means id 7 inserted twice into INBOX stays
			// one row, while id 7 may still exist in SENTBOX as well.
			getWritableDatabase().execSQL("INSERT OR IGNORE INTO messages (id, box, date, data) VALUES (?, ?, ?, ?)",
					new Object[]{box == BoxType.OUTBOX ? null : message.getId(), box.name(), message.getDate(), JsonHelper.toJson(message)});
		}
	}

	/**
	 * The newest date of the matching messages, "" when there is none.
	 */
	private String getLastMessageTimestamp(String where, BoxType box) {
		// substr counts from 1: positions 7 to 10 hold the year, 4 to 5 the month, 1 to 2 the day,
		// and 12 onward the time.
		String date = getString("SELECT date FROM messages WHERE " + where + NEWEST_FIRST, box.name());

		return date == null ? "" : date;
	}

	private String getString(String sql, String... args) {
		try (Cursor cursor = getReadableDatabase().rawQuery(sql, args)) {
			// The first column of the first row, or null when the query matches nothing.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	private static String quote(String name) {
		// Double quotes let names containing $ or spaces act as identifiers.
		return "\"" + name + "\"";
	}
}
