/*
 * Turns an NFC intent into a JSON object: the tag id as lowercase hex under "id" and, for the
 * first NDEF message, a "record" array with one object per record, holding "lang" and "text" for
 * well-known text records and left empty for any other type.
 */
package com.obrovio.core.managers;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class NfcManager {
	/* CHECK */
	
	public static boolean isNfcSupported(Context context) {
		// A null default adapter means the device has no NFC support.
		return NfcAdapter.getDefaultAdapter(context) != null;
	}
	
	/* TAG DATA */
	
	public static JSONObject getNfcData(Intent intent) {
    	JSONObject jsonTag = new JSONObject();
    	JSONArray jsonRecords = new JSONArray();
    	
    	Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
    	byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
    	
    	try {
    		// If the intent has no id extra, getTagId throws on the null array and the catch below
    		// returns the object still empty.
    		jsonTag.put("id", getTagId(tagId));
    		
    		if(rawMessages != null && rawMessages.length > 0) {
    			// Only the first NDEF message is read; any later ones are ignored.
    			NdefMessage message = (NdefMessage) rawMessages[0];
    			NdefRecord[] ndefRecords = message.getRecords();
    			
    			for (int i = 0; i < ndefRecords.length; i++) {
    				JSONObject jsonRecord = new JSONObject();
    				
    				NdefRecord record = ndefRecords[i];
    				
    				if (record.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
    					byte[] payload = record.getPayload();
    					
						// Bit 7 of the status byte (octal 0200) selects UTF-16; when it is clear
						// the text is UTF-8.
						String textEncoding = ((payload[0] & 0200) == 0) ? "UTF-8" : "UTF-16";
						
						// Los 6 bits inferiores del byte de estado indican la longitud del código de idioma
						int languageCodeLength = payload[0] & 0x3F;

						// The language code is US-ASCII whatever the text's encoding
						String languageCode = new String(payload, 1, languageCodeLength, "US-ASCII");
						// The text follows the status byte and language code: status 0x02 with
						// "en" puts the text at index 3, running for payload.length minus 3 bytes.
						String text = new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);

    					jsonRecord.put("lang", languageCode);
    					jsonRecord.put("text", text);
    				}
    				
    				// Non-text records are still appended as empty objects, so positions in the
    				// array match the tag's records.
    				jsonRecords.put(jsonRecord);
    			}
    			
    			jsonTag.put("record", jsonRecords);
    		}
    	} catch (Exception e) {
    		Log.e("TagDispatch", e.toString());
    	}
    	
		return jsonTag;
	}
	
	private static String getTagId(byte[]bytes) {
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < bytes.length; i++) {
			// Masking to 0–255 avoids sign extension, so byte -1 gives ff rather than ffffffff;
			// single digits are zero-padded, so 0x0A gives 0a.
			int b = bytes[i] & 0xff;
			 
			String hex = Integer.toHexString(b);
			 
			if (hex.length() == 1) 
				sb.append('0');
			 
			sb.append(hex);
		}
		 
		return sb.toString();
	}
}
