/*
 * Builds a scrollable text block in code. An outer weighted LinearLayout holds a padded
 * ScrollView, which holds an inner LinearLayout containing a single TextView. setText replaces
 * that TextView's contents, which works because the constructor always creates the TextView.
 */
package com.ralrolor.eprint.ppl.client.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class DisclaimerView extends LinearLayout {
  private TextView text;
  
  public DisclaimerView(Context context, AttributeSet attrs) {
	  super(context, attrs);
	  
	  // Density converts dp to pixels, so at a density of 2.0 the 10 and 5 paddings become 20 and
	  // 10 pixels after the int cast.
	  float scale = context.getResources().getDisplayMetrics().density;
    
    LinearLayout.LayoutParams outerParams = generateDefaultLayoutParams();
    outerParams.height = LinearLayout.LayoutParams.FILL_PARENT;
    outerParams.width = LinearLayout.LayoutParams.FILL_PARENT;
    // Weight 1 lets the outer layout claim the leftover space along this layout's orientation.
    outerParams.weight = 1;
    
    LinearLayout.LayoutParams scrollParams = generateDefaultLayoutParams();
    scrollParams.height = LinearLayout.LayoutParams.FILL_PARENT;
    scrollParams.width = LinearLayout.LayoutParams.FILL_PARENT;
    
    LinearLayout.LayoutParams innerParams = generateDefaultLayoutParams();
    innerParams.height = LinearLayout.LayoutParams.FILL_PARENT;
    innerParams.width = LinearLayout.LayoutParams.FILL_PARENT;
    
    LinearLayout.LayoutParams textParams = generateDefaultLayoutParams();
    textParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
    textParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
    
    LinearLayout alignmentLayout = new LinearLayout(context);
    alignmentLayout.setLayoutParams(outerParams);
    this.addView(alignmentLayout);
    
    ScrollView scrollPanel = new ScrollView(context);
    int padding = (int) (10 * scale);
    int smallPadding = (int) (5 * scale);
    scrollPanel.setPadding(padding, smallPadding, padding, smallPadding);
    scrollPanel.setLayoutParams(scrollParams);
    alignmentLayout.addView(scrollPanel);
    
    LinearLayout panel = new LinearLayout(context);
    panel.setLayoutParams(innerParams);
    scrollPanel.addView(panel);
    
    text = new TextView(context);
    text.setLayoutParams(textParams);
    // With the float overload, the size of 13 is in scaled pixels.
    text.setTextSize(13);
    text.setGravity(Gravity.LEFT |Gravity.CENTER_VERTICAL);
    // Extra line spacing reuses the horizontal padding in pixels, with a multiplier of 1.0 so line
    // height is not otherwise scaled.
    text.setLineSpacing(padding, 1.0f);
    panel.addView(text);
  }
  
  public void setText(String message) {
    text.setText(message);
  }
}
