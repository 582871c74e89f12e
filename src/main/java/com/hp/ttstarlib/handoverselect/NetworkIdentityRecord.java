/*
 * Converts network identity settings to and from an NDEF record payload. Setters store raw address
 * bytes and strings. getRecordPayload writes a fixed version followed by one type-length-value
 * attribute for each set field. parseRecord walks those attributes with a TLVProcessor set for
 * one-byte types and lengths, and fills the fields back in. The base class supplies mRecordPayload
 * and mRecordParsed, and the getters rebuild InetAddress objects from the stored bytes.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;

import java.io.ByteArrayInputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

/**
 * An NDEF well-known record of type "Ni". Its payload is two version bytes followed by attributes,
 * each with a one-byte type, a one-byte length and the value. Unset fields (null, or -1 for the
 * lease time) are left out when writing, except that an unset lease time holds its place before
 * other DHCPv4 parts. Parsing fills back in whatever attributes arrive.
 */
public class NetworkIdentityRecord extends HandoverSelectRecord {
	private final static short ATTR_TYPE_WIFIDIRECT = 0x01;
	private final static short ATTR_TYPE_IPV6ADDR = 0x02;
	private final static short ATTR_TYPE_IPV4ADDR = 0x03;
	private final static short ATTR_TYPE_IPV4MASK = 0x04;
	private final static short ATTR_TYPE_MACADDR = 0x05;
	private final static short ATTR_TYPE_DNSHOSTNAME = 0x06;
	private final static short ATTR_TYPE_DEVICEUUID = 0x07;
	private final static short ATTR_TYPE_DEVICEINFO = 0x08;
	private final static short ATTR_TYPE_IPV4DHCPCONFIG = 0x09;
	private final static short ATTR_TYPE_REQUESTED_IPV6SLAACCONFIG = 0x0A;
	private final static short ATTR_TYPE_REQUESTED_DHCPV6ADDRESSLEASE = 0x0B;

	/**
	 * Read from the first two payload bytes when parsing; getRecordPayload never uses it and
	 * always writes version 1.0.
	 */
	private int mVersion;
	private boolean mWiFiDirect;
	/**
	 * Raw bytes, taken from InetAddress.getAddress or copied from a parsed attribute, and written
	 * verbatim as the attribute value.
	 */
	private byte[] mIpv6Address;
	private byte[] mIpv4Address;
	private byte[] mSubnetMask;
	/**
	 * Kept as colon-separated text: setMacAddress turns dashes into colons, and parsing rebuilds
	 * the text from the raw bytes as hex with colons.
	 */
	private String mMacAddress;
	private String mDnsHostname;
	private UUID mUuid;
	/**
	 * Written and read under attribute type 0x08 (ATTR_TYPE_DEVICEINFO).
	 */
	private String mDnsSdInstanceName;
	/**
	 * -1 means not set. It is written only to hold its place before other DHCPv4 parts, and
	 * parses back as not set.
	 */
	private short mDhcpV4AddressLeaseTime = -1;
	/**
	 * These three DHCPv4 address fields and the lease time are packed together into one attribute
	 * of type 0x09.
	 */
	private byte[] mDhcpV4Ipv4Address;
	private byte[] mDhcpV4SubnetMask;
	private byte[] mDhcpV4Ipv4Gateway;
	/**
	 * Stored as raw bytes; the getter turns them into an address.
	 */
	private byte[] mReqIpv6SlaacConfiguration;
	private byte[] mReqDhcpV6AddressLease;
	
	NetworkIdentityRecord(NdefRecord record) {
		super(record);
	}
	
	@Override
	byte[] getRecordType() {
		return "Ni".getBytes(Charset.forName("UTF-8"));
	}
	
	@Override
	byte getRecordTnf() {
		return NdefRecord.TNF_WELL_KNOWN;
	}
	
