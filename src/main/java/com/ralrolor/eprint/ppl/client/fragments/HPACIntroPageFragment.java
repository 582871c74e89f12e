/*
 * Shows one page of a three-page intro, picked by the "page_num" argument: a heading, a
 * description, and zero, one or two icons added to a container at run time. onCreateView binds the
 * views, caches the display size once per process, then calls setPageContent, which sizes the
 * icons and fills the page. On small-screen devices the icons are left out and only the text is
 * shown.
 */
package com.ralrolor.eprint.ppl.client.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralrolor.eprint.ppl.client.common.R;

public class HPACIntroPageFragment extends Fragment {
    /**
     * Static and shared by every instance, so the display is measured only by the first page
     * created; later pages reuse the cached values while both are nonzero.
     */
    private static int mDisplayHeight = 0;
    private static int mDisplayWidth = 0;
    private TextView mHeading;
    private TextView mDescription;
    
    private int mPageNum = 0;
    private LinearLayout mImageContainer;
    private boolean mShowIcons = true;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // create the root view
        View rootView = inflater.inflate(R.layout.hpac_intro_page, container, false);
        
        mImageContainer = (LinearLayout) rootView.findViewById(R.id.hpac_image_container);
        mHeading = (TextView)rootView.findViewById(R.id.hpac_intro_page_heading);
        mDescription = (TextView)rootView.findViewById(R.id.hpac_intro_page_content);
        
        // getArguments must be non-null here, so the fragment has to be created with an arguments
        // bundle; a missing key falls back to page 0.
        mPageNum = getArguments().getInt("page_num", 0);
        
        //get the dimensions of the display
        if ((mDisplayWidth == 0) || (mDisplayHeight == 0)){
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mDisplayWidth = metrics.widthPixels;
            mDisplayHeight = metrics.heightPixels;
        }

        setPageContent();
        return rootView;
    }
    
    /**
     * Sets whether or not to display the large image icons
     * @param config
     *            - The Configuration object with the current device settings
     */
    private void setShowIcons(Configuration config){
        if (mImageContainer != null){
            // Icons are hidden only when the screen size bucket is small. Normal, large and larger
            // screens keep the default of true.
            mShowIcons = ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) != Configuration.SCREENLAYOUT_SIZE_SMALL);
        }
    }
    
    /**
     * Sets the content for the page based on the page number (0, 1, or 2);
     */
    private void setPageContent(){
        //set the drawables
        ImageView iconHPAC = new ImageView(getActivity());
        ImageView iconNFC = new ImageView(getActivity());
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        imageParams.weight = 0.5f;
        
        setShowIcons(getResources().getConfiguration());
        
        // Icons are square and sized to 20 percent of the shorter side. For example, a 1080 by
        // 1920 display gives 1080 * 0.2 = 216 pixels per side.
        int smallestDim = mDisplayWidth > mDisplayHeight ? mDisplayHeight : mDisplayWidth;
        int iconWidthPixel = (int)(smallestDim*0.2); 
        
        iconHPAC.setImageResource(R.drawable.icon_hpac);
        iconHPAC.setLayoutParams(imageParams);
        iconHPAC.getLayoutParams().height = iconWidthPixel;
        iconHPAC.getLayoutParams().width = iconWidthPixel;
        
        iconNFC.setImageResource(R.drawable.icon_nfc);
        // Both icons share one LayoutParams object, so the height and width set through either
        // icon apply to both. The values are identical, so the result is the same.
        iconNFC.setLayoutParams(imageParams);
        iconNFC.getLayoutParams().height = iconWidthPixel;
        iconNFC.getLayoutParams().width = iconWidthPixel;
        
        //remove any old images
        mImageContainer.removeAllViews();
        
        // A page number outside 0 to 2 matches no case, which leaves the layout's default text in
        // place and the image container empty.
        switch (mPageNum){
            
            case 0:
                mHeading.setText(R.string.hpac);
                mDescription.setText(R.string.hpac_ac_desc);
                if (mShowIcons){
                    mImageContainer.addView(iconHPAC);
                    mImageContainer.addView(iconNFC);
                }
                break;
            case 1:
                mHeading.setText(R.string.job_release);
                mDescription.setText(R.string.job_release_desc);
                if (mShowIcons){
                    mImageContainer.addView(iconHPAC);
                }
                break;
            case 2:
                mHeading.setText(R.string.hpac_tts);
                mDescription.setText(R.string.hpac_sign_in_NFC);
                if (mShowIcons){
                    mImageContainer.addView(iconNFC);
                }
                break;
            
        }
    }
}
