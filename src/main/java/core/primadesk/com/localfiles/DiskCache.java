/*
 * Keeps a size-bounded cache of image files in one directory, mirrored by an in-memory map from
 * file name to size and modification time. create makes the single instance, then initialize scans
 * the directory, deletes empty files and totals the sizes; it must run before the methods that use
 * the map. Adding an image compresses it, removes any older copy under the same name, evicts the
 * oldest entries until the new total fits, then writes the file. Reads decode the file and drop
 * entries whose file is missing, empty or undecodable.
 */
package core.primadesk.com.localfiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Class used to cache images to the SD card. Singleton and handles the updating of its directory on initialize (needs
 * to be called inside a thread to not block the main thread while it is checking the files in the cache directory).
 *
 */
public class DiskCache {
  private static final String TAG = "Primadesk.ImageDiskCache";
  /**
   * Upper bound in bytes (5 MiB) that trimToSize keeps the projected directory total below when a
   * new file is added.
   */
  private static final int MAX_CACHE_SIZE = 5 * 1024 * 1024;
  /**
   * Largest width or height, in pixels, that decodeStream aims for when it chooses a power-of-two
   * sample size.
   */
  private static final int IMAGE_MAX_SIZE = 1024;
  private static final int IO_BUFFER_SIZE = 64 * 1024;

  private static DiskCache sInstance = null;
  private String mCacheDirPath;
  /**
   * Null until initialize finishes; keyed by file name, which is also the name of the file under
   * mCacheDirPath.
   */
  private LinkedHashMap<String, CachedFile> mCachedFiles;
  /**
   * Running total of the bytes recorded in mCachedFiles, kept in step by initialize, addToCache
   * and removeFromCache.
   */
  private long mCacheSize;
  private Set<ImageCacheListener> mCacheListeners = new HashSet<ImageCacheListener>();

  private DiskCache(String cacheDirPath) {
    mCacheDirPath = cacheDirPath;
  }

  /* interfaces */

  public interface ImageCacheListener {
    public void onImageCached(String cacheFileName, Bitmap bitmap, Object data);
  }

  /**
   * Calls each registered listener on the caller's thread; the set is a plain HashSet and is not
   * locked here.
   */
  void notifyImageCached(String cacheFileName, Bitmap bitmap, Object data) {
    for (ImageCacheListener listener : mCacheListeners) {
      listener.onImageCached(cacheFileName, bitmap, data);
    }
  }

  public void registerListener(ImageCacheListener listener) {
    mCacheListeners.add(listener);
  }

  void unregisterListener(ImageCacheListener listener) {
    mCacheListeners.remove(listener);
  }

  /* static methods */

  public static DiskCache getInstance() {
    return sInstance;
  }

  /**
   * Only the first call creates the instance, and later calls keep the first directory path;
   * getInstance returns null until this runs.
   */
  static void create(String cacheDirPath) {
    if (sInstance != null) {
      return;
    }
    sInstance = new DiskCache(cacheDirPath);
  }

  private class CachedFile {
    private String mName;
    private long mSize;
    private long mLastModified;

    CachedFile(File cacheFile) {
      mName = cacheFile.getName();
      mSize = cacheFile.length();
      mLastModified = cacheFile.lastModified();
    }
  }

  synchronized boolean isInitialized() {
    return (mCachedFiles != null);
  }
  /**
   * The directory scan runs outside the lock so it can be done off the main thread. Only the
   * finished map is published under the lock, so isInitialized turns true once the scan is
   * complete. If the directory cannot be created, the map stays null.
   */
  void initialize() {
    if (mCachedFiles != null) {
      return;
    }
    LinkedHashMap<String, CachedFile> cachedFiles = new LinkedHashMap<String, CachedFile>();

    File cacheDir = new File(mCacheDirPath);
    cacheDir.mkdirs();

    if (cacheDir.exists()) {
      File[] cacheFiles = cacheDir.listFiles();
      if (cacheFiles != null) {
        for (File cacheFile : cacheFiles) {
          // Zero-length files are deleted from disk rather than tracked.
          if (cacheFile.length() == 0) {
            cacheFile.delete();
          } else {
            CachedFile cachedFile = new CachedFile(cacheFile);
            cachedFiles.put(cacheFile.getName(), cachedFile);
            mCacheSize += cachedFile.mSize;
          }
        }
      }
      synchronized (this) {
        mCachedFiles = cachedFiles;
      }
    } else {
      Log.w(TAG, "Failed creating disk cache directory " + mCacheDirPath);
      return;
    }
  }

