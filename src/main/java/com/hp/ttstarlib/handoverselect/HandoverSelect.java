/*
 * Holds the alternative-carrier records and the dangling records of a handover select message and
 * hands them out on request, parsing each record as it is looked up. Single-record lookups compare
 * classes exactly with getClass, so a subclass never matches, and they return a record only when
 * its parseRecord succeeds. The bulk getters parse every record they return but ignore parse
 * failures.
 */
package com.hp.ttstarlib.handoverselect;

import java.util.ArrayList;

public class HandoverSelect implements IHandoverSelect {
    /**
     * Either list may be null; every method checks before iterating.
     */
    private ArrayList<IAlternativeCarrierRecord> mAcRecords;
    private ArrayList<HandoverSelectRecord> mDanglingRecords;

    HandoverSelect (ArrayList<IAlternativeCarrierRecord> acRecords, ArrayList<HandoverSelectRecord> danglingRecords) {
        mAcRecords = acRecords;
        mDanglingRecords = danglingRecords;
    }

    /**
     * Searches carriers whose class is exactly carrierRecordClass. For each one, it returns the
     * carrier itself if subRecordClass is null or equal to the carrier's class and the carrier
     * parses; otherwise it returns the first auxiliary record of exactly subRecordClass that
     * parses. If nothing fits, it moves on to the next matching carrier, and dangling records are
     * never searched.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <U extends CarrierRecord,T extends HandoverSelectRecord> T getRecord(Class<U> carrierRecordClass, Class<T> subRecordClass) {
        if (mAcRecords != null) {
            for (IAlternativeCarrierRecord record : mAcRecords) {
                CarrierRecord carrierRecord = record.getCarrierRecord();

                if (carrierRecord.getClass() == carrierRecordClass) {
                    // if the class of the carrier record we pulled back is the same as the top level record we are looking for, just compare the subrecord classes
                    if (carrierRecord.getClass() == subRecordClass && subRecordClass!= null && carrierRecord.parseRecord()) {
                        return subRecordClass.cast(carrierRecord);
                    } else if (subRecordClass == null && carrierRecord.parseRecord()) {
                        // Unchecked cast: with a null subRecordClass, the caller's T is not
                        // verified against the carrier's class.
                        return (T) carrierRecord;
                    }

                    ArrayList<HandoverSelectRecord> subRecords = record.getAuxiliaryRecords();
                    if (subRecords != null) {
                        for (HandoverSelectRecord subRecord : subRecords) {
                            if (subRecord.getClass() == subRecordClass && subRecordClass!= null && subRecord.parseRecord()) {
                                return subRecordClass.cast(subRecord);
                            }
                        }
                    }
                }
            }
        }

        // if we could not find the record, return null
        return null;
    }

    /**
     * A matching carrier that fails to parse is skipped, and the search goes on with later
     * carriers.
     */
    @Override
    public <T extends CarrierRecord> T getCarrierRecord(Class<T> carrierRecordClass) {
        if (mAcRecords != null && carrierRecordClass != null) {
            for (IAlternativeCarrierRecord record : mAcRecords) {
                CarrierRecord carrierRecord = record.getCarrierRecord();

                if (carrierRecord.getClass() == carrierRecordClass && carrierRecord.parseRecord()) {
                    return carrierRecordClass.cast(carrierRecord);
                }
            }
        }

        // if we could not find the record, return null
        return null;
    }

    /**
     * carrierRecordClass is compared against each carrier's class, whatever its type bound. The
     * stored list is returned only if every auxiliary record parses, and an empty list counts as
     * success. Parsing stops at the first failure, which leaves later records unparsed and makes
     * the method return null.
     */
    @Override
    public <T extends HandoverSelectRecord> ArrayList<HandoverSelectRecord> getAuxiliaryRecords(Class<T> carrierRecordClass) {
        if (mAcRecords != null && carrierRecordClass != null) {
            for (IAlternativeCarrierRecord record : mAcRecords) {
                CarrierRecord carrierRecord = record.getCarrierRecord();

                // only the first matching carrier is considered
                if (carrierRecord.getClass() == carrierRecordClass) {
                    boolean unparsedRecords = false;
                    ArrayList<HandoverSelectRecord> subRecords = record.getAuxiliaryRecords();
                    if (subRecords != null) {
                        for (HandoverSelectRecord subRecord : subRecords) {
                            if (!subRecord.parseRecord()) {
                                unparsedRecords = true;
                                break;
                            }
                        }
                        if (!unparsedRecords) {
                            return subRecords;
                        }
                    }
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Parses every carrier and auxiliary record so callers see filled fields, but ignores the
     * results, so records that failed to parse stay in the returned list.
     */
    @Override
    public ArrayList<IAlternativeCarrierRecord> getAlternativeCarriers() {
        if (mAcRecords != null ) {
            for (IAlternativeCarrierRecord record : mAcRecords) {
                CarrierRecord carrierRecord = record.getCarrierRecord();

                if (carrierRecord != null) {
                    carrierRecord.parseRecord();
                }

                ArrayList<HandoverSelectRecord> subRecords = record.getAuxiliaryRecords();
                if (subRecords != null) {
                    for (HandoverSelectRecord subRecord : subRecords) {
                        subRecord.parseRecord();
                    }
                }
            }
        }

        return mAcRecords;
    }

    @Override
    public ArrayList<HandoverSelectRecord> getDanglingRecords() {
        // Each dangling record is parsed before the list is returned, and failures are ignored.
        if (mDanglingRecords != null) {
            for (HandoverSelectRecord record : mDanglingRecords) {
                record.parseRecord();
            }
        }

        return mDanglingRecords;
    }

    /**
     * Returns the first dangling record of exactly recordClass that parses; a match that fails to
     * parse is skipped.
     */
    @Override
    public <T extends HandoverSelectRecord> T getDanglingRecord(Class<T> recordClass) {
        if (mDanglingRecords != null && recordClass != null) {
            for (HandoverSelectRecord record : mDanglingRecords) {
                if (record.getClass() == recordClass && record.parseRecord()) {
                    return recordClass.cast(record);
                }
            }
        }

        return null;
    }
}
