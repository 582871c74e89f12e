/*
 * Holds the fixed identifiers used to build and read NDEF handover records: record type strings,
 * type name format codes, and numeric tags for Ni, WSC, P2P and vendor-extension attributes. Each
 * tag is held in a byte, short or int to match its width. The nested enums pair each named option
 * with its value in a public mValue field, so encoding code writes mValue rather than the enum's
 * ordinal.
 */
package com.hp.ttstarlib.handoverselect;

/**
 * NDEF Common Constants
 */
public class NdefCommonConstants
{
	// Well Known Type (WKT) Records
	public final static String WKT_RECORD_TYPE_HS = "Hs";
	public final static String WKT_RECORD_TYPE_NI = "Ni";
	public final static String WKT_RECORD_TYPE_CC = "Cc";
	public final static String WKT_RECORD_TYPE_DI = "Di";
	public final static String WKT_RECORD_TYPE_V = "V";
	public final static String WKT_RECORD_TYPE_AC = "ac";

	// MIME Records
	public final static String MIME_RECORD_TYPE_APP_VND_WFA_WSC = "application/vnd.wfa.wsc";
	/**
	 * These MIME type strings are record types for MIME-format records (TNF 0x02), while the short
	 * strings above go with well-known-type records (TNF 0x01).
	 */
	public final static String MIME_RECORD_TYPE_APP_VND_HP_IO_WIFI = "application/vnd.hp.io.wifi";
	public final static String MIME_RECORD_TYPE_APP_VND_HP_IO_DEVICE = "application/vnd.hp.io.device";
	public final static String MIME_RECORD_TYPE_APP_VND_HP_IO_CLOUD = "application/vnd.hp.io.cloud";
	public final static String MIME_RECORD_TYPE_APP_VND_HP_NETSVC = "application/vnd.hp.netsvc";
	public final static String MIME_RECORD_TYPE_APP_VND_WFA_P2P = "application/vnd.wfa.p2p";
	public final static String MIME_RECORD_TYPE_APP_VND_MS_DEVICEPAIRING = "application/vnd.ms-windows.devicepairing";
	public final static String MIME_RECORD_TYPE_APP_VND_MS_WSD_OOB = "application/vnd.ms-windows.wsd.oob";

	// type name formats (TNFs)
	public final static int WKT = 0x01;
	public final static int MIME = 0x02;

	// Alternate Connect types
	public final static byte NI_WIFI_DIRECT_TYPE = 0x01;
	/**
	 * Ni entry tags are single bytes and are not declared in numeric order: the MAC address tag
	 * 0x05 follows the hostname tag 0x06. Check a new tag against the values themselves, not
	 * against its position.
	 */
	public final static byte NI_IPv6_ADDRESS_TYPE = 0x02;
	public final static byte NI_IPv4_ADDRESS_TYPE = 0x03;

	public final static byte NI_SUBNET_MASK_TYPE = 0x04;
	public final static byte NI_DNS_HOSTNAME_TYPE = 0x06;
	public final static byte NI_MAC_ADDRESS_TYPE = 0x05;
	public final static byte NI_UUID_TYPE = 0x07;
	public final static byte NI_DNS_SD_INSTANCE_NAME_TYPE = 0x08;
	public final static byte NI_REQ_DHCPv4_ADDR_LEASE_TYPE = 0x09;
	public final static byte NI_REQ_IPv6_SLAAC_CONFIG_TYPE = 0x0A;
	public final static byte NI_REQ_DHCPv6_TYPE = 0x0B;

	// WiFi Simple Config Vendor Extension
	public final static int OUI_WIFI_EXTID_TYPE = 0x01005E01;
	/**
	 * These are one-byte sub-element tags, grouped with the OUI_WIFI_EXTID_TYPE extension
	 * identifier above.
	 */
	public final static byte VENDOR_NAME = 0x01;
	public final static byte MODEL_NAME = 0x02;

	// HP Vendor Extension
	public final static int OUI_HP_EXTID_TYPE = 0x08000901;
	/**
	 * The HP tags share the 0x25xx range with CLOUD_URI_TYPE 0x2506 below. Together they use
	 * 0x2504 to 0x2509, so a new tag in either extension must avoid those codes.
	 */
	public final static short HP_FUNCTIONALITY_TYPE = (short)0x2507;
	public final static short IPv4_ADDRESS_TYPE = (short)0x2504;
	public final static short IPv6_ADDRESS_TYPE = (short)0x2505;
	public final static short HOSTNAME_TYPE = (short)0x2509;
	public final static short IPP_RESOURCE_PATH_TYPE = (short)0x2508;
	
