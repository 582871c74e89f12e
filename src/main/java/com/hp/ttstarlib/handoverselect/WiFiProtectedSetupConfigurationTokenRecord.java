/*
 * Builds and parses the payload of a MIME NDEF record of type application/vnd.wfa.wsc that carries
 * one WiFi network's credentials. getRecordPayload turns the fields into a Version TLV followed by
 * a Credential TLV. The Credential TLV's value nests network index, SSID, authentication,
 * encryption, network key and MAC address TLVs. parseRecord walks the same two-level layout back
 * into the fields. The fields are filled either through the setters before building or by
 * parseRecord from mRecordPayload, and the getters read them in both cases.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;
import com.hp.ttstarlib.handoverselect.NdefCommonConstants.WifiAuthenticationType;
import com.hp.ttstarlib.handoverselect.NdefCommonConstants.WifiEncryptionType;

import java.nio.charset.Charset;

/**
 * The Wi-Fi Simple Configuration (WSC) configuration token record ("application/vnd.wfa.wsc")
 * found in Wi-Fi Handover Select messages. It carries the credentials of the WiFi network
 * to be set up.
 */
public class WiFiProtectedSetupConfigurationTokenRecord extends CarrierRecord {
	
	/**
	 * Filled only by parseRecord from the first value byte of the Version TLV; getRecordPayload
	 * writes the fixed version byte 0x10 and never reads this field.
	 */
	private int mVersion;
	private String mSsid;
	/**
	 * Written as a one-byte TLV value; parseRecord accepts it only when its TLV value is exactly
	 * one byte long, otherwise the previous value stays.
	 */
	private byte mNetworkIndex;
	/**
	 * When null, getRecordPayload writes no authentication TLV; parseRecord leaves it unchanged
	 * when the two-byte code matches none of the six known types.
	 */
	private WifiAuthenticationType mAuthenticationType;
	/**
	 * When null, getRecordPayload writes no encryption TLV; parseRecord leaves it unchanged when
	 * the two-byte code matches none of the five known types.
	 */
	private WifiEncryptionType mEncryptionType;
	/**
	 * Encoded with StringUtil.stringToByteArray when building and decoded as UTF-8 when parsing;
	 * when the conversion yields null, the network key TLV is left out.
	 */
	private String mNetworkKey;
	/**
	 * Held as text; parseRecord produces it as hex bytes joined by ':', and getRecordPayload
	 * converts it back with stringToByteArray using ':' and 16.
	 */
	private String mMacAddress;
	
	WiFiProtectedSetupConfigurationTokenRecord(NdefRecord pNdefRecord) {
		super(pNdefRecord);
	}

	@Override byte getRecordTnf() {
		return NdefRecord.TNF_MIME_MEDIA;
	}

	@Override byte[] getRecordType() {
		return "application/vnd.wfa.wsc".getBytes(Charset.forName("UTF-8"));
	}

