/*
 * Shows the text read from the raw eula resource in a DisclaimerView, makes a second text view's
 * links open when tapped, and closes the screen when the back text is clicked.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.components.DisclaimerView;
import com.ralrolor.eprint.ppl.client.util.Util;

public class TermsOfUseAbout extends ActivityBase
{
	
	public TermsOfUseAbout()
	{
		super(R.layout.termsofuseabout, true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The base onCreate may already have finished the activity; returning here skips all view
		// lookups and wiring for a screen that is closing.
		if (isFinishing()) {
			return;
		}
		
		// Load Disclaimer text
		DisclaimerView termsOfUse = (DisclaimerView)findViewById(R.id.TermsOfUseTextAbout);
		String termsOfUseText = Util.readRawTextFile(this, R.raw.eula);
		termsOfUse.setText(termsOfUseText);
		
		// Make links clickable
		TextView termsOfUseLink = (TextView)findViewById(R.id.TermsOfUseTextLink);
		termsOfUseLink.setMovementMethod(LinkMovementMethod.getInstance());
		
		TextView back = (TextView) findViewById(R.id.TermsOfUseAboutBack);
		back.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				finish();
			}
		});
	}
}
