package com.ralrolor.mobileprint.data.network.response.models.getCloudMetaData;

import android.os.Parcel;

import com.ralrolor.mobileprint.data.network.response.models.getCloudData.Value;

/**
 * A drive item inside a folder: the same Microsoft Graph drive item as a root item.
 */
public class ValueMetaData extends Value {

    protected ValueMetaData(Parcel in) {
        super(in);
    }
}
