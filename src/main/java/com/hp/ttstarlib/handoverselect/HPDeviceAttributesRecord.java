/*
 * Encodes and decodes a MIME-typed NDEF record that carries device attributes as a series of
 * type-length-value entries. The entries are a version, an 8-byte device type built from category,
 * OUI and subcategory, and optional configuration state, UUID, device name and IPP resource path.
 * getRecordPayload builds the payload from the fields the setters filled, and uses fixed default
 * bytes for any device-type part still at -1. parseRecord walks the stored mRecordPayload with
 * TLVProcessor and fills the same fields. The base class supplies mRecordPayload and
 * mRecordParsed, so decoding happens once, and the getters return -1 or null for anything that was
 * neither set nor found.
 */
package com.hp.ttstarlib.handoverselect;

import android.nfc.NdefRecord;

import com.hp.ttstarlib.common.StringUtil;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

@SuppressWarnings("serial")
public class HPDeviceAttributesRecord extends HandoverSelectRecord {

    /**
     * Filled only by parseRecord from the first byte of the version entry; getRecordPayload writes
     * a fixed version byte and never reads this field.
     */
    private int mVersion;
    /**
     * -1 marks each of the three device-type parts as unset: getRecordPayload then writes default
     * bytes for that part, and the getters return -1 until parseRecord reads an 8-byte device-type
     * entry. Because of this, an OUI of -1 itself cannot be written.
     */
    private short mDeviceTypeCategoryID = -1;
    private int mDeviceTypeOUI = -1;
    private short mDeviceTypeSubCategoryID = -1;
    /**
     * Null leaves the configuration-state entry out of the payload; parseRecord sets it only from
     * a one-byte value equal to Configured or NotConfigured.
     */
    private NdefCommonConstants.ConfigurationState mConfigurationState;
    private UUID mUuid;
    private String mDeviceName;
    private String mIPPResourcePath;

    /**
     * A HP device attribute record is used by a HP Device to advertise certain attributes of that device, e.g.
     * device type (e.g. printer, PC), configuration state and certain other attributes,
     *  e.g. Wi-Fi Protected Setup (WPS) UUID and Device Name.
     *  @param record - an Ndef record from which this record should be constructed
     *
     */
    HPDeviceAttributesRecord (NdefRecord record) {
        super(record);
    }

    @Override
    byte[] getRecordType() {
        // Paired with the TNF_MIME_MEDIA value from getRecordTnf, so this string is read as a MIME
        // type.
        return "application/vnd.hp.io.device".getBytes(Charset.forName("UTF-8"));
    }


