/*
 * Round-trips CMSMMessagePackets and plists through CKeyedArchiver and BinaryPList to check the
 * wire format. Values come back with the same types and contents, shared objects stay shared, and
 * large counts and UIDs still read back. readBack imitates a received message by placing the
 * archive behind 4 spare bytes, while plistReadBack skips the archiver layer. The last tests check
 * the archive's NSKeyedArchiver layout and expect null for input that is cut short, altered or not
 * an archive.
 */
package com.norteza.CoreFoundation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norteza.CoreFoundation.CMSMMessagePacket.MSMMessageType;
import com.norteza.CoreFoundation.MSMTouchObject.MSMTouchesPhase;
import com.norteza.GlobalCommunicationStructures.MSMTouchEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CKeyedArchiverTest {

	/** archives root and reads it back from behind a 4-byte length, as received */
	private static CMSMMessagePacket readBack(CMSMMessagePacket sent) {
		byte[] bytes = CKeyedArchiver.archive(sent);
		byte[] received = new byte[bytes.length + 4];
		// The 4 leading bytes stay zero; only the offset and length passed to unarchive decide
		// what is read, so ignoring the offset would fail every test that uses this.
		System.arraycopy(bytes, 0, received, 4, bytes.length);
		CMSMMessagePacket packet = new CMSMMessagePacket();
		assertTrue(packet.initWithCustomClass(CKeyedArchiver.unarchive(received, 4, bytes.length).customClass()));
		return packet;
	}

	private static CFStringBaseT str(String s) {
		return new CFStringBaseT(s);
	}

	@Test
	public void requestWithDictionaryReadsBack() {
		// 300 bytes in which every byte value 0..255 appears; they must read back byte for byte.
		byte[] icon = new byte[300];
		for (int i = 0; i < icon.length; i++) icon[i] = (byte) i;
		CFArray addresses = new CFArray();
		addresses.push(str("127.0.0.1"));
		CNSDictionary param = new CNSDictionary();
		// In binary plists, non-ASCII text is stored as UTF-16, and strings of 15 or more
		// characters carry a separate length, so these two values cover both cases.
		param.add(str("deviceName"), str("J\u00f6rg's Tablet \u2603"));
		param.add(str("deviceId"), str("an ascii id longer than fifteen chars"));
		param.add(str("width"), new CFNumber(1280));
		// 3000000000 is outside int range and must come back through getAsInt64; -5 covers
		// negatives and 1.5f covers floats.
		param.add(str("physicalMemory"), new CFNumber(3000000000L));
		param.add(str("offset"), new CFNumber(-5));
		param.add(str("scale"), new CFNumber(1.5f));
		param.add(str("icon"), new CFData(icon));
		param.add(str("addresses"), addresses);

		CMSMMessagePacket packet = readBack(new CMSMMessagePacket(MSMMessageType.MSMMessageTypeRequest, str("requestAccess"), param));

		assertEquals("requestAccess", packet.getMethodName());
		assertEquals(MSMMessageType.MSMMessageTypeRequest, packet.packetType());
		// A request with no result yet reads its result as the plist null type.
		assertEquals(CFBaseTypes.CFTypeID.kPlistNull, packet.getResultObject().getType());
		CNSDictionary read = new CNSDictionary();
		assertTrue(read.initWithCustomClass(packet.getParam().customClass()));
		CFDictionary dict = read.getDict();
		assertEquals("J\u00f6rg's Tablet \u2603", dict.getStringForKey("deviceName"));
		assertEquals("an ascii id longer than fifteen chars", dict.getStringForKey("deviceId"));
		assertEquals(1280, dict.getIntForKey("width"));
		// height was never added, and getIntForKey gives Integer.MIN_VALUE for a missing key.
		assertEquals(Integer.MIN_VALUE, dict.getIntForKey("height"));
		assertEquals(3000000000L, dict.getObjectForKey("physicalMemory").number().getAsInt64());
		assertEquals(-5, dict.getIntForKey("offset"));
		assertEquals(1.5f, dict.getObjectForKey("scale").number().getAsFloat(), 0);
		assertArrayEquals(icon, dict.getObjectForKey("icon").data().getBytes());
		assertEquals("127.0.0.1", dict.getArrayForKey("addresses").at(0).string().nativeStr());
	}

	@Test
	public void responseWithDateReadsBack() {
		CNSDate sent = new CNSDate();
		CMSMMessagePacket ping = new CMSMMessagePacket(MSMMessageType.MSMMessageTypeRequest, str("ping"), sent);
		// responceWithObject returns true and turns the ping into a response whose result is the
		// same date object as its param.
		assertTrue(ping.responceWithObject(sent));

		CMSMMessagePacket packet = readBack(ping);

		assertEquals(MSMMessageType.MSMMessageTypeResponse, packet.packetType());
		CNSDate read = new CNSDate();
		assertTrue(read.initWithCustomClass(packet.getResultObject().customClass()));
		assertEquals(sent.getDate().getDouble(), read.getDate().getDouble(), 0);
		// assertSame shows the archive holds the date once and both keys refer to that one decoded
		// object.
		assertSame(packet.getParam(), packet.getResultObject());
	}

	@Test
	public void touchEventReadsBack() {
		// moved belongs to both sets, so both are expected to refer to one decoded object after
		// reading.
		MSMTouchObject moved = new MSMTouchObject(10.5f, 20.25f, MSMTouchesPhase.MSMTouchPhaseMoved);
		CNSSet all = new CNSSet();
		all.getSet().add(moved);
		all.getSet().add(new MSMTouchObject(300f, 4f, MSMTouchesPhase.MSMTouchPhaseStationary));
		CNSSet during = new CNSSet();
		during.getSet().add(moved);
		MSMTouchEvent event = new MSMTouchEvent(MSMTouchEvent.MSMEventType.drag, MSMTouchEvent.MSMEventSubtype.right_click,
				MSMTouchesPhase.MSMTouchPhaseMoved, all, during);

		CMSMMessagePacket packet = readBack(new CMSMMessagePacket(MSMMessageType.MSMMessageTypeSend, str("touchEvent"), new MSMTouchEventPacket(event)));

		assertEquals("touchEvent", packet.getMethodName());
		assertEquals(MSMMessageType.MSMMessageTypeSend, packet.packetType());
		CFCustomClass read = packet.getParam().customClass();
		assertTrue(read.IsTypeOf("MSMTouchEvent"));
		CFDictionary fields = read.getClassDictionary();
		// drag reads back as 1 and right_click as 2; the phase is written as its enum ordinal.
		assertEquals(1, fields.getIntForKey("_type"));
		assertEquals(2, fields.getIntForKey("_subtype"));
		assertEquals(MSMTouchesPhase.MSMTouchPhaseMoved.ordinal(), fields.getIntForKey("_touchPhase"));
		// Each set is a custom class whose members are in the array under CNSSet.objects.
		CFArray allRead = fields.getObjectForKey("_allTouches").customClass().getClassDictionary().getArrayForKey(CNSSet.objects);
		CFArray duringRead = fields.getObjectForKey("_touchesDuringEvent").customClass().getClassDictionary().getArrayForKey(CNSSet.objects);
		assertEquals(2, allRead.size());
		// The first element of both arrays is expected to be the very same decoded touch.
		assertSame(allRead.at(0), duringRead.at(0));
		CFDictionary touch = allRead.at(0).customClass().getClassDictionary();
		assertEquals(10.5f, touch.getObjectForKey("_x").number().getAsFloat(), 0);
		assertEquals(20.25f, touch.getObjectForKey("_y").number().getAsFloat(), 0);
		assertEquals(MSMTouchesPhase.MSMTouchPhaseMoved.ordinal(), touch.getIntForKey("_phase"));
	}

	@Test
	public void setDecodesWhatItsEncoderWrote() {
		// A set that mixes a string and a number must decode into a set of the same size.
		CNSSet sent = new CNSSet();
		sent.getSet().add(str("first"));
		sent.getSet().add(new CFNumber(7));

		CMSMMessagePacket packet = readBack(new CMSMMessagePacket(MSMMessageType.MSMMessageTypeSend, str("set"), sent));

		CNSSet read = new CNSSet();
		assertTrue(read.initWithCustomClass(packet.getParam().customClass()));
		assertEquals(2, read.getSet().size());
		// The first item iterated is expected to be "first", the order the items were added in.
		assertEquals("first", read.getSet().getIterator().next().string().nativeStr());
	}

	/** writes plist and reads it back with the binary plist reader */
	private static CFBaseTypes plistReadBack(CFBaseTypes plist) {
		byte[] bytes = BinaryPList.__CFBinaryPlistWrite(plist);
		return BinaryPList.__CFTryParseBinaryPlist(bytes, bytes.length, new CFStringBaseT());
	}

	@Test
	public void uidAbove65535ReadsBack() {
		CFArray plist = new CFArray();
		plist.push(new CFKeyedArchiverUID(70000));

		assertEquals(70000, ((CFArray) plistReadBack(plist)).at(0).UID().getValue());
	}

	@Test
	public void dictionaryOfMoreThan128EntriesReadsBack() {
		CFDictionary plist = new CFDictionary();
		// 200 keys, 200 distinct numbers and the dictionary make 401 objects, more than one byte
		// of object reference can number, so references must be 2 bytes wide.
		for (int i = 0; i < 200; i++) plist.insert(str("key" + i), new CFNumber(i));

		CFDictionary read = (CFDictionary) plistReadBack(plist);

		assertEquals(200, read.getMapToIterate().size());
		// Looks up one entry to show the keys and values stayed paired.
		assertEquals(150, read.getIntForKey("key150"));
	}

	@Test
	public void archiveIsBinaryPlistInKeyedArchiverForm() throws Exception {
		byte[] bytes = CKeyedArchiver.archive(new CMSMMessagePacket(MSMMessageType.MSMMessageTypeSend, str("frameReceived"), CFNull.NULL()));

		// Every binary plist starts with the 8-byte header "bplist00".
		assertEquals("bplist00", new String(bytes, 0, 8, "US-ASCII"));
		CFDictionary archive = (CFDictionary) BinaryPList.__CFTryParseBinaryPlist(bytes, bytes.length, new CFStringBaseT());
		assertEquals("NSKeyedArchiver", archive.getStringForKey("$archiver"));
		// $archiver and $version hold the values NSKeyedArchiver itself writes.
		assertEquals(100000, archive.getIntForKey("$version"));
		CFArray objects = archive.getArrayForKey("$objects");
		// $objects[0] is the "$null" placeholder, so UID 0 means nil; that is why the CFNull
		// paramObject points at 0.
		assertEquals("$null", objects.at(0).string().nativeStr());
		CFBaseTypes rootUID = ((CFDictionary) archive.getObjectForKey("$top")).getObjectForKey("root");
		// The root UID from $top indexes $objects, and the root's $class UID indexes the class
		// entry.
		CFDictionary root = (CFDictionary) objects.at(rootUID.UID().getValue());
		CFDictionary rootClass = (CFDictionary) objects.at(root.getObjectForKey("$class").UID().getValue());
		assertEquals("MSMMessagePacket", rootClass.getStringForKey("$classname"));
		// $classes lists the class chain, with NSObject second.
		assertEquals("NSObject", rootClass.getArrayForKey("$classes").at(1).string().nativeStr());
		assertEquals("frameReceived", objects.at(root.getObjectForKey("nameMethod").UID().getValue()).string().nativeStr());
		assertEquals(0, root.getObjectForKey("paramObject").UID().getValue());
		// A Send packet is written with type 0.
		assertEquals(0, root.getIntForKey("type"));
		// dateCreatePacket refers to a CNSDate entry whose time is stored as a number under
		// CNSDate.NSTime.
		CFDictionary date = (CFDictionary) objects.at(root.getObjectForKey("dateCreatePacket").UID().getValue());
		assertEquals(CFBaseTypes.CFTypeID.kPlistNumber, date.getObjectForKey(CNSDate.NSTime).getType());
	}

	@Test
	public void readerRejectsTruncatedWrongHeaderAndNonArchive() {
		byte[] good = CKeyedArchiver.archive(new CMSMMessagePacket(MSMMessageType.MSMMessageTypeSend, str("disconnect"), CFNull.NULL()));
		byte[] wrongHeader = good.clone();
		wrongHeader[0] = 'x';
		CFArray plain = new CFArray();
		plain.push(str("no archive"));
		byte[] notArchive = BinaryPList.__CFBinaryPlistWrite(plain);

		// The cuts are one byte short, half the length and 20 bytes. Each cut loses the trailer
		// that binary plists keep at their end to locate their offsets, and unarchive must return
		// null rather than throw.
		assertNull(CKeyedArchiver.unarchive(good, 0, good.length - 1));
		assertNull(CKeyedArchiver.unarchive(good, 0, good.length / 2));
		assertNull(CKeyedArchiver.unarchive(good, 0, 20));
		// One changed byte in the "bplist00" header must be rejected.
		assertNull(CKeyedArchiver.unarchive(wrongHeader, 0, wrongHeader.length));
		// A valid plist without the keyed archiver's dictionary is not an archive and must give
		// null.
		assertNull(CKeyedArchiver.unarchive(notArchive, 0, notArchive.length));
	}
}
