package com.ralrolor.eprint.ppl.client.util;

import com.ralrolor.mobileprint.BuildConfig;

/**
 * Values shared by the whole print client. LOG_TAG keeps its default until the application object
 * calls initAppTags.
 */
public class Constants {

	public static String LOG_TAG = "MobilePrint";

	/**
	 * First token of the user agent sent to the print service.
	 */
	public static final String APPLICATION_ID = BuildConfig.APPLICATION_ID;

	/**
	 * Locales sent as Accept-Language, written language_COUNTRY. The first one is the fallback.
	 */
	public static final String[] supportedLocales = { "en_US", "en_GB", "de_DE", "es_ES", "fr_FR", "it_IT", "nl_NL",
			"pt_BR", "pt_PT", "ja_JP", "ko_KR", "zh_CN", "zh_TW" };

	// Extension tables: each entry keeps its leading dot.
	public static final String[] PRINTABLE_IMAGES = { ".jpg", ".jpeg", ".png", ".gif", ".bmp" };
	public static final String[] PREVIEWABLE_IMAGES = { ".jpg", ".jpeg", ".png", ".gif", ".bmp" };
	public static final String[] PREVIEWABLE_FILES = { ".txt", ".htm", ".html" };
	public static final String[] OFFICE_FILES_DOC = { ".doc", ".docx", ".rtf" };
	public static final String[] OFFICE_FILES_SPREADSHEET = { ".xls", ".xlsx" };
	public static final String[] OFFICE_FILES_PRESENTATION = { ".ppt", ".pptx" };
	public static final String[] OFFICE_FILES = { ".doc", ".docx", ".rtf", ".xls", ".xlsx", ".ppt", ".pptx" };

	/**
	 * Query parameter of the activation link and the placeholder the server fills with the code:
	 * the link reads scheme://com.ralrolor.eprint/?AUTHENTICATION_CODE=%ACTIVATION_CODE%.
	 */
	public static final String AUTHENTICATION_CODE = "authcode";
	public static final String ACTIVATION_CODE = "ACTIVATIONCODE";

	// Local broadcast actions and their extras.
	public static final String AUTENTICATION_MUTE = "com.ralrolor.eprint.ppl.client.intent.action.AUTHENTICATION_MUTE";
	public static final String GOOD_ONUPDATEPOLICY = "com.ralrolor.eprint.ppl.client.intent.action.GOOD_ONUPDATEPOLICY";
	public static final String STATUS = "status";
	public static final String SUCCESS = "success";

	public enum FileType {
		NOT_DEFINED, IMAGE, OFFICE, DOC, XLS, PPT, TXT, PDF, OTHER
	}

	public enum SupportedType {
		FULLY_SUPPORTED, PARTIALLY_SUPPORTED, NOT_SUPPORTED, ERROR_SUPPORTED
	}

	public enum TopBarButton {
		NONE, HOME, SETTINGS
	}

	/**
	 * Which screen opened the details, sent as the "ePrint_DetailsFromId" extra.
	 */
	public enum DetailsFrom {
		JOB, SERVICE, DIRECTORY, NOTIFICATION
	}

	/**
	 * Values of the display attribute of a directory's disclaimers, compared ignoring case.
	 */
	public enum DisplayDisclaimer {
		ALWAYS, ONCE
	}

	public enum ApplicationMarketName {
		CANONICAL, GOOD
	}

	/**
	 * Sets the log tag every class of the client logs under. The api and app tags name the same
	 * application for other libraries and are not kept here.
	 */
	public static void initAppTags(String logTag, String apiTag, String appTag) {
		LOG_TAG = logTag;
	}
}
