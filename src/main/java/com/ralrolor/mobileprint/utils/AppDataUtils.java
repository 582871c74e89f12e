package com.ralrolor.mobileprint.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralrolor.eprint.ppl.client.util.FileSystemTools;
import com.ralrolor.mobileprint.R;
import com.ralrolor.mobileprint.RalrolorApplication;
import com.ralrolor.mobileprint.view.activity.FilePreviewActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

/**
 * Small helpers of the new client: the cloud and mail account data kept in SharedPreferences
 * (access tokens, login e-mails), file icons and sizes, and the e-mail body PDF.
 */
public class AppDataUtils {
    private static final String TAG = "AppDataUtils";
    private static final String PREFS_NAME = "app_data";
    private static final String KEY_ACCESS_TOKEN = "access_token_";
    private static final String KEY_REFRESH_TOKEN = "refresh_token_";
    private static final String KEY_CLOUD_LOGIN_EMAIL = "cloud_login_email_";
    private static final String KEY_LOGIN_EMAIL = "login_email_";
    private static final String KEY_DROPBOX_ACCESS_TOKEN = "dropbox_access_token";

    /**
     * PDF page size in points (A4) and the margin around the text.
     */
    private static final int PAGE_WIDTH = 595;
    private static final int PAGE_HEIGHT = 842;
    private static final int PAGE_MARGIN = 40;
    /**
     * Lines of 11 pt Helvetica that fit the page: characters per line and lines per page.
     */
    private static final int PDF_LINE_CHARS = 90;
    private static final int PDF_PAGE_LINES = 58;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The token is kept as given, "Bearer " prefix included, under a key such as "gmail" plus the
     * account id.
     */
    public static void storeAccessToken(Context context, String accessToken, String key) {
        getPreferences(context).edit().putString(KEY_ACCESS_TOKEN + key, accessToken).apply();
    }

    public static String getAccessToken(Context context, String key) {
        return getPreferences(context).getString(KEY_ACCESS_TOKEN + key, null);
    }

    public static void storeRefreshToken(Context context, String token, String key) {
        getPreferences(context).edit().putString(KEY_REFRESH_TOKEN + key, token).apply();
    }

    public static String getRefreshToken(Context context, String key) {
        return getPreferences(context).getString(KEY_REFRESH_TOKEN + key, null);
    }

    /**
     * The account e-mail of a cloud provider ("dropbox", "box", "office365", "onedrive", "gdrive",
     * ...); an empty string disconnects it.
     */
    public static void storeCloudLoginEmail(Context context, String email, String provider) {
        getPreferences(context).edit().putString(KEY_CLOUD_LOGIN_EMAIL + provider, email).apply();
    }

    public static String getCloudLoginEmail(Context context, String provider) {
        return getPreferences(context).getString(KEY_CLOUD_LOGIN_EMAIL + provider, null);
    }

    /**
     * The signed-in e-mails of a mail account type ("gmail", "outlook"), kept as JSON; null
     * removes them.
     */
    public static void storeLoginEmail(Context context, ArrayList<String> emails, String type) {
        getPreferences(context).edit().putString(KEY_LOGIN_EMAIL + type, emails == null ? null : new Gson().toJson(emails)).apply();
    }

    public static ArrayList<String> getLoginEmail(Context context, String type) {
        String json = getPreferences(context).getString(KEY_LOGIN_EMAIL + type, null);
        return json == null ? null : new Gson().fromJson(json, new TypeToken<ArrayList<String>>() {}.getType());
    }

    /**
     * Kept as the Authorization header value of the Dropbox calls.
     */
    public static void storeDropBoxAccessToken(Context context, String accessToken) {
        getPreferences(context).edit().putString(KEY_DROPBOX_ACCESS_TOKEN, accessToken).apply();
    }

    public static String getDropBoxAccessToken(Context context) {
        return getPreferences(context).getString(KEY_DROPBOX_ACCESS_TOKEN, null);
    }

