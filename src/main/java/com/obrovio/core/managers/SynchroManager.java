package com.obrovio.core.managers;

import android.content.Context;
import android.os.Handler;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.data.services.entities.DataSerialized;
import com.obrovio.data.services.entities.Entity;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Sends the entities' rows that are ready to send to the web service.
 */
public class SynchroManager {

	/**
	 * Sends the rows of every entity, on a thread of its own.
	 */
	public static void start(final Context context, boolean userRequested) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (EntityVersion entity : EntityManager.getEntities()) {
					try {
						syncSend(context, null, entity);
					} catch (Exception e) {
						AMPLogManager.error(Global.getStackTraceLog("Sincronización de " + entity.getName(), e));
					}
				}
			}
		}).start();
	}

	/** One send at a time, so rows that two starts read are sent once. */
	public static synchronized void syncSend(Context context, Handler handler, EntityVersion entity) throws SoapException, IOException, TokenException {
		DatabaseManager databaseManager = Global.getDatabaseManager(context);
		LinkedHashMap<Long, EntityRow> rows = databaseManager.getRowsToSend(entity.getName());

		if (rows.isEmpty())
			return;

		entity.setXmlDataSerialized(new DataSerialized(new Entity(entity.getName())));
		entity.getXmlDataSerialized().getEntity().setRows(new ArrayList<EntityRow>(rows.values()));
		entity.setXmlRowState(new ArrayList<String>(Collections.nCopies(rows.size(), "Added")));

		ServiceManager.sendEntity(entity);

		databaseManager.setRowsSent(entity.getName(), rows.keySet());
	}
}
