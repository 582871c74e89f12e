/*
 * Static helpers for local files and images. They classify file names by routing them through the
 * icon lookup and list directory contents with a shared filter and sort order. A lazy, recursive
 * scan of external storage fills three static lists (all files, PDFs, office documents) that stay
 * cached until clearLocalFilesFromDisk nulls them. They also decode images with power-of-two
 * downsampling and re-encode the result as PNG, either as Base64 text or as a file. A few unit
 * conversions and a media-store query round it out.
 */
package com.ralrolor.eprint.ppl.client.util;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.eprint.ppl.client.common.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class FileSystemTools {

	/**
	 * Cache for every readable, non-hidden file found by loadFilesFromDisk; null means not yet
	 * scanned.
	 */
	private static ArrayList<File> mFileList = null;
	/**
	 * Office documents larger than 10000 bytes, filled in the same pass as mFileList.
	 */
	private static ArrayList<File> mOfficeList = null;
	/**
	 * PDFs larger than 10000 bytes, filled in the same pass as mFileList.
	 */
	private static ArrayList<File> mPdfList = null;
	/**
	 * Busy flag polled by the synchronized scanDiskContents overload.
	 */
	private static boolean usingScanDiskContents = false;
	public final static int IMAGE_SIZE_THUMBNAIL = 100;
	/**
	 * Target for the longest side in resampleAndConvertToBase64 and resampleAndCreateFile.
	 */
	public final static int IMAGE_SIZE_PREVIEW = 800;
	
	/**
	 * Derives the coarse type from the icon, so PPT, DOC, XLS and TXT all collapse to OFFICE, and
	 * anything else Util.getFileType reports becomes OTHER.
	 */
	public static Constants.FileType getFileType(String iFileName) {
		int lFileIcon = getFileIcon(iFileName);
		if (lFileIcon == R.drawable.files_ico_image) {
			return Constants.FileType.IMAGE;
		} else if (lFileIcon == R.drawable.files_ico_ppt || lFileIcon == R.drawable.files_ico_doc
				|| lFileIcon == R.drawable.files_ico_xls || lFileIcon == R.drawable.files_ico_txt) {
			return Constants.FileType.OFFICE;
		} else if (lFileIcon == R.drawable.files_ico_pdf) {
			return Constants.FileType.PDF;
		}
		return Constants.FileType.OTHER;
	}
	
	/**
	 * Maps a type to its icon by sending a sample extension through the string overload; any type
	 * not listed falls through with a fixed name.
	 */
	public static int getFileIcon(Constants.FileType iFileType) {
		if (iFileType == Constants.FileType.DOC) {
			return getFileIcon(".doc");
		} else if (iFileType == Constants.FileType.XLS) {
			return getFileIcon(".xls");
		} else if (iFileType == Constants.FileType.PDF) {
			return getFileIcon(".pdf");
		} else if (iFileType == Constants.FileType.IMAGE) {
			return getFileIcon(".png");
		} else if (iFileType == Constants.FileType.PPT) {
			return getFileIcon(".ppt");
		} else if (iFileType == Constants.FileType.TXT) {
			return getFileIcon(".txt");
		} 
		return getFileIcon(".o1o");
	}
	
	/**
	 * Icon choice depends on Util.getFileType's reading of the name; unmatched types get
	 * files_ico_other.
	 */
	public static int getFileIcon(String iFileName) {
		Constants.FileType lFT = Util.getFileType(iFileName);
		if (lFT == Constants.FileType.OTHER) {
			return R.drawable.files_ico_other;
		} else if (lFT == Constants.FileType.IMAGE)
			return R.drawable.files_ico_image;
		else if (lFT == Constants.FileType.DOC)
			return R.drawable.files_ico_doc;
		else if (lFT == Constants.FileType.PPT)
			return R.drawable.files_ico_ppt;
		else if (lFT == Constants.FileType.XLS)
			return R.drawable.files_ico_xls;
		else if (lFT == Constants.FileType.DOC)
			return R.drawable.files_ico_doc;
		else if (lFT == Constants.FileType.TXT)
			return R.drawable.files_ico_txt;
		else if (lFT == Constants.FileType.PDF)
			return R.drawable.files_ico_pdf;
		return R.drawable.files_ico_other;
	}
	
	public static ArrayList<File> scanDirContents(File iPathFile) {
		if (iPathFile == null) {
			iPathFile = Environment.getExternalStorageDirectory();
		}
		// The filter drops unreadable and dot-prefixed entries; listFiles returns null for
		// non-directories or I/O errors, which yields an empty list.
		File[] lFiles = iPathFile.listFiles(new SelectableFileFilter());
		ArrayList<File> lDirList = new ArrayList<File>();
		if (lFiles != null && lFiles.length > 0) {
			// Directories sort first, then names compare case-insensitively by full path.
			Arrays.sort(lFiles, new AbsolutePathComparator());
			for (int i = 0; i < lFiles.length; i++) {
				lDirList.add(lFiles[i]);
			}
		}
		return lDirList;
	}
	
	/**
	 * Recurses depth-first into subdirectories and appends to the shared lists, so calling it
	 * without clearing first would add duplicates.
	 */
	private static void loadFilesFromDisk(File iPathFile) {
		if (iPathFile == null) {
			iPathFile = Environment.getExternalStorageDirectory();
		}
		if (mFileList == null) {
			mFileList = new ArrayList<File>();
		}
		if (mOfficeList == null) {
			mOfficeList = new ArrayList<File>();
		}
		if (mPdfList == null) {
			mPdfList = new ArrayList<File>();
		}
		File[] lFiles = iPathFile.listFiles(new SelectableFileFilter());
		if (lFiles != null && lFiles.length > 0) {
			Arrays.sort(lFiles, new AbsolutePathComparator());
			for (int i = 0; i < lFiles.length; i++) {
				if (lFiles[i].isDirectory()) {
					loadFilesFromDisk(lFiles[i]);
				} else {
					File lFile = lFiles[i];
					mFileList.add(lFile);
					String lExt = Util.getExtension(lFile.getName());
					// Files of 10000 bytes or less still go into mFileList but never into the PDF
					// or office lists.
					if (lExt != null && lFile.length() > 10000L) {
						if (lExt.equalsIgnoreCase("pdf")) {
							mPdfList.add(lFile);
						} else if (Util.isOfficeExtension(lExt)) {
							mOfficeList.add(lFile);
						}
					}
				}
			}
		}
	}

	public static ArrayList<File> getOfficeFiles() {
		if (mOfficeList == null) {
			// One load fills all three lists, so later getters find theirs non-null and skip
			// rescanning.
			loadFilesFromDisk(null);
		}
		return mOfficeList;
	}
	
	public static ArrayList<File> getPdfFiles() {
		if (mPdfList == null) {
			loadFilesFromDisk(null);
		}
		return mPdfList;
	}

	public static ArrayList<File> getFilesFromDisk() {
		if (mFileList == null) {
			loadFilesFromDisk(null);
		}
		return mFileList;
	}
	
	/**
	 * Forces the next getter to rescan the disk.
	 */
	public static void clearLocalFilesFromDisk() {
		mFileList = null;
		mOfficeList = null;
		mPdfList = null;
	}
	
	public static synchronized ArrayList<File> scanDiskContents(FilenameFilter iFileFilter, ArrayList<File> iFileList) {
		while (usingScanDiskContents) {
			try {
				Thread.sleep(100);
				Log.e(Constants.LOG_TAG, "FileSystemTools::scanDiskContents waiting");
			} catch (InterruptedException e) {
				Log.e(Constants.LOG_TAG, "FileSystemTools::scanDiskContents ");
			}
		}
		usingScanDiskContents = true;
		if (iFileList == null) {
			Log.e(Constants.LOG_TAG, "FileSystemTools:scanDiskContents error");
			usingScanDiskContents = false;
			return null;
		}
		// Filters a copy, so the caller's list is not iterated directly.
		ArrayList<File> lLocalFileList = new ArrayList<File>(iFileList);
		ArrayList<File> lDirList = new ArrayList<File>();
		for (File lFile : lLocalFileList) {
			// The filter sees only the name; its directory argument is always null.
			if (iFileFilter.accept(null, lFile.getName())) lDirList.add(lFile);
		}
		usingScanDiskContents = false;
		return lDirList;
	}
	
	public static ArrayList<File> scanDiskContents(FilenameFilter iFileFilter, ArrayList<File> iFileList, int iLimit) {
		if (iFileList == null) {
			Log.e(Constants.LOG_TAG, "FileSystemTools:scanDiskContents error");
			return null;
		}
		ArrayList<File> lDirList = new ArrayList<File>();
		for (File lFile : iFileList) {
			if (iFileFilter.accept(null, lFile.getName())) lDirList.add(lFile);
			// The check runs after each file, so with iLimit 0 or less only the first file is
			// examined and at most one is returned.
			if (lDirList.size() >= iLimit) break;
		}
		return lDirList;
	}
	
	/**
	 * Decode a resampled image to a certain preview size
	 */
	public static Bitmap getRescaledImage(String iImageFile, int iPreviewWidth, int iPreviewHeight) {
		// decode image size
		BitmapFactory.Options lBitmapOptions = new BitmapFactory.Options();
		// First pass only reads outWidth and outHeight without allocating pixels.
		lBitmapOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(iImageFile, lBitmapOptions);

		// find the most suitable side for scaling
		Boolean lScaleHeight = Math.abs(lBitmapOptions.outHeight - iPreviewHeight) >= Math.abs(lBitmapOptions.outWidth - iPreviewWidth);

		// rescaling ratio
		double lRatio = ((2 * lBitmapOptions.outHeight * lBitmapOptions.outWidth) < 1638) ? 0 : (int) Math.pow(2,
			Math.floor(Math.log(lScaleHeight ? (double) (lBitmapOptions.outHeight / iPreviewHeight) : (double) (lBitmapOptions.outWidth / iPreviewWidth))
			/ Math.log(2)));

		// decode with inSampleSize
		lBitmapOptions.inJustDecodeBounds = false;
		lBitmapOptions.inTempStorage = new byte[128];
		while (true) {
			try {
				lBitmapOptions.inSampleSize = (int) lRatio;
				return BitmapFactory.decodeFile(iImageFile, lBitmapOptions);
			} catch (Exception | OutOfMemoryError ex) {
				// On failure, retries with the sample size doubled, stepping 0 to 1, 2, 4 and so
				// on.
				lRatio = Math.max(1, lRatio * 2);
			}
		}
	}

	/**
	 * Resamples one image.
	 */
	public static Bitmap resampleImage(String iPath, int iTargetSize) {
		Bitmap lResampledImage = null;

		if (iPath == null) {
			Log.e(Constants.LOG_TAG, "FileSystemTools::resampleImage - Ex decoding image path is null");
			return null;
		}

		try {
			BitmapFactory.Options lBitmapOptions = new BitmapFactory.Options();
			lBitmapOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(iPath, lBitmapOptions);

			int lSampleSize = 1;
			int lImageSize = Math.max(lBitmapOptions.outHeight, lBitmapOptions.outWidth);

			if (lImageSize > iTargetSize) {
				// Rounds log2(size/target): for 3000 px and a target of 800, log2 3.75≈1.91 rounds
				// to 2, so the sample size is 4 and the longest side becomes 750, which can fall
				// below the target.
				lSampleSize = (int) Math.round(Math.log(iTargetSize / (double) lImageSize) / Math.log(0.5));
				lSampleSize = (int) Math.pow(2, lSampleSize);
			}

			// Fresh options clear inJustDecodeBounds so this pass returns pixels.
			lBitmapOptions = new BitmapFactory.Options();
			lBitmapOptions.inSampleSize = lSampleSize;

			lResampledImage = BitmapFactory.decodeFile(iPath, lBitmapOptions);

			if (lResampledImage == null) {
				Log.e(Constants.LOG_TAG, "FileSystemTools::resampleImage - Could not decode image.");
			}
		} catch (Exception ex) {
			Log.e(Constants.LOG_TAG, "FileSystemTools::resampleImage - Ex decoding image. ex: " + ex.getMessage());
		}

		return lResampledImage;
	}

	/**
	 * Resamples one image and returns it as base 64 string.
	 */
	public static String resampleAndConvertToBase64(String iPath) {
		String lBase64 = null;
		
		Bitmap lResampledImage = resampleImage(iPath, IMAGE_SIZE_PREVIEW);

		// Convert to base 64
		if (lResampledImage != null) {
			ByteArrayOutputStream lBAOS = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument is ignored; the bitmap is recycled once it
			// has been encoded.
			lResampledImage.compress(Bitmap.CompressFormat.PNG, 0, lBAOS);
			lResampledImage.recycle();

			byte[] lResampledImageBin = lBAOS.toByteArray();
			// CRLF makes the encoder break long output into lines ending in CRLF.
			byte[] lResampledImageBase64 = android.util.Base64.encode(lResampledImageBin, android.util.Base64.CRLF);

			lBase64 = new String(lResampledImageBase64);

			return lBase64;
		}
		return null;
	}

	public static File resampleAndCreateFile(String iPath) {
		Bitmap lResampledImage = resampleImage(iPath, IMAGE_SIZE_PREVIEW);
		
		File lOut = null;

		// Write the resampled image as PNG next to the source file
		if (lResampledImage != null) {
			try {
				// Each call overwrites the same name in the source's folder; a path with no parent
				// resolves the name relative to the working directory.
				lOut = new File(new File(iPath).getParentFile(), "eprint_preview.png");
				lOut.deleteOnExit();
				FileOutputStream lFOS = new FileOutputStream(lOut);
				lResampledImage.compress(Bitmap.CompressFormat.PNG, 0, lFOS);
				lResampledImage.recycle();
				lFOS.close();
				return lOut;
			} catch (IOException e) {
				// On a write failure, returns null instead of a partial file.
				Log.d(Constants.LOG_TAG, "FileSystemTools::resampleAndCreateFile - IOex: " + e.getMessage());
				lOut = null;
			}
		}
		return lOut;
	}
	
	private static class SelectableFileFilter implements FileFilter {

		@Override
		public boolean accept(File pathname) {
			boolean lResut = false;
			try {
				// A name with no characters throws inside isHidden, is caught, and is rejected.
				if (pathname != null && pathname.canRead() && !isHidden(pathname)) {
					lResut = true;
				}
			} catch (Exception e) {
				Log.d(Constants.LOG_TAG, "FSTOOLS Not able to use filter. " + e.getMessage());
			}
			return lResut;
		}
		
		private boolean isHidden(File iDirFile) {
			if (iDirFile.getName().charAt(0) == '.') {
				return true;
			}
			return false;
		}
	
	}

	private static class AbsolutePathComparator implements Comparator<File> {

		@Override
		public int compare(File object1, File object2) {
			// True when both are directories or both are files; otherwise the directory sorts
			// first.
			if (!(object1.isDirectory() ^ object2.isDirectory())) {
				return object1.getAbsolutePath().toUpperCase().compareTo(object2.getAbsolutePath().toUpperCase());
			} else {
				return object1.isDirectory() ? -1 : 1;
			}
		}

	}

	public static int getFolderIcon() {
		return R.drawable.icon_email_folder;
	}

	public static Cursor getImageCursor(AppCompatActivity iActivity) {
		String[] lProjections = { MediaStore.Images.Media._ID };
		
		// Only _ID is fetched, newest first, with the activity managing the cursor.
		return iActivity.managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, lProjections, null, null,
					MediaStore.Images.Media.DATE_ADDED + " DESC");
	}

	public static double convertMeterToFoot(double iMeter) {
		// 1/0.3048 feet per meter.
		return (iMeter * 3.2808398950131235);
	}

	public static double convertMeterToKilometer(double iMeter) {
		return (iMeter * 0.001);
	}

	public static double convertMeterToMile(double iMeter) {
		return (iMeter * 0.000621371192);
	}
}