	@Override
	byte[] getRecordPayload() {
		byte[] version = {0x01, 0x00};
		byte[] wifiDirect = {mWiFiDirect ? (byte) 0x01 : 0x00};
		byte[] macAddr = StringUtil.stringToByteArray(mMacAddress, ":", 16);
		byte[] ipv6Addr = mIpv6Address;
		byte[] ipv4Addr = mIpv4Address;
		byte[] subnetMask = mSubnetMask; 
		byte[] dhcpV4SubnetMask = mDhcpV4SubnetMask;
		byte[] dhcpV4Addr = mDhcpV4Ipv4Address;
		byte[] dhcpV4Gateway = mDhcpV4Ipv4Gateway;
		byte[] dnsHostname = StringUtil.stringToByteArray(mDnsHostname, null, 0);
		
		byte[] deviceUuid = null;
		// A UUID becomes 16 big-endian bytes, most significant half first, so its attribute header
		// is {0x07, 0x10}; parseRecord splits the bytes back in the same order.
		if (mUuid != null) {
			byte[] uuidLSB = ByteBuffer.allocate(8).putLong(mUuid.getLeastSignificantBits()).array();
			byte[] uuidMSB = ByteBuffer.allocate(8).putLong(mUuid.getMostSignificantBits()).array();
			deviceUuid = StringUtil.concatBytes(uuidMSB, uuidLSB);
		}
		byte[] dnsSdInstance = StringUtil.stringToByteArray(mDnsSdInstanceName, null, 0);
		
		byte[] dhcpV4AddrLeaseTime = null;
		// Any DHCPv4 part forces the lease time to be written, because the parser takes the lease
		// time from the first two bytes of that attribute before it reads the addresses.
		if (mDhcpV4AddressLeaseTime != -1 || mDhcpV4Ipv4Address != null || mDhcpV4SubnetMask != null
				|| mDhcpV4Ipv4Gateway != null) {
			dhcpV4AddrLeaseTime = StringUtil.shortToBytes(mDhcpV4AddressLeaseTime);
		}
		byte[] reqIpv6SlaacConfiguration = mReqIpv6SlaacConfiguration;
		byte[] reqDhcpv6AddrLease = mReqDhcpV6AddressLease;
		
		// Built every time, but used only in place of the MAC attribute below.
		byte[] wifiDirectTLV = StringUtil.concatBytes(new byte[] {ATTR_TYPE_WIFIDIRECT,(byte)1}, wifiDirect);
		
		byte[] ipv6AddrTLV = null;
		if (ipv6Addr != null) {
			// Each header is a one-byte type and a one-byte length, the layout parseRecord asks
			// TLVProcessor for; the array length is cast to byte to fill the length field.
			ipv6AddrTLV = StringUtil.concatBytes(new byte[]{ATTR_TYPE_IPV6ADDR, (byte) ipv6Addr.length}, ipv6Addr);
		}
		byte[] ipv4AddrTLV = null;
		if (ipv4Addr != null) {
			ipv4AddrTLV = StringUtil.concatBytes(new byte[]{ATTR_TYPE_IPV4ADDR, (byte) ipv4Addr.length}, ipv4Addr);
		}
		byte[] subnetMaskTLV = null;
		if (subnetMask != null) {
			subnetMaskTLV = StringUtil.concatBytes(new byte[]{ATTR_TYPE_IPV4MASK, (byte) subnetMask.length}, subnetMask);
		}
		// The Wi-Fi Direct attribute is only sent when there is no MAC address
		byte[] macAddrTLV = null;
		if (macAddr != null) {
			macAddrTLV = StringUtil.concatBytes(new byte[]{ATTR_TYPE_MACADDR, (byte) macAddr.length}, macAddr);
		} else {
			macAddrTLV = wifiDirectTLV;
		}
		byte[] dnsHostnameTLV = null;
		if (dnsHostname != null) {
			dnsHostnameTLV = StringUtil.concatBytes(new byte[]{ATTR_TYPE_DNSHOSTNAME, (byte) dnsHostname.length}, dnsHostname);
		}
		byte[] deviceUuidTLV = null;
		if (deviceUuid != null) {
			deviceUuidTLV = StringUtil.concatBytes(new byte[]{ATTR_TYPE_DEVICEUUID, (byte) deviceUuid.length}, deviceUuid);
		}
		byte[] dnsSdInstanceTLV = null;
		if (dnsSdInstance != null) {
			dnsSdInstanceTLV = StringUtil.concatBytes(new byte[]{ATTR_TYPE_DEVICEINFO, (byte) dnsSdInstance.length}, dnsSdInstance);
		}
		byte[] reqDhcpV6AddrLeaseTLV = null;
		if (reqDhcpv6AddrLease != null) {
			reqDhcpV6AddrLeaseTLV = StringUtil.concatBytes(new byte[]{ATTR_TYPE_REQUESTED_DHCPV6ADDRESSLEASE, (byte) reqDhcpv6AddrLease.length}, reqDhcpv6AddrLease);
		}
		byte[] reqIpv6SlaacConfigurationTLV = null;
		if (reqIpv6SlaacConfiguration != null) {
			reqIpv6SlaacConfigurationTLV = StringUtil.concatBytes(new byte[]{ATTR_TYPE_REQUESTED_IPV6SLAACCONFIG, (byte) reqIpv6SlaacConfiguration.length}, reqIpv6SlaacConfiguration);
		}
		
		// The DHCPv4 parts are appended in the fixed order lease time, address, mask, gateway,
		// because parseRecord reads them at offsets of 2, 4, 4 and 4 bytes. With all four set, the
		// attribute is {0x09, 14} followed by 14 bytes.
		ByteArrayBuffer v4Buffer = new ByteArrayBuffer(0);
		byte v4Length = 0;
		if (dhcpV4AddrLeaseTime != null) {
			v4Length += (byte) dhcpV4AddrLeaseTime.length;
			v4Buffer.append(dhcpV4AddrLeaseTime, 0, dhcpV4AddrLeaseTime.length);
		}
		if (dhcpV4Addr != null) {
			v4Length += (byte) dhcpV4Addr.length;
			v4Buffer.append(dhcpV4Addr, 0, dhcpV4Addr.length);
		}
		if (dhcpV4SubnetMask != null) {
			v4Length += (byte) dhcpV4SubnetMask.length;
			v4Buffer.append(dhcpV4SubnetMask, 0, dhcpV4SubnetMask.length);
		}
		if (dhcpV4Gateway != null) {
			v4Length += (byte) dhcpV4Gateway.length;
			v4Buffer.append(dhcpV4Gateway, 0, dhcpV4Gateway.length);
		}
		byte[] dhcpv4AddrConfgTLV = null;
		// No DHCPv4 attribute is written when none of its parts is set.
		if (v4Length > 0) {
			dhcpv4AddrConfgTLV = StringUtil.concatBytes(new byte[] {ATTR_TYPE_IPV4DHCPCONFIG, v4Length}, v4Buffer.toByteArray());
		}
		
		// Attributes are chained in a fixed order, starting with the MAC or Wi-Fi Direct
		// attribute; each unset attribute reaches concatBytes as null.
		byte[] payload = StringUtil.concatBytes(version, macAddrTLV);
		payload = StringUtil.concatBytes(payload, ipv6AddrTLV);
		payload = StringUtil.concatBytes(payload, ipv4AddrTLV);
		payload = StringUtil.concatBytes(payload, subnetMaskTLV);
		payload = StringUtil.concatBytes(payload, dnsHostnameTLV);
		payload = StringUtil.concatBytes(payload, deviceUuidTLV);
		payload = StringUtil.concatBytes(payload, dnsSdInstanceTLV);
		payload = StringUtil.concatBytes(payload, dhcpv4AddrConfgTLV);
		payload = StringUtil.concatBytes(payload, reqIpv6SlaacConfigurationTLV);
		payload = StringUtil.concatBytes(payload, reqDhcpV6AddrLeaseTLV);
		
		return payload;
	}
	
