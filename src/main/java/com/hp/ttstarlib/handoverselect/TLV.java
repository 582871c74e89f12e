/*
 * Holds one decoded type-length-value entry as produced by TLVProcessor.getNextTLV, where the
 * length equals the size of the value array.
 */
package com.hp.ttstarlib.handoverselect;

class TLV {
	int mType;
	int mLength;
	byte[] mValue;
	
	public TLV(int type, int length, byte[] value) {
		mType = type;
		mLength = length;
		mValue = value;
	}
	
	public int getType() {
		return mType;
	}

	public int getLength() {
		return mLength;
	}

	public byte[] getValue() {
		return mValue;
	}
	
}