    public static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) RalrolorApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "getVersion", e);
            return "";
        }
    }

    public static String readRawTextFile(Context context, int resId) {
        try (InputStream inputStream = context.getResources().openRawResource(resId)) {
            return IOUtils.toString(inputStream, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "readRawTextFile", e);
            return "";
        }
    }

    public static String getAssetsText(Context context, String fileName) {
        try (InputStream inputStream = context.getAssets().open(fileName)) {
            return IOUtils.toString(inputStream, "UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "getAssetsText", e);
            return "";
        }
    }

    /**
     * A byte count for display: 512 gives "512 B", 1536 gives "1.5 KB".
     */
    public static String getDocSize(long size) {
        String[] units = {"B", "KB", "MB", "GB"};
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return unit == 0 ? size + " " + units[0] : String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * The icon for a cloud entry by its name: a name without an extension is taken for a folder.
     */
    public static int getIcon(String name) {
        return name.lastIndexOf('.') > 0 ? FileSystemTools.getFileIcon(name) : R.drawable.folder;
    }

    /**
     * The icon for a Google Drive entry by its MIME type.
     */
    public static int getDriveIcon(String mimeType) {
        if (mimeType.contains("folder")) {
            return R.drawable.folder;
        } else if (mimeType.contains("pdf")) {
            return R.drawable.files_ico_pdf;
        } else if (mimeType.startsWith("image/")) {
            return R.drawable.files_ico_image;
        } else if (mimeType.contains("spreadsheet") || mimeType.contains("excel")) {
            return R.drawable.files_ico_xls;
        } else if (mimeType.contains("presentation") || mimeType.contains("powerpoint")) {
            return R.drawable.files_ico_ppt;
        } else if (mimeType.contains("document") || mimeType.contains("word")) {
            return R.drawable.files_ico_doc;
        } else if (mimeType.startsWith("text/")) {
            return R.drawable.files_ico_txt;
        }
        return R.drawable.files_ico_other;
    }

    /**
     * Whether a Google Drive entry can be printed: a stored file of a supported type, or a Google
     * document, spreadsheet or presentation (printed through its PDF export).
     */
    public static boolean getDocumentType(String mimeType) {
        return SupportedFileTypesUtil.isSupportedMimeType(mimeType)
                || mimeType.equals("application/vnd.google-apps.document")
                || mimeType.equals("application/vnd.google-apps.spreadsheet")
                || mimeType.equals("application/vnd.google-apps.presentation");
    }

    /**
     * Shows a downloaded file in the app's own preview, from where it can be printed.
     */
    public static void openDoc(Context context, File file) {
        if (file == null) {
            return;
        }
        Intent intent = new Intent(context, FilePreviewActivity.class);
        intent.putExtra(FilePreviewActivity.LOCAL_FILE_PATH, file.getPath());
        context.startActivity(intent);
    }

    /**
     * Html.fromHtml keeps the text of tags it does not know, so the CSS of a mail's style block
     * shows up as "selector { ... }". Those blocks (innermost first) and the placeholders left for
     * images are removed.
     */
    public static String replaceBetween(String text) {
        String result = text.replace("\uFFFC", "");
        String previous;
        do {
            previous = result;
            result = result.replaceAll("[^{}\\n]*\\{[^{}]*\\}", "");
        } while (!result.equals(previous));
        return result.trim();
    }

    /**
     * Writes a mail as a PDF at path: the sender and recipient lines, then the text, wrapped and
     * cut into A4 pages. The PDF is written directly (Helvetica, WinAnsi encoding), so characters
     * outside that encoding print as "?".
     */
    public static void savepdf(String path, String text, String name, String title) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : (name + "\n" + title + "\n\n" + text).split("\r?\n", -1)) {
            do {
                int end = paragraph.length() <= PDF_LINE_CHARS ? paragraph.length() : paragraph.lastIndexOf(' ', PDF_LINE_CHARS);
                if (end <= 0) {
                    end = Math.min(PDF_LINE_CHARS, paragraph.length());
                }
                lines.add(paragraph.substring(0, end));
                paragraph = paragraph.substring(end).trim();
            } while (!paragraph.isEmpty());
        }
        int pageCount = (lines.size() + PDF_PAGE_LINES - 1) / PDF_PAGE_LINES;
        Charset charset = Charset.forName("windows-1252");
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int page = 0; page < pageCount; page++) {
            kids.append(4 + 2 * page).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pageCount + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int page = 0; page < pageCount; page++) {
            StringBuilder content = new StringBuilder("BT /F1 11 Tf 13 TL " + PAGE_MARGIN + " " + (PAGE_HEIGHT - PAGE_MARGIN) + " Td\n");
            for (String line : lines.subList(page * PDF_PAGE_LINES, Math.min(lines.size(), (page + 1) * PDF_PAGE_LINES))) {
                content.append('(').append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
            }
            content.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + PAGE_WIDTH + " " + PAGE_HEIGHT + "]"
                    + " /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * page) + " 0 R >>");
            objects.add("<< /Length " + content.toString().getBytes(charset).length + " >>\nstream\n" + content + "\nendstream");
        }

        try (FileOutputStream outputStream = new FileOutputStream(path)) {
            ByteArrayOutputStream pdf = new ByteArrayOutputStream();
            StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
            pdf.write("%PDF-1.4\n".getBytes(charset));
            for (int i = 0; i < objects.size(); i++) {
                xref.append(String.format(Locale.US, "%010d 00000 n \n", pdf.size()));
                pdf.write(((i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n").getBytes(charset));
            }
            int xrefOffset = pdf.size();
            pdf.write((xref + "trailer\n<< /Size " + (objects.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xrefOffset + "\n%%EOF\n").getBytes(charset));
            pdf.writeTo(outputStream);
        } catch (IOException e) {
            Log.e(TAG, "savepdf", e);
        }
    }
}