	/**
	 * Every TLV here is a two-byte type, a two-byte length counting only the value, then the
	 * value. Example: network index 1 and a 4-byte SSID, with nothing else set, give a credential
	 * length of 5 + 8 = 13. The payload is then the 5-byte Version TLV, then 0x100E, length 13 and
	 * those 13 bytes: 22 bytes in all.
	 */
	@Override byte[] getRecordPayload() {
		byte[] recordPayload = null;
		// Each optional value is converted first; a null result here means its TLV is skipped
		// below.
		byte[] recordSsid =StringUtil.stringToByteArray(mSsid, null, 0);
		byte[] recordAuthenticationType = 
				(mAuthenticationType!=null)? StringUtil.shortToBytes(mAuthenticationType.mValue) : null;
		byte[] recordEncryptionType = 
				(mEncryptionType!=null)? StringUtil.shortToBytes(mEncryptionType.mValue) : null;
		byte[] recordNetworkKey =StringUtil.stringToByteArray(mNetworkKey, null, 0);
		byte[] recordMacAddress =StringUtil.stringToByteArray(mMacAddress, ":", 16);
		
		// Version TLV (0x104A)
		byte[] recordVersion = StringUtil.shortToBytes((short)0x104A);
		// Two-byte length (1) followed by the one-byte value.
		byte[] recordVersionPayload = new byte[] {(byte)0x00, (byte)0x01, (byte)0x10};
		recordVersion = StringUtil.concatBytes(recordVersion, recordVersionPayload);
		
		// Network index TLV (0x1026)
		byte[] recordNetworkIndex = StringUtil.shortToBytes((short)0x1026);
		// Two-byte length (1) followed by the one-byte value.
		byte[] recordNetworkIndexPayload = new byte[] {(byte)0x00, (byte)0x01, mNetworkIndex};
		recordNetworkIndex = StringUtil.concatBytes(recordNetworkIndex, recordNetworkIndexPayload);
		
		byte[] overallCredential;
		byte[] recordNdefPayload;
		byte[] recordCredential;
		// Running total of the nested TLV bytes that becomes the Credential TLV's length field;
		// each optional TLV adds its full size, header included, only when it is built.
		short wscTlvCredentialLength = 0;
		byte[] credentialParam;
		// The network index TLV is always present and adds 5 bytes: 2 for the type, 2 for the
		// length and 1 for the value.
		wscTlvCredentialLength += recordNetworkIndex.length;
		
		// SSID TLV (0x1045)
		byte[] credentialSsid = null;
		if (recordSsid != null) {
			credentialSsid = StringUtil.shortToBytes((short)0x1045);
			// The length counts only the SSID bytes, so a 4-byte SSID yields an 8-byte TLV.
			credentialParam = StringUtil.shortToBytes((short)recordSsid.length);
			credentialSsid = StringUtil.concatBytes(credentialSsid, credentialParam);
			credentialSsid = StringUtil.concatBytes(credentialSsid, recordSsid);
			wscTlvCredentialLength += credentialSsid.length;
		}
		
		// Authentication type TLV (0x1003)
		byte[] credentialAuthenticationType = null;
		if (recordAuthenticationType != null) {
			credentialAuthenticationType = 
					StringUtil.shortToBytes((short)0x1003);
			// The encoded short is two bytes, so this length field is 2 and the whole TLV is 6
			// bytes; the same holds for the encryption TLV below.
			credentialParam = StringUtil.shortToBytes((short)recordAuthenticationType.length);
			credentialAuthenticationType = 
					StringUtil.concatBytes(credentialAuthenticationType, credentialParam);
			credentialAuthenticationType = 
					StringUtil.concatBytes(credentialAuthenticationType, recordAuthenticationType);
			wscTlvCredentialLength += credentialAuthenticationType.length;
		}

		// Encryption type TLV (0x100F)
		byte[] credentialEncryptionType = null;
		if (recordEncryptionType != null) {
			credentialEncryptionType = 
					StringUtil.shortToBytes((short)0x100F);
			credentialParam = StringUtil.shortToBytes((short)recordEncryptionType.length);
			credentialEncryptionType = 
					StringUtil.concatBytes(credentialEncryptionType, credentialParam);
			credentialEncryptionType = 
					StringUtil.concatBytes(credentialEncryptionType, recordEncryptionType);
			wscTlvCredentialLength += credentialEncryptionType.length;
		}
		
		// Network key TLV (0x1027)
		byte[] credentialNetworkKey = null;
		if (recordNetworkKey != null) {
			credentialNetworkKey = 
					StringUtil.shortToBytes((short)0x1027);
			credentialParam = StringUtil.shortToBytes((short)recordNetworkKey.length);
			credentialNetworkKey = StringUtil.concatBytes(credentialNetworkKey, credentialParam);
			credentialNetworkKey = StringUtil.concatBytes(credentialNetworkKey, recordNetworkKey);
			wscTlvCredentialLength += credentialNetworkKey.length;
		}
		
		// MAC address TLV (0x1020)
		byte[] credentialMacAddress = null;
		if (recordMacAddress != null) {
			credentialMacAddress = StringUtil.shortToBytes((short)0x1020);
			credentialParam = StringUtil.shortToBytes((short)recordMacAddress.length);
			credentialMacAddress = StringUtil.concatBytes(credentialMacAddress, credentialParam);
			credentialMacAddress = StringUtil.concatBytes(credentialMacAddress, recordMacAddress);
			wscTlvCredentialLength += credentialMacAddress.length;
		}
		
		// Nested TLVs are appended in a fixed order: index, SSID, authentication, encryption, key,
		// MAC; a skipped TLV's variable is still null when passed to concatBytes.
		overallCredential = recordNetworkIndex;
		overallCredential = StringUtil.concatBytes(overallCredential, credentialSsid);
		overallCredential = StringUtil.concatBytes(overallCredential, credentialAuthenticationType);
		overallCredential = StringUtil.concatBytes(overallCredential, credentialEncryptionType);
		overallCredential = StringUtil.concatBytes(overallCredential, credentialNetworkKey);
		overallCredential = StringUtil.concatBytes(overallCredential, credentialMacAddress);
		// Credential TLV (0x100E) wrapping all of the above
		recordCredential = StringUtil.shortToBytes((short)0x100E);
		// Uses the accumulated total rather than overallCredential.length, so any TLV added to the
		// chain above must also be added to wscTlvCredentialLength or the length field will not
		// match.
		credentialParam = StringUtil.shortToBytes(wscTlvCredentialLength);
		recordCredential = StringUtil.concatBytes(recordCredential, credentialParam);
		recordCredential = StringUtil.concatBytes(recordCredential, overallCredential);

		// Version TLV comes first, then the Credential TLV.
		recordNdefPayload = StringUtil.concatBytes(recordVersion, recordCredential);
		
		recordPayload = recordNdefPayload;
		return recordPayload;
	}