	// WiFi Cloud Vendor Extension
	public final static int OUI_CLOUD_EXTID_TYPE = 0x08000902;
	public final static short CLOUD_URI_TYPE = (short)0x2506;
	
	// P2P Attributes
	public final static byte P2P_CAPABILITY_TYPE = 0x02;
	/**
	 * P2P attribute tags are one byte wide, unlike the two-byte WSC tags below.
	 */
	public final static byte P2P_DEVICE_INFO_TYPE = 0x0D;
	public final static byte P2P_GROUP_ID_TYPE = 0x0F;
	public final static byte P2P_OOB_GONC_TYPE = 0x13;

	// WSC WiFi Configuration Attributes
	public final static short CREDENTIAL_TYPE = (short)0x100E;
	/**
	 * WSC attribute tags are two-byte values cast to short. Each one here is below 0x8000, so the
	 * cast keeps it positive.
	 */
	public final static short SSID_TYPE = (short)0x1045;
	public final static short MAC_ADDRESS_TYPE = (short)0x1020;
	public final static short AUTHENTICATION_TYPE = (short)0x1003;
	public final static short ENCRYPTION_TYPE = (short)0x100F;
	public final static short NETWORK_KEY_TYPE = (short)0x1027;
	public final static short NETWORK_INDEX_TYPE = (short)0x1026;

	// WSC WiFi Device Attributes
	public final static short CONFIGURATION_STATE_TYPE = (short)0x1044;
	public final static short DEVICE_NAME_TYPE = (short)0x1011;
	public final static short MANUFACTURER_TYPE = (short)0x1021;
	public final static short MODEL_NAME_TYPE = (short)0x1023;
	public final static short MODEL_NUMBER_TYPE = (short)0x1024;
	public final static short OOB_DEVICE_PASSWORD_TYPE = (short)0x102C;
	public final static short RF_BANDS_TYPE = (short)0x103C;
	public final static short SERIAL_NUMBER_TYPE = (short)0x1042;
	public final static short DEVICE_TYPE = (short)0x1054;
	public final static short UUID_TYPE = (short)0x1047;
	public final static short VERSION_TYPE = (short)0x104A;
	
	// WSC WiFi Vendor Extensions
	public final static short WFA_VENDOR_EXTENSION_TYPE = (short)0x1049;

	// WSC Wifi Vendor Extension Sub-Element
	public final static byte WFA_VENDOR_EXTENSION_SUB_TYPE = 0x00;

	// Device Type Enumeration
	public enum PrimaryDeviceTypeCategoryID
	{
		/**
		 * Callers need mValue, not ordinal(). Computer has ordinal 0 but value 0x01, and Others
		 * has ordinal 12 but value 0xff, which is 255 as a short.
		 */
		Computer((short)0x01),
		InputDevice((short)0x02),
		PrintScanFaxCopy((short)0x03),
		Camera((short)0x04),
		Storage((short)0x05),
		NetworkInfrastructure((short)0x06),
		Displays((short)0x07),
		MultimediaDevices((short)0x08),
		GamingDevices((short)0x09),
		Telephone((short)0x0a),
		AudioDevices((short)0x0b),
		DockingDevices((short)0x0c), Others((short)0xff);

		public short mValue;

		private PrimaryDeviceTypeCategoryID(short val)
		{
			mValue = val;
		}
	}

	// Device Type Enumeration (Category ID - Print/Scan/Fax/Copy)
	public enum PrimaryDeviceTypePrintScanFaxCopySubCategoryID
	{
		/**
		 * Each subcategory value is one above its ordinal, so Printer_PrintServer is 0x01, not 0.
		 */
		Printer_PrintServer((short)0x01),
		Scanner((short)0x02),
		Fax((short)0x03),
		Copier((short)0x04),
		AllInOne((short)0x05);

		public short mValue;

		private PrimaryDeviceTypePrintScanFaxCopySubCategoryID(short val)
		{
			mValue = val;
		}
	}