  /**
   * Copies until end of stream in 64 KiB chunks; neither stream is closed here.
   */
  static void copy(InputStream ins, OutputStream outs) throws IOException {
    byte[] outArray = new byte[IO_BUFFER_SIZE];
    int bytesIn;
    while ((bytesIn = ins.read(outArray)) != -1) {
      outs.write(outArray, 0, bytesIn);
    }
  }

  static Bitmap decodeStream(ByteArrayOutputStream outs) {
    Bitmap bitmap = null;
    try {
      BitmapFactory.Options dimensionOptions = new BitmapFactory.Options();
      dimensionOptions.inJustDecodeBounds = true;

      byte[] byteArray = outs.toByteArray();

      BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, dimensionOptions);

      // The sample size is a power of two, found by rounding log base 0.5 of the scale factor. For
      // a 3000x2000 image, 1024/3000 ≈ 0.341 and the log ratio ≈ 1.55, which rounds to 2. That
      // gives inSampleSize 4, roughly 750x500. Images within 1024 on both sides keep size 1.
      int sampleSize = 1;
      if (dimensionOptions.outHeight > IMAGE_MAX_SIZE || dimensionOptions.outWidth > IMAGE_MAX_SIZE) {
        double scaleFactor =
            IMAGE_MAX_SIZE / (double) Math.max(dimensionOptions.outHeight, dimensionOptions.outWidth);
        sampleSize = (int) Math.pow(2,
            (int) Math.round(Math.log(scaleFactor) / Math.log(0.5)));
      }

      BitmapFactory.Options imageOptions = new BitmapFactory.Options();
      imageOptions.inSampleSize = sampleSize;

      bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length, imageOptions);
    } catch (OutOfMemoryError except) {
      Log.e(TAG, except.getMessage());
      except.printStackTrace();
    }

    return bitmap;
  }

  /**
   * Evicts oldest-first by mLastModified; newEntrySize is the projected total after the addition,
   * not just the new file. The values are copied to an array first because removeFromCache removes
   * from mCachedFiles during the loop.
   */
  private synchronized void trimToSize(long newEntrySize) {
    int fileCount = mCachedFiles.size();
    CachedFile[] cachedFiles = new CachedFile[fileCount];

    int count = 0;
    for (CachedFile cachedFile : mCachedFiles.values()) {
      cachedFiles[count++] = cachedFile;
    }

    Arrays.sort(cachedFiles, new Comparator<CachedFile>() {
      @Override public int compare(CachedFile lhs, CachedFile rhs) {
        if (lhs.mLastModified < rhs.mLastModified) {
          return -1;
        } else if (lhs.mLastModified > rhs.mLastModified) {
          return 1;
        } else {
          return 0;
        }
      }
    });

    long currentCacheSize = newEntrySize;

    for (int index = 0; index < fileCount; index++) {
      CachedFile cachedFile = cachedFiles[index];
      // Stops as soon as the projected total is under MAX_CACHE_SIZE. For example, a 6 MiB
      // projection whose two oldest files are 0.5 and 1 MiB removes both, leaving 4.5 MiB.
      if (currentCacheSize < MAX_CACHE_SIZE) {
        break;
      }
      removeFromCache(cachedFile);
      currentCacheSize -= cachedFile.mSize;
    }
  }

  /* package-private methods */

  synchronized void addImageToDiskCache(String cacheFileName, Bitmap bitmap) throws IOException {
    ByteArrayOutputStream outs = new ByteArrayOutputStream();

    // The format follows the name's extension: .png in any case keeps PNG, and everything else is
    // stored as JPEG at quality 100.
    Bitmap.CompressFormat format = cacheFileName.toLowerCase().endsWith(".png")
        ? Bitmap.CompressFormat.PNG
        : Bitmap.CompressFormat.JPEG;
    // A null bitmap leaves outs empty, which addToCache then ignores.
    if (bitmap != null) {
      bitmap.compress(format, 100, outs);
    }

    addToCache(cacheFileName, outs.toByteArray());
  }

  private void addToCache(String cacheFileName, byte[] file) throws IOException {
    if (file.length == 0) {
      return;
    }

    // Removing any existing entry under this name first keeps its bytes out of the projected total
    // passed to trimToSize.
    removeFromCache(mCachedFiles.get(cacheFileName));
    trimToSize(mCacheSize + file.length);

    File cacheFile = new File(mCacheDirPath, cacheFileName);
    FileOutputStream fileOutputStream = new FileOutputStream(cacheFile);
    try {
      fileOutputStream.write(file);
      // The entry and size are recorded only after the write succeeds; a failed write throws
      // before mCachedFiles changes.
      mCachedFiles.put(cacheFileName, new CachedFile(cacheFile));
      mCacheSize += file.length;
    } finally {
      fileOutputStream.close();
    }
  }

  synchronized boolean containsFile(String url) {
    return mCachedFiles.containsKey(url);
  }

  String getCacheFilePath(String url) {
    return (new File(mCacheDirPath, url)).getAbsolutePath();
  }

  /**
   * Null is ignored, so callers can pass a map lookup directly. It deletes the file, then drops
   * the entry and subtracts its recorded size.
   */
  private void removeFromCache(CachedFile cachedFile) {
    if (cachedFile != null) {
      File cacheFile = new File(mCacheDirPath, cachedFile.mName);
      cacheFile.delete();
      mCachedFiles.remove(cachedFile.mName);
      mCacheSize -= cachedFile.mSize;
    }
  }

  /**
   * Only the file on disk gets the new time; the mLastModified that trimToSize sorts by is read
   * from the file only when a CachedFile is built.
   */
  synchronized void updateTime(String cacheFileName) {
    CachedFile cachedFile = mCachedFiles.get(cacheFileName);
    if (cachedFile != null) {
      File cacheFile = new File(mCacheDirPath, cacheFileName);
      Date date = new Date();
      cacheFile.setLastModified(date.getTime());
    }
  }

  /**
   * Returns null for unknown names. Entries whose file is gone, empty or fails to decode are
   * removed, so a later containsFile reports false.
   */
  synchronized Bitmap getImage(String cacheFileName) {
    CachedFile cachedFile = mCachedFiles.get(cacheFileName);
    Bitmap bitmap = null;
    if (cachedFile == null) {
      return null;
    }
    File cacheFile = new File(mCacheDirPath, cacheFileName);
    String cacheFilePath = cacheFile.getAbsolutePath();
    if (!cacheFile.exists()) {
      Log.e(TAG, "[getImageFromDiskCache]: cache file does not exist:" +cacheFilePath);
      removeFromCache(cachedFile);
      return null;
    }
    if (cacheFile.length() == 0) {
      removeFromCache(cachedFile);
      return null;
    }

    try {
      bitmap = BitmapFactory.decodeFile(cacheFilePath);
    } catch (Exception except) {
      except.printStackTrace();
    }

    if (bitmap == null) {
      // Logs the whole cache state before the undecodable entry is dropped.
      dumpCache();
      removeFromCache(cachedFile);
    }
    return bitmap;
  }

  synchronized void dumpCache() {
    Log.d(TAG, "[dumpCache]: Cache size: " +String.valueOf(mCacheSize)
        +" Cache file count: " +String.valueOf(mCachedFiles.size()));

    for (CachedFile cachedFile : mCachedFiles.values()) {
      File cacheFile = new File(mCacheDirPath, cachedFile.mName);
      Log.d(TAG, "[dumpCache]:" +cachedFile.mName +" (" +cacheFile +"), "
          +"last modified: " +String.valueOf(cachedFile.mLastModified)
          +", "+cacheFile.exists()+", "+cacheFile.length());
    }
  }
}