    /**
     * Builds the payload as type-length-value entries in a fixed order: version, device type,
     * configuration state, UUID, device name, IPP resource path. Each header is a two-byte type
     * from StringUtil.shortToBytes followed by a two-byte length. The version and device-type
     * entries are built every time, the others only when their value bytes exist; the unused ones
     * reach concatBytes as null.
     */
    @Override
    byte[] getRecordPayload() {

        // version tlv
        byte[] versionValue = new byte[] { 0x10 };

        byte[] configurationStateValue = null;
        if (mConfigurationState != null) {
            // One byte, the constant's mValue, which parseRecord compares against Configured and
            // NotConfigured when reading it back.
            configurationStateValue = new byte[] { mConfigurationState.mValue };
        }

        // uuidValue
        byte [] uuidValue = null;
        // ByteBuffer writes each long big-endian, so the value is 16 bytes, exactly the amount
        // parseRecord reads to rebuild the UUID.
        if (mUuid != null) {
            // most significant 64 bits first, then the least significant 64 bits
            byte[] leastSigBytes = ByteBuffer.allocate(8).putLong(mUuid.getLeastSignificantBits()).array();
            byte[] mostSigBytes = ByteBuffer.allocate(8).putLong(mUuid.getMostSignificantBits()).array();
            uuidValue = StringUtil.concatBytes(mostSigBytes, leastSigBytes);
        }

        byte[] deviceTypeCategoryValueBytes = null;
        // Only -1 selects the default two bytes; any other value, including 0, is written as
        // given.
        if (mDeviceTypeCategoryID != -1) {
            deviceTypeCategoryValueBytes = StringUtil.shortToBytes(mDeviceTypeCategoryID);
        } else {
            deviceTypeCategoryValueBytes = new byte[] { 0x00, 0x03 };
        }

        byte[] deviceTypeOUIValueBytes = null;
        // The OUI takes four bytes, so its default also has four; parseRecord reads the
        // device-type parts back as 2, 4 and 2 bytes.
        if (mDeviceTypeOUI != -1) {
            deviceTypeOUIValueBytes = StringUtil.intToBytes(mDeviceTypeOUI);
        } else {
            deviceTypeOUIValueBytes = new byte[] { 0x00, 0x50, (byte) 0xF2, 0x04 };
        }

        byte[] deviceTypeSubCategoryValueBytes = null;
        if (mDeviceTypeSubCategoryID != -1) {
            deviceTypeSubCategoryValueBytes = StringUtil.shortToBytes(mDeviceTypeSubCategoryID);
        } else {
            deviceTypeSubCategoryValueBytes = new byte[] { 0x00, 0x05 };
        }

        // Whether a null or empty string yields bytes is up to StringUtil.stringToByteArray; the
        // device-name and IPP entries below are added only when it returns non-null.
        byte[] deviceNameValueBytes = StringUtil.stringToByteArray(mDeviceName, null, 0);

        byte[] ippResourcePathBytes = StringUtil.stringToByteArray(mIPPResourcePath, null, 0);

        // create bytes for the individual tlv's
        byte [] version =  StringUtil.concatBytes(
                StringUtil.shortToBytes((short) 4170),
                StringUtil.shortToBytes((short) 1));
        // The version entry is type 4170 with length 1 and this fixed value byte; mVersion plays
        // no part, so every payload advertises the same version.
        version = StringUtil.concatBytes(version, versionValue);


        byte [] configurationState = null;
        if (configurationStateValue != null) {
            // Type 4164 with the value's length, which is 1 here.
            configurationState = StringUtil.concatBytes(StringUtil.shortToBytes((short) 4164), StringUtil.shortToBytes((short) configurationStateValue.length));
            configurationState = StringUtil.concatBytes(configurationState, configurationStateValue);
        }
        byte [] uuid = null;
        if (uuidValue != null) {
            // Type 4167; the length field is 16 for any UUID.
            uuid = StringUtil.concatBytes(StringUtil.shortToBytes((short) 4167), StringUtil.shortToBytes((short) uuidValue.length));
            uuid = StringUtil.concatBytes(uuid, uuidValue);
        }

        byte [] ippResourcePath = null;
        if (ippResourcePathBytes != null) {
            // Type 9480; parseRecord decodes this value as ASCII, while the device name is decoded
            // as UTF-8.
            ippResourcePath = StringUtil.concatBytes(StringUtil.shortToBytes((short) 9480), StringUtil.shortToBytes((short) ippResourcePathBytes.length));
            ippResourcePath = StringUtil.concatBytes(ippResourcePath, ippResourcePathBytes);
        }

        // The device-type entry (type 4180) is gathered in a buffer because its length is the sum
        // of its parts. With every part at its default the sum is 2 + 4 + 2 = 8, the only length
        // parseRecord accepts for this entry.
        byte [] deviceType = StringUtil.shortToBytes((short) 4180);
        ByteArrayBuffer buffer = new ByteArrayBuffer(0);
        // Kept as a byte because the sum stays small; it is widened to a short for the two-byte
        // length field.
        byte deviceTypeLength = 0;
        if (deviceTypeCategoryValueBytes != null) {
            deviceTypeLength += (byte) deviceTypeCategoryValueBytes.length;
            buffer.append(deviceTypeCategoryValueBytes, 0, deviceTypeCategoryValueBytes.length);
        }
        if (deviceTypeOUIValueBytes != null) {
            deviceTypeLength += (byte) deviceTypeOUIValueBytes.length;
            buffer.append(deviceTypeOUIValueBytes, 0, deviceTypeOUIValueBytes.length);
        }
        if (deviceTypeSubCategoryValueBytes != null) {
            deviceTypeLength += (byte) deviceTypeSubCategoryValueBytes.length;
            buffer.append(deviceTypeSubCategoryValueBytes, 0, deviceTypeSubCategoryValueBytes.length);
        }
        // If no part produced bytes, the whole entry is dropped rather than written with length 0.
        if ( deviceTypeLength > 0) {
            deviceType = StringUtil.concatBytes(deviceType, StringUtil.shortToBytes( (short) deviceTypeLength));
            deviceType = StringUtil.concatBytes(deviceType, buffer.toByteArray());

        } else {
            deviceType = null;
        }

        byte [] deviceName = null;
        if (deviceNameValueBytes != null) {
            // Type 4113 with the encoded name's byte count as length.
            deviceName = StringUtil.concatBytes(StringUtil.shortToBytes((short) 4113), StringUtil.shortToBytes((short) deviceNameValueBytes.length));
            deviceName = StringUtil.concatBytes(deviceName, deviceNameValueBytes);
        }

        // add all byte arrays
        byte [] payloadBytes = StringUtil.concatBytes(version, deviceType);
        // This order decides where each entry sits in the bytes; parseRecord does not rely on it,
        // because it dispatches on each entry's type.
        payloadBytes =  StringUtil.concatBytes(payloadBytes, configurationState);
        payloadBytes =  StringUtil.concatBytes(payloadBytes, uuid);
        payloadBytes =  StringUtil.concatBytes(payloadBytes, deviceName);
        payloadBytes =  StringUtil.concatBytes(payloadBytes, ippResourcePath);

        return payloadBytes;
    }


