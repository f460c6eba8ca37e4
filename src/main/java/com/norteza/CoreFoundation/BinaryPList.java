/*
 * Serializes a tree of CFBaseTypes property-list objects into the binary plist layout and parses
 * that layout back into objects. Writing flattens the tree into an object list numbered in
 * preorder. It then emits the header, each object as a marker byte (high nibble is the type, low
 * nibble a size or count), an offset table of object start positions, and a trailer describing
 * that table. Reading first validates the header and trailer in __CFBinaryPlistGetTopLevelInfo,
 * which yields the top object's offset. __CFBinaryPlistCreateObject2 then decodes objects
 * recursively, resolving container references through _getOffsetOfRefAt and caching results by
 * offset. Multi-byte numbers are big-endian, built by the getByteArrayFrm helpers on write and
 * read by _getSizedInt; the methods are static and keep no state between calls.
 */
package com.norteza.CoreFoundation;

import com.norteza.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class BinaryPList {

	/**
	 * Eight-character magic written at the start of every output; the reader compares only its
	 * first seven characters.
	 */
	static final String BPLIST_STR = "bplist00";
	/**
	 * Sentinel returned by _getOffsetOfRefAt when a reference cannot be resolved; being below 8,
	 * it fails the range check in __CFBinaryPlistCreateObject2, so the parse fails instead of
	 * reading a bogus position.
	 */
	static final long FAIL_MAXOFFSET = -1;
	/* Marker byte special values */
	static final int kCFBinaryPlistMarkerNull = 0x00;
	static final int kCFBinaryPlistMarkerFalse = 0x08;
	static final int kCFBinaryPlistMarkerTrue = 0x09;
	static final int kCFBinaryPlistMarkerFill = 0x0F;
	/* Marker byte masks (OR'd together with count where applicable) */
	static final int kCFBinaryPlistMarkerInt = 0x10;
	static final int kCFBinaryPlistMarkerReal = 0x20;
	/**
	 * Unlike the other masks, this value already carries its size nibble (3, an 8-byte double), so
	 * the reader compares it against the whole marker byte.
	 */
	static final int kCFBinaryPlistMarkerDate = 0x33;
	static final int kCFBinaryPlistMarkerData = 0x40;
	static final int kCFBinaryPlistMarkerASCIIString = 0x50;
	static final int kCFBinaryPlistMarkerUnicode16String = 0x60;
	/**
	 * For UIDs the low nibble holds the byte count minus one (0x81 means two bytes), whereas for
	 * integers and reals it holds log2 of the byte count.
	 */
	static final int kCFBinaryPlistMarkerUID = 0x80;
	static final int kCFBinaryPlistMarkerArray = 0xA0;
	static final int kCFBinaryPlistMarkerSet = 0xC0;
	static final int kCFBinaryPlistMarkerDict = 0xD0;

	/**
	 * Mutability options passed down the reader: leaves are cached by offset unless the option is
	 * kCFPropertyListMutableContainersAndLeaves, and containers are cached only when it is
	 * kCFPropertyListImmutable.
	 */
	public static final int kCFPropertyListImmutable = 0;
	public static final int kCFPropertyListMutableContainers = 1;
	public static final int kCFPropertyListMutableContainersAndLeaves = 2;

	private static final byte[] BPLIST_HEADER = BPLIST_STR.getBytes();

	/**
	 * Result of header and trailer validation: offset is the byte position of the top object,
	 * meaningful only when result is true.
	 */
	static class PlistTopLevelInfo {
		long offset;
		boolean result;
	}

	/* quick test for primitive types */
	static boolean _plistIsPrimitive(CFBaseTypes pl) {
		// Anything other than a dictionary, array or set counts as primitive; the dictionary
		// reader uses this to reject container keys.
		CFBaseTypes.CFTypeID type = pl.getType();
		return CFBaseTypes.CFTypeID.kPlistDictionary != type &&
				CFBaseTypes.CFTypeID.kPlistArray != type && 
				CFBaseTypes.CFTypeID.kPlistSet != type;
	}


	/* determine size to use for offset-table offset values, and object reference
	 * numbers in plist
	 */
	static byte _byteCount(long count) {
		// We only deal with 64 bit longs so max is a 64 bit number
		final long maxByteCount = 8L;
		// Counts how many low-order bytes of count contain set bits by shifting an all-ones mask
		// left one byte at a time; 300 gives 2 because 300 & 0xFF..FF00 is still nonzero but 300 &
		// 0xFF..0000 is zero.
		byte size = 0;
		long mask = 0xFFFFFFFFFFFFFFFFL;
		while ((count & mask) != 0) {
			size++;
			mask = mask << 8;
		}

		//Round up to a power of 2
		while ((size != 1) && (size != 2) && (size != 4) && (size != 8) && (size <= maxByteCount)) size++;
		return size;
	}

	static void _appendInt(CFBinaryPlistWriteBuffer buf, long bigint) {
		// Negative values always take the 8-byte form (marker 0x13), so their sign survives as the
		// full two's-complement long.
		if (bigint < 0) {
			byte marker = kCFBinaryPlistMarkerInt | 3;
			buf.putByte(marker);
			buf.putLong(bigint);
		} else {
			long max_1byte= (1L << 8) - 1;
			long max_2byte = (1L << 16) - 1;
			long max_4byte = (1L << 32) - 1;
			// The low nibble of the marker is log2 of the payload size: 200 writes 0x10 then one
			// byte, 300 writes 0x11 then two bytes, 70000 writes 0x12 then four bytes.
			if (bigint <= max_1byte) {
				byte marker = kCFBinaryPlistMarkerInt | 0;
				buf.putByte(marker);
				buf.putByte((byte)bigint);
			} else if (bigint <= max_2byte) {
				byte marker = kCFBinaryPlistMarkerInt | 1;
				buf.putByte(marker);
				buf.putShort((short)bigint);
			} else if (bigint <= max_4byte) {
				byte marker = kCFBinaryPlistMarkerInt | 2;
				buf.putByte(marker);
				buf.putInt((int)bigint);
			} else {
				byte marker = kCFBinaryPlistMarkerInt | 3;
				buf.putByte(marker);
				buf.putLong(bigint);
			}
		}
	}

	/**
	 * Stores value big-endian in arr[offset..offset+3], most significant byte first.
	 */
	static void putIntInByteArray(int value, byte[] arr, int offset){
		arr[offset + 3] = (byte) (value);
		arr[offset + 2] = (byte) (value >>> 8);
		arr[offset + 1] = (byte) (value >>> 16);
		arr[offset] = (byte) (value >>> 24);
	}

	/**
	 * Produces Java object serialization bytes through ObjectOutputStream, a format separate from
	 * the plist layout built elsewhere in this class.
	 */
	public static byte[] getBytesFrmObject(Object obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream() ;
		ObjectOutputStream oos = new ObjectOutputStream(bos);
		oos.writeObject(obj);
		oos.flush();
		oos.close();
		bos.close();
		return bos.toByteArray();
	}

	/**
	 * Big-endian 8-byte image of value; the writer slices the low-order bytes off the end to emit
	 * offset table entries of smaller widths.
	 */
	static byte[] getByteArrayFrmLong(long value){
		return new byte [] { 
				(byte)( value >>> 56), (byte)( value >>> 48),
				(byte)( value >>> 40), (byte)( value >>> 32),
				(byte)( value >>> 24), (byte)( value >>> 16),
				(byte)( value >>> 8), (byte) value
		};    
	}

	/**
	 * Keeps only the low 32 bits of the long, most significant first.
	 */
	static byte[] getByteArrayFrmInt(long value){
		return new byte [] { 
				(byte)(value >>> 24), 
				(byte)(value >>> 16),
				(byte)(value >>> 8), 
				(byte) (value)
		};
	}

	static byte[] getByteArrayFrmInt(int value){
		return new byte [] { 
				(byte)(value >>> 24), 
				(byte)(value >>> 16),
				(byte)(value >>> 8), 
				(byte) (value)
		};
	}

	/**
	 * Keeps only the low 16 bits, big-endian.
	 */
	static byte[] getByteArrayFrmShort(long value){
		return new byte [] { 
				(byte)(value >>> 8), 
				(byte) (value)
		};
	}

	/**
	 * Keeps only the lowest byte.
	 */
	static byte[] getByteArrayFrmByte(long value){
		return new byte [] { 
				(byte) (value)
		};
	}

	static void _appendUID(CFBinaryPlistWriteBuffer buf, CFKeyedArchiverUID uid) {
		long bigint = uid.getValue();
		// Sizes are picked by magnitude with the UID nibble convention of byte count minus one: up
		// to 0xFF uses 0x80 and one byte, up to 0xFFFF uses 0x81 and two, up to 0xFFFFFFFF uses
		// 0x83 and four, otherwise 0x87 and eight.
		if (bigint <= 0xFFL) {
			byte marker = (byte) (kCFBinaryPlistMarkerUID | 0);
			buf.putByte(marker);
			buf.putByte((byte)bigint);
		} else if (bigint <= 0xFFFFL) {
			byte marker = (byte) (kCFBinaryPlistMarkerUID | 1);
			buf.putByte(marker);
			buf.putShort((short) bigint);
		} else if (bigint <= 0xFFFFFFFFL) {
			byte marker = (byte) (kCFBinaryPlistMarkerUID | 3);
			buf.putByte(marker);
			buf.putInt((int) bigint);
		} else {
			byte marker = (byte) (kCFBinaryPlistMarkerUID | 7);
			buf.putByte(marker);
			buf.putLong(bigint);
		}
	}


	public static byte []    __CFBinaryPlistWrite( CFBaseTypes plist) 
	{
		// Maps each flattened object to its reference number; the container cases below look up
		// their children here to write reference bytes.
		Map< CFBaseTypes, Integer> objtable = new HashMap<>(60);
		CFBinaryPlistTrailer    trailer = new CFBinaryPlistTrailer();
		int error = 0;
		
		/* convert plist to array of objects
		 */
		CFArray objlist = new CFArray(60);
		// After this call objlist holds every reachable object in preorder, and its size is the
		// object count stored in the trailer.
		_flattenPlist(plist, objlist, objtable);
		int cnt = objlist.size();
		long[] offsets = new long[cnt];

		CFBinaryPlistWriteBuffer buf = new CFBinaryPlistWriteBuffer();

		/* write header
		 */
		buf.putArray(BPLIST_HEADER, 8);

		/* write objects
		 */
		trailer._numObjects = cnt;
		// The top object is reference 0 because _flattenPlist pushes the root before any of its
		// children.
		trailer._topObject = 0L;

		// cnt is a non-negative int, so _byteCount returns at most 4, which the 4-byte slicing of
		// references below relies on.
		trailer._objectRefSize = _byteCount(cnt);

		int idx;
        writeObjects:
        for (idx = 0; idx < cnt ; idx++) { 
			CFBaseTypes obj = objlist.at(idx);
			CFBaseTypes.CFTypeID type = obj.getType();
			// Records where this object starts; these positions become the offset table entries,
			// indexed by reference number.
			offsets[idx] = buf.getPosition();
			switch(type) {
			case kPlistString:
			{
				_appendString(buf, obj);
			}
				break;
			case kPlistNumber:
			{
				CFNumber number = (CFNumber) obj;
				if (number.getNumberType() == NumberType.kNumberFloat) {
					_appendFloat(buf, number.getAsFloat());
				} else if (number.getNumberType() == NumberType.kNumberDouble) {
					_appendDouble(buf, number.getAsDouble());
				} else {
					_appendInt(buf, number.getAsInt64());
				}
			}
				break;
			case kPlistUID:
			{
				_appendUID(buf, obj.UID());
			}
				break;
			case kPlistBool:
			{
				// Booleans are marker-only objects with no payload bytes.
				byte marker = (byte) (obj.boolType() ? kCFBinaryPlistMarkerTrue : kCFBinaryPlistMarkerFalse);
				buf.putByte(marker);
				}
			break;
			
			case kPlistData:
			{
				int count = obj.data().getLength();
				// Counts below 15 fit in the marker nibble; 15 or more set the nibble to 0xF and
				// follow it with a full integer object holding the count, then the raw bytes.
				byte marker = (byte) ((count < 0xF ? count : 0xF) | kCFBinaryPlistMarkerData);
				buf.putByte(marker);
				if (0xF <= count) _appendInt(buf, count);
				buf.putArray(obj.data().getBytes(), count);
			}
				break;
			case kPlistDate:
			{
				
				byte marker = kCFBinaryPlistMarkerDate | 3;
				buf.putByte(marker);
				// Dates are written as the IEEE-754 bit pattern of their double value behind
				// marker 0x33.
				buf.putLong(Double.doubleToLongBits(obj.date().getDouble()));
			}
				break;
			case kPlistDictionary:
			{
				Map<CFBaseTypes, CFBaseTypes> dictMap = obj.getDictMap();
				int count = dictMap.size();
				byte marker = (byte) ((count < 0xF ? count : 0xF) | kCFBinaryPlistMarkerDict);
				buf.putByte(marker);
				if (0xF <= count) _appendInt(buf, count);
				/* all key references first, then all value references
				 */
				for (int j = 0; j < 2; j++)
				{    
					// The same unmodified map is walked twice, so the value references come out in
					// the same entry order as the key references and the reader can pair key i
					// with value i.
					for (Map.Entry<CFBaseTypes, CFBaseTypes> entry : dictMap.entrySet()){
						CFBaseTypes value;
						if(j == 0) {
							value = entry.getKey();
						} else {
							value = entry.getValue();
						}
						// Takes the low _objectRefSize bytes of the 4-byte big-endian reference:
						// with size 1, reference 5 becomes 00 00 00 05 and only the byte 05 is
						// written.
						byte[] source  = getByteArrayFrmInt(objtable.get(value));
						buf.putArray(source, 4 - trailer._objectRefSize, trailer._objectRefSize);
					}
				}
			}
				break;
			case kPlistArray:
			{
				CFArray cfArray = obj.CFarray();
				int count = cfArray.size();
				
				byte marker = (byte) ((count < 0xF ? count : 0xF) | kCFBinaryPlistMarkerArray);
				buf.putByte(marker);
				if (0xF <= count) _appendInt(buf, count);
				for (int i =0; i < cfArray.size(); i ++) {
					CFBaseTypes value = cfArray.at(i);
					byte[] source  = getByteArrayFrmInt(objtable.get(value));
					buf.putArray(source, 4 - trailer._objectRefSize, trailer._objectRefSize);
				}
			}
				break;

			case kPlistSet:
		{
			int count = obj.set().size();
			byte marker = (byte) ((count < 0xF ? count : 0xF) | kCFBinaryPlistMarkerSet);
			buf.putByte(marker);
			if (0xF <= count) _appendInt(buf, count);

			// The marker count is the set size, but a reference is written only for members found
			// in objtable.
			Iterator<CFBaseTypes> itr = obj.set().getIterator();
			while(itr.hasNext()) {
				CFBaseTypes value = itr.next();
				if(objtable.containsKey(value)){
					byte[] source  = getByteArrayFrmInt(objtable.get(value));
					buf.putArray(source, 4 - trailer._objectRefSize, trailer._objectRefSize);
				}
			}
		}
		break;
			default:
				/* unsupported type: stop writing objects, and fail */
				error = (0 != buf.error) ? buf.error : -1;
				// Leaves the labeled object loop early; the offset table and trailer are still
				// written below, but a nonzero error makes the method return null.
				break writeObjects;
		}
        }
        // Position where the offset table begins; the trailer records it so the reader can locate
        // the table.
        long length_so_far = buf.getPosition();
        
        /* write offset table
         */

        trailer._offsetTableOffset = CFByteOrder.CFSwapInt64HostToBig(length_so_far);
       
        // Entry width is chosen from the largest offset value an entry may need, the table's own
        // start position.
        trailer._offsetIntSize = _byteCount(length_so_far);
        
        for (idx = 0; idx < cnt; idx++) {
            byte [] source = getByteArrayFrmLong(offsets[idx]);
            // Writes the low _offsetIntSize bytes of each 8-byte big-endian offset, in reference
            // order.
            buf.putArray(source, 8 - trailer._offsetIntSize, trailer._offsetIntSize); 
        }
        length_so_far += (trailer._offsetIntSize * cnt);
        
        /* write trailer
         */
		byte[] trailerByteArray = trailer.toBytes();
		// The trailer goes last, so a reader can find it at a fixed distance from the end of the
		// data.
		buf.putArray(trailerByteArray, trailerByteArray.length);
		length_so_far += trailerByteArray.length;
        if (0 != buf.error) {
            if (0 == error) error = buf.error;
        }
        byte [] serialized = null;
        // An error from the object loop takes precedence over a buffer error; in either case null
        // is returned and the failure is only logged.
        if(0 != error) {
            Logger.e("error have to be < 0, but... error = "+ error);
        }
        else{
            serialized = buf.getByteArray();
        }
		return serialized;
	}

	/**
	 * Doubles are written as marker 0x23 followed by their 8-byte bit pattern.
	 */
	private static void _appendDouble(CFBinaryPlistWriteBuffer buf, double v) {
		long longValue = Double.doubleToLongBits(v);
		byte marker = kCFBinaryPlistMarkerReal | 3;
		buf.putByte(marker);
		buf.putLong(longValue);
	}

	/**
	 * Floats are written as marker 0x22 followed by their 4-byte bit pattern.
	 */
	private static void _appendFloat(CFBinaryPlistWriteBuffer buf, float v) {
		int intValue = Float.floatToIntBits(v);
		byte marker = kCFBinaryPlistMarkerReal | 2;
		buf.putByte(marker);
		buf.putInt(intValue);
	}

	/**
	 * A null native string is written as an empty string: the marker carries length 0 and no
	 * payload follows.
	 */
	private static void _appendString(CFBinaryPlistWriteBuffer buf, CFBaseTypes obj){
		CFStringBaseT strBase = (CFStringBaseT)obj; 
		String tempString = strBase.nativeStr();
		int length =0;
		if(tempString != null){
			length = tempString.length();
		}
		// The count stored is the number of characters; ASCII strings then carry one byte per
		// character.
		if(strBase.getEncoding()== CFStringBaseT.kEncodingASCII){
			// ASCII
			byte marker = (byte) ((length < 0xF? length : 0xF) | kCFBinaryPlistMarkerASCIIString);
			buf.putByte(marker);
			if (0xF <= length) _appendInt(buf, length);
			if(tempString != null){
				buf.putArray(strBase.getBytes(), length);
			}
		} else {
			// UTF 16
            byte marker = (byte) ((length < 0xF? length : 0xF) | kCFBinaryPlistMarkerUnicode16String);
			buf.putByte(marker);
			if (0xF <= length) _appendInt(buf, length);
			if(tempString != null){
				// UTF-16 strings carry two bytes per character, so the payload is twice the
				// counted length.
				buf.putArray(strBase.getBytes(), tempString.length() * 2);
			}
		}
	}
	
	/* recursively adds plist and nested objects to objlist
	 */
	static void _flattenPlist(CFBaseTypes plist, CFArray objlist, Map<CFBaseTypes, Integer> objtable ) {
		CFBaseTypes.CFTypeID type = plist.getType();
		/* build table of all object references */
		int refnum = objlist.size();
		// Numbering is preorder: the object takes the current list size as its reference number
		// before any child is added, so the root is 0.
		objlist.push(plist);
		// Objects that compare equal share one objtable entry, and the later put wins, so
		// references to either point at the last copy flattened even though objlist holds both.
		objtable.put(plist, refnum );
		// look at each object inside
		if (CFBaseTypes.CFTypeID.kPlistDictionary == type) {
			Map<CFBaseTypes, CFBaseTypes> dictMap = plist.getDictMap();
			/* flatten all keys first, then all values
			 */
			for (Map.Entry<CFBaseTypes, CFBaseTypes> entry : dictMap.entrySet()){
			    // Keys are flattened before values so that a dictionary's keys receive lower
			    // reference numbers than its values.
			    _flattenPlist(entry.getKey(), objlist, objtable);
			}
			for (Map.Entry<CFBaseTypes, CFBaseTypes> entry : dictMap.entrySet()){
			    _flattenPlist(entry.getValue(), objlist, objtable);
			}
			
		} else if (CFBaseTypes.CFTypeID.kPlistArray == type) {
			Iterator<CFBaseTypes> itr = plist.CFarray().getIterator();
			while(itr.hasNext()){
				_flattenPlist(itr.next(), objlist, objtable);
			}
		} else if (CFBaseTypes.CFTypeID.kPlistSet == type) {
			Iterator<CFBaseTypes> itr = plist.set().getIterator();
			while(itr.hasNext()){
				_flattenPlist(itr.next(), objlist, objtable);
			}

		}
	}


	static CFBaseTypes __CFTryParseBinaryPlist(byte[] databytes,
						    long datalen,
						    CFStringBaseT errorString) 
	{
		// Returns null on failure; errorString is set only when the header and trailer pass but
		// object decoding fails.
		CFBaseTypes plist = null;
		boolean    failed = false;
		CFBinaryPlistTrailer trailer = new CFBinaryPlistTrailer();
		/* validate header and trailer */
		PlistTopLevelInfo plistInfo = __CFBinaryPlistGetTopLevelInfo(databytes, datalen, trailer);
		
		// Data shorter than the 8-byte header is rejected even when the top-level check reports
		// success.
		if (8 > datalen || ! plistInfo.result) {
		    failed = true;
		}

		if (!failed) {
			/* objects already parsed, keyed by offset */
			Map <Object, CFBaseTypes> offset_objs = new HashMap<Object, CFBaseTypes>();
			// Starts decoding at the top object with a fresh offset cache, immutable mode, no
			// cycle set and depth 0.
			CreateObjectReturnInfo info = __CFBinaryPlistCreateObject2(databytes, datalen, plistInfo.offset, trailer, kCFPropertyListImmutable, offset_objs,null, 0);

			if(info.result) {
				plist = info.plist;
			} else {
				plist = null;
				errorString.m_str = "binary data is corrupt";
			}
		}
		return plist;
	}
	
	static CFBaseTypes CFDictionaryGetValue(Map<Object, CFBaseTypes> dict, Object key){
	 // Returns null for an absent key instead of relying on the map's own lookup result.
	 return (dict.containsKey(key)) ? dict.get(key): null;
	}
	
	static boolean CFSetContainsValue(Set<Object> set, Object key){
		// A null set is treated as empty, so callers outside cycle tracking can pass null.
		return ((set == null) ? false : set.contains(key));
	}

	/**
	 * Returns the stored object so callers can chain the value they just cached.
	 */
	static CFBaseTypes CFDictionarySetValue(Map<Object, CFBaseTypes> dict, Object key, CFBaseTypes plist) {
		dict.put(key, plist);
		return plist;

	}


	/**
	 * Reads an integer object starting at ptr[0]. On success retVal is the value, offsetIncrement
	 * is the marker plus payload length, and ptr is the remainder after it; bytes 10 2A give value
	 * 42 with offsetIncrement 2.
	 */
	static ReadIntReturns _readInt(byte[] ptr, long objectsRangeEnd)
	{
		ReadIntReturns returnInt = new ReadIntReturns();
		returnInt.retVal = 0;
		returnInt.result = true;
		returnInt.offsetIncrement=0;
		
		byte marker = ptr[0];
	    returnInt.offsetIncrement++;
	    byte [] InternalPtr = new byte[ptr.length - 1];
		System.arraycopy(ptr, 1 , InternalPtr, 0 , ptr.length - 1);
	    
	    // Only an integer marker may encode an extended count; any other type fails the read.
	    if ((marker & 0xF0) !=  kCFBinaryPlistMarkerInt){
	    	returnInt.result = false;
	    } else{
		    // The payload width is 2 to the power of the low nibble: 0x10 reads one byte, 0x11
		    // two, 0x13 eight.
		    long cnt = 1 << (marker & 0xF);
		    byte [] extent = new byte[(int) (InternalPtr.length -1 - cnt)]; 
		    System.arraycopy(InternalPtr, (int) (1 + cnt) , extent, 0 , (int) (InternalPtr.length -1 - cnt ));
		    if (objectsRangeEnd < 1 + cnt) {
		    	returnInt.result = false;
		    } else {
		    	// _getSizedInt reads from the start of InternalPtr, which already excludes the
		    	// marker byte.
		    	returnInt.retVal = _getSizedInt(InternalPtr, (byte)cnt);
		    	returnInt.offsetIncrement += cnt;
			    byte [] data = new byte[(int) (InternalPtr.length - cnt)]; 
			    System.arraycopy(InternalPtr, (int) cnt , data, 0 , (int) (InternalPtr.length - cnt   ));
			    // The returned remainder begins right after the integer payload, where the counted
			    // contents start.
			    returnInt.ptr = data;
		    	
		    }
	    }
		return returnInt;
	}

	static CreateObjectReturnInfo __CFBinaryPlistCreateObject2(    byte [] databytes,
			long datalen,
			long startOffset,
			CFBinaryPlistTrailer trailer,

			long mutabilityOption,
			Map<Object, CFBaseTypes>objects,
			Set< Object> set,
			int curDepth)
	{
		CreateObjectReturnInfo info = new CreateObjectReturnInfo();
		// Objects already built are looked up by their starting offset, so a shared reference
		// yields the same instance and is decoded once.
		if (!objects.isEmpty()) {
			info.plist = CFDictionaryGetValue(objects, startOffset);
			if (info.plist != null) {
				info.result = true;
				return info;
			}
		}
		// An offset already on the current path while cycle tracking is active means a container
		// refers back to an ancestor, so decoding fails.
		if (set != null && CFSetContainsValue(set, startOffset) )  {
			info.result = false;
		} else {
			long objectsRangeEnd;
			long objectsRangeStart = 8;
			// Valid objects lie between the 8-byte header and the byte before the offset table.
			objectsRangeEnd = trailer._offsetTableOffset - 1;
			if ((startOffset < objectsRangeStart) || (objectsRangeEnd < startOffset)) {
				info.result = false;
			} else {
				// Scratch array reused for containers with at most 256 references; larger ones
				// allocate their own.
				CFBaseTypes [] buffer = new CFBaseTypes[256];
				byte marker = databytes[(int)(startOffset)];
				switch (marker & 0xF0) {
				case kCFBinaryPlistMarkerNull: 
					switch (marker) {
					case kCFBinaryPlistMarkerNull:
						
						// A null marker decodes to a null plist but still counts as success.
						info.plist = null;
						info.result = true;
						return info;
						
					case kCFBinaryPlistMarkerFalse:
						info.plist = new CFBool(false);
						info.result = true;
						return info;
				
					case kCFBinaryPlistMarkerTrue:
						info.plist = new CFBool(true);
						info.result = true;
						return info;
					
					default:
						/* undefined */
						info.result = false;
						return info;	
					}
				
				case kCFBinaryPlistMarkerInt:
				{
					// ptr is a copy of everything after the marker byte, and the integer payload
					// starts at its index 0.
					byte [] ptr = new byte[(int) (databytes.length - startOffset-1) ];
					System.arraycopy(databytes, (int)( 1+startOffset) , ptr, 0 , (int) (databytes.length - startOffset -1 ));
					long cnt = 1 << (marker & 0xF);
					
					// Make sure we have enough bytes for the int
					if (databytes.length + objectsRangeEnd < cnt) {
						info.result = false;
						return info;
					}
			        // Low nibbles of 5 or more would mean payloads over 16 bytes and are rejected.
			        if (16 < cnt) {
			            info.result = false;
			            return info;
			        }
					long bigint = _getSizedInt(ptr, (byte)cnt);
					ptr = new byte[(int) (ptr.length - cnt)];
					System.arraycopy(databytes, (int)( 1+startOffset + cnt) , ptr, 0 , (int) (databytes.length - startOffset -1 - cnt));
					info.plist = new CFNumber(bigint);
					CFDictionarySetValue(objects, startOffset, info.plist);
					info.result = true;
					return info;
				}
				case kCFBinaryPlistMarkerReal:
				{
					byte [] ptr = new byte[(int) (databytes.length - startOffset-1) ];
					System.arraycopy(databytes, (int)(1 + startOffset) , ptr, 0 , (int) (databytes.length - startOffset -1 ));
					// The low nibble selects the width: 2 reads a 4-byte float, 3 an 8-byte
					// double, and any other value fails.
					switch (marker & 0xF) {
					case 2:
					{
					/* 4 bytes (float) */
						if (databytes.length + objectsRangeEnd < 4) {
							info.result = false;
							return info;
						}
						byte tempFloatByteArr[] = new byte[4];
						System.arraycopy(ptr, 0, tempFloatByteArr, 0, 4);
						float f = CFByteOrder.byteArrayToFloat(tempFloatByteArr);
						info.plist = new CFNumber(f);
						CFDictionarySetValue(objects, startOffset, info.plist);
						info.result = true;
						return info;
					}
					case 3:
						{
							/* 8 bytes (double) */
							if (databytes.length + objectsRangeEnd < 8) {
								info.result = false;
								return info;
							}
							byte [] arr  = new byte[8];
							System.arraycopy(ptr, 0, arr, 0, 8);
							// The double is decoded from the 8 bytes following the marker.
							double d = CFByteOrder.arr2double(arr, 0);
							info.plist = new CFNumber(d);
							CFDictionarySetValue(objects, startOffset, info.plist);
							info.result = true;
							return info;
						}
					default:
						info.result = false;
						return info;
				
					}
					
				}
				case 0x30: /* date */
				{
					switch (marker) {
						// Only the exact marker 0x33 is read as a date; other 0x3X markers fall
						// through to the data case.
						case kCFBinaryPlistMarkerDate: {
							{
								byte [] ptr = new byte[(int) (databytes.length - startOffset-1) ];
								System.arraycopy(databytes, (int)( 1+startOffset) , ptr, 0 , (int) (databytes.length - startOffset -1));
								if (databytes.length + objectsRangeEnd < 8) {
									info.result = false;
									return info;
								}
								
								byte [] arr  = new byte[8];
								System.arraycopy(ptr, 0, arr, 0, 8);
								double d = CFByteOrder.arr2double(arr, 0);
								info.plist = new CFDate(d);
								CFDictionarySetValue(objects, startOffset, info.plist);
								info.result = true;
								return info;

							}
						}
						
					}
				}
				// other date markers are read as data
				//$FALL-THROUGH$
				case kCFBinaryPlistMarkerData:
				{
					int cnt;
					byte [] ptr = new byte[(int) (databytes.length - startOffset-1) ];
					System.arraycopy(databytes, (int)( 1+startOffset) , ptr, 0 , (int) (databytes.length - startOffset -1));
					// A nibble of 15 means the real length follows as an integer object, read by
					// _readInt, which also moves ptr past it.
					cnt = (marker & 0xF);
					if(0xF == cnt){
						if (objectsRangeEnd < 1 + startOffset) {
							info.result = false;
							return info;
						}
						ReadIntReturns returnedInt = _readInt(ptr, objectsRangeEnd);	
						
						if (!returnedInt.result) {
							info.result = false;
							return info;
						}
					
						long bigint = returnedInt.retVal;
						ptr=returnedInt.ptr;
						if (Long.MAX_VALUE < bigint) {
							info.result = false;
							return info;
						}
						// The long length is narrowed to int here before being used as a byte
						// count.
						cnt = (int)bigint;
						
					}
					if (objectsRangeEnd < cnt) {
						info.result = false;
					} else {
						// The data object is built from the bytes after the marker (or after the
						// extended count) together with the counted length cnt.
						CFData cfData = new CFData( new String(ptr), cnt);
						cfData.setBData(ptr, cnt);
						info.plist = cfData;
						// Data is cached by offset unless leaves must be mutable, which gives each
						// reference its own object.
						if (info.plist != null && mutabilityOption != kCFPropertyListMutableContainersAndLeaves) {
							CFDictionarySetValue(objects, startOffset, info.plist);
						}
						info.result =  info.plist != null;
					}
				}
				return info;
				case kCFBinaryPlistMarkerASCIIString:
					{
				      int cnt;
				      byte [] ptr = new byte[(int) (databytes.length - startOffset-1) ];
				      System.arraycopy(databytes, (int)( 1+startOffset) , ptr, 0 , (int) (databytes.length - startOffset -1));
				      	
				      // Same length scheme as data: nibble below 15 is the count, 15 means an
				      // integer object follows.
				      cnt = (marker & 0xF);
				      if (0xF == cnt) {
				    	  ReadIntReturns returnedInt = _readInt(ptr, objectsRangeEnd);	
							
							if (!returnedInt.result) {
								info.result = false;
								return info;
							} 
							long bigint = returnedInt.retVal;
							ptr=returnedInt.ptr;
							if (Long.MAX_VALUE < bigint) {
								info.result = false;
								return info;
							}
							cnt = (int)bigint;
				        }
				      if (objectsRangeEnd < cnt) {
				          info.result = false;
				        } else {
				        	// just putting the whole array, no worry
				          	info.plist = new CFStringBaseT( new String(ptr), cnt, CFStringBaseT.kEncodingASCII);
				          	// ASCII strings follow the same caching rule as data.
				          	if (info.plist != null && mutabilityOption != kCFPropertyListMutableContainersAndLeaves) {
				          		CFDictionarySetValue(objects, startOffset, info.plist);
				          	}
				          	info.result = info.plist != null;
				        }
				      return info;
					}
				case kCFBinaryPlistMarkerUnicode16String: 
					{
				      int cnt;
				      byte [] ptr = new byte[(int) (databytes.length - startOffset-1) ];
				      System.arraycopy(databytes, (int)( 1+startOffset) , ptr, 0 , (int) (databytes.length - startOffset -1));
				      	
				      cnt = (marker & 0xF);
				      if (0xF == cnt) {
				    	  ReadIntReturns returnedFrmReadInt = _readInt( ptr, objectsRangeEnd);
				    	  if (!returnedFrmReadInt.result) {
				    		  info.result = false;
				    		  return info;
				          } 
				    	  ptr = returnedFrmReadInt.ptr;
				    	  long bigint = returnedFrmReadInt.retVal;
				    	  if (Long.MAX_VALUE < bigint) {
								info.result = false;
								return info;
							}
				    	  cnt = (int)bigint;
				      }
				      // UTF-16 payloads take two bytes per character, so the range test uses cnt *
				      // 2.
				      if (objectsRangeEnd < cnt * 2) {
				          info.result = false;
				          return info;
				      }
				      String resstr;
				      try {
				    	  // Decodes exactly cnt * 2 bytes; Java's UTF-16 decoder reads big-endian
				    	  // when no byte order mark is present.
				    	  resstr = new String (ptr,0, (cnt*2),  "UTF-16");
					    } catch (UnsupportedEncodingException e) {
					    	info.result = false;
					    	return info;
					    }
				 
				      info.plist = new CFStringBaseT( resstr, cnt, CFStringBaseT.kEncodingUnicode);
				     		if (info.plist != null && mutabilityOption != kCFPropertyListMutableContainersAndLeaves) {
				    	  	CFDictionarySetValue(objects, startOffset, info.plist);
				    	  }
				      info.result = info.plist != null;
				      return info;
					}
				
				case kCFBinaryPlistMarkerUID:
					{
						int cnt;
					      byte [] ptr = new byte[(int) (databytes.length - startOffset-1) ];
					      System.arraycopy(databytes, (int)( 1+startOffset) , ptr, 0 , (int) (databytes.length - startOffset -1));
					      	
					      // UID width is the low nibble plus one, so 0x80 reads one byte and 0x83
					      // reads four.
					      cnt = (1 + (marker & 0xF)) ;
					       if (objectsRangeEnd < cnt - 1) {
					          info.result = false;
					          return info;
					        } 
					        long bigint = _getSizedInt(ptr, (byte)cnt);
					        // UIDs must fit in an int because CFKeyedArchiverUID is built from an
					        // int.
					        if (Integer.MAX_VALUE < bigint) {
					            info.result = false;
					            return info;
					        }
					        info.plist =  new CFKeyedArchiverUID((int)bigint);
					        if (info.plist != null) CFDictionarySetValue(objects, startOffset, info.plist);
					        info.result = (info.plist != null);
					        return info;
					}
				case kCFBinaryPlistMarkerArray:
				//$FALL-THROUGH$	
				case kCFBinaryPlistMarkerSet:	
				{
				      int cnt;
				      /* arrays and sets share the same layout: count, then object references */
					int ptrStartOffset = (int)(startOffset);
					// ptrStartOffset is the absolute position in databytes of the byte after the
					// marker; it has to stay in step with ptr because reference positions are
					// checked against absolute bounds.
					ptrStartOffset++;
					int ptrArrLength = (int)(databytes.length - startOffset);
					ptrArrLength--;
				    byte [] ptr = new byte[ptrArrLength];
				    System.arraycopy(databytes, ptrStartOffset , ptr, 0 ,ptrArrLength);
				    // Arrays and sets share one decoding path; the marker's high nibble picks the
				    // container type only at the end.
				    cnt = (marker & 0xF);
			        
				    if (0xF == cnt) {
				    	ReadIntReturns returnedFrmReadInt = _readInt(ptr, objectsRangeEnd);
				    	if (!returnedFrmReadInt.result) {
				            info.result = false;
				            return info;
				          } 
				        
				        long bigint = returnedFrmReadInt.retVal;
				        ptr = returnedFrmReadInt.ptr;
				        // The extended count is skipped in both the absolute position and the
				        // remaining length, so both now point at the first reference.
				        ptrStartOffset += returnedFrmReadInt.offsetIncrement;
				        ptrArrLength = ptrArrLength - returnedFrmReadInt.offsetIncrement ;
				        
				        if (Long.MAX_VALUE < bigint) {
				            info.result = false;
				        return info;
				        }
				        cnt = (int)bigint;
				      }

					// the object references must fit inside the objects range
					if (cnt < 0 || objectsRangeEnd + 1 - ptrStartOffset < (long) cnt * trailer._objectRefSize) {
						info.result = false;
						return info;
					}

					// With cnt references of _objectRefSize bytes each, the fit test above
					// requires positions ptrStartOffset through ptrStartOffset + cnt * size - 1 to
					// end at or before objectsRangeEnd, the last byte before the offset table.
					CFBaseTypes [] list;
					if(cnt <= 256){
						list = buffer;
					} else {
						list = new CFBaseTypes[cnt];
					}

					if (list == null) {
						info.result = false;
						return info;
					}

					// track visited offsets below a certain depth to detect cycles
					if (null == set && 15 < curDepth) {
						set = new HashSet<Object>();
					}

					// Cycle tracking starts only below depth 15; once a set exists it is passed to
					// every nested call, and this container's offset stays in it while its
					// children are decoded.
					if (null != set)
					{
						set.add(startOffset);
					}

		     		for (int idx = 0; idx < cnt; idx++) {
						// The absolute position of the current reference is databytes.length -
						// ptrArrLength, since ptr is always the tail of databytes.
						long off = _getOffsetOfRefAt(databytes, ptr, trailer, databytes.length - ptrArrLength);

						CreateObjectReturnInfo infoInternal = __CFBinaryPlistCreateObject2(databytes, datalen ,
																					off, trailer, mutabilityOption, objects, set, curDepth+1);
						if (!infoInternal.result )
						{
							info.result = false;
							return info;
						}
						list[idx] = infoInternal.plist;
						// After each child both the remaining length and the absolute position
						// advance by one reference width, and ptr is re-copied from the new
						// position.
						ptrArrLength -= trailer._objectRefSize;
						ptr = new byte[ptrArrLength];


						ptrStartOffset += trailer._objectRefSize;
						System.arraycopy(databytes, ptrStartOffset , ptr, 0 ,ptrArrLength);
					}

				      if (null != set)
				      {
				        // Removing the offset after the children lets other branches reference
				        // this container again without being mistaken for a cycle.
				        CFSetRemoveValue(set, startOffset);
				      }
					// Children keep their order in arrays; sets receive the same children through
					// CFSet.add.
					if ((marker & 0xF0) == kCFBinaryPlistMarkerArray)
				      {
				        CFArray arrRef = new CFArray();
				                
				                for(int idx =0; idx < cnt; idx++){
				                	arrRef.push(list[idx]);
				                }
				                
				                info.plist = arrRef;
				      } else
				      {
					      CFSet setRef = new CFSet();
					      
						      for (int idx = 0; idx < cnt; idx++)
						      {
						        setRef.add(list[idx]);
						      }
						      info.plist = setRef;
				      }
				 
				      // Containers are cached only in immutable mode, so mutable results are not
				      // shared between references.
				      if (info.plist != null && kCFPropertyListImmutable == mutabilityOption) {
				          CFDictionarySetValue(objects, startOffset, info.plist);
				      }
				      info.result = info.plist != null;
				      return info;
				}
				
		    case kCFBinaryPlistMarkerDict:
			{
				int cnt;
				boolean madeSet = false;
                /* count, then all key references, then all value references */

				      int ptrArrLength = (int)(databytes.length - startOffset - 1);
					  byte [] ptr = new byte[ptrArrLength];
                    
					  System.arraycopy(databytes, (int)(1 +startOffset) , ptr, 0 , (int)(databytes.length - startOffset - 1 ));
                    cnt = (marker & 0xF);
			        
				    if (0xF == cnt) {
				    	ReadIntReturns returnedFrmReadInt = _readInt(ptr, objectsRangeEnd);
				    	if (!returnedFrmReadInt.result) {
				            info.result = false;
				            return info;
				          } 
				        
				        long bigint = returnedFrmReadInt.retVal;
				        ptr = returnedFrmReadInt.ptr;
				        ptrArrLength -= returnedFrmReadInt.offsetIncrement;
				        if (Long.MAX_VALUE < bigint) {
				            info.result = false;
				        return info;
				        }
				        cnt = (int)bigint;
				      }
				      // Doubling makes cnt the total reference count: the first half are key
				      // references and the second half value references.
				      cnt *= 2;

					if (objectsRangeEnd < cnt - 1) {
						info.result = false;
						return info;
					} 

				        CFBaseTypes [] list;
						if(cnt <= 256){
							list = buffer;
						} else {
							list = new CFBaseTypes[cnt];
						}
				         
				        if (list == null){
				            info.result = false;
				            return info;
				        
				        }

				        // madeSet records that this call created the tracking set, so only this
				        // call clears it afterwards.
				        if (set == null && 15 < curDepth) {
				          set = new HashSet<Object>();
				          if (set != null) madeSet = true;
				        }
				        
				        if (null != set) {
				        	set.add(startOffset);
				        }
				          
				        // Absolute position of the first key reference, after the marker and any
				        // extended count.
				        int ptrStartOffset = databytes.length - ptrArrLength;
				        for (int idx = 0; idx < cnt; idx++) {
				            long off = _getOffsetOfRefAt(databytes, ptr, trailer, databytes.length - ptrArrLength);
				            // Entries in the first half are keys and must decode to primitives; a
				            // container key or a failed child fails the whole dictionary.
				            CreateObjectReturnInfo infoInternal = __CFBinaryPlistCreateObject2(databytes, datalen, off, trailer, mutabilityOption, objects, set, curDepth+1);
				            // keys must be primitive
				            if (!infoInternal.result || (idx < cnt/2 && !_plistIsPrimitive(infoInternal.plist))) {                                                 
				                if (null != infoInternal.plist) {
				                    infoInternal.plist=null;
				                }
				                info.result = false;
				                return info;
				            }
				            list[idx] = infoInternal.plist;
				            ptrArrLength -= trailer._objectRefSize;
							ptr = new byte[ptrArrLength];
							ptrStartOffset += trailer._objectRefSize;
							System.arraycopy(databytes, ptrStartOffset , ptr, 0 ,ptrArrLength);
				        }

				        if (null != set)
				        {
				          CFSetRemoveValue(set, startOffset);
				        }
				        // Clearing the set this call created leaves no offsets behind from a
				        // completed subtree.
				        if (madeSet) 
				          {
				            set.clear();
				          }
				        
				        CFDictionary dictRef = new CFDictionary();
				        // Pairs key idx with value cnt/2 + idx, matching the writer's
				        // all-keys-then-all-values layout; with two entries, list holds k0 k1 v0
				        // v1.
				        for(int idx =0; idx < cnt/2; idx++){
				        	dictRef.insert(list[idx],list[(cnt/2)+idx] );
				        }
				        info.plist = dictRef;
				       
				    if (info.plist != null && kCFPropertyListImmutable == mutabilityOption) {
				        CFDictionarySetValue(objects, startOffset, info.plist);
				      }
							info.result = (info.plist != null);
							return info;
				}
				// Unassigned high nibbles, such as 0x70, 0x90, 0xB0, 0xE0 and 0xF0, are not valid
				// objects.
				default: info.result = false;
			}
	      }
	    }
	    return info;
	  }
	
	

	
	/**
	 * Null-safe removal, so callers can pass the cycle set whether or not tracking is active.
	 */
	static void CFSetRemoveValue(Set<Object> set, Object key){
		if (null != set) {
			set.remove(key);
		}
	}
	
	/**
	 * Resolves one object reference into the byte offset of the object it names, through the
	 * offset table; returns FAIL_MAXOFFSET on any failure.
	 */
	static long _getOffsetOfRefAt(byte [] databytes, byte [] bytesptr , CFBinaryPlistTrailer trailer , int bytePtrStart)
	{
		long offset;
		long ref;
		
		
		 
		// The reference bytes must lie after the header and end at or before the start of the
		// offset table.
		if (bytePtrStart >= 8 && trailer._offsetTableOffset - trailer._objectRefSize >= bytePtrStart) {
		   
		     ref = _getSizedInt(bytesptr, trailer._objectRefSize);
		     
			// A reference number at or beyond the object count has no table entry.
			if (trailer._numObjects <= ref) {
			   
			     offset = FAIL_MAXOFFSET;
			     
			   }
			   else
			   {
				     // Entry ref sits at offsetTableOffset + offsetIntSize * ref: with 1-byte
				     // entries at table offset 100, reference 3 reads byte 103.
				     int bytesPtrLength = (int)(databytes.length - (trailer._offsetTableOffset + (trailer._offsetIntSize * ref)));
					 byte [] offsetEntry = new byte[bytesPtrLength];
					 System.arraycopy(databytes, (int)(trailer._offsetTableOffset + (trailer._offsetIntSize * ref)), offsetEntry, 0 ,bytesPtrLength);
				     offset = _getSizedInt(offsetEntry, trailer._offsetIntSize);
			   }
			}
		
		else{
	     offset = FAIL_MAXOFFSET;
		}		
		return offset;

	}
	
	/**
	 * Checks the header, decodes the trailer from the last CFBinaryPlistTrailer.SIZE bytes, tests
	 * it for consistency, and reports the top object's offset.
	 */
	static PlistTopLevelInfo __CFBinaryPlistGetTopLevelInfo(byte [] databytes, long datalen, CFBinaryPlistTrailer trailer ) 
	{ 
		PlistTopLevelInfo info = new PlistTopLevelInfo();
		String tempStr;
		// The smallest acceptable input is the header, one object byte and the trailer.
		if (databytes == null || datalen < (8 + 1 + CFBinaryPlistTrailer.SIZE)) {
			info.result = false;
		} else {
			tempStr=new String(databytes);
			// Only the first seven characters of BPLIST_STR are compared, so the final version
			// character is not checked.
			if(!tempStr.startsWith(BPLIST_STR.substring(0,7))){
		        info.result = false;
		        return info;
	    	}
			byte [] tempTrailData = new byte[CFBinaryPlistTrailer.SIZE];
			System.arraycopy(databytes, (int)( datalen - CFBinaryPlistTrailer.SIZE) , tempTrailData, 0 , CFBinaryPlistTrailer.SIZE);

			// The trailer fields are parsed from the copied bytes and then passed through
			// CFByteOrder before use.
			trailer.toTrail(tempTrailData);
			trailer._numObjects = CFByteOrder.CFSwapInt64BigToHost(trailer._numObjects);
			trailer._topObject = CFByteOrder.CFSwapInt64BigToHost(trailer._topObject);
			trailer._offsetTableOffset = CFByteOrder.CFSwapInt64BigToHost(trailer._offsetTableOffset);
			info.result = false;
			long offsetIntSize;
			// Each branch below rejects one inconsistent trailer: no objects, a top object outside
			// the object count, a table overlapping the header or trailer, or a zero width.
			if (Long.MAX_VALUE < trailer._numObjects) {
            info.result = false;
			}
			else if (Long.MAX_VALUE < trailer._offsetTableOffset) {
				info.result = false;
			}else if (trailer._numObjects < 1) {
				info.result = false;
			}
			else if (trailer._numObjects <= trailer._topObject) {
				info.result = false;
			}else if (trailer._offsetTableOffset < 8 + 1) {
				info.result = false;
			}else if (datalen - CFBinaryPlistTrailer.SIZE <= trailer._offsetTableOffset) {
				info.result = false;
			}else if (trailer._offsetIntSize <  1) {
				info.result = false;
			}
			else if (trailer._objectRefSize < 1) {
				info.result = false;
			}	
			else {
				byte [] bytesptr;
				offsetIntSize = trailer._offsetIntSize;
				// Total size of the offset table in bytes, the object count times the entry width.
				long tmpOffset = trailer._numObjects * offsetIntSize;
				if (tmpOffset < 1) {
					info.result = false;
				}
				else {
					long tmpSum = trailer._offsetTableOffset- 8;
					tmpSum += 8;
					tmpSum += tmpOffset + CFBinaryPlistTrailer.SIZE;
					// The layout must fill the data exactly: table start plus table size plus
					// trailer; 10 one-byte entries at offset 100 require a length of 110 + SIZE.
					if (datalen != tmpSum) {
						info.result = false;
					}
					else if (trailer._objectRefSize < 8 && 1L << (trailer._objectRefSize * 8) <= trailer._numObjects) {
						info.result = false;
					}
					else if (trailer._offsetIntSize < 8 && 1L << (trailer._offsetIntSize * 8) <= trailer._offsetTableOffset) {                                                                          
							info.result = false;
					}
					else {
						bytesptr = new byte[(int) (databytes.length - (trailer._offsetTableOffset))];
						System.arraycopy(databytes, (int)( trailer._offsetTableOffset) , bytesptr, 0 , (int) (databytes.length - (trailer._offsetTableOffset)));
						// The entry read from the start of the table copy is compared against
						// maxOffset, the last byte before the table.
						long maxOffset = trailer._offsetTableOffset - 1;
						for (int idx = 0; idx < trailer._numObjects; idx++) {
							long off = _getSizedInt(bytesptr, trailer._offsetIntSize);
							if (maxOffset < off) {
								info.result = false;
								return info;
							}
						}
						// Locates entry topObject in the offset table; its value is where decoding
						// begins.
						bytesptr = new byte[(int)(databytes.length - (trailer._offsetTableOffset + (trailer._topObject * trailer._offsetIntSize)))];
						System.arraycopy(databytes, (int)( trailer._offsetTableOffset + (trailer._topObject * trailer._offsetIntSize)) , bytesptr, 0 , (int) (databytes.length - (trailer._offsetTableOffset + (trailer._topObject * trailer._offsetIntSize))));
						long off = _getSizedInt(bytesptr, trailer._offsetIntSize);
						// The top object must start after the header and before the offset table.
						if ((off < 8) || (trailer._offsetTableOffset <= off)) {
							info.result = false;
							return info;
						}
						info.result = true;
						info.offset = off;
						return info;
					}
				}
			}
				
			
		}
		return info;
	}
	
		/**
		 * Reads valSize bytes from data[0] as a big-endian unsigned value where the width allows;
		 * widths 1, 2, 4 and 8 use the CFByteOrder helpers.
		 */
		static long _getSizedInt(byte [] data, byte valSize)
	{
		long res = 0;

		if (valSize == 1) {
			
			// Masking with 0xFF makes a single byte unsigned, so 0xFF reads as 255 rather than -1.
			res = (data[0]) & 0xFF;
		
		} else if (valSize == 2) {
	
			res = CFByteOrder.arrToShort(data);
		  
		} else if (valSize == 4) {	    		  
			  res = CFByteOrder.arrToInt(data) & 0xFFFFFFFFL;
		  
		}
		else if (valSize == 8) {
		  res =  CFByteOrder.arrToLong(data);
		  
		}
		else {
		
			// Other widths accumulate one byte at a time: bytes 01 02 03 with valSize 3 give
			// 0x010203, which is 66051.
			for (int idx =0; idx < valSize ; idx++) {
				
				res =  (res << 8) + (data[idx] & 0xFF);
			}
		}

		return res;
	}
	

	
}
