/*
 * Static factories for view animations. Each returns a TranslateAnimation or AlphaAnimation with
 * an AccelerateInterpolator, so the change starts slow and speeds up. Distances are fractions of
 * the parent or of the view itself, except in the bottom-bar pair, which moves by a pixel height
 * passed in by the caller. Durations are fixed at 250 or 400 ms, or passed in. Only the two slide
 * animations keep their end state; the others leave the view back at its layout position when they
 * finish.
 */
package com.ralrolor.eprint.ppl.client.util;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class Animations {

	public static Animation slideFromRight() {
	      // The view starts offset right by half the parent's width and ends at its own position.
	      TranslateAnimation animate = new TranslateAnimation(
	    	      Animation.RELATIVE_TO_PARENT,0.5f,
	    	      Animation.RELATIVE_TO_SELF,0.0f,
	    	      Animation.RELATIVE_TO_PARENT,0.0f,
	    	      Animation.RELATIVE_TO_PARENT,0.0f);
	    	animate.setDuration(250);
	    	animate.setInterpolator(new AccelerateInterpolator());
	    	// Keeps the view at the end position after the animation instead of snapping back.
	    	animate.setFillAfter(true);
	    	return animate;
	}

	public static Animation slideFromLeft() {
	      // The view moves from its own position rightward by half the parent's width and holds
	      // there.
	      TranslateAnimation animate = new TranslateAnimation(
	    	      Animation.RELATIVE_TO_SELF,0.0f,
	    	      Animation.RELATIVE_TO_PARENT,0.5f,
	    	      Animation.RELATIVE_TO_PARENT,0.0f,
	    	      Animation.RELATIVE_TO_PARENT,0.0f);
	    	animate.setDuration(250);
	    	animate.setInterpolator(new AccelerateInterpolator());
	    	animate.setFillAfter(true);
	    	return animate;
	}

	public static Animation inFromRightAnimation(int mDuration) {
    	// A value of 1.0 relative to the parent is one full parent width, so the view enters from
    	// fully past the right edge.
    	Animation inFromRight = new TranslateAnimation(
    	        Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
    	        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
    	);
    	inFromRight.setDuration(mDuration);
    	inFromRight.setInterpolator(new AccelerateInterpolator());
    	return inFromRight;
    }

	public static Animation outToLeftAnimation(int mDuration) {
    	// The view ends one parent width to the left, fully outside the parent.
    	Animation outtoLeft = new TranslateAnimation(
    	        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  -1.0f,
	        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 0.0f        );
	    outtoLeft.setDuration(mDuration);
	    outtoLeft.setInterpolator(new AccelerateInterpolator());
	    return outtoLeft;
	}

	public static Animation inFromLeftAnimation(int mDuration) {
    	Animation inFromLeft = new TranslateAnimation(
    	        Animation.RELATIVE_TO_PARENT,  -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
    	        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
    	);
    	inFromLeft.setDuration(mDuration);
    	inFromLeft.setInterpolator(new AccelerateInterpolator());
    	return inFromLeft;
	}

	/**
	 * The view ends one parent width to the right.
	 */
	public static Animation outToRightAnimation(int mDuration) {
		Animation outtoRight = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  1.0f,
	        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 0.0f        );
		outtoRight.setDuration(mDuration);
		outtoRight.setInterpolator(new AccelerateInterpolator());
		return outtoRight;
	}

	public static Animation outToUpAnimation(int mDuration) {
		// Y runs from one parent height below to the rest position, so the view rises into place.
		Animation outtoUp = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
	        Animation.RELATIVE_TO_PARENT,  1.0f, Animation.RELATIVE_TO_PARENT, 0.0f        );
		outtoUp.setDuration(mDuration);
		outtoUp.setInterpolator(new AccelerateInterpolator());
		return outtoUp;
	}

	public static Animation inFromDownAnimation(int mDuration) {
		// Y runs from the rest position down by one parent height.
		Animation inFormDown = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
	        Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 1.0f        );
		inFormDown.setDuration(mDuration);
		inFormDown.setInterpolator(new AccelerateInterpolator());
		return inFormDown;
	}

	public static Animation inFromOutAnimation(int mDuration) {
		// Alpha goes from opaque to transparent, so this one fades the view out.
		Animation inFromOut = new AlphaAnimation(1.0f, 0.0f);
		inFromOut.setDuration(mDuration);
		inFromOut.setInterpolator(new AccelerateInterpolator());

		return inFromOut;
	}

	public static Animation outToInAnimation(int mDuration) {
		 // Alpha goes from transparent to opaque, so this one fades the view in.
		 Animation outToIn = new AlphaAnimation(0.0f, 1.0f);
		 outToIn.setDuration(mDuration);
		 outToIn.setInterpolator(new AccelerateInterpolator());

		 return outToIn;
	}


	public static Animation showBottomBar(int mBottomViewHeight) {
		// Values are absolute pixels: with a height of 120 the bar starts 120 px below its place
		// and slides up to it over 400 ms.
		Animation animation1 = new TranslateAnimation(0.0f, 0.0f, mBottomViewHeight, 0.0f);
		animation1.setDuration(400);
		animation1.setInterpolator(new AccelerateInterpolator());
		return animation1;
	}

	public static Animation hideBottomBar(int mBottomViewHeight) {
		 // The bar slides down by the given pixel height from its place.
		 Animation	animation2 = new TranslateAnimation(0.0f, 0.0f, 0.0f, mBottomViewHeight);
		 animation2.setDuration(400);
		 animation2.setInterpolator(new AccelerateInterpolator());
		 return animation2;
	}

	public static Animation fadeOut(int mDuration)
	{
		Animation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setInterpolator(new AccelerateInterpolator());
	    // The fade begins 1000 ms after start; with mDuration 500 the view is fully transparent
	    // 1500 ms in.
	    fadeOut.setStartOffset(1000);
	    fadeOut.setDuration(mDuration);

	    return fadeOut;
	}

	public static Animation fadeIn(int mDuration)
	{
		Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setInterpolator(new AccelerateInterpolator());
		// The same 1000 ms delay applies here, so the fade-in finishes at mDuration plus one
		// second.
		fadeIn.setStartOffset(1000);
        fadeIn.setDuration(mDuration);

        return fadeIn;
	}
}