    @Override
    byte getRecordTnf() {
        return NdefRecord.TNF_MIME_MEDIA;
    }


    /**
     * Decodes mRecordPayload only once: super.parseRecord returning true means the record is
     * already parsed, and that result is returned unchanged. Entries are handled in payload order.
     * Unknown types fall through the switch and are skipped, and a type that appears twice
     * overwrites the earlier value.
     */
    @Override
    boolean parseRecord() {

        if (!super.parseRecord()) { // if we have already parsed the record, no need to reparse it

            if (mRecordPayload != null) {

                TLVProcessor processor = new TLVProcessor(mRecordPayload, false);
                TLV tlv = processor.getNextTLV();

                while (tlv != null) {

                    switch (tlv.getType()) {

                        case 4170: // version
                            byte[] versionValue = tlv.getValue();
                            if (versionValue != null) {
                                // Only the first byte is kept, so a longer version value is cut
                                // down to it.
                                mVersion = versionValue[0];
                            }
                            break;
                        case 4180: // device type
                            byte[] deviceTypeValue = tlv.getValue();
                            // Any length other than 8 leaves all three device-type fields
                            // untouched, at -1 or at whatever they held before.
                            if ((deviceTypeValue != null) && (deviceTypeValue.length == 8)) {
                                ByteArrayInputStream stream = new ByteArrayInputStream(deviceTypeValue, 0, deviceTypeValue.length);

                                // Reads 2, 4 and 2 bytes from the stream in that order (category,
                                // OUI, subcategory), the same order getRecordPayload appends them.
                                mDeviceTypeCategoryID = StringUtil.bytesToShort(StringUtil.bytesFromStream(stream,
                                        2));
                                mDeviceTypeOUI = StringUtil.bytesToInt(StringUtil.bytesFromStream(stream,
                                        4));
                                mDeviceTypeSubCategoryID = StringUtil.bytesToShort(StringUtil.bytesFromStream(stream,
                                        2));
                            }
                            break;
                        case 4113: // device name
                            byte[] deviceNameValue = tlv.getValue();

                            if (deviceNameValue != null) {
                                mDeviceName = StringUtil.bytesToUTF8String(deviceNameValue);
                            }
                            break;
                        case 4167: // uuid
                            byte[] uuidValue = tlv.getValue();
                            if (uuidValue != null) {
                                byte [] mostSigBitsBytes = new byte[8];
                                byte [] leastSigBitsBytes = new byte[8];
                                ByteArrayInputStream stream = new ByteArrayInputStream(uuidValue);
                                // read returns fewer than 8 bytes, or -1 at end of stream, when
                                // the value is short. For example, a 12-byte value gives 8 and
                                // then 4, so the check below rejects it and mUuid keeps its
                                // previous value. Bytes past the 16th are ignored.
                                int mostSigSize = stream.read(mostSigBitsBytes, 0, 8);
                                int leastSigSize = stream.read(leastSigBitsBytes, 0, 8);

                                if (mostSigSize == 8 && leastSigSize == 8) {
                                    // first 64 bits are the most significant bits
                                    long mostSigBits = StringUtil.bytesToLong(mostSigBitsBytes);
                                    // second 64 bits are the least significant bits
                                    long leastSigBits = StringUtil.bytesToLong(leastSigBitsBytes);

                                    mUuid = new UUID(mostSigBits, leastSigBits);
                                }
                            }
                            break;
                        case 4164: // configuration state
                            byte[] configurationStateValue = tlv.getValue();

                            if ((configurationStateValue != null) && (configurationStateValue.length == 1)) {
                                // A value matching neither constant leaves mConfigurationState
                                // unchanged.
                                if (configurationStateValue[0] == NdefCommonConstants.ConfigurationState.Configured.mValue) {
                                    mConfigurationState = NdefCommonConstants.ConfigurationState.Configured;
                                } else if (configurationStateValue[0] == NdefCommonConstants.ConfigurationState.NotConfigured.mValue) {
                                    mConfigurationState = NdefCommonConstants.ConfigurationState.NotConfigured;
                                }
                            }
                            break;
                        case 9480: // ipp resource path
                            byte[] ippResPathValue = tlv.getValue();
                            if (ippResPathValue != null) {
                                mIPPResourcePath = StringUtil.bytesToASCIIString(ippResPathValue);
                            }
                            break;
                    }
                    tlv = processor.getNextTLV();
                }
                // Set once the payload has been walked, however many entries were recognized, so
                // later calls stop at the super.parseRecord check; with a null payload it is left
                // as it was.
                mRecordParsed = true;
            }
        }

        return mRecordParsed;
    }