	/**
	 * Decodes only when the superclass parse returns false and a payload is present; otherwise it
	 * returns mRecordParsed unchanged. Outer TLVs other than Version and Credential are skipped.
	 */
	@Override boolean parseRecord() {
		if (!super.parseRecord() && (mRecordPayload != null)) {
			TLVProcessor tlvProcessor = new TLVProcessor(mRecordPayload, false);
			
			TLV tlv = tlvProcessor.getNextTLV();
			while (tlv != null) {
				switch (tlv.getType()) {
				case 0x104A: // version
					byte[] tlvValue = tlv.getValue();
					if (tlvValue != null) {
						// Only the first value byte is kept, widened to int with sign extension.
						mVersion = (int)tlvValue[0];
					}
					break;
				case 0x100E: // credential
					byte[] tlvCredentialValue = tlv.getValue();
					if (tlvCredentialValue != null) {
						// The Credential value is itself a TLV sequence, so a second processor
						// walks it; unknown inner types fall to default and are ignored.
						TLVProcessor tlvCredentialProcessor = new TLVProcessor(tlvCredentialValue, false);
						TLV tlvCredential = tlvCredentialProcessor.getNextTLV();
						while (tlvCredential != null) {
							switch (tlvCredential.getType()) {
							case 0x1026: // network index
								byte[] tlvNetworkIndexValue = tlvCredential.getValue();
								if ((tlvNetworkIndexValue != null) && (tlvNetworkIndexValue.length == 1)) {
									mNetworkIndex = tlvNetworkIndexValue[0];
								}
								break;
							case 0x1045: // SSID
								byte[] tlvSsidValue = tlvCredential.getValue();
								if (tlvSsidValue != null) {
									mSsid = StringUtil.bytesToUTF8String(tlvSsidValue);
								}
								break;
							case 0x1003: // authentication type
								byte[] tlvAuthenticationValue = tlvCredential.getValue();
								if ((tlvAuthenticationValue != null) && (tlvAuthenticationValue.length == 2)) {
									// Compared against each known code in turn; the first match
									// wins and no match keeps the prior value.
									short authType = StringUtil.bytesToShort(tlvAuthenticationValue);
									if (authType == WifiAuthenticationType.OPEN.mValue) {
										mAuthenticationType = WifiAuthenticationType.OPEN;
									} else if (authType == WifiAuthenticationType.WPA_PERSONAL.mValue) {
										mAuthenticationType = WifiAuthenticationType.WPA_PERSONAL;
									} else if (authType == WifiAuthenticationType.SHARED.mValue) {
										mAuthenticationType = WifiAuthenticationType.SHARED;
									} else if (authType == WifiAuthenticationType.WPA_ENTERPRISE.mValue) {
										mAuthenticationType = WifiAuthenticationType.WPA_ENTERPRISE;
									} else if (authType == WifiAuthenticationType.WPA2_ENTERPRISE.mValue) {
										mAuthenticationType = WifiAuthenticationType.WPA2_ENTERPRISE;
									} else if (authType == WifiAuthenticationType.WPA2_PERSONAL.mValue) {
										mAuthenticationType = WifiAuthenticationType.WPA2_PERSONAL;
									}
								}
								break;
							case 0x100F: // encryption type
								byte[] tlvEncryptionValue = tlvCredential.getValue();
								if ((tlvEncryptionValue != null) && (tlvEncryptionValue.length == 2)) {
									short encryptType = StringUtil.bytesToShort(tlvEncryptionValue);
									if (encryptType == WifiEncryptionType.NONE.mValue) {
										mEncryptionType = WifiEncryptionType.NONE;
									} else if (encryptType == WifiEncryptionType.WEP.mValue) {
										mEncryptionType = WifiEncryptionType.WEP;
									} else if (encryptType == WifiEncryptionType.TKIP.mValue) {
										mEncryptionType = WifiEncryptionType.TKIP;
									} else if (encryptType == WifiEncryptionType.AES.mValue) {
										mEncryptionType = WifiEncryptionType.AES;
									} else if (encryptType == WifiEncryptionType.AES_TKIP.mValue) {
										mEncryptionType = WifiEncryptionType.AES_TKIP;
									} 
								}
								break;
							case 0x1027: // network key
								byte[] tlvNetworkKeyValue = tlvCredential.getValue();
								if (tlvNetworkKeyValue != null) {
									mNetworkKey = StringUtil.bytesToUTF8String(tlvNetworkKeyValue);
								}
								break;
							case 0x1020: // MAC address
								byte[] tlvMacAddressValue = tlvCredential.getValue();
								if (tlvMacAddressValue != null) {
									// Each byte becomes hex text, with ':' between bytes.
									mMacAddress = StringUtil.bytesToHexString(tlvMacAddressValue, ":", false);
								}
								break;
							default:
								break;
							}
							tlvCredential = tlvCredentialProcessor.getNextTLV();
						}
					}
					break;
				default:
					break;
				}
				tlv = tlvProcessor.getNextTLV();
			}
			
			// Set even when no known TLV was found in the payload.
			mRecordParsed = true;
		}
		return mRecordParsed;
	}
	
