/*
 * Walks a byte array as a sequence of type-length-value entries whose type and length fields take
 * two bytes each unless a constructor sets other widths. The constructors fix the widths and place
 * the cursors at the start of the array. Each getNextTLV call decodes one entry and moves the
 * cursors past it, so entries come out in order and an instance serves a single pass.
 */
package com.hp.ttstarlib.handoverselect;

import com.hp.ttstarlib.common.StringUtil;

import java.util.Arrays;

class TLVProcessor {
	byte[] mPayload;
	/**
	 * Bytes still unread; shrinks as entries are consumed.
	 */
	int mPayloadLength;
	
	/**
	 * The cursor fields below are computed from these two widths, so each constructor sets the
	 * widths first.
	 */
	int mNumTypeBytes = 2;
	int mNumLengthBytes = 2;
	
	int mTypeStart;
	int mLengthStart;
	int mValueStart;
	/**
	 * These equal the type and length widths and are the gaps between the type, length and value
	 * starts of an entry.
	 */
	int mLengthOffset;
	int mValueOffset;
	
	public TLVProcessor(byte[] payload) {
		mPayload = payload;
		mPayloadLength = mPayload.length;
		mTypeStart = 0;
		mLengthStart = mTypeStart + mNumTypeBytes;
		mValueStart = mLengthStart + mNumLengthBytes;
		mLengthOffset = mNumTypeBytes;
		mValueOffset = mNumLengthBytes;
	}
	
	public TLVProcessor(byte[] payload, boolean typeIsSingleByte) {
		if (typeIsSingleByte) {
			mNumTypeBytes = 1;
		}
		mPayload = payload;
		mPayloadLength = mPayload.length;
		mTypeStart = 0;
		mLengthStart = mTypeStart + mNumTypeBytes;
		mValueStart = mLengthStart + mNumLengthBytes;
		mLengthOffset = mNumTypeBytes;
		mValueOffset = mNumLengthBytes;
	}
	
	public TLVProcessor(byte[] payload, boolean typeIsSingleByte, boolean lengthIsSingleByte) {
		if (typeIsSingleByte) mNumTypeBytes = 1;
		if (lengthIsSingleByte) mNumLengthBytes = 1;
		mPayload = payload;
		mPayloadLength = mPayload.length;
		mTypeStart = 0;
		mLengthStart = mTypeStart + mNumTypeBytes;
		mValueStart = mLengthStart + mNumLengthBytes;
		mLengthOffset = mNumTypeBytes;
		mValueOffset = mNumLengthBytes;
	}
	
	/**
	 * Accepts any field widths, unlike the flag-based constructors, which allow only one or two
	 * bytes.
	 */
	public TLVProcessor(byte[] payload, int typeLength, int lengthLength) {
		mNumTypeBytes = typeLength;
		mNumLengthBytes = lengthLength;
		mPayload = payload;
		mPayloadLength = mPayload.length;
		mTypeStart = 0;
		mLengthStart = mTypeStart + mNumTypeBytes;
		mValueStart = mLengthStart + mNumLengthBytes;
		mLengthOffset = mNumTypeBytes;
		mValueOffset = mNumLengthBytes;
	}
	
	
	/**
	 * Returns null at the end of the data, when fewer bytes than a header remain, or when the
	 * declared length exceeds what remains after the header. The cursors do not move in these
	 * cases, so every later call also returns null.
	 */
	public TLV getNextTLV() {
		TLV result = null;
		if (mPayload == null || mPayloadLength <= 0) {
			return result;
		}
		int headerLength = mNumTypeBytes + mNumLengthBytes;
		if (mPayloadLength < headerLength || mTypeStart + mPayloadLength > mPayload.length) {
			return result;
		}
		int type = StringUtil.bytesToInt(Arrays.copyOfRange(mPayload, mTypeStart, mTypeStart + mNumTypeBytes));
		int length = StringUtil.bytesToInt(Arrays.copyOfRange(mPayload,mLengthStart, mLengthStart + mNumLengthBytes));
		if (length < 0 || length > mPayloadLength - headerLength) {
			return result;
		}
		byte[] value = Arrays.copyOfRange(mPayload, mValueStart, mValueStart + length);
		
		// Advances by header plus value. With one-byte fields, an entry {0x03, 0x04, a, b, c, d}
		// at offset 0 moves mTypeStart to 6 and cuts mPayloadLength by 6.
		mPayloadLength = mPayloadLength - (length + mLengthOffset + mValueOffset);
		mTypeStart = mTypeStart + length + mLengthOffset + mValueOffset;
		mLengthStart = mTypeStart + mLengthOffset;
		mValueStart = mLengthStart + mValueOffset;
		result = new TLV(type, length, value);
		return result;
	}
}
