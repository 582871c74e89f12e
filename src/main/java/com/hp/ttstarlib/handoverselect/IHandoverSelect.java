package com.hp.ttstarlib.handoverselect;

import java.util.ArrayList;

/**
 * IHandoverSelect implementation interface.
 * A handover select (HS) structure represents a tree model.
 * The root of the tree is represented by the first handover select record (Hs).
 * This record can include several branches. Each branch contains a specific carrier record
 * like a connected carrier record or a wifi protected setup configuration token record as the leaves
 * of the tree. A carrier record can own dangling records, titled as auxiliary records:
 * a NIR (network identify record) or a MimeType record could be auxiliary records.
 * Multiple branches are wrapped in a AC (alternative carrier) record: an alternative carrier record
 * can wrap only one carrier record with several auxiliary records.
 * In addition, a HS structure can own several AC records not wrapped in a tree.
 */
public interface IHandoverSelect {

    /**
     * Records outside any alternative carrier; createMessage writes them after every carrier and
     * auxiliary record.
     */
    ArrayList<HandoverSelectRecord> getDanglingRecords();
    <T extends HandoverSelectRecord> T getDanglingRecord(Class<T> T);
    /**
     * Never null when built by HandoverSelectFactory.parseMessage, which returns null instead.
     */
    ArrayList<IAlternativeCarrierRecord> getAlternativeCarriers();
    <U extends CarrierRecord, T extends HandoverSelectRecord> T getRecord(Class<U> G, Class<T> T);
    <T extends HandoverSelectRecord> ArrayList<HandoverSelectRecord> getAuxiliaryRecords(Class<T> T);
    <T extends CarrierRecord> T getCarrierRecord(Class<T> T);
}
