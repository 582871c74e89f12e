package com.hp.ttauthlib.network;

import java.util.Calendar;
import java.util.Date;

import org.simpleframework.xml.Element;

/**
 * State information about a server's SSL state.
 *
 */
public class ServerSslState
{
	/**
	 *  How many days should pass before we recheck the server trust state.
	 */
	public static final int NUMBER_OF_DAYS_BETWEEN_SSL_CHECK = 1;

	@Element (required = false)
	private Date mDate;

	@Element (required = false)
	private SavedSslState mSavedSslState;

	/**
	 * Default Constructor for serialization.
	 */
	public ServerSslState() {
		mDate = new Date(0);
		mSavedSslState = SavedSslState.could_not_connect;
	}

	/**
	 * Full Constructor.
	 *
	 * @param date The time of the last test.
	 * @param savedState The result of the last test.
	 */
	public ServerSslState(final Date date, final SavedSslState savedState) {
		mDate = date;
		mSavedSslState = savedState;
	}

	/**
	 * Checks against internal data to determine if a new test is Required.
	 * This checks the time from the last test and state information.
	 *
	 * @return True if the a new SSL test should be performed.
	 */
	public boolean requiresNewTest()
	{
		boolean newTestRequired = true;

		if ( (null != mDate) && (null != mSavedSslState) ) {
			switch (mSavedSslState) {
			case user_allowed_always:
				newTestRequired = checkDate();
				break;

			case server_trusted_no_prompt:
				newTestRequired = false;
				break;

			default:
				break;
			}
		}

		return newTestRequired;
	}

	/**
	 * Allows updating of the Saved state.
	 *
	 * @param savedState The new state of the SSL test.
	 */
	public void setSavedSslState( SavedSslState savedState ) {
		mSavedSslState = savedState;
	}

	/**
	 * Retrieves the last Saved state.
	 *
	 * @return The Saved state result of the test.
	 */
	public SavedSslState getSavedSslState() {
	    return mSavedSslState;
	}

	/**
	 * Compares the currently saved test against today's date.
	 *
	 * @return True if the test was performed before yeasterday, false otherwise.
	 */
	private boolean checkDate() {
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		cal.add(Calendar.DATE, -1 * NUMBER_OF_DAYS_BETWEEN_SSL_CHECK);
		Date yesterday = cal.getTime();

		return mDate.before(yesterday);
	}
}
