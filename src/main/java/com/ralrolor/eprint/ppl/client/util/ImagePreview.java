/*
 * A dialog that previews an image in a zoomable GestureImageView on a black background. The path
 * constructor accepts only image extensions, rescales the file to fit a square the size of the
 * smaller screen side less 40 pixels, and uses the file name as title. The Bitmap constructor
 * shows the bitmap as given, with no title. show builds and shows a separate AlertDialog from its
 * own Builder, so the ImagePreview object itself is never shown; failures are logged and produce
 * no dialog.
 */
package com.ralrolor.eprint.ppl.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.util.gestureimageview.GestureImageView;

public class ImagePreview extends AlertDialog {
	private Context mcontext = null;
	private Builder builder = null;

	public ImagePreview(String path, Context context) {
		super(context);

		mcontext = context;

		// A path without an image extension leaves the dialog constructed but nothing is shown.
		if(!Util.isImageExtension(Util.getExtension(path))) {
			Log.e(Constants.LOG_TAG, "ImagePreview::constructor NOT an image: " + path);
			return;
		}

		int targetWidth;

		// Square preview sized to the smaller screen dimension
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		if (screenHeight < screenWidth) {
			targetWidth = screenHeight;
		} else {
			targetWidth = screenWidth;
		}
		// A 1080 by 1920 screen gives 1080, then a 1040 by 1040 target.
		targetWidth -= 40;
		Bitmap rescaledImage = FileSystemTools.getRescaledImage(path, targetWidth, targetWidth);
		if (rescaledImage == null) {
			Log.e(Constants.LOG_TAG, "ImagePreview:: image not found");
			return;
		}

		show(rescaledImage, Util.getFileName(path));
	}

	public ImagePreview(Bitmap bitmap, Context context) {
		super(context);
		mcontext = context;
		show(bitmap, null);
	}

	private void show(Bitmap bitmap, String title) {
		GestureImageView gestureImageView = new GestureImageView(mcontext);
		gestureImageView.setBackgroundColor(Color.BLACK);
		Drawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
		gestureImageView.setImageDrawable(drawable);
		gestureImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// The preview is shown through a new Builder, not through this dialog instance, so
		// dismissing or configuring this object does not affect it.
		builder = new Builder(mcontext);
		builder.setView(gestureImageView);
		if (title != null) {
			builder.setTitle(title);
		}
		builder.setIcon(mcontext.getResources().getDrawable(R.drawable.icon_preview));

		try {
			// Any exception while showing, such as an invalid window, is logged rather than thrown
			// to the caller.
			builder.show();
		} catch (Exception e) {
			Log.e(Constants.LOG_TAG, "UserMessage::UserMessage - Could not open message. ex: " + e.getMessage());
		}
	}
}
