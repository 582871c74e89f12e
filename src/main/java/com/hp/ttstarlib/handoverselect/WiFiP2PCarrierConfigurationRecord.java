/*
 * Decodes the payload of a Wi-Fi P2P carrier configuration NDEF record, of MIME type
 * application/vnd.wfa.p2p, into plain fields describing the peer device. The payload holds two
 * length-prefixed attribute blocks, WSC first and P2P second. parseRecord walks each block with a
 * TLVProcessor and switches on the attribute type to fill the fields, silently skipping types it
 * does not know. The getters return the parsed values, and each setter overwrites one field on its
 * own. Until parseRecord has run, or for any attribute absent from the payload, a field keeps its
 * Java default (null or zero).
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;
import com.hp.ttstarlib.handoverselect.NdefCommonConstants.P2PConfigMethod;
import com.hp.ttstarlib.handoverselect.NdefCommonConstants.PrimaryDeviceTypeCategoryID;
import com.hp.ttstarlib.handoverselect.NdefCommonConstants.PrimaryDeviceTypePrintScanFaxCopySubCategoryID;
import com.hp.ttstarlib.handoverselect.NdefCommonConstants.RFBandsAttribute;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class WiFiP2PCarrierConfigurationRecord extends CarrierRecord {

    
    /**
     * Filled by the SSID attribute (P2P type 15) from the bytes that follow its 6-byte address.
     */
    private String mSSID;
    /**
     * Written by both the Device Information attribute (type 13) and the SSID attribute (type 15),
     * so whichever comes later in the payload wins; held as colon-separated hex text.
     */
    private String mP2PDeviceAddress;

    // Device Information Record
    private PrimaryDeviceTypeCategoryID mCategoryID;
    /**
     * Taken from 4 bytes of the Device Information attribute, and only when the category is
     * PrintScanFaxCopy; otherwise it stays 0.
     */
    private int  mOUI;
    /**
     * Stays null unless the category is PrintScanFaxCopy and the subcategory equals one of the
     * five values checked in parseRecord.
     */
    private PrimaryDeviceTypePrintScanFaxCopySubCategoryID mSubCategoryID;
    /**
     * Raw 2-byte count read after the primary device type; it is stored only and drives no further
     * parsing.
     */
    private short mNumSecondaryDeviceTypes;
    /**
     * Value of the first TLV found after the secondary device type count.
     */
    private String mDeviceName;

    // Config methods (Device Information Record) and Capability Record
    private ArrayList<P2PConfigMethod> mConfigMethods;
    /**
     * Set together with mGroupCapabilityBitmap, and only when the Capability attribute is exactly
     * 2 bytes long.
     */
    private byte mDeviceCapabilityBitmap;
    private byte mGroupCapabilityBitmap;

    // Configuration Method Record:
    private String mCountryString;
    /**
     * This and the next two bytes come one byte each from the Configuration Method attribute,
     * after its 3-byte country string.
     */
    private byte mOperatingClass;
    private byte mChannelNumber;
    private byte mRoleIndication;
    
    // Device Password
    private byte[] mPublicKeyHash;
    /**
     * Two bytes read right after the 20-byte public key hash in the Device Password attribute.
     */
    private short mDevicePasswordID;
    /**
     * All bytes after the hash and ID, decoded as UTF-8.
     */
    private String mDevicePassword;
    
    // WiFi Protected Setup Information Record:
    private String mManufacturer;
    private String mModelName;
    private String mModelNumber;
    private RFBandsAttribute mRFBand;
    private String mSerialNumber;
    /**
     * Built only when the UUID-E attribute supplies at least 16 bytes.
     */
    private UUID    mUuid_E;
    /**
     * The 3 ID bytes sit in the low 24 bits, because a zero byte is put in front of them before
     * conversion.
     */
    private int     mVendorExtensionIDCode;          // is actually 3 bytes
    /**
     * Value of the first vendor sub-attribute, kept only when its type is 0.
     */
    private byte [] mVendorExtensionSubValue;
    
    /**
     * Package-private, so only classes in this package wrap a received NdefRecord in this type.
     */
    WiFiP2PCarrierConfigurationRecord(NdefRecord ndefRecord) {
        super(ndefRecord); 
    }
    
    /**
     * Returns the MIME type bytes; getRecordTnf supplies the matching TNF_MIME_MEDIA.
     */
    @Override
    byte[] getRecordType() {
        return "application/vnd.wfa.p2p".getBytes(Charset
                .forName("UTF-8"));
    }

    @Override
    byte[] getRecordPayload() {
        return null;
    }
    
    @Override
    byte getRecordTnf() {
        return NdefRecord.TNF_MIME_MEDIA;
    }

    /**
     * Returns the inherited mRecordParsed flag. The body runs only when the base class parse
     * returns false and the inherited payload is non-null. The flag is set to true only after both
     * blocks are walked, so every early return for a short or negative length leaves it as it was.
     * Fields set from the WSC block before an early return in the P2P stage remain set.
     */
    @Override
    boolean parseRecord() {
        if (!super.parseRecord() && (mRecordPayload!= null)) {
            //Parse Carrier Configuration Attributes
            //The Carrier Configuration Attributes contain two TLVs.
            //The first one includes the WiFi Protected Setup (WPS) carrier configuration attributes information.
            //The second one includes the Wi-Fi P2P carrier configuration attributes information.
            //Each of them is preceded by a 2-byte length
            
            if (mRecordPayload.length < 2) {
                return mRecordParsed;
            }
            // The first two bytes give the WSC block length; the value is a signed short, so a
            // length with its top bit set comes out negative and is rejected below.
            short size = StringUtil.bytesToShort(new byte[]{mRecordPayload[0], mRecordPayload[1]});
            if (size < 0) {
                return mRecordParsed;
            }
            byte[] bArray;
            
            // The WSC block spans from offset 2 up to 2 plus its length. If that end runs past the
            // payload, Arrays.copyOfRange pads the copy with zero bytes instead of failing.
            bArray = Arrays.copyOfRange(mRecordPayload, 2, 2+size);
            TLVProcessor tlv = new TLVProcessor(bArray, false);
            int type;
            byte[] array;
            // Each WSC attribute is handled on its own. A repeated type overwrites the earlier
            // value, and unknown types fall to the default branch.
            for (TLV node = tlv.getNextTLV(); (node != null); node = tlv.getNextTLV()) {
                type = node.getType();
                switch (type) {
                case 0x1024: // Model Number
                    array = node.getValue();
                    if (array != null) {
                        mModelNumber = StringUtil.bytesToUTF8String(array);
                    }
                    break;
                case 0x1023: // Model Name
                    array = node.getValue();
                    if (array != null) {
                        mModelName = StringUtil.bytesToUTF8String(array);
                    }
                    break;
                case 0x1021: // Manufacturer
                    array = node.getValue();
                    if (array != null) {
                        mManufacturer = StringUtil.bytesToUTF8String(array);
                    }
                    break;
                case 0x1047: // UUID-E
                    array = node.getValue();
                    if (array != null) {
                        // UUID-E needs 16 bytes: the first 8 become the most significant long and
                        // the next 8 the least significant. A shorter value makes a read return
                        // fewer than 8 (or -1), so mUuid_E keeps its previous value.
                        byte[] mostSigBytes = new byte[8];
                        byte[] leastSigBytes = new byte[8];
                        ByteArrayInputStream bis = new ByteArrayInputStream(array);
                        int bytesMostRead = bis.read(mostSigBytes, 0, 8);
                        int bytesLeastRead = bis.read(leastSigBytes, 0, 8);
                        if ((bytesMostRead == 8) && (bytesLeastRead == 8)) {
                            long mostSigVal = StringUtil.bytesToLong(mostSigBytes);
                            long leastSigVal = StringUtil.bytesToLong(leastSigBytes);
                            mUuid_E = new UUID(mostSigVal, leastSigVal);
                        }
                    }
                    break;
                case 0x1042: // Serial Number
                    array = node.getValue();
                    if (array != null) {
                        mSerialNumber = StringUtil.bytesToASCIIString(array);
                    }
                    break;
                case 0x103C: // RF Bands
                    array = node.getValue();
                    if ((array != null) && (array.length > 0)) {
                        // The bands are tested in a fixed order, 2.4 GHz, then 5 GHz, then 60 GHz,
                        // and only the first match is kept, so a byte flagging several bands
                        // records the lowest one. A byte that matches none leaves mRFBand
                        // unchanged.
                        if ((array[0] & RFBandsAttribute.GHz2_4.mValue) ==
                        RFBandsAttribute.GHz2_4.mValue) {
                            mRFBand = RFBandsAttribute.GHz2_4;
                        } else if ((array[0] & RFBandsAttribute.GHz5_0.mValue) ==
                                RFBandsAttribute.GHz5_0.mValue) {
                            mRFBand = RFBandsAttribute.GHz5_0;
                        } else if ((array[0] & RFBandsAttribute.GHz60.mValue) ==
                                RFBandsAttribute.GHz60.mValue) {
                            mRFBand = RFBandsAttribute.GHz60;
                        }
                    }
                    break;
                case 0x1049: // Vendor Extension
                    array = node.getValue();
                    // At least 3 bytes are needed for the vendor ID; shorter values are ignored
                    // and leave both vendor fields unchanged.
                    if ((array != null) && (array.length >= 3)) {
                        ByteArrayInputStream bis = new ByteArrayInputStream(array, 0, array.length);
                        byte bytes[] = StringUtil.bytesFromStream(bis, 3);              // read the 3 byte Vendor ID
                        byte bytes4[] = new byte[4];          // convert to 4 bytes
                        bytes4[0] = 0;      
                        System.arraycopy( bytes, 0, bytes4, 1, 3); // add most significant (zero) byte since the vendor ID is 3 bytes, but an int needs 4
                        // Example: ID bytes 0x00 0x17 0xAB become 00 00 17 AB before conversion,
                        // i.e. 0x0017AB when read most significant byte first.
                        mVendorExtensionIDCode = StringUtil.bytesToInt(bytes4);                // set the vendor extension ID
                        
                        // Everything after the 3-byte vendor ID is handed on as a nested TLV
                        // sequence of sub-attributes.
                        bytes = StringUtil.bytesFromStream(bis, bis.available());
                        // Use a "TLVProcessor" to parse the vendor extension subattributes;
                        // just look at the first subattribute
                        TLVProcessor tlvVEX = new TLVProcessor(bytes, true, true); 
                        TLV tlvRec = tlvVEX.getNextTLV();
                        if ( tlvRec != null && tlvRec.getType() == 0 ) // the type represents the sub attribute 
                        {
                            mVendorExtensionSubValue = tlvRec.getValue() ;
                        }
                    } 
                    break;
                case 0x102C: // Device Password
                    array = node.getValue();
                    if (array != null) {
                        ByteArrayInputStream bis = new ByteArrayInputStream(array, 0, array.length);
                        // Fixed layout: 20-byte public key hash, then 2-byte password ID, then the
                        // remaining bytes as the password text.
                        mPublicKeyHash = StringUtil.bytesFromStream(bis, 20);
                        mDevicePasswordID = StringUtil.bytesToShort(StringUtil.bytesFromStream(bis, 2));
                        mDevicePassword = StringUtil.bytesToUTF8String(StringUtil.bytesFromStream(bis, bis.available()));
                    }
                    break;
                default :
                    break;  //Ignoring other attributes
                } // End WPS Attributes    
            } //End parsing all Attribute

            //Prepare to retrieve Wi-Fi P2P Attributes
            //Get Range of Wi-Fi P2P TLV
            String countryName;
            byte opsClass, chanNumber, roleIndication;
            // The WSC length is kept so that the second length prefix can be found right after the
            // first block.
            short wscTlvSize = size;            // size of the WSC attributes
            // Example: with a WSC length of 10, bytes 0-1 hold that length, 2-11 the WSC data,
            // 12-13 the P2P length, and P2P data starts at 14, so a payload under 14 bytes stops
            // here.
            if (mRecordPayload.length < wscTlvSize + 4) {
                return mRecordParsed;
            }
            size = StringUtil.bytesToShort(new byte[]{mRecordPayload[wscTlvSize+2], mRecordPayload[wscTlvSize+3]});
            if (size < 0) {
                return mRecordParsed;
            }
            // Same bounds rule as the WSC block: the copy is zero-padded if the stated length
            // overruns the payload.
            bArray = Arrays.copyOfRange(mRecordPayload, wscTlvSize+4, wscTlvSize+4+size);
            tlv = new TLVProcessor(bArray, true);
            //Retrieve Wi-Fi P2P Attributes
            for (TLV node = tlv.getNextTLV(); (node != null); node = tlv.getNextTLV()) {
                type = node.getType();
                switch (type) {
                case 13:
                    // Device Information Record:
                    array = node.getValue();
                    if (array != null) {
                        ByteArrayInputStream bis = new ByteArrayInputStream(array, 0, array.length);
                        // The first 6 bytes are the device address, rendered as hex text joined
                        // with ":".
                        byte[] mac = StringUtil.bytesFromStream(bis, 6);
                        mP2PDeviceAddress = StringUtil.bytesToHexString(mac, ":", false);

                        // The 2-byte config methods value is a bit mask. Each flag whose bits are
                        // all set adds its enum to a fresh list in the order tested, so one
                        // attribute replaces any list built earlier.
                        short number = StringUtil.bytesToShort(StringUtil.bytesFromStream(bis, 2));
                        mConfigMethods = new ArrayList<P2PConfigMethod>();
                        if ((number & P2PConfigMethod.USBA.mValue) == P2PConfigMethod.USBA.mValue) {
                            mConfigMethods.add(P2PConfigMethod.USBA);
                        }
                        if ((number & P2PConfigMethod.Ethernet.mValue) == P2PConfigMethod.Ethernet.mValue) {
                            mConfigMethods.add(P2PConfigMethod.Ethernet);
                        }
                        if ((number & P2PConfigMethod.Label.mValue) == P2PConfigMethod.Label.mValue) {
                            mConfigMethods.add(P2PConfigMethod.Label);
                        }
                        if ((number & P2PConfigMethod.Display.mValue) == P2PConfigMethod.Display.mValue) {
                            mConfigMethods.add(P2PConfigMethod.Display);
                        }
                        if ((number & P2PConfigMethod.ExternalNFCToken.mValue) == P2PConfigMethod.ExternalNFCToken.mValue) {
                            mConfigMethods.add(P2PConfigMethod.ExternalNFCToken);
                        }
                        if ((number & P2PConfigMethod.IntegratedNFCToken.mValue) == P2PConfigMethod.IntegratedNFCToken.mValue) {
                            mConfigMethods.add(P2PConfigMethod.IntegratedNFCToken);
                        }
                        if ((number & P2PConfigMethod.NFCInterface.mValue) == P2PConfigMethod.NFCInterface.mValue) {
                            mConfigMethods.add(P2PConfigMethod.NFCInterface);
                        }
                        if ((number & P2PConfigMethod.PushButton.mValue) == P2PConfigMethod.PushButton.mValue) {
                            mConfigMethods.add(P2PConfigMethod.PushButton);
                        }
                        if ((number & P2PConfigMethod.Keypad.mValue) == P2PConfigMethod.Keypad.mValue) {
                            mConfigMethods.add(P2PConfigMethod.Keypad);
                        }
                        if ((number & P2PConfigMethod.VirtualPushButton.mValue) == P2PConfigMethod.VirtualPushButton.mValue) {
                            mConfigMethods.add(P2PConfigMethod.VirtualPushButton);
                        }
                        if ((number & P2PConfigMethod.PhysicalPushButton.mValue) == P2PConfigMethod.PhysicalPushButton.mValue) {
                            mConfigMethods.add(P2PConfigMethod.PhysicalPushButton);
                        }
                        if ((number & P2PConfigMethod.VirtualDisplayPIN.mValue) == P2PConfigMethod.VirtualDisplayPIN.mValue) {
                            mConfigMethods.add(P2PConfigMethod.VirtualDisplayPIN);
                        }
                        if ((number & P2PConfigMethod.PhysicalDisplayPIN.mValue) == P2PConfigMethod.PhysicalDisplayPIN.mValue) {
                            mConfigMethods.add(P2PConfigMethod.PhysicalDisplayPIN);
                        }
                        // The primary device type is read as a 2-byte category, then a 4-byte OUI,
                        // then a 2-byte subcategory.
                        short catID = StringUtil.bytesToShort(StringUtil.bytesFromStream(bis, 2));
                        // The category is matched by equality, not by its bits.
                        if (catID == PrimaryDeviceTypeCategoryID.PrintScanFaxCopy.mValue) {
                            mCategoryID = PrimaryDeviceTypeCategoryID.PrintScanFaxCopy;
                            //Only the PrintScanFaxCopy category is handled
                            mOUI = StringUtil.bytesToInt(StringUtil.bytesFromStream(bis, 4));
                            catID = StringUtil.bytesToShort(StringUtil.bytesFromStream(bis, 2));
                            // A subcategory equal to none of the five values read here leaves
                            // mSubCategoryID unchanged.
                            if (catID == PrimaryDeviceTypePrintScanFaxCopySubCategoryID.Printer_PrintServer.mValue) {
                                mSubCategoryID = PrimaryDeviceTypePrintScanFaxCopySubCategoryID.Printer_PrintServer;
                            } else if (catID == PrimaryDeviceTypePrintScanFaxCopySubCategoryID.Scanner.mValue) {
                                mSubCategoryID = PrimaryDeviceTypePrintScanFaxCopySubCategoryID.Scanner;
                            } else if (catID == PrimaryDeviceTypePrintScanFaxCopySubCategoryID.Fax.mValue) {
                                mSubCategoryID = PrimaryDeviceTypePrintScanFaxCopySubCategoryID.Fax;
                            } else if (catID == PrimaryDeviceTypePrintScanFaxCopySubCategoryID.Copier.mValue) {
                                mSubCategoryID = PrimaryDeviceTypePrintScanFaxCopySubCategoryID.Copier;
                            } else if (catID == PrimaryDeviceTypePrintScanFaxCopySubCategoryID.AllInOne.mValue) {
                                mSubCategoryID = PrimaryDeviceTypePrintScanFaxCopySubCategoryID.AllInOne;
                            }
                        } else {
                            // Skips the 4-byte OUI and 2-byte subcategory of other categories, so
                            // the stream stays aligned on the secondary device type count.
                            bis.skip(6);
                        }
                        mNumSecondaryDeviceTypes = StringUtil.bytesToShort(StringUtil.bytesFromStream(
                                bis, 2));

                        // The bytes left after the count are parsed as TLVs, and only the first
                        // one is used.
                        byte bytes[] = StringUtil.bytesFromStream(bis, bis.available());
                        TLVProcessor tlvVEX = new TLVProcessor(bytes, false); 
                        TLV tlvRec = tlvVEX.getNextTLV();
                        if ( tlvRec != null ) // the first TLV holds the device name
                            mDeviceName = StringUtil.bytesToUTF8String(tlvRec.getValue());
                    }
                    break;
                case 2:
                    // Capability Record:
                    array = node.getValue();
                    // Any length other than 2 is ignored and leaves both bitmaps as they were.
                    if ((array != null) && (array.length == 2)) {
                        mDeviceCapabilityBitmap = array[0];
                        mGroupCapabilityBitmap = array[1];
                    }
                    break;
                case 19:
                    //  Configuration Method Record
                    array = node.getValue();
                    if (array != null) {
                        ByteArrayInputStream bis = new ByteArrayInputStream(array, 0, array.length);
                        // The country string is 3 ASCII bytes. Each following read() returns -1
                        // once the value is used up, and the cast turns that into (byte)0xFF.
                        countryName = StringUtil.bytesToASCIIString(StringUtil.bytesFromStream(bis, 3));
                        opsClass = (byte)bis.read();
                        chanNumber = (byte)bis.read();
                        roleIndication = (byte)bis.read();
                        mCountryString = countryName;
                        mOperatingClass = opsClass;
                        mChannelNumber = chanNumber;
                        mRoleIndication = roleIndication;
                    }
                    break;
                case 15:
                    // SSID
                    array = node.getValue();
                    if (array != null) {
                        // The value starts with a 6-byte device address, which overwrites
                        // mP2PDeviceAddress; the rest is the SSID as UTF-8.
                        ByteArrayInputStream bis = new ByteArrayInputStream(array, 0, array.length);
                        mP2PDeviceAddress = StringUtil.bytesToHexString(StringUtil.bytesFromStream(bis, 6), ":", false);
                        String ssid = StringUtil.bytesToUTF8String(StringUtil.bytesFromStream(bis, bis.available()));
                        mSSID = ssid;
                    }
                    break;
                default :
                    break;  //Ignoring invalid / not used attributes
                }
            }
            // Reached only when both length prefixes were found and non-negative, whatever
            // attributes the blocks held.
            mRecordParsed = true;
        }
        return mRecordParsed;
    }

    public String getManufacturer() {
        return mManufacturer;
    }
    public String getModelName() {
        return mModelName;
    }
    public String getModelNumber() {
        return mModelNumber;
    }
    /**
     * Returns the internal array itself, so changes made by the caller show up in this record.
     */
    public byte[] getPublicKeyHash() {
        return mPublicKeyHash;
    }
    public short getDevicePasswordId() {
        return mDevicePasswordID;
    }
    public String getDevicePassword() {
        return mDevicePassword;
    }
    public RFBandsAttribute getRfBand() {
        return mRFBand;
    }
    public String getSerialNumber() {
        return mSerialNumber;
    }
    public UUID getUUID_E() {
        return mUuid_E;
    }
    /**
     * Only the low 24 bits carry the vendor ID when the value came from parseRecord.
     */
    public int getVendorExtensionIdCode() {
        return mVendorExtensionIDCode;
    }
    public byte[] getVendorExtensionSubValue() {
        return mVendorExtensionSubValue;
    }

    public byte getDeviceCapabilityBitmap () {
        return mDeviceCapabilityBitmap;
    }
    public byte getGroupCapabilityBitmap () {
        return mGroupCapabilityBitmap;
    }
    /**
     * The P2P device address as colon-separated hex, from the Device Information or SSID
     * attribute.
     */
    public String getMacAddress() {
        return mP2PDeviceAddress;
    }
    /**
     * Returns the list object itself. It is null until a Device Information attribute is parsed or
     * setConfigMethods is called.
     */
    public ArrayList<P2PConfigMethod> getConfigMethods() {
        return mConfigMethods;
    }
    /**
     * Null unless the parsed category was PrintScanFaxCopy or a value was set directly.
     */
    public PrimaryDeviceTypeCategoryID getCategoryId() {
        return mCategoryID;
    }
    /**
     * 0 unless parsing found the PrintScanFaxCopy category or setOUI was called.
     */
    public int getOUI() {
        return mOUI;
    }
    public PrimaryDeviceTypePrintScanFaxCopySubCategoryID getSubCategoryId() {
        return mSubCategoryID;
    }
    public short getNumSecondaryDeviceTypes() {
        return mNumSecondaryDeviceTypes;
    }
    public String getDeviceName() {
        return mDeviceName;
    }
    /**
     * Holds the 3-character ASCII country string from the Configuration Method attribute.
     */
    public String getCountryString() {
        return mCountryString;
    }
    public byte getOperatingClass() {
        return mOperatingClass;
    }
    public byte getChannelNumber() {
        return mChannelNumber;
    }
     public byte getRoleIndication() {
        return mRoleIndication;
    }
    public String getSsid() {
        return mSSID;
    }

    public void setManufacturer(String mManufacturer) {
        this.mManufacturer = mManufacturer;
    }
    public void setModelName(String modelname) {
        this.mModelName = modelname;
    }
    public void setModelNumber(String modelnumber) {
        this.mModelNumber = modelnumber;
    }
    /**
     * Stores the caller's array reference as given.
     */
    public void setPublicKeyHash(byte[] publickeyhash) {
        this.mPublicKeyHash = publickeyhash;
    }
    public void setDevicePasswordId(short devicepasswordid) {
        this.mDevicePasswordID = devicepasswordid;
    }
    public void setDevicePassword(String devicepassword) {
        this.mDevicePassword = devicepassword;
    }
    public void setRfBand(RFBandsAttribute rfband) {
        this.mRFBand = rfband;
    }
    public void setSerialNumber(String serialnumber) {
        this.mSerialNumber = serialnumber;
    }
    public void setUUID_E(UUID uuid) {
        this.mUuid_E = uuid;
    }
    /**
     * Stores the full int; nothing here trims it to 3 bytes.
     */
    public void setVendorExtensionIdCode(int vendorextensionidcode) {
        this.mVendorExtensionIDCode = vendorextensionidcode;
    }
    public void setVendorExtensionSubValue(byte[] vendorextensionsubvalue) {
        this.mVendorExtensionSubValue = vendorextensionsubvalue;
    }

    public void setDeviceCapabilityBitmap (byte devicecapabilitybitmap) {
        this.mDeviceCapabilityBitmap = devicecapabilitybitmap;
    }
    public void setGroupCapabilityBitmap (byte groupcapabilitybitmap) {
        this.mGroupCapabilityBitmap = groupcapabilitybitmap;
    }
    /**
     * Sets the same field that the Device Information and SSID attributes fill during parsing.
     */
    public void setMacAddress(String macaddress) {
        this.mP2PDeviceAddress = macaddress;
    }
    /**
     * Stores the caller's list reference as given.
     */
    public void setConfigMethods(ArrayList<P2PConfigMethod> configmethods) {
        this.mConfigMethods = configmethods;
    }
    public void setCategoryId(PrimaryDeviceTypeCategoryID categoryid) {
        this.mCategoryID = categoryid;
    }
    public void setOUI(int oui) {
        this.mOUI = oui;
    }
    public void setSubCategoryId(PrimaryDeviceTypePrintScanFaxCopySubCategoryID subcategoryid) {
        this.mSubCategoryID = subcategoryid;
    }
    public void setNumSecondaryDeviceTypes(short numsecondarydevicetypes) {
        this.mNumSecondaryDeviceTypes = numsecondarydevicetypes;
    }
    public void setDeviceName(String devicename) {
        this.mDeviceName = devicename;
    }
    public void setCountryString(String countrystring) {
        this.mCountryString = countrystring;
    }
    public void setOperatingClass(byte operatingclass) {
        this.mOperatingClass = operatingclass;
    }
    public void setChannelNumber(byte channelnumber) {
        this.mChannelNumber = channelnumber;
    }
     public void setRoleIndication(byte roleindication) {
        this.mRoleIndication = roleindication;
    }
    /**
     * Setters change only their field and leave the inherited parsed flag alone.
     */
    public void setSsid(String ssid) {
        this.mSSID = ssid;
    }

}