	@Override
	boolean parseRecord() {
		// Decoding runs only when the base parseRecord returns false and a payload exists;
		// otherwise the current mRecordParsed is returned unchanged.
		if (!super.parseRecord() && mRecordPayload != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(mRecordPayload, 0, mRecordPayload.length);
			// The first two bytes hold the version; everything after them is the attribute list.
			mVersion = StringUtil.bytesToShort(StringUtil.bytesFromStream(bais, 2));
			byte[] tlvPayload = StringUtil.bytesFromStream(bais, bais.available());
			// One-byte type and one-byte length, matching the layout getRecordPayload writes.
			TLVProcessor tlvProc = new TLVProcessor(tlvPayload, true, true);
			TLV tlv = tlvProc.getNextTLV();
			// The loop stops at the end of the data, or at the first attribute whose header or
			// declared length does not fit in the bytes left. A later attribute of the same type
			// overwrites an earlier one, and unknown types are skipped.
			while (tlv != null) {
				switch (tlv.getType()) {
				case ATTR_TYPE_WIFIDIRECT:
				{
					byte[] value = tlv.getValue();
					if (value != null && value.length > 0) {
						// Only a first byte of exactly 1 counts as true; an empty value leaves the
						// flag unchanged.
						mWiFiDirect = value[0] == 1 ? true : false;
					}
					break;
				}
				case ATTR_TYPE_IPV6ADDR:
				{
					byte[] value = tlv.getValue();
					if (value != null) {
						mIpv6Address = value;
					}
					break;
				}
				case ATTR_TYPE_IPV4ADDR:
				{
					byte[] value = tlv.getValue();
					if (value != null) {
						mIpv4Address = value;
					}
					break;
				}
				case ATTR_TYPE_IPV4MASK:
				{
					byte[] value = tlv.getValue();
					if (value != null) {
						mSubnetMask = value;
					}
					break;
				}
				case ATTR_TYPE_MACADDR:
				{
					byte[] value = tlv.getValue();
					if (value != null) {
						mMacAddress = StringUtil.bytesToHexString(value,":",false);
					}
					break;
				}
				case ATTR_TYPE_DNSHOSTNAME:
				{
					byte[] value = tlv.getValue();
					if (value != null) {
						mDnsHostname = StringUtil.bytesToASCIIString(value);
					}
					break;
				}
				case ATTR_TYPE_DEVICEUUID:
				{
					byte[] value = tlv.getValue();
					if (value != null) {
						byte[] uuidMSB = new byte[8];
						byte[] uuidLSB = new byte[8];
						ByteArrayInputStream tmpBais = new ByteArrayInputStream(value);
						int msbLen = tmpBais.read(uuidMSB, 0, 8);
						
						int lsbLen = tmpBais.read(uuidLSB, 0, 8);
						
						// The UUID is set only when at least 16 bytes are present; a shorter value
						// leaves mUuid unchanged, and bytes past 16 are ignored.
						if (msbLen == 8 && lsbLen == 8) {
							long msb = StringUtil.bytesToLong(uuidMSB);
							long lsb = StringUtil.bytesToLong(uuidLSB);
							mUuid = new UUID(msb, lsb);
						}
					}
					break;
				}
				case ATTR_TYPE_DEVICEINFO:
				{
					byte[] value = tlv.getValue();
					if (value != null) {
						mDnsSdInstanceName = StringUtil.bytesToASCIIString(value);
					}
					break;
				}
				case ATTR_TYPE_IPV4DHCPCONFIG:
				{
					byte[] value = tlv.getValue();
					if (value != null) {
						// Reusing bais is harmless here, because the rest of the outer payload was
						// already copied into tlvPayload.
						bais = new ByteArrayInputStream(value, 0, value.length);
						mDhcpV4AddressLeaseTime = StringUtil.bytesToShort(StringUtil.bytesFromStream(bais, 2));
						mDhcpV4Ipv4Address = StringUtil.bytesFromStream(bais, 4);
						mDhcpV4SubnetMask = StringUtil.bytesFromStream(bais, 4);
						mDhcpV4Ipv4Gateway = StringUtil.bytesFromStream(bais, 4);
					}
					break;
				}
				case ATTR_TYPE_REQUESTED_IPV6SLAACCONFIG:
				{
					byte[] value = tlv.getValue();
					if (value != null) {
						mReqIpv6SlaacConfiguration = value;
					}
					break;
				}
				case ATTR_TYPE_REQUESTED_DHCPV6ADDRESSLEASE:
				{
					byte[] value = tlv.getValue();
					if (value != null) {
						mReqDhcpV6AddressLease = value;
					}
					break;
				}
				default:
					break;
				}
				tlv = tlvProc.getNextTLV();
			}
			// Set even when no attribute was recognised, so a payload holding only a version still
			// counts as parsed.
			mRecordParsed = true;
		}
		
		return mRecordParsed;
	}
	
