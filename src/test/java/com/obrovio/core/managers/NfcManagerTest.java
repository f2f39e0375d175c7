/*
 * Checks how NFC tag intents become JSON: the tag id as lowercase hex, each NDEF record as an
 * object with lang and text for text records and empty otherwise, and how support follows the
 * device feature and adapter. Intents are built as the NFC dispatch builds them, so getNfcData is
 * called without a real tag.
 */
package com.obrovio.core.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcManagerTest {
	/**
	 * These two bytes show up as "0aff": two lowercase hex digits per byte, with a leading zero
	 * kept.
	 */
	private static final byte[] ID = {0x0A, (byte) 0xFF};

	/** As Android's NFC dispatch delivers a tag. */
	private static Intent tag(byte[] id, NdefRecord... records) {
		Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id);
		// With no records the messages extra is left out entirely, not sent as an empty array.
		return records.length == 0 ? intent : intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(records)});
	}

	@Test
	public void readsTheIdAndTheTextRecords() {
		// The URI record is not text, so it becomes an empty object but keeps its place in the
		// list.
		assertEquals("{\"id\":\"0aff\",\"record\":[{\"lang\":\"en\",\"text\":\"hello\"},{}]}",
				NfcManager.getNfcData(tag(ID, NdefRecord.createTextRecord("en", "hello"), NdefRecord.createUri("https://example.org"))).toString());
	}

	@Test
	public void utf16TextKeepsItsAsciiLanguageCode() {
		// Java's UTF_16 encoding writes a byte-order mark first; the decoded text still comes out
		// as "hola".
		byte[] text = "hola".getBytes(StandardCharsets.UTF_16);
		byte[] payload = new byte[3 + text.length];
		// In the NDEF text record layout, the top bit set means UTF-16 and the low six bits give
		// the language code length, here 2.
		payload[0] = (byte) 0x82;
		payload[1] = 'e';
		payload[2] = 's';
		System.arraycopy(text, 0, payload, 3, text.length);

		assertEquals("{\"id\":\"0aff\",\"record\":[{\"lang\":\"es\",\"text\":\"hola\"}]}",
				NfcManager.getNfcData(tag(ID, new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload))).toString());
	}

	@Test
	public void withoutMessageOnlyTheIdWithoutIdNothing() {
		assertEquals("{\"id\":\"0aff\"}", NfcManager.getNfcData(tag(ID)).toString());
		// Without an id the result is empty, even though a text record is present.
		assertEquals("{}", NfcManager.getNfcData(tag(null, NdefRecord.createTextRecord("en", "hello"))).toString());
	}

	@Test
	public void supportFollowsTheAdapter() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// The system feature is turned on first, so only the adapter's presence changes between
		// the two checks.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		assertTrue(NfcManager.isNfcSupported(RuntimeEnvironment.getApplication()));
		ShadowNfcAdapter.setNfcHardwareExists(false);
		assertFalse(NfcManager.isNfcSupported(RuntimeEnvironment.getApplication()));
	}
}
