package com.ralrolor.mobileprint.utils;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Shows a DatePickerDialog opened on the given date and hands the chosen date to the callback.
 */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    private static final String YEAR = "year";
    private static final String MONTH = "month";
    private static final String DAY = "day";

    /**
     * Kept in a field, not in the arguments, so a dialog recreated by the system has none and
     * reports nothing.
     */
    private OnDateSelectCallback callback;

    public interface OnDateSelectCallback {
        /**
         * The month is zero-based, as in Calendar.
         */
        void onDateSelected(int year, int month, int day);
    }

    public static DatePickerDialogFragment getInstance(int year, int month, int day, OnDateSelectCallback callback) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt(YEAR, year);
        args.putInt(MONTH, month);
        args.putInt(DAY, day);
        fragment.setArguments(args);
        fragment.callback = callback;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return new DatePickerDialog(requireContext(), this, args.getInt(YEAR), args.getInt(MONTH), args.getInt(DAY));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        if (callback != null) {
            callback.onDateSelected(year, month, day);
        }
    }
}
