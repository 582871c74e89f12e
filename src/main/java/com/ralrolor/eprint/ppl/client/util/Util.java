/*
 * Static helpers for an Android printing client: checking emails and server URLs, splitting file
 * paths and sorting files into types by extension, and formatting sizes, distances, day
 * differences and addresses. It also builds darkened "selected" thumbnails. Image loading goes
 * through ApplicationData caches: getBitmap fetches bytes over the network or through
 * OperationProcessor and writes them to a cache named after the address hash, then decodeFile
 * reads them back, so the write must come before the decode. The only shared mutable state is the
 * lazily scaled selection icon reused by the thumbnail drawers. Two comparators order Service
 * lists by top rank, then by distance or by name.
 */
package com.ralrolor.eprint.ppl.client.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.webkit.URLUtil;

import androidx.appcompat.app.AppCompatActivity;

import com.ralrolor.epe.security.network.SslType;
import com.ralrolor.eprint.ppl.client.common.R;
import com.ralrolor.eprint.ppl.client.data.ApplicationData;
import com.ralrolor.eprint.ppl.client.data.application.PrintableData;
import com.ralrolor.eprint.ppl.client.data.directory.Directory;
import com.ralrolor.eprint.ppl.client.data.service.Service;
import com.ralrolor.eprint.ppl.client.data.service.model.GeoLocation;
import com.ralrolor.eprint.ppl.client.data.service.model.Tag;
import com.ralrolor.eprint.ppl.client.operations.OperationProcessor;
import com.ralrolor.eprint.ppl.client.operations.OperationResult;
import com.ralrolor.eprint.ppl.client.operations.service.ServiceGraphicRetrievalEnvelope;
import com.ralrolor.eprint.ppl.client.operations.service.ServiceGraphicRetrievalOperation;
import com.ralrolor.eprint.ppl.client.util.Constants.FileType;
import com.ralrolor.eprint.ppl.client.util.Constants.SupportedType;
import com.hp.ttstarlib.common.InetAddressHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {

	/**
	 * Selection overlay icon, loaded from resources and scaled to 20x20 pixels on first use by
	 * drawIconSelected or drawsIconSelected, then reused by both on every later call; nothing
	 * resets it.
	 */
	private static Bitmap mIconSelected;
	
	public static boolean isValidEmail(String email) {
		if ((email == null) || (email.length() < 3)) {
			return false;
		}
		Pattern pattern = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,6}$");
		Matcher matcher = pattern.matcher(email);
		return matcher.matches();
	}
	
	
	
	public static URL getValidatedServerUrl(final String serverAddress) {
	    URL url = InetAddressHelper.getValidatedServerAddress(serverAddress);
	    if (url == null) {
	        if (!serverAddress.startsWith("http")) {
	            final String withoutHttp = "https://".concat(serverAddress);
	            try {
		        	  url = new URL(withoutHttp);
		              if(URLUtil.isNetworkUrl(url.toString())){
		                  return url;
		              }
	            } catch (MalformedURLException e) {	}
            	// Reached when the prefixed form is malformed or not a network URL, so the caller
            	// gets null instead of a half-checked URL.
            	url = null;
	        }
	    }
	    return url;
	}
	
	/**
	 * Compares the text after the last '@' with one fixed domain, ignoring case. Without an '@'
	 * the whole string is treated as the domain, and a null email throws inside getEmailDomain.
	 */
	public static boolean isPrinterEmail(String email) {
		String domain = getEmailDomain(email);
		if (domain != null && !domain.equalsIgnoreCase("")) {
			if (domain.equalsIgnoreCase("hpeprint.com")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Maps four fixed three-letter codes, ignoring case, to hard-coded coordinates. Null, shorter
	 * or unknown input falls through to the recursive call with "NYC", which matches on the first
	 * branch, so the recursion is one level deep and the result is never null.
	 */
	public static Location getSomeLocation(String destination) {
		Location newLocation = null;
		if (destination != null && destination.length() > 2) {
			if (destination.equalsIgnoreCase("NYC")) { 
				newLocation = new Location(destination);
				newLocation.setLatitude(40.7142); 
				newLocation.setLongitude(-74.0064);
			} else {
				if (destination.equalsIgnoreCase("LAX")) {
					newLocation = new Location(destination);
					newLocation.setLatitude(33.9471); 
					newLocation.setLongitude(-118.4082);
				} else {
						if (destination.equalsIgnoreCase("GVA")) {
							newLocation = new Location(destination);
							newLocation.setLatitude(46.2369); 
							newLocation.setLongitude(6.1089);
						} else {
							if (destination.equalsIgnoreCase("PVG")) {
								newLocation = new Location(destination);
								newLocation.setLatitude(31.1433); 
								newLocation.setLongitude(121.8053);
							}
						}
				}
			}
		}
		if (newLocation != null) {
			return newLocation;
		} else { // Always NYC by default
			return getSomeLocation("NYC");
		}
	}
	
	/**
	 * May return null when ApplicationData has no cache directory; the null is logged and passed
	 * on, so callers must check for it.
	 */
	public static File getCacheDir() {
		File cacheDir = ApplicationData.getInstance().getCacheDir();
		if (cacheDir == null) {
			Log.e(Constants.LOG_TAG, "Util::getCacheDir is NULL");
		}
		return cacheDir;
	}
	
	/**
	 * The cache name is the decimal hash of the address, so two addresses with the same hash share
	 * one cache entry and the later fetch overwrites it. Bytes are written to the cache before
	 * decodeFile reads them back. A null fetch or any exception deletes the cache file and the
	 * method returns null.
	 */
	public static Bitmap getBitmap(String address) {
		if (address == null) {
			Log.e(Constants.LOG_TAG, "ImageGetter::getBitmap error");
			return null;
		}
		Cache cache = null;
		String cacheName = String.valueOf(address.hashCode());
		cache = ApplicationData.getInstance().createCache(cacheName);
		Bitmap bitmap = null;
		try {
			byte[] arrayBytes = ApplicationData.getInstance().getNetworkManager().fetchImages(address);
			
			if (arrayBytes != null) {
				cache.write(arrayBytes);
				bitmap = decodeFile(cache.getFile());
			} else {
				Log.v(Constants.LOG_TAG,
						"ImageLoader::getBitmap ELSE - Image from operation: "
								+ address + "was not found");
				cache.getFile().delete();
			}

		} catch (Exception e) {
			Log.v(Constants.LOG_TAG,
					"ImageLoader::getBitmap - Image from url: "
							+ address + "was not found " + e.getMessage());
			cache.getFile().delete();
		}
		return bitmap;

	}
	
	
	/**
	 * Same cache flow as the address variant, but the bytes come from running the operation. Only
	 * an authorized result with HTTP 200 is written, and its envelope is cast to
	 * ServiceGraphicRetrievalEnvelope to get the image. Any other result, or an exception, deletes
	 * the cache file and yields null.
	 */
	public static Bitmap getBitmap(ServiceGraphicRetrievalOperation operation) {
		String imageURL = null;
		if (operation != null) {
			imageURL = operation.getUrl();
			if (imageURL == null) {
				Log.e(Constants.LOG_TAG, "ImageLoader::getBitmap error");
				return null;
			}
		} else {
			Log.e(Constants.LOG_TAG, "ImageGetter::getBitmap operation is null");
			return null;
		}
		Cache cache = null;
		String cacheName = String.valueOf(imageURL.hashCode());
		cache = ApplicationData.getInstance().createCache(cacheName);
		Bitmap bitmap = null;
		// Always true here, since a null operation has already returned above.
		if (operation != null) {
			try {
				
				Log.v(Constants.LOG_TAG,
						"ImageLoader::getBitmap - Fetching image from operation: "
								+ imageURL);
				OperationResult result = OperationProcessor.getInstance().process(operation);
				
				if((result != null) && (result.isAuthorized()) && (result.getHttpCode() == HttpURLConnection.HTTP_OK)){
					Log.v(Constants.LOG_TAG,
							"ImageLoader::getBitmap - Writing image from operation: " + imageURL);
					cache.write(((ServiceGraphicRetrievalEnvelope) result.getEnvelope()).getImage());
					bitmap = decodeFile(cache.getFile());
				} else {
					cache.getFile().delete();
				}
			} catch (Exception e) {
				Log.v(Constants.LOG_TAG,
						"ImageLoader::getBitmap - Image from operation: "
								+ imageURL + "was not found " + e.getMessage());
				cache.getFile().delete();
			}
		}
		return bitmap;
	}
	
	public static String getAccountName(String address) {
		int endAt = address.indexOf('@');
		if (endAt > 0) {
			int endName = address.indexOf('.', endAt+1);
			if ((endName > 0) && ((endName - endAt) > 1)) {
				String accountName = address.substring(endAt+1, endName).toLowerCase();
				address = accountName.substring(0, 1).toUpperCase() + accountName.substring(1,accountName.length());
			}
		}
		return address;
	}
	 
	 /**
	  * Decoding goes through a cache looked up by the file's name rather than through the File
	  * itself, and only when that cache reports data; otherwise null is returned without reading.
	  * A stream that BitmapFactory cannot decode also yields null. The stream is closed here after
	  * decoding, and a close failure is only logged.
	  */
	 public static Bitmap decodeFile(File image) {
			boolean decoded = false;
			Bitmap bitmap = null;
			InputStream fis = null;
			Cache tmpCache = ApplicationData.getInstance().createCache(image.getName());
			decoded = tmpCache.hasData();
			if (decoded) {
				Log.d(Constants.LOG_TAG,
						"Util::decodeFile Trying to decode the filename "
								+ image.getName());
				fis = tmpCache.getStream();
				bitmap = BitmapFactory.decodeStream(fis);
			}
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				Log.d(Constants.LOG_TAG,
						"Util::decodeFile " + e.getMessage());
			}
			return bitmap;
		}
	 
	 
	 /**
	  * lastIndexOf returns -1 when there is no '@', so adding one starts at 0 and the whole string
	  * comes back; "a@b@host" gives "host".
	  */
	 public static String getEmailDomain(String email) {
		return email.substring(email.lastIndexOf("@") + 1);
	}

	 
	 public static boolean isValidURL(String url) {
			try {
				URL u = null;
				if (!URLUtil.isNetworkUrl(url)) {
			        url = "http://" + url;
			    }
				u = new URL(url);
				return (!u.getHost().equalsIgnoreCase("") && u.getHost() != null);
			} catch (MalformedURLException e) {
				Log.d(Constants.LOG_TAG, "RegexTools - Not valid url " + e.toString());
			}
			return false;
		}

	 
	 public static String getURLProtocol(String url) {
		 String strProtocol = null;
		 if (url == null || url.length() == 0) {
			return strProtocol;
		}
		 try {
				URL u = new URL(url);
				strProtocol = u.getProtocol();
	    } catch (MalformedURLException e) {
				Log.d(Constants.LOG_TAG, "RegexTools - Not valid url " + e.toString());
		} catch (Exception e) {
			Log.d(Constants.LOG_TAG, "RegexTools - Not valid url " + e.toString());
		}
		 return strProtocol;
	 }
		
	 
	 /**
	  * Entries in PRINTABLE_IMAGES carry a leading dot that substring(1) strips, so the argument
	  * must be given without a dot. "PNG" would match an entry ".png" regardless of case, but
	  * ".png" would not. Null returns false.
	  */
	 public static boolean isImageExtension(String extension) {
		int i;
		boolean found = false;
		if (extension != null) {
			for (i = 0; i < Constants.PRINTABLE_IMAGES.length; i++) {
				if (Constants.PRINTABLE_IMAGES[i].substring(1).equalsIgnoreCase(
						extension)) {
					return true;
				}
			}
		}
		return found;
	}

	/**
	 * Assumes each character takes 24 pixels and allows one and a half screen widths. On a
	 * 720-pixel screen the limit is 1080; a 50-character path needs 1200, so (1200 - 1080) / 24 =
	 * 5 leading characters are dropped and "..." is prepended. The activity must have a window,
	 * since its display metrics are read.
	 */
	public static String getShortPath(String path, AppCompatActivity activity) {
		if (path == null || path.length() < 1) {
			Log.e(Constants.LOG_TAG, "FileBrowser::getShortPath null error");
			return null;
		}
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int pathSize = metrics.widthPixels >> 1;
		int maxSize = metrics.widthPixels + pathSize;
		int sizePath = path.length() * 24;
		/*
		 * If the path size exceed the screen size we trimmed the head of path
		 * and adding ... at the beginning
		 */
		String newPath = null;
		if (maxSize < sizePath) {
			newPath = "..."
					+ path.substring((sizePath - maxSize)
							/ 24);
		} else {
			newPath = path;
		}
		return newPath;
	}
	
	
	 /**
	  * Same rule as isImageExtension, checked against OFFICE_FILES: the argument has no dot and
	  * matching ignores case.
	  */
	 public static boolean isOfficeExtension(String extension) {
			int i;
			boolean found = false;
			if (extension != null) {
				for (i = 0; i < Constants.OFFICE_FILES.length; i++) {
					if (Constants.OFFICE_FILES[i].substring(1).equalsIgnoreCase(
							extension)) {
						return true;
					}
				}
			}
			return found;
		}

		/**
		 * OFFICE and the three concrete office kinds DOC, XLS and PPT count; TXT, PDF and every
		 * other type do not.
		 */
		public static boolean isOfficeExtension(
				com.ralrolor.eprint.ppl.client.util.Constants.FileType type) {
			if (type == FileType.OFFICE || type == FileType.DOC
					|| type == FileType.XLS || type == FileType.PPT) {
				return true;
			}
			return false;
		}

		/**
		 * Paths under four characters are rejected first. Images are matched through getExtension,
		 * which compares without the dot. Other previewable kinds are matched on the suffix from
		 * the last dot, dot included, against PREVIEWABLE_FILES, and that second check needs the
		 * dot to sit past position zero.
		 */
		public static boolean isPreviewableFile(String filePath) {
			if (filePath == null || filePath.length() < 4) {
				return false;
			}
			if (isImageExtension(getExtension(filePath))) {
				return true;
			}
			int index = filePath.lastIndexOf('.');
			if (index > 0) {
				String tmp = filePath.substring(index);
				for (int i = 0; i < Constants.PREVIEWABLE_FILES.length; i++) {
					if (tmp.equalsIgnoreCase(Constants.PREVIEWABLE_FILES[i])) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Checks PREVIEWABLE_IMAGES and then PREVIEWABLE_FILES against the suffix from the last
		 * dot, dot included and case ignored. Unlike isPreviewableFile, it does not consult
		 * PRINTABLE_IMAGES.
		 */
		public static boolean isWebviewPreviewableFile(String filePath) {
			if (filePath == null || filePath.length() < 4) {
				return false;
			}

			int index = filePath.lastIndexOf('.');
			if (index > 0) {
				String tmp = filePath.substring(index);
				for (int i = 0; i < Constants.PREVIEWABLE_IMAGES.length; i++) {
					if (tmp.equalsIgnoreCase(Constants.PREVIEWABLE_IMAGES[i])) {
						return true;
					}
				}
			}
			index = filePath.lastIndexOf('.');
			if (index > 0) {
				String tmp = filePath.substring(index);
				for (int i = 0; i < Constants.PREVIEWABLE_FILES.length; i++) {
					if (tmp.equalsIgnoreCase(Constants.PREVIEWABLE_FILES[i])) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * True only when there is an active network and it reports itself connected; with no
		 * active network the result is false.
		 */
		public static boolean isConnected(Context context) {
			ConnectivityManager connectivityManager;
			connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
			return activeInfo != null && activeInfo.isConnected();
		}

		/**
		 * Returns the text after the last dot, without the dot, or null for null, empty or dotless
		 * input. Anything from the last '?' on is cut, so "/a/photo.JPG?v=2" yields "JPG". A '?'
		 * directly after the dot is kept, because the cut needs the '?' past position zero of the
		 * extension.
		 */
		public static final String getExtension(String filePath) {
			String fe = null;
			if (filePath == null || filePath.length() <= 0) {
				Log.e(Constants.LOG_TAG, "Util::getExtension error fileName is null");
				return fe;
			}
			// Get the file's extension
			if (filePath.lastIndexOf(".") >= 0) {
				// Only if a file like /.../.../.../xxxx.ext
				fe = filePath.substring(filePath.lastIndexOf(".") + 1,
						filePath.length());
				// Drop anything after a '?' in the filename
				if (fe != null && fe.lastIndexOf("?") > 0) {
					fe = fe.substring(0, fe.lastIndexOf("?"));
				}
				if (fe.equalsIgnoreCase(filePath)) {
					fe = null;
				}
			} else {
				Log.e(Constants.LOG_TAG, "Util::getExtension error fileName is null");
			}
			return fe;
		}

		/**
		 * Returns everything before the last File.separator: "/sdcard/docs/a.pdf" gives
		 * "/sdcard/docs". Null or input under three characters gives null. With no separator,
		 * lastIndexOf returns -1 and substring throws, so callers must pass a path that contains
		 * one.
		 */
		public static final String getFileAddress(String filePath) {
			if (filePath == null || filePath.length() < 3) {
				Log.e(Constants.LOG_TAG,
						"RegexTools::getFileAddress error filePath is null");
				return null;
			}
			return filePath.substring(0, filePath.lastIndexOf(File.separator));
		}

		
		/**
		 * Same result as getFileAddress, including its rules for null and for a missing separator.
		 */
		public static final String getParentDirectory(String path) {
			return getFileAddress(path);
		}

		/**
		 * Returns the text after the last separator. A name with no separator comes back whole,
		 * since -1 + 1 starts at 0.
		 */
		public static String getFileName(String filePath) {
			if (filePath == null || filePath.length() <= 0) {
				return null;
			}
			return filePath.substring(filePath.lastIndexOf(File.separator) + 1,
					filePath.length());
		}

		/**
		 * Strips the file name and its separator, then takes the last name of what remains:
		 * "/sdcard/docs/a.pdf" becomes "/sdcard/docs" and then "docs".
		 */
		public static String getFolder(String filePath) {
			if (filePath == null || filePath.length() <= 0) {
				return null;
			}
			Log.d(Constants.LOG_TAG, "RegexTools::getFileFolder in: " + filePath);
			String filename = getFileName(filePath);
			filePath = filePath.substring(0, filePath.length() - filename.length()
					- 1);
			String folder = getFileName(filePath);
			Log.d(Constants.LOG_TAG, "RegexTools::getFileFolder out: " + folder);
			return folder;
		}

		/**
		 * Picks the largest unit that keeps the value below 1024 and shows one decimal in the
		 * default locale. So 512 gives "512 Bytes", 1536 gives "1.5 Kb" and 3,145,728 gives "3.0
		 * Mb". 1024 cubed still fits in an int, so the thresholds do not overflow.
		 */
		public static String formatSize(float sizefile) {
			if (sizefile < 1024)
				return String.format("%d Bytes", (int) sizefile);
			if (sizefile < 1024 * 1024)
				return String.format("%.1f Kb", sizefile / 1024);
			if (sizefile < 1024 * 1024 * 1024)
				return String.format("%.1f Mb", sizefile / (1024 * 1024));
			return String.format("%.1f Gb", sizefile / (1024 * 1024 * 1024));
		}

		/**
		 * Narrows to float before formatting, so very large values lose precision, but the unit
		 * chosen stays the same.
		 */
		public static String formatSize(double sizefile) {
			return formatSize((float)sizefile);
		}
		
		
		/**
		 * A distance unit of 2 selects imperial units: miles at 1609 metres per mile from one mile
		 * up, feet below that, so 804.5 m gives about 2639.44 ft. Any other unit gives kilometres
		 * from 1000 m and metres below. Kilometre and mile values above 999 show as "999+".
		 */
		public static String formatDistance(float meters) {
	        String units;
			if (ApplicationData.getInstance().getDistanceUnit() == 2) { // MILES
				if (meters >= 1609) {
					meters = meters / 1609;
					units = "mi";
				} else {
					meters = meters * 3.28084f;
					units = "ft";
				}
			} else {
				if (meters >= 1000) {
					meters = meters / 1000;
					units = "km";
				} else {
					units = "m";
				}
			}
			String format="";
			// units always holds one of the four literals assigned above, so the reference
			// comparison picks out the km and mi cases.
			if (units == "km" || units == "mi") {
				if (meters > 999) {
					format = "999+";
				} else {
					format = String.format("%.2f", meters);
					// In a default locale that uses a comma as the decimal separator, whole values
					// drop their ",00", so 2 km shows as "2 km". With a dot separator, "2.00 km"
					// stays as it is.
					if (format.endsWith(",00")) {
						format = format.substring(0, format.length()-3);
					}
				}
			} else {
				format = String.format("%.2f", meters);
				if (format.endsWith(",00")) {
					format = format.substring(0, format.length()-3);
				}
			}
			return (format + " " + units);
		}
		
		
		
		/**
		 * Zero, negative, null or unparseable text gives null. "1500" is parsed and formatted by
		 * the float variant as "1.50 km" or "1,50 km", depending on locale.
		 */
		public static String formatDistance(String meters) {
			String result = null;
			try {
				float distance = Float.parseFloat(meters);
				if (distance > 0f) {
					result = formatDistance(distance);
				}
			} catch (Exception e) {
				Log.e(Constants.LOG_TAG,
						"Util::formatDistance " + e.getMessage());
			}
			return result;
		}

		

		/**
		 * Queries only the MediaStore DATA column and reads the first row; a null cursor or an
		 * empty result gives null. If the column is missing, getColumnIndexOrThrow throws, and the
		 * finally block still closes the cursor.
		 */
		public static String getRealPath(Uri uri, Context context) {
			String realPath = null;
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(uri, proj, null,
					null, null);
			if (cursor != null) {
				try {
					int column_index = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					if (cursor.moveToFirst()) {
						realPath = cursor.getString(column_index);
					}
				} finally {
					cursor.close();
				}
			} else {
				Log.d(Constants.LOG_TAG, "RegexTools::getRealPath");
				realPath = null;
			}
			return realPath;
		}

		/**
		 * Null or empty input gives null, not an empty list. A string no longer than number is
		 * returned as a single segment; otherwise "abcdefg" with 3 yields "abc", "def" and "g".
		 * number must be above zero, or len never shrinks.
		 */
		public static ArrayList<String> splitString(String str, int number) {
			ArrayList<String> segments = null;
			if (str == null || str.length() <= 0) {
				Log.e(Constants.LOG_TAG, "RegexTools::splitString error");
				return segments;
			}
			segments = new ArrayList<String>();
			if (str.length() <= number) {
				segments.add(str);
				return segments;
			}
			int len = str.length();
			int i = 0;
			int mid = number;
			/*
			 * Split into consecutive segments of at most number characters;
			 * the last segment takes whatever is left.
			 */
			while (len != 0) {
				String segment = null;
				if (len >= mid) {
					segment = str.substring(i, i + mid);
					i += mid;
					len -= mid;
				} else {
					segment = str.substring(i, str.length());
					str.substring(i, str.length());
					i += len;
					len -= len;
				}
				segments.add(segment);
			}
			return segments;
		}

		/**
		 * Rebuilds the date as midnight UTC of its own year, month and day, so the time of day
		 * does not affect day differences.
		 */
		private static long getDateToLong(Date d) {
			return Date.UTC(d.getYear(), d.getMonth(), d.getDate(), 0, 0, 0);
		}

		/**
		 * Both dates are reduced to midnight UTC before subtracting, so the difference is a whole
		 * number of days. Jan 1 at 23:00 to Jan 3 at 01:00 gives 2, and the reverse order gives
		 * -2.
		 */
		public static int getSignedDiffInDays(Date beginDate, Date endDate) {
			long beginMS = getDateToLong(beginDate);
			long endMS = getDateToLong(endDate);
			long diff = (endMS - beginMS) / (24 * 60 * 60 * 1000);
			return (int) diff;
		}

		/**
		 * Returns ERROR_SUPPORTED when the directory is null or the list is null or empty. For an
		 * ENTERPRISE directory, an item with an enterprise alternative is checked by that
		 * alternative's path; other items are checked by their own path. Null items are logged and
		 * treated as unsupported, but they still count toward the list size. So three items with
		 * two supported give PARTIALLY_SUPPORTED, none supported gives NOT_SUPPORTED, and all
		 * supported gives FULLY_SUPPORTED.
		 */
		public static SupportedType getSupportSituation(
				List<PrintableData> vecPrintable, Directory current) {
			int i = 0;
			int supported = 0;
			SupportedType retType = SupportedType.ERROR_SUPPORTED;
			if (current == null) {
				Log.e(Constants.LOG_TAG, "RegexTools::getSituation directory is null");
				return retType;
			}
			if (vecPrintable == null || vecPrintable.size() <= 0) {
				Log.e(Constants.LOG_TAG,
						"RegexTools::getSituation PrintableData is null");
				return retType;
			}
			PrintableData curPrintable;
			for (i = 0; i < vecPrintable.size(); i++) {
				curPrintable = vecPrintable.get(i);
				boolean isSupported = false;
				if (curPrintable != null) {
					if(current.getType().equalsIgnoreCase("ENTERPRISE") && curPrintable.hasAlternativeFileForEnterprise()) {
						isSupported = current.isFileSupported(curPrintable.getAlternativeFileForEnterprise().getAbsolutePath());
					} else {
						isSupported = current.isFileSupported(curPrintable.getPath());	
					} 
					if(isSupported) {
						supported = supported + 1;
					}
				} else {
					Log.e(Constants.LOG_TAG,
							"Util:getSupportSituation PrintableData data is null");
				}
			}
			if (supported == 0) {
				retType = SupportedType.NOT_SUPPORTED;
			} else {
				if (supported < vecPrintable.size()) {
					retType = SupportedType.PARTIALLY_SUPPORTED;
				} else {
					retType = SupportedType.FULLY_SUPPORTED;
				}
			}
			return retType;
		}

		/**
		 * Absolute value of the signed difference, so the order of the arguments does not matter.
		 */
		public static int getUnsignedDiffInDays(Date beginDate, Date endDate) {
			return java.lang.Math.abs(getSignedDiffInDays(beginDate, endDate));
		}
	
		
		
		/**
		 * Looks at the suffix from the last dot, dot included; a suffix shorter than three
		 * characters, such as ".c", is OTHER. The lists are tried in order: images, documents,
		 * spreadsheets, presentations, then ".txt" and ".pdf", and the first match wins. A null
		 * path throws.
		 */
		public static FileType getFileType(String shortPath) {
			int index = shortPath.lastIndexOf('.');
			if (index == -1) {
				return FileType.OTHER;
			}
			String tmp = shortPath.substring(index);
			if (tmp.length() < 3) {
				return FileType.OTHER;
			}
			for (int i = 0; i < Constants.PRINTABLE_IMAGES.length; i++) {
				if (tmp.equalsIgnoreCase(Constants.PRINTABLE_IMAGES[i])) {
					return FileType.IMAGE;
				}
			}
			for (int i = 0; i < Constants.OFFICE_FILES_DOC.length; i++) {
				if (tmp.equalsIgnoreCase(Constants.OFFICE_FILES_DOC[i])) {
					return FileType.DOC;
				}
			}
			for (int i = 0; i < Constants.OFFICE_FILES_SPREADSHEET.length; i++) {
				if (tmp.equalsIgnoreCase(Constants.OFFICE_FILES_SPREADSHEET[i])) {
					return FileType.XLS;
				}
			}
			for (int i = 0; i < Constants.OFFICE_FILES_PRESENTATION.length; i++) {
				if (tmp.equalsIgnoreCase(Constants.OFFICE_FILES_PRESENTATION[i])) {
					return FileType.PPT;
				}
			}
			if(tmp.equalsIgnoreCase(".txt")) {
				return FileType.TXT;
			}
			if(tmp.equalsIgnoreCase(".pdf")) {
				return FileType.PDF;
			}
			return FileType.OTHER;
		}

		/**
		 * Collects the distinct types of all the names and returns that type when there is only
		 * one. Mixed types, an empty array or a null array all give OTHER. So "a.pdf" and "b.PDF"
		 * give PDF, while "a.pdf" and "b.txt" give OTHER.
		 */
		public static FileType getFileType(String[] filenames) {
			FileType retType = FileType.NOT_DEFINED;
			if (filenames != null) {
				// Local holder that only records which types have been seen; types are compared by
				// enum identity.
				class Counter {
					private FileType mFileType;

					public Counter(FileType fileType) {
						super();
						mFileType = fileType;
					}

					public FileType getFileType() {
						return mFileType;
					}
				}
				Vector<Counter> counter = new Vector<Counter>();
				for (String filename : filenames) {
					FileType curType = getFileType(filename);
					boolean found = false;
					for (Counter current : counter) {
						if (current.getFileType() == curType) {
							found = true;
						}
					}
					if (!found) {
						counter.add(new Counter(curType));
					}
				}
				if (counter.size() == 1) {
					retType = counter.get(0).getFileType();
				} else {
					if (counter.size() > 1) {
						retType = FileType.OTHER;
					} else {
						retType = FileType.OTHER;
					}

				}
			} else {
				Log.e(Constants.LOG_TAG, "RegexTools::getFileType not defined");
				retType = FileType.OTHER;
			}
			return retType;
		}
		
		
	/*****************	THUMBNAIL CREATION  *****************/
		public static Bitmap drawIconSelected(Bitmap src, Context context) {			
	        // Copies src into a new ARGB_4444 bitmap of the same size and darkens it with a
	        // near-black overlay at alpha 130 of 255. It then draws the cached icon 7 pixels in
	        // from the bottom-right corner, so a 100x100 source puts the 20x20 icon at 73,73. A
	        // null src is logged and returns null. The context is used only on the first call, to
	        // load the icon.
	        if (src != null) {
	        	Bitmap mutableBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_4444);
	        	Canvas canvas = new Canvas(mutableBitmap);
	        	Matrix m =  new Matrix();
	        	canvas.drawBitmap(mutableBitmap, m, null);
	        	if (mIconSelected == null) {
	        		mIconSelected = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon_selected)).getBitmap();
	        		mIconSelected = Bitmap.createScaledBitmap(mIconSelected, 20, 20, true);
	    		}
	        	canvas.drawBitmap(src, new Matrix(), null);
	        	canvas.drawARGB(130, 10,10,10);
	        	int offsetX = src.getWidth() - (mIconSelected.getWidth() + 7);
	        	int offsetY = src.getHeight() - (mIconSelected.getHeight() + 7);
	        	canvas.drawBitmap(mIconSelected, offsetX, offsetY, null);
	        	return mutableBitmap;
	        }  else {
	        	Log.e(Constants.LOG_TAG , "ImageGalleryAdapter::drawSelected src is null");
	        	return null;
	        }
		}
		
		
		/**
		 * Draws exactly as drawIconSelected does and shares the same cached icon.
		 */
		public static Bitmap drawsIconSelected(Bitmap src, Context context) {			
	        if (src != null) {
	        	Bitmap mutableBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_4444);
	        	Canvas canvas = new Canvas(mutableBitmap);
	        	Matrix m =  new Matrix();
	        	canvas.drawBitmap(mutableBitmap, m, null);
	        	if (mIconSelected == null) {
	        		mIconSelected = ((BitmapDrawable) context.getResources().getDrawable(R.drawable.icon_selected)).getBitmap();
	        		mIconSelected = Bitmap.createScaledBitmap(mIconSelected, 20, 20, true);
	    		}
	        	canvas.drawBitmap(src, new Matrix(), null);
	        	canvas.drawARGB(130, 10,10,10);
	        	int offsetX = src.getWidth() - (mIconSelected.getWidth() + 7);
	        	int offsetY = src.getHeight() - (mIconSelected.getHeight() + 7);
	        	canvas.drawBitmap(mIconSelected, offsetX, offsetY, null);
	        	return mutableBitmap;
	        }  else {
	        	Log.e(Constants.LOG_TAG , "ImageGalleryAdapter::drawSelected src is null");
	        	return null;
	        }
		}

		
		/**
		 * Makes the same darkened copy as the other two drawers but adds no icon, so the context
		 * is never read.
		 */
		public static Bitmap drawsSelected(Bitmap src, Context context) {			
	        if (src != null) {
	        	Bitmap mutableBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_4444);
	        	Canvas canvas = new Canvas(mutableBitmap);
	        	Matrix m =  new Matrix();
	        	canvas.drawBitmap(mutableBitmap, m, null);
	        	canvas.drawBitmap(src, new Matrix(), null);
	        	canvas.drawARGB(130, 10,10,10);
	        	return mutableBitmap;
	        }  else {
	        	Log.e(Constants.LOG_TAG , "ImageGalleryAdapter::drawSelected src is null");
	        	return null;
	        }
		}
		
				
		
		/**
		 * From Honeycomb on, the task runs on the shared thread pool so it can run alongside other
		 * tasks, where plain execute would queue tasks one after another. Older versions use
		 * execute.
		 */
		public static <P, T extends AsyncTask<Void, ?, ?>> void executeTask(T task) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
		}
		
		/**
		 * Joins non-empty tag contents with ", " and ends the result with ".". The position
		 * counter advances only for non-empty tags but is compared with the total size, so when
		 * trailing tags are empty the last kept part still ends with ", ", and the fix-up below
		 * replaces it. For tags "Main St", "" and "Lyon" the loop builds "Main St, Lyon, " and the
		 * result is "Main St, Lyon.". A null, empty or all-empty vector gives null.
		 */
		public static String getFormattedAddress(Vector<Tag> tags) {
			if (tags == null ) {
				Log.e(Constants.LOG_TAG, "JobDetails::getFormattedAddress ");
				return null;
			}
			StringBuilder result = null;
			final int numberOfTags = tags.size();
			if (tags != null && numberOfTags > 0) {
				int index = 1;
				for (Tag current : tags) {
					String content = current.getContent();
					if (content != null && content.length() > 0) {
						if (result == null) {
							result = new StringBuilder();
						}
						if (index < numberOfTags) {
							result.append(content + ", ");
						} else {
							result.append(content + ".");
						}
						index++;
					}
				}
			}
			if (result == null) {
				return null;
			}
			if (result.toString().endsWith(", ")) {
				result.setLength(result.length() - 2);
				result.append(".");
			}
			return result.toString();
		}
		
		/**
		 * Services with a top value come first, ordered by its numeric value, smallest first.
		 * Among services without one, those with a location come next, ordered by parsed distance.
		 * Services with neither are ordered by name, ignoring case. A value that fails to parse
		 * makes the pair compare as equal.
		 */
		public static class BestCaseComparator implements Comparator<Service> {
			@Override
			public int compare(Service left, Service right) {
				int retValue = 0;
				final String leftTop = left.getTop();
				final String rightTop = right.getTop();
				final GeoLocation leftLocation = left.getGeolocation();
				final GeoLocation rightLocation = right.getGeolocation();
				if (leftTop == null) {
					if (rightTop == null) {
						// By distance 
						if (leftLocation == null) {
							if (rightLocation == null) {
								// By Name
								retValue = left.getName().compareToIgnoreCase(right.getName());
							} else {
								// A service that has a location sorts before one that has none.
								retValue = 1;
							}
						} else {
							if (rightLocation == null) {
								retValue = -1;
							} else {
								try {
									final float leftDistance = Float.parseFloat(leftLocation.getDistance());
									final float rightDistance = Float.parseFloat(rightLocation.getDistance());
									// Distances are compared by value: 2.4 comes before 2.9.
									retValue = Float.compare(leftDistance, rightDistance);
								} catch (Exception e) {
									Log.e(Constants.LOG_TAG, "DirectorySearch::Distance comparator error " + e.getMessage());
								}
							}
						}	
					} else {
						retValue = 1;
					}
				} else {
					if (rightTop == null) {
						retValue = -1;
					} else {
						// Top Must be computed
						try {
							final int leftValue = Integer.parseInt(leftTop);
							final int rightValue = Integer.parseInt(rightTop);
							// A smaller left number gives a negative result, so top "1" sorts
							// before top "3".
							retValue = leftValue - rightValue;
						} catch (Exception e) {
							Log.e(Constants.LOG_TAG, "DirectorySearch::Extended Distance comparator error " + e.getMessage());
						}
					}
				}
				return retValue;
			}
		}

		
		
		/**
		 * Reads the raw resource line by line and appends '\n' after each line, including the
		 * last. So a two-line file without a final newline comes back with one. A read error
		 * returns null, and closing the BufferedReader in finally also closes the underlying
		 * stream.
		 */
		static public String readRawTextFile(Context ctx, int resId) {
	        InputStream inputStream = ctx.getResources().openRawResource(resId);
	        InputStreamReader inputreader = new InputStreamReader(inputStream);
	        BufferedReader buffreader = new BufferedReader(inputreader);
	        StringBuilder text = new StringBuilder();
	        String line;
	        try {
	            while ((line = buffreader.readLine()) != null) {
	                text.append(line);
	                text.append('\n');
	            }
	        } catch (IOException e) {
				Log.e(Constants.LOG_TAG, "Util:readRawTextFile error " + e.getMessage());
				return null;
	        } finally {
	            try {
	                buffreader.close();
	            } catch (IOException e) {
	                Log.e(Constants.LOG_TAG, "Util:readRawTextFile error " + e.getMessage());
	            }
	        }
	        return text.toString();
	    }
		
		static public String normalizeEnterpriseServer(String mServer) {
			if (mServer.endsWith("/gd") || mServer.endsWith("/gd/")) {
				return mServer;
			}
			Log.i(Constants.LOG_TAG,
					"Authentication::addEnterpriseGo adding /gd/");
			if (!mServer.endsWith("/")) {
				mServer = mServer + "/";
			}
			mServer = mServer + "gd";
			return mServer;
		}
		
		/**
		 * Maps the three known SSL kinds to message string ids; any other value gives 0, which
		 * callers must treat as no message. A null type throws when the switch reads it.
		 */
		static public int getMessageIdForSslType(SslType type) {
			switch (type) {
			case https_trusted:
				return R.string.security_ok_ssl;
			case https_self_signed:
				return R.string.server_cert_not_verified;
			case http:
				return R.string.server_not_config_ssl;
			default:
				return 0;
			}
		}
		
		/**
		 * Truncates toward zero, so 1.9 MB worth of bytes gives 1 and anything under one megabyte
		 * gives 0.
		 */
		public static int formatSizeInMB(float sizefile) {
			final long mega = 1024 * 1024;
			return (int)(sizefile / mega);			
		}
		
		/**
		 * @return a fixed 16-character seed
		 */
		public static String getSeedWith16Chars() {
			return "SEED_PLACEHOLDER";
		}
		
		/**
		 * Uses the same top-first ordering as BestCaseComparator, but services without a top value
		 * are ordered only by name, ignoring case, with no distance step. Unparseable top values
		 * make the pair compare as equal.
		 */
		public static class AlphanumericComparator implements Comparator<Service> {
			@Override
			public int compare(Service left, Service right) {
				int retValue = 0;
				final String leftTop = left.getTop();
				final String rightTop = right.getTop();
				if (leftTop == null) {
					if (rightTop == null) {
						// By Name
						retValue =left.getName().compareToIgnoreCase(right.getName());
					} else {
						retValue = 1;
					}
				} else {
					if (rightTop == null) {
						retValue = -1;
					} else {
						// Top Must be computed
						try {
							final int leftValue = Integer.parseInt(leftTop);
							final int rightValue = Integer.parseInt(rightTop);
							retValue = leftValue - rightValue;
						} catch (Exception e) {
							Log.e(Constants.LOG_TAG, "DirectorySearch::Extended Distance comparator error " + e.getMessage());
						}
					}
				}
				return retValue;
			}
		}
}
