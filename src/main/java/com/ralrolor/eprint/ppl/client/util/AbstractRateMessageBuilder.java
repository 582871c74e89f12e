/*
 * Builds a rate-this-app dialog that cannot be cancelled and uses the persisted application
 * settings to decide when it may appear again. show() asks shouldShow() and, when allowed, stamps
 * the current time before displaying. The neutral button restamps the time, while the positive and
 * negative buttons set a permanent already-shown flag. The positive button then calls
 * rateThisApp(), which tries two application URLs in turn and shows a toast if neither opens.
 */
package com.ralrolor.eprint.ppl.client.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;

import java.util.Calendar;
import java.util.Date;

public class AbstractRateMessageBuilder extends AlertDialog.Builder {

	/**
	 * The negative choice sets the already-shown flag, so shouldShow() returns false from then on.
	 */
	private class OnNegativeButtonClickListener implements DialogInterface.OnClickListener {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			markShown(true);
		}
		
	}

	/**
	 * The neutral choice only restamps the shown date, which starts a fresh cooldown without
	 * setting the flag, so the dialog can come back.
	 */
	private class OnNeutralButtonClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			markDate(Calendar.getInstance().getTime());
		}

	}

	private class OnPositiveButtonClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The flag is set before leaving for the store page, so the dialog stays suppressed
			// even if no store activity opens.
			markShown(true);
			rateThisApp(mContext);
		}

	}

	/**
	 * One unit of REMIND_ME_LATER_COOLDOWN_UNIT; with Calendar.HOUR that is one hour between
	 * appearances.
	 */
	private static final int REMIND_ME_LATER_COOLDOWN_AMMOUNT = 1;

	private static final int REMIND_ME_LATER_COOLDOWN_UNIT = Calendar.HOUR;
	Context mContext;

	Resources resources;

	public AbstractRateMessageBuilder() {
		super(null);
	}

	public AbstractRateMessageBuilder(Context context) {
		super(context);

		mContext = context;

		resources = context.getResources();

		// set complex texts
		setTitle(String.format(resources.getString(R.string.rate_title),
				resources.getString(R.string.app_name_notification)));
		setMessage(String.format(
				resources.getString(R.string.rate_message),
				resources.getString(R.string.app_name_notification)));

		setPositiveButton(resources.getString(R.string.rate_button_positive), new OnPositiveButtonClickListener());
		setNeutralButton(resources.getString(R.string.rate_button_neutral), new OnNeutralButtonClickListener());
		setNegativeButton(resources.getString(R.string.rate_button_negative), new OnNegativeButtonClickListener());

		// Back presses and outside taps don't close the dialog, so it is left through a button
		// whose listener records the choice.
		this.setCancelable(false);
	}

	private void markDate(Date date) {
		ApplicationData appData = ApplicationData.getInstance();
		appData.getApplicationSettings().setRateDialogDateShown(date);
		appData.persist(ApplicationData.PersistenceType.SETTINGS);
	}

	private void markShown(boolean isShown) {
		ApplicationData appData = ApplicationData.getInstance();
		appData.getApplicationSettings().setRateDialogAlreadyShown(isShown);
		appData.persist(ApplicationData.PersistenceType.SETTINGS);
	}

	private boolean shouldShow() {
		ApplicationData appData = ApplicationData.getInstance();

		// if it was already seen it should not appear
		if (appData.getApplicationSettings().getRateDialogAlreadyShown())
			return false;

		// the dialog was not seen
		// if it was never shown then show it
		if (appData.getApplicationSettings().getRateDialogDateShown() == null)
			return true;

		// if it was seen more than REMIND_ME_LATER_COOLDOWN_AMMOUNT
		// REMIND_ME_LATER_COOLDOWN_UNIT ago then show it
		Calendar c = Calendar.getInstance();
		Date now = c.getTime();

		c.setTime(appData.getApplicationSettings().getRateDialogDateShown());
		// Example: a stamp of 10:00 gives a cutoff of 11:00; at 10:30 now is not after it and the
		// method returns false, at 11:05 it returns true.
		c.add(REMIND_ME_LATER_COOLDOWN_UNIT, REMIND_ME_LATER_COOLDOWN_AMMOUNT);

		if (now.after(c.getTime()))
			return true;

		return false;
	}

	@Override
	public AlertDialog show() {

		if (shouldShow()) {
			// Stamping here starts the cooldown from this appearance; callers get null when the
			// dialog is suppressed.
			markDate(Calendar.getInstance().getTime());
			return super.show();
		} else
			return null;
	}

	public static void rateThisApp(Context C) {
		boolean foundmarket = false;
		Intent i = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets startActivity work from a Context that is not an Activity.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// URL index 2 is tried first, and index 1 is the fallback when no activity handles it.
			i.setData(Uri.parse(ApplicationData.getInstance().getmApplicationInfo().getApplicationUrl(2)));
			C.startActivity(i);
			foundmarket = true;
		} catch (ActivityNotFoundException e) {
			// do nothing
		}
		if (!foundmarket) {
			try {
				i.setData(Uri.parse(ApplicationData.getInstance().getmApplicationInfo().getApplicationUrl(1)));
				C.startActivity(i);
				foundmarket = true;
			} catch (ActivityNotFoundException e) {
				// do nothing
			}
		}
		// Reached only when both URLs threw ActivityNotFoundException.
		if (!foundmarket)
			Toast.makeText(C, R.string.rate_failed, Toast.LENGTH_SHORT).show();
	}

}