    // getters
    public int getVersion() {
        // Zero until parseRecord reads a version entry.
        return mVersion;
    }

    public short getDeviceTypeCategoryId() {
        return mDeviceTypeCategoryID;
    }

    public int getDeviceTypeOui() {
        return mDeviceTypeOUI;
    }

    public short getDeviceTypeSubCategoryId() {
        return mDeviceTypeSubCategoryID;
    }

    public NdefCommonConstants.ConfigurationState getConfigurationState() {
        return mConfigurationState;
    }

    public UUID getUuid() {
        return mUuid;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getIppResourcePath() {
        return mIPPResourcePath;
    }

    // setters
    public void setDeviceTypeCategoryId(short deviceTypeCategoryId) {
        // Setting -1 makes getRecordPayload write the default category bytes instead.
        mDeviceTypeCategoryID = deviceTypeCategoryId;
    }

    public void setDeviceTypeOui(int deviceTypeOui) {
        mDeviceTypeOUI = deviceTypeOui;
    }

    public void setDeviceTypeSubCategoryId(short deviceTypeSubCategoryId) {
        mDeviceTypeSubCategoryID = deviceTypeSubCategoryId;
    }

    public void setConfigurationState(NdefCommonConstants.ConfigurationState configurationState) {
        // Null drops the configuration-state entry from the next payload built.
        mConfigurationState = configurationState;
    }

    public void setUuid(UUID uuid) {
        // Null drops the UUID entry from the next payload built.
        mUuid = uuid;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public void setIppResourcePath(String ippResourcePath) {
        mIPPResourcePath = ippResourcePath;
    }
}
