/*
 * Shows a dialog-sized window with an ID field and enter and cancel buttons. The enter button is
 * enabled once the field holds at least eight characters; pressing it compares the text with a
 * fixed literal, and on a match opens HPACAdvancedSettings and finishes, otherwise it turns the
 * text red. Any further typing resets the colour to black, and cancel just finishes.
 */
package com.ralrolor.eprint.ppl.client.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.eprint.ppl.client.common.R;

/**
 * Dialog-sized activity used for entering the HPAC Advanced Settings area
 */
public class HPACAdvancedSettingsGateway extends AppCompatActivity
{
    private TextView mEnterButton;
    private TextView mCancelButton;
    private EditText mIDInput;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The title feature has to be requested before setContentView, or the framework throws,
        // which is why this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        // The window is sized to 85% of the screen width and 70% of its height, so a 1080x1920
        // screen gives 918x1344 pixels.
        int width = (int)((double)dm.widthPixels * 0.85);
        int height = (int)((double)dm.heightPixels * 0.7);

        setContentView(R.layout.hpac_advanced_settings_gateway);

        // Applies the computed pixel sizes to the activity window once its content has been set.
        getWindow().setLayout(width, height);

        mEnterButton = (TextView)findViewById(R.id.hpac_advanced_enter_button);
        mCancelButton = (TextView)findViewById(R.id.hpac_advanced_cancel_button);
        mIDInput = (EditText)findViewById(R.id.hpac_advanced_id_input);

        setFormOperations();
    }

    /**
     * Attaches listeners to the views looked up in onCreate, so it must run after those
     * findViewById calls.
     */
    private void setFormOperations()
    {
        mEnterButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(doesInputCodeMatch())
                {
                    // do enter actions
                    Intent myIntent = new Intent(HPACAdvancedSettingsGateway.this, HPACAdvancedSettings.class);
                    HPACAdvancedSettingsGateway.this.startActivity(myIntent);

                    // Finishing the gateway takes it off the back stack, so pressing back in the
                    // settings screen does not return here.
                    HPACAdvancedSettingsGateway.this.finish();
                }
                else
                {
                    // render ID field red
                    mIDInput.setTextColor(Color.RED);
                    mIDInput.invalidate();
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // do cancel actions
                HPACAdvancedSettingsGateway.this.finish();
            }
        });

        mIDInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Any edit clears the red mismatch colour set by the enter handler.
                mIDInput.setTextColor(Color.BLACK);
                mIDInput.invalidate();

                String inputStr = mIDInput.getText().toString();

                // Enter is enabled only at eight or more characters, so with seven characters it
                // stays disabled and no match check can run.
                if ((inputStr != null) && (inputStr.length() >= 8))
                {
                    mEnterButton.setEnabled(true);
                }
                else
                {
                    mEnterButton.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
    }

    /**
     * Returns true only for an exact, case-sensitive match with the literal; any other text,
     * including a longer string that contains it, gives false.
     */
    private boolean doesInputCodeMatch()
    {
        String inputStr = mIDInput.getText().toString();

        if (inputStr != null)
        {
            if("0000ffff".equals(inputStr))
                return true;
        }

        return false;
    }
}