	// Getters
	public int getVersion() {
		return mVersion;
	}
	
	public boolean getWiFiDirect() {
		return mWiFiDirect;
	}
	
	/**
	 * InetAddress.getByAddress chooses IPv4 or IPv6 from the array length alone (4 or 16 bytes),
	 * whichever class the call is made through. Any other length throws UnknownHostException,
	 * which is printed and turns into a null result.
	 */
	public InetAddress getIpv6Address() {
		InetAddress result = null;
		if (mIpv6Address != null) {
			try {
				result = Inet6Address.getByAddress(mIpv6Address);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public InetAddress getIpv4Address() {
		InetAddress result = null;
		if (mIpv4Address != null) {
			try {
				result = Inet4Address.getByAddress(mIpv4Address);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public InetAddress getSubnetMask() {
		InetAddress result = null;
		if (mSubnetMask != null) {
			try {
				result = Inet4Address.getByAddress(mSubnetMask);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public String getMacAddress() {
		return mMacAddress;
	}
	
	public String getDnsHostname() {
		return mDnsHostname;
	}
	
	public UUID getUuid() {
		return mUuid;
	}
	
	public String getDnsSdInstanceName() {
		return mDnsSdInstanceName;
	}
	
	/**
	 * Returns -1 when no lease time was set.
	 */
	public short getDhcpV4AddressLeaseTime() {
		return mDhcpV4AddressLeaseTime;
	}
	
	public InetAddress getDhcpV4Ipv4Address() {
		InetAddress result = null;
		if (mDhcpV4Ipv4Address != null) {
			try {
				result = Inet4Address.getByAddress(mDhcpV4Ipv4Address);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public InetAddress getDhcpV4SubnetMask() {
		InetAddress result = null;
		if (mDhcpV4SubnetMask != null) {
			try {
				result = Inet4Address.getByAddress(mDhcpV4SubnetMask);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	public InetAddress getDhcpV4Ipv4Gateway() {
		InetAddress result = null;
		if (mDhcpV4Ipv4Gateway != null) {
			try {
				result = Inet4Address.getByAddress(mDhcpV4Ipv4Gateway);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Interprets the raw bytes as an address, so a 4-byte value yields an IPv4 address and a
	 * 16-byte value an IPv6 address.
	 */
	public InetAddress getReqIpv6SlaacConfiguration() {
		InetAddress result = null;
		if (mReqIpv6SlaacConfiguration != null) {
			try {
				result = Inet6Address.getByAddress(mReqIpv6SlaacConfiguration);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns the stored array itself, not a copy.
	 */
	public byte[] getReqDhcpV6AddressLease() {
		return mReqDhcpV6AddressLease;
	}
	
	
	// Setters
	public void setWiFiDirect(boolean wiFiDirect) {
		mWiFiDirect = wiFiDirect;
	}
	
	/**
	 * Stores the address bytes; null clears the field, so the attribute is left out of the
	 * payload.
	 */
	public void setIpv6Address(InetAddress addr) {
		if (addr != null) {
			mIpv6Address = addr.getAddress();
		} else {
			mIpv6Address = null;
		}
	}
	
	public void setIpv4Address(InetAddress addr) {
		if (addr != null) {
			mIpv4Address = addr.getAddress();
		} else {
			mIpv4Address = null;
		}
	}
	
	public void setSubnetMask(InetAddress mask) {
		if (mask != null) {
			mSubnetMask = mask.getAddress();
		} else {
			mSubnetMask = null;
		}
	}
	
	/**
	 * A null argument leaves the current MAC address unchanged, unlike the address setters, which
	 * clear the field on null.
	 */
	public void setMacAddress(String mac) {
		if (mac != null) {
			mMacAddress = mac.replace('-', ':');
		}
	}
	
	public void setDnsHostname(String hostname) {
		mDnsHostname = hostname;
	}
	
	public void setUuid(UUID uuid) {
		mUuid = uuid;
	}
	
	public void setDnsSdInstanceName(String sdName) {
		mDnsSdInstanceName = sdName;
	}
	
	/**
	 * Passing -1 marks the lease time as unset.
	 */
	public void setDhcpV4AddressLeaseTime(short leaseTime) {
		mDhcpV4AddressLeaseTime = leaseTime;
	}
	
	public void setDhcpV4Ipv4Address(InetAddress addr) {
		if (addr != null) {
			mDhcpV4Ipv4Address = addr.getAddress();
		} else {
			mDhcpV4Ipv4Address = null;
		}
	}
	
	public void setDhcpV4SubnetMask(InetAddress mask) {
		if (mask != null) {
			mDhcpV4SubnetMask = mask.getAddress();
		} else {
			mDhcpV4SubnetMask = null;
		}
	}
	
	public void setDhcpV4Ipv4Gateway(InetAddress gateway) {
		if (gateway != null) {
			mDhcpV4Ipv4Gateway = gateway.getAddress();
		} else {
			mDhcpV4Ipv4Gateway = null;
		}
	}
	
	public void setReqIpv6SlaacConfiguration(InetAddress config) {
		mReqIpv6SlaacConfiguration = config.getAddress();
	}
	
	/**
	 * The array is stored without copying and is written as the attribute value as it is.
	 */
	public void setReqDhcpV6AddressLease(byte[] config) {
		mReqDhcpV6AddressLease = config;
	}
	
	
}
