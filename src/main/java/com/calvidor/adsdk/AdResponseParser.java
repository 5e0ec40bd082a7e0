/*
 * Decodes the server's binary ad responses into FSAd or AdInfo and encodes the binary ad request.
 * Both readers treat a one-byte body as a status code to log. Otherwise they move a cursor through
 * a fixed header, a length-prefixed URL, a type byte and a run of tag-introduced fields, stopping
 * early where the data ends. Multi-byte numbers are big-endian throughout. parseAd and parseAdData
 * wrap the readers, so a read past the array's end yields null instead of an exception.
 */
package com.calvidor.adsdk;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class AdResponseParser {
	/**
	 * Joins two bytes big-endian into a signed short. Masking the low byte stops its sign from
	 * spreading, so (0x01, (byte) 0x90) gives 0x0190 = 400 instead of a negative value.
	 */
	private static short bytesToShort(byte bh, byte bl) {
		int value = bh << 8 | bl & 0xFF;
		return (short) value;
	}
	
	/**
	 * An IndexOutOfBoundsException from a truncated or inconsistent body is logged and turned into
	 * null, so callers see a missing ad rather than an exception.
	 */
	protected static FSAd parseAd(byte[] result) {
		try {
			return readAd(result);
		} catch (IndexOutOfBoundsException e) {
			Log.e("Adwo SDK", "Error in receiving data");
			return null;
		}
	}
	
	private static FSAd readAd(byte[] result) {
		
		// A one-byte body carries only a status code, which is logged by value; such a body never
		// yields an ad.
		if (result.length == 1){
			if (result[0] == -29){
				Log.e("Adwo SDK", "Adwo_Pid inexist");
			} else if (result[0] == -32){
				Log.e("Adwo SDK", "Server busy");					
			} else if (result[0] == -28){
				Log.e("Adwo SDK", "Adwo_Pid inactive");					
			} else if ( result[0] == -31 ||
					result[0] == -24 ||
					result[0] == -23 ||
					result[0] == -25 ){
				Log.e("Adwo SDK", "No ad available: " + result[0]);
			} else if ( result[0] == -30){
				Log.e("Adwo SDK", "Unknown Error");
			} else if ( result[0] == -26){
				Log.e("Adwo SDK", "Error in receiving data");
			} else if ( result[0] == -27){
				Log.e("Adwo SDK", "Error in request data");
			} 
			else {
				Log.e("Adwo SDK", "Unknown Error " + result[0]);
			}
			
			return null;
		}
		
		// Bodies shorter than seven bytes are rejected before any indexing; later overruns are
		// left to parseAd's catch.
		if (result.length < 7){
			Log.e("Adwo SDK", "Error in receiving data");
			return null;
		}
		
		byte tagCode = 0;
		int bytesRead = 0;
		short strLen = 0;
		short listLen = 0;
		FSAd ad = new FSAd();
		
		// Layout: a 4-byte big-endian ad id at offset 0, three skipped bytes, then the click URL's
		// length at offset 7 and its text from offset 9.
		ad.adId = readInt32(result, bytesRead);
		
		bytesRead += 4;
		
		// Skip the next three header bytes
		bytesRead++;
		bytesRead++;
		bytesRead++;
		
		// 2 bytes for string length
		strLen = bytesToShort(result[bytesRead++], result[bytesRead++]);
		
		try {
			// Only the encoding error is caught here, so a length running past the data throws up
			// to parseAd and the whole ad is dropped.
			ad.clickUrl = new String(result, bytesRead, strLen, "UTF-8");
			bytesRead += strLen;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// 1 byte for ad type
		ad.adType = result[bytesRead++];
		
		// Each optional field is a tag byte followed by its data. When the tag does not match, the
		// byte is still consumed and the next tag is read from the following byte.
		tagCode = result[bytesRead++];
		
		if (tagCode == -95) {
			// 1 byte for string length
			strLen = result[bytesRead++];
			// This length is one unsigned byte, so masking turns (byte) 0xC8 from -56 into 200,
			// and a title is 0 to 255 bytes long.
			strLen = (short) (strLen & 0xFF);
			try {
				if (strLen != 0) {
					ad.title = new String(result, bytesRead, strLen, "UTF-8");
					bytesRead += strLen;
				}	
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		
		tagCode = result[bytesRead++];
		if (tagCode == -94) {
			// 2 bytes for string length
			strLen = bytesToShort(result[bytesRead++], result[bytesRead++]);
			try {
				if (strLen != 0) {
					ad.imageUrl = new String(result, bytesRead, strLen, "UTF-8");
					bytesRead += strLen;
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		
		tagCode = result[bytesRead++];
		if (tagCode == -93) {
			strLen = bytesToShort(result[bytesRead++], result[bytesRead++]);
			try {
				if (strLen != 0) {
					ad.contentId = new String(result, bytesRead, strLen, "UTF-8");
					bytesRead += strLen;
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		
		tagCode = result[bytesRead++];
		if (tagCode == -92) {
			strLen = bytesToShort(result[bytesRead++], result[bytesRead++]);
			try {
				if (strLen != 0) {
					String imgUrlStr = new String(result, bytesRead, strLen, "UTF-8");
					// The first image URL goes into the imageUrls list; the imageUrl field is
					// filled only by the earlier tag.
					ad.imageUrls.add(imgUrlStr);
					bytesRead += strLen;
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Get more images if they're available
			if (strLen > 1) {
				// A count and further entries are read only when the first image URL was longer
				// than one byte. Each entry is a 2-byte length plus its text, so a count of 2 with
				// lengths 10 and 12 advances the cursor by 2 + (2+10) + (2+12) = 28 bytes.
				listLen = bytesToShort(result[bytesRead++], result[bytesRead++]);
				try {
					if (listLen != 0) {
						for (int urlListInd = 0; urlListInd < listLen; urlListInd++) {
							strLen = bytesToShort(result[bytesRead++], result[bytesRead++]);
							String imgUrlStr = new String(result, bytesRead, strLen, "UTF-8");
							ad.imageUrls.add(imgUrlStr);
							bytesRead += strLen;
						}
						
					}	
				} catch (Exception e) {
					// The fields after a broken list would be read from the wrong place.
					return null;
				}
			}
		} 
		
		// Stop at the end of the data
		if (bytesRead >= result.length) {
			return ad;
		}
		
		// Impression URLs are a 2-byte count followed by that many length-prefixed strings. Any
		// failure inside the list discards the whole ad.
		tagCode = result[bytesRead++];
		if (tagCode == -91) {
			listLen = bytesToShort(result[bytesRead++], result[bytesRead++]);
			try {
				if (listLen != 0) {
					for (int urlListInd = 0; urlListInd < listLen; urlListInd++) {
						strLen = bytesToShort(result[bytesRead++], result[bytesRead++]);
						String urlStr = new String(result, bytesRead, strLen, "UTF-8");
						ad.impressionUrls.add(urlStr);
						bytesRead += strLen;
					}
					
				}	
			} catch (Exception e) {
				return null;
			}
		} 
		
		// Stop at the end of the data
		if (bytesRead >= result.length) {
			return ad;
		}
		
		tagCode = result[bytesRead++];
		if (tagCode == -86) {
			// The landing URL is the only field with a 4-byte length. As the last field read, it
			// leaves the cursor before its text.
			int len = readInt32(result, bytesRead);
			bytesRead += 4;
			try {
				if (len != 0) {
					ad.landingUrl = new String(result, bytesRead, len, "UTF-8");
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		
		return ad;
	}
	
	protected static AdInfo parseAdData(byte[] result) {
		try {
			return readAdData(result);
		} catch (IndexOutOfBoundsException e) {
			Log.e("Adwo SDK", "Error in receiving data");
			return null;
		}
	}
	
	/**
	 * Same layout as readAd up to the third tagged field, filling priority, targetUrl, type,
	 * title, imageUrl and uniqueKey. The two trailing lists then fill clickTrackers and
	 * impressionTrackers, and no landing URL follows.
	 */
	private static AdInfo readAdData(byte[] result) {
		
		if (result.length == 1){
			if (result[0] == -29){
				Log.e("Adwo SDK", "Adwo_Pid inexist");
			} else if (result[0] == -32){
				Log.e("Adwo SDK", "Server busy");					
			} else if (result[0] == -28){
				Log.e("Adwo SDK", "Adwo_Pid inactive");					
			} else if ( result[0] == -31 ||
					result[0] == -24 ||
					result[0] == -23 ||
					result[0] == -25 ){
				Log.e("Adwo SDK", "No ad available: " + result[0]);
			} else if ( result[0] == -30){
				Log.e("Adwo SDK", "Unknown Error");
			} else if ( result[0] == -26){
				Log.e("Adwo SDK", "Error in receiving data");
			} else if ( result[0] == -27){
				Log.e("Adwo SDK", "Error in request data");
			} 
			else {
				Log.e("Adwo SDK", "Unknown Error " + result[0]);
			}
			
			return null;
		}
		
		short strLen = 0;
		if (result.length < 7){
			Log.e("Adwo SDK", "Error in receiving data");
			return null;
		}
		
		byte tagCode = 0;
		int bytesRead = 0;
		AdInfo ad = new AdInfo();
		
		ad.priority = readInt32(result, bytesRead);
		
		bytesRead += 4;
		
		// Skip the next three header bytes
		bytesRead++;
		bytesRead++;
		bytesRead++;
		
		// 2 bytes for string length
		strLen = bytesToShort(result[bytesRead++], result[bytesRead++]);
		
		try {
			ad.targetUrl = new String(result, bytesRead, strLen, "UTF-8");
			bytesRead += strLen;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// 1 byte for ad type
		ad.type = result[bytesRead++];
		
		tagCode = result[bytesRead++];
		
		if (tagCode == -95) {
			// 1 byte for string length
			strLen = result[bytesRead++];
			strLen = (short) (strLen & 0xFF);
			try {
				if (strLen != 0) {
					ad.title = new String(result, bytesRead, strLen, "UTF-8");
					bytesRead += strLen;
				}	
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} 
		tagCode = result[bytesRead++];
		if (tagCode == -94) {
			// 2 bytes for string length
			strLen = bytesToShort(result[bytesRead++], result[bytesRead++]);
			try {
				if (strLen != 0) {
					ad.imageUrl = new String(result, bytesRead, strLen, "UTF-8");
					bytesRead += strLen;
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		
		tagCode = result[bytesRead++];
		if (tagCode == -93) {
			strLen = bytesToShort(result[bytesRead++], result[bytesRead++]);
			try {
				if (strLen != 0) {
					ad.uniqueKey = new String(result, bytesRead, strLen, "UTF-8");
					bytesRead += strLen;
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
		} 
		
		// Unlike readAd, the data may end right after the third tagged field and still yield an
		// ad.
		if (bytesRead >= result.length) {
			return ad;
		}
		
		// Next comes the click trackers
		tagCode = result[bytesRead++];
		if (tagCode == -92) {
			strLen = bytesToShort(result[bytesRead++], result[bytesRead++]);
			try {
				if (strLen != 0) {
					String urlStr = new String(result, bytesRead, strLen, "UTF-8");
					ad.clickTrackers.add(urlStr);
					bytesRead += strLen;
				}	
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// As in readAd, more trackers follow only when the first one is longer than one byte;
			// a broken list here returns null.
			if (strLen > 1) {
				short urlListLen = bytesToShort(result[bytesRead++], result[bytesRead++]);
				try {
					if (urlListLen != 0) {
						for (int urlListInd = 0; urlListInd < urlListLen; urlListInd++) {
							strLen = bytesToShort(result[bytesRead++], result[bytesRead++]);
							String urlStr = new String(result, bytesRead, strLen, "UTF-8");
							ad.clickTrackers.add(urlStr);
							bytesRead += strLen;
						}
						
					}	
				} catch (Exception e) {
					// The impression trackers after a broken list would be read from the wrong place.
					return null;
				}
			}
		} 
		
		if (bytesRead >= result.length) {
			return ad;
		}
		
		tagCode = result[bytesRead++];
		if (tagCode == -91) {
			strLen = bytesToShort(result[bytesRead++], result[bytesRead++]);
			try {
				if (strLen != 0) {
					// Here the 2-byte value is a count of trackers, each with its own 2-byte
					// length.
					for (int urlListInd = 0; urlListInd < strLen; urlListInd++) {
						short urlLen = bytesToShort(result[bytesRead++], result[bytesRead++]);
						String urlStr = new String(result, bytesRead, urlLen, "UTF-8");
						ad.impressionTrackers.add(urlStr);
						bytesRead += urlLen;
					}
					
				}	
			} catch (Exception e) {
			}
		} 
		// A failure inside the impression list is swallowed, so the ad comes back with only the
		// trackers read before it.
		return ad;
	}
	
	/**
	 * Convert a 4-byte buffer to int.
	 * 
	 * @param buf input buffer
	 * @param st start location of the buffer
	 * @return the int value
	 */
	private static int readInt32(byte[] buf, int st) {
		int result = 0;
		for (int i = 0; i < 4; i++) {
			// Each byte is masked to 0–255 and shifted into place with the first byte highest, so
			// 00 00 01 02 gives 258.
			result += (buf[st + i] & 0x0ff) << (8 * (3 - i));
		}
		return result;
	}
	
	/**
	 * Big-endian split: 480 (0x01E0) gives {0x01, 0xE0}.
	 */
	private static byte[] shortToBytes(short v) {
        byte[] result = new byte[2];
        result[0] = (byte) ((v & 0xFF00) >> 8);
        result[1] = (byte) (v & 0x00FF);
        return result;
    }
	
	/**
	 * Writes the IEEE 754 bits most significant byte first, so 1.0 (0x3FF0000000000000) gives 3F
	 * F0 followed by six zero bytes.
	 */
	private static byte[] doubleToBytes(double v) {
        long longVal = Double.doubleToLongBits(v);
        byte[] result = new byte[8];
        result[0] = (byte) ((longVal >> 56) & 0xff);
        result[1] = (byte) ((longVal >> 48) & 0xff);
        result[2] = (byte) ((longVal >> 40) & 0xff);
        result[3] = (byte) ((longVal >> 32) & 0xff);
        result[4] = (byte) ((longVal >> 24) & 0xff);
        result[5] = (byte) ((longVal >> 16) & 0xff);
        result[6] = (byte) ((longVal >> 8) & 0xff);
        result[7] = (byte) (longVal & 0xff);
        return result;
    }
	
	/**
	 * Writes every argument in a fixed order. Each optional byte array becomes a tag byte, a
	 * one-byte length and the bytes, or the tag followed by 0 when the array is null, so every tag
	 * appears in every request.
	 */
	public static byte[] buildRequest(byte appType,
			byte platform,
			byte osVersion,
			byte sdkVersion,
			byte carrier,
			boolean hasUDID, 
			byte[] udid, 
			byte udidType,
			short adPosId,
			byte[] imei,
			byte[] macAddr,
			byte[] androidId,
			short screenW,
			short screenH,
			short dpi,
			byte screenOri,
			byte network,
			byte[] keywords,
			byte[] locale,
			boolean hasLocation,
			double latitude,
			double longitude,
			byte version,
			short adNumber,
			Integer[] excluded,
			short width
			) {
		
		// Form a tlv packet
		
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		// length
		byte[] lenArr = new byte[2];
		try {
			// Two placeholder bytes reserve room for the length, which is patched in once the body
			// size is known.
			os.write(lenArr);
			os.write(version);
			os.write(appType);
			os.write(platform);
			
			os.write(osVersion);
			os.write(sdkVersion);
			os.write(carrier);
			
			if (hasUDID) {
				os.write(0x00);	
			} else {
				os.write(0x01);
			}
			// udid is written as is, with no length byte before it.
			os.write(udid);
			os.write(udidType);
			os.write(shortToBytes(adPosId));
			if (imei != null) {
				os.write(73);
				os.write((byte) imei.length);
				os.write(imei);
			} else {
				os.write(73);
				os.write(0);
			}
			
			os.write(shortToBytes(screenW));
			os.write(shortToBytes(screenH));
			if (macAddr != null) {
				os.write(77);
				os.write((byte) macAddr.length);
				os.write(macAddr);
			} else {
				os.write(77);
				os.write(0);
			}
			
			if (androidId != null) {
				os.write(66);
				os.write((byte) androidId.length);
				os.write(androidId);
			} else {
				os.write(66);
				os.write(0);
			}
			os.write(shortToBytes(dpi));
			os.write(screenOri);
			os.write(network);
			
			if (keywords != null) {
				os.write(78);
				os.write((byte) keywords.length);
				os.write(keywords);
			} else {
				os.write(78);
				os.write(0);
			}
			
			if (locale != null) {
				os.write(80);
				os.write((byte) locale.length);
				os.write(locale);
			} else {
				os.write(80);
				os.write(0);
			}
			
			// With a location, the tag is followed by length 16 and both coordinates as 8-byte
			// big-endian doubles; without one, by 0.
			if (hasLocation) {
				os.write(76);
				byte[] latBytes = doubleToBytes(latitude);
				os.write(16);
				os.write(latBytes);
				
				byte[] longBytes = doubleToBytes(longitude);
				os.write(longBytes);
			
			} else {
				os.write(76);
				os.write(0);
			}
			
			// adNumber is written as a count, then the first adNumber entries of excluded as
			// 4-byte big-endian ints. excluded must hold at least that many non-null entries,
			// since only IOException is caught.
			os.write(shortToBytes(adNumber));
			int exclInd = 0;
			for (exclInd = 0; exclInd < adNumber; exclInd++) {
				int excl = excluded[exclInd];
				byte[] obuf = new byte[4];
			
				obuf[0] = (byte) (excl >>> 24);
				obuf[1] = (byte) (excl >>> 16);
				obuf[2] = (byte) (excl >>>  8);
				obuf[3] = (byte) excl;
				os.write(obuf);
			}
			
			os.write(shortToBytes(width));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// The prefix counts everything after itself: a 122-byte array gives blen 120, written as
		// 0x00, 0x78.
		byte[] retArr = os.toByteArray();
		short blen = (short) (retArr.length - 2);
		retArr[0] = (byte) ((blen & 0xFF00) >> 8);
		retArr[1] = (byte) (blen & 0x00FF);
		return retArr;
		
	}
}
