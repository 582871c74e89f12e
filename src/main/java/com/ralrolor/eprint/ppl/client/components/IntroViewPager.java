/*
 * Lets a ViewPager take the size of its tallest child rather than its parent's spec alone. It
 * measures each child with the pager's own specs and keeps running maxima of width and height.
 */
package com.ralrolor.eprint.ppl.client.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class IntroViewPager extends ViewPager {
  /**
   * These maxima are kept across measure passes and never reset, so the pager can grow but never
   * shrink after a larger measurement.
   */
  private int mWidth, mHeight;
  
  public IntroViewPager(Context context) {
    super(context);
  }

  public IntroViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
  
  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    
    for(int i = 0; i < getChildCount(); i++) {
        View child = getChildAt(i);
        if (child != null) {
          child.measure(widthMeasureSpec, heightMeasureSpec);
        }
        // The width maximum tracks the pager's own measured width from super.onMeasure, not the
        // child's width.
        mWidth = (mWidth > getMeasuredWidth()) ? mWidth : getMeasuredWidth();
        mHeight = (mHeight > measureHeight(heightMeasureSpec, child)) ? mHeight : measureHeight(heightMeasureSpec, child);
      }
      setMeasuredDimension(mWidth, mHeight);
  }
  
  private int measureHeight(int measureSpec, View view) {
    int result = 0;
      int specMode = MeasureSpec.getMode(measureSpec);
      int specSize = MeasureSpec.getSize(measureSpec);

      // With AT_MOST 500 and a child measured at 620, the result is 500. With UNSPECIFIED it is
      // 620, and with EXACTLY it is the spec size whatever the child measures.
      if (specMode == MeasureSpec.EXACTLY) {
        result = specSize;
      }
      else {
        result= (view != null) ? view.getMeasuredHeight() : 0;

          if (specMode == MeasureSpec.AT_MOST) {
            result = Math.min(result, specSize);
          }
      }
    return result;
  }
}