	/**
	 * Values are bits of a 16-bit mask, and a device offering several methods is the OR of their
	 * mValue fields. Some constants join a base bit with a variant bit: VirtualPushButton is
	 * 0x0080 | 0x0200 = 0x0280, and PhysicalDisplayPIN is 0x4000 | 0x0008 = 0x4008.
	 */
	public enum P2PConfigMethod
	{
		USBA((short)0x0001),
		Ethernet((short)0x0002),
		Label((short)0x0004),
		Display((short)0x0008),
		ExternalNFCToken((short)0x0010),
		IntegratedNFCToken((short)0x0020),
		NFCInterface((short)0x0040),
		PushButton((short)0x0080),
		Keypad((short)0x0100),
		/**
		 * These three constants include the PushButton bit 0x0080. A mask test for PushButton
		 * alone therefore also succeeds for VirtualPushButton, PhysicalPushButton and RESERVED.
		 */
		VirtualPushButton((short)(0x0080 | 0x0200)),
		PhysicalPushButton((short)(0x0400 | 0x0080)),
		RESERVED((short)(0x0800 | 0x0080)),
		/**
		 * Likewise, both PIN variants carry the Display bit 0x0008.
		 */
		VirtualDisplayPIN((short)(0x2000 | 0x0008)),
		PhysicalDisplayPIN((short)(0x4000 | 0x0008));

		public short mValue;

		private P2PConfigMethod(short val)
		{
			mValue = val;
		}
	}

	// Wireless Service Discovery - Out Of Band
	public enum WsdOobAssociationType
	{
		/**
		 * This value is an int, unlike the short and byte values of the enums around it.
		 */
		ProximityPairing(0x03);

		public int mValue;

		private WsdOobAssociationType(int val)
		{
			mValue = val;
		}
	}

	// Wifi Authentication Type
	public enum WifiAuthenticationType
	{
		/**
		 * Authentication types are single bits from 0x0001 to 0x0020, so a set of accepted types
		 * is the OR of their mValue fields.
		 */
		OPEN((short)0x0001),
		WPA_PERSONAL((short)0x0002),
		SHARED((short)0x0004),
		WPA_ENTERPRISE((short)0x0008),
		WPA2_ENTERPRISE((short)0x0010),
		WPA2_PERSONAL((short)0x0020),;

		public short mValue;

		private WifiAuthenticationType(short val)
		{
			mValue = val;
		}
	}

	// Wifi Encryption Type
	public enum WifiEncryptionType
	{
		NONE((short)0x0001),
		WEP((short)0x0002),
		TKIP((short)0x0004),
		AES((short)0x0008),
		/**
		 * AES_TKIP is the OR of the two bits above it: 0x0008 | 0x0004 = 0x000C.
		 */
		AES_TKIP((short)0x000C),;

		public short mValue;

		private WifiEncryptionType(short val)
		{
			mValue = val;
		}
	}

	// WiFi RF Bands attributes
	public enum RFBandsAttribute
	{
		/**
		 * Band values are bit flags. A mask naming two bands, such as 0x01 | 0x02 = 0x03, matches
		 * none of these constants, so decode a band mask by testing each bit.
		 */
		GHz2_4((byte)0x01),
		GHz5_0((byte)0x02),
		GHz60((byte)0x04),;

		public byte mValue;

		private RFBandsAttribute(byte val)
		{
			mValue = val;
		}
	}

	// NFC Ndef message Verb Type
	public enum VerbType
	{
		Available((byte)0x03);

		public byte mValue;

		private VerbType(byte val)
		{
			mValue = val;
		}
	}

	// NFC Ndef message Verb Id
	public enum VerbId
	{
		NfcToPrint((byte)0x01);

		public byte mValue;

		private VerbId(byte val)
		{
			mValue = val;
		}
	}

	// Configuration State
	public enum ConfigurationState
	{
		/**
		 * The values start at 0x01, so a zero byte matches neither constant.
		 */
		NotConfigured((byte)0x01),
		Configured((byte)0x02),;

		public byte mValue;

		private ConfigurationState(byte val)
		{
			mValue = val;
		}
	}

	// HP Functionality
	public enum HPFunctionality
	{
		/**
		 * HPFunctionality values are one-byte bit flags; a device offering Print and Scan has 0x01
		 * | 0x02 = 0x03.
		 */
		Print((byte)0x01),
		Scan((byte)0x02),
		PrinterControl((byte)0x04),;

		public byte mValue;

		private HPFunctionality(byte val)
		{
			mValue = val;
		}
	}
}
