/*
 * Callback that ImageGetter calls with a bitmap, possibly null, only while isValid is true.
 */
package com.ralrolor.eprint.ppl.client.util;

import android.graphics.Bitmap;

public interface ImageGetterListener {
	public void onComplete(Bitmap bmp);

	public boolean isValid();
}