	public int getVersion() {
		return mVersion;
	}
	
	public String getSsid() {
		return mSsid;
	}
	
	public byte getNetworkIndex() {
		return mNetworkIndex;
	}
	
	public WifiAuthenticationType getAuthenticationType() {
		return mAuthenticationType;
	}
	
	public WifiEncryptionType getEncryptionType() {
		return mEncryptionType;
	}
	
	public String getNetworkKey() {
		return mNetworkKey;
	}
	
	public String getMacAddress() {
		return mMacAddress;
	}
	
	/**
	 * False when either type is null, the authentication is OPEN or the encryption is NONE. For
	 * example, WPA2_PERSONAL with AES gives true, and WPA2_PERSONAL with NONE gives false.
	 */
	public boolean isAuthenticationEnabled() {
		boolean authenticationEnabled = true;
		
		if ((mAuthenticationType == null) || (mAuthenticationType == WifiAuthenticationType.OPEN) 
				|| (mEncryptionType == null) || (mEncryptionType == WifiEncryptionType.NONE)) {
			authenticationEnabled = false;
		}
		
		return authenticationEnabled;
	}
	
	public void setSsid(String pSsid) {
		mSsid = pSsid;
	}
	
	public void setNetworkIndex(byte pNetworkIndex) {
		mNetworkIndex = pNetworkIndex;
	}
	
	public void setAuthenticationType(WifiAuthenticationType pAuthenticationType) {
		mAuthenticationType = pAuthenticationType;
	}
	
	public void setEncryptionType(WifiEncryptionType pEncryptionType) {
		mEncryptionType = pEncryptionType;
	}
	
	public void setNetworkKey(String pNetworkKey) {
		mNetworkKey = pNetworkKey;
	}
	
	public void setMacAddress(String pMacAddress) {
		mMacAddress = pMacAddress;
	}
}
