/*
 * Checks the wire formats: answers are written byte by byte through out into bytes, read back with
 * AdResponseParser, AdInfo.parse and FSAd.fromBytes, and compared field by field. It also checks
 * the byte layout of AdResponseParser.buildRequest, the equality rules of AdInfo and FSAd, and
 * AdConfig's size index. string and head write the pieces both answer layouts share; JUnit makes a
 * new instance per test, so each test starts with an empty buffer.
 */
package com.calvidor.adsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(bytes);

	/**
	 * Tag byte, two-byte big-endian length, then each char's low byte; the length counts chars, so
	 * it matches the byte count only for one-byte characters such as ASCII.
	 */
	private void string(int tag, String s) throws IOException {
		out.writeByte(tag);
		out.writeShort(s.length());
		out.writeBytes(s);
	}

	/** Priority or id, header, click URL, type, title and picture URL, as both layouts begin. */
	private void head(String title, String image) throws IOException {
		// 300 is read back as AdInfo.priority and as FSAd.adId.
		out.writeInt(300);
		out.write(new byte[3]);
		// The click URL has no tag: only its two-byte length, 4, and its bytes.
		out.writeShort(4);
		out.writeBytes("clk1");
		out.writeByte(1);
		if (title != null) {
			// Tag -95 and a one-byte length; a 200-char title writes 200 as the signed byte -56,
			// which the readers must take as unsigned.
			out.writeByte(-95);
			out.writeByte(title.length());
			out.writeBytes(title);
		} else {
			// An absent title or picture is one zero byte where its tag would be.
			out.writeByte(0);
		}
		if (image != null) {
			string(-94, image);
		} else {
			out.writeByte(0);
		}
	}

	@Test
	public void bannerAnswerIsReadWithItsTrackers() throws IOException {
		head("Shoes", "http://a.example/ad1.png");
		string(-93, "key-1");
		string(-92, "http://t.example/c1");
		out.writeShort(1);
		out.writeShort(19);
		out.writeBytes("http://t.example/c2");
		out.writeByte(-91);
		out.writeShort(1);
		out.writeShort(19);
		out.writeBytes("http://t.example/i1");
		AdInfo ad = AdResponseParser.parseAdData(bytes.toByteArray());
		assertEquals(300, ad.priority);
		assertEquals("clk1", ad.targetUrl);
		assertEquals(1, ad.type);
		assertEquals("Shoes", ad.title);
		assertEquals("http://a.example/ad1.png", ad.imageUrl);
		assertEquals("key-1", ad.uniqueKey);
		assertEquals(Arrays.asList("http://t.example/c1", "http://t.example/c2"), ad.clickTrackers);
		assertEquals(Arrays.asList("http://t.example/i1"), ad.impressionTrackers);
	}

	@Test
	public void fullScreenAnswerEndsWithItsLanding() throws IOException {
		head(null, "http://a.example/fs.png");
		string(-93, "content-1");
		// A zero byte for the absent entry after the content id, then the impression-tracker tag
		// with a count of 0.
		out.writeByte(0);
		out.writeByte(-91);
		out.writeShort(0);
		// The landing comes last: tag -86, a four-byte length (13 for "<html></html>"), then the
		// text, which fromBytes keeps in landingUrl.
		out.writeByte(-86);
		out.writeInt(13);
		out.writeBytes("<html></html>");
		FSAd ad = FSAd.fromBytes(bytes.toByteArray());
		assertEquals(300, ad.adId);
		assertNull(ad.title);
		assertEquals("content-1", ad.contentId);
		assertEquals("<html></html>", ad.landingUrl);
	}

	@Test
	public void absentTagsTakeOneByteAndLongTitlesAnUnsignedLength() throws IOException {
		char[] title = new char[200];
		Arrays.fill(title, 't');
		head(new String(title), null);
		string(-93, "key-2");
		// A zero byte where the next tag would be ends the answer after its key, and both readers
		// accept it.
		out.writeByte(0);
		AdInfo ad = AdInfo.parse(null, bytes.toByteArray());
		assertEquals(200, ad.title.length());
		assertNull(ad.imageUrl);
		assertEquals("key-2", ad.uniqueKey);
		assertEquals(200, FSAd.fromBytes(bytes.toByteArray()).title.length());
	}

	@Test
	public void statusBytesShortAndTruncatedAnswersGiveNoAd() throws IOException {
		assertNull(AdInfo.parse(null, new byte[] { -25 }));
		assertNull(FSAd.fromBytes(new byte[] { -29 }));
		// Six bytes stop inside the three header bytes, before the click URL.
		assertNull(AdInfo.parse(null, new byte[6]));
		head("Shoes", "http://a.example/ad1.png");
		// Cut after the type byte, where the title's tag should follow.
		byte[] cut = Arrays.copyOf(bytes.toByteArray(), 14);
		// Both readers give null instead of throwing when the data ends early.
		assertNull(AdResponseParser.parseAdData(cut));
		assertNull(AdResponseParser.parseAd(cut));
	}

	@Test
	public void adsWithNeitherTitleNorPictureAreRejected() throws IOException {
		head(null, null);
		string(-93, "key-3");
		assertNull(AdInfo.parse(null, bytes.toByteArray()));
		assertNull(FSAd.fromBytes(bytes.toByteArray()));
	}

	@Test
	public void adsAreEqualWhenTitlePictureOrKeyMatch() {
		AdInfo a = new AdInfo();
		a.title = "Shoes";
		a.imageUrl = "http://a.example/1.png";
		a.uniqueKey = "k1";
		AdInfo b = new AdInfo();
		b.title = "Hats";
		b.imageUrl = "http://a.example/2.png";
		b.uniqueKey = "k2";
		assertFalse(a.equals(b));
		// Matching keys alone make them equal, despite different titles and pictures.
		b.uniqueKey = "k1";
		assertTrue(a.equals(b));
		b.uniqueKey = null;
		// With b's key null, the shared picture alone makes them equal, and their hash codes must
		// agree too.
		b.imageUrl = a.imageUrl;
		assertTrue(a.equals(b));
		assertEquals(a.hashCode(), b.hashCode());

		FSAd fs = new FSAd();
		fs.contentId = "k1";
		// An FSAd's contentId matches an AdInfo's uniqueKey, yet two FSAds with the same contentId
		// are unequal.
		assertTrue(fs.equals(a));
		FSAd other = new FSAd();
		other.contentId = "k1";
		assertFalse(fs.equals(other));
		AdInfo pictureOnly = new AdInfo();
		pictureOnly.imageUrl = "http://a.example/3.png";
		// HashSet finds pictureOnly by hash code and then equals, so this holds even if an equal
		// element added earlier took its place.
		assertTrue(new HashSet<Object>(Arrays.asList(a, pictureOnly, fs, other)).contains(pictureOnly));
	}

	@Test
	public void requestIsLengthPrefixedInItsFieldOrder() {
		byte[] r = AdResponseParser.buildRequest((byte) 19, (byte) 1, (byte) 35, (byte) 23, (byte) 0,
				false, new byte[0], (byte) 0, (short) 6, null, null, "id".getBytes(), (short) 320,
				(short) 470, (short) 160, (byte) 1, (byte) 0, null, "en".getBytes(), true, 1.5, -2.5,
				(byte) 1, (short) 2, new Integer[] { 7, 300 }, (short) 320);
		ByteBuffer in = ByteBuffer.wrap(r);
		assertEquals(r.length - 2, in.getShort());
		// The leading 1 comes from buildRequest itself; the next five bytes are the first five
		// arguments, 19, 1, 35, 23 and 0, in order.
		assertArrayEquals(new byte[] { 1, 19, 1, 35, 23, 0, 1, 0 }, Arrays.copyOfRange(r, 2, 10));
		in.position(10);
		assertEquals(6, in.getShort());
		// Tag 73 with a zero length, an empty field.
		assertArrayEquals(new byte[] { 73, 0 }, Arrays.copyOfRange(r, 12, 14));
		in.position(14);
		assertEquals(320, in.getShort());
		assertEquals(470, in.getShort());
		// Two more tagged fields: 77, empty, and 66, holding the two bytes of "id".
		assertArrayEquals(new byte[] { 77, 0, 66, 2, 'i', 'd' }, Arrays.copyOfRange(r, 18, 24));
		in.position(24);
		assertEquals(160, in.getShort());
		// Tag 76 with length 16 heads the two 8-byte doubles, 1.5 and -2.5, read next.
		assertArrayEquals(new byte[] { 1, 0, 78, 0, 80, 2, 'e', 'n', 76, 16 }, Arrays.copyOfRange(r, 26, 36));
		in.position(36);
		assertEquals(1.5, in.getDouble(), 0);
		assertEquals(-2.5, in.getDouble(), 0);
		assertEquals(2, in.getShort());
		assertEquals(7, in.getInt());
		assertEquals(300, in.getInt());
		assertEquals(320, in.getShort());
		assertFalse(in.hasRemaining());
	}

	@Test
	public void sizeIndexNamesTheOverlaySizeOfAKnownScreenWidth() {
		// 480 wide gives 7 in either orientation, the true flag gives 0, and the unlisted 1080
		// width gives 0.
		assertEquals(7, AdConfig.getSizeIndex(480, 800, false));
		assertEquals(7, AdConfig.getSizeIndex(800, 480, false));
		assertEquals(0, AdConfig.getSizeIndex(480, 800, true));
		assertEquals(0, AdConfig.getSizeIndex(1080, 1920, false));
		// Index 7 minus 5 picks entry 2 of the overlay tables: 480 by 75.
		assertEquals(480, AdConfig.overlayWidths[7 - 5]);
		assertEquals(75, AdConfig.overlayHeights[7 - 5]);
	}
}
