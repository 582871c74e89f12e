package com.ralrolor.eprint.ppl.client.util;

import android.content.Context;

/**
 * The rate prompt of this application; AbstractRateMessageBuilder holds its texts and rules.
 */
public class RateMessageBuilder extends AbstractRateMessageBuilder {

	public RateMessageBuilder(Context context) {
		super(context);
	}
}
