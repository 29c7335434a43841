/*
 * Keeps the app's UI language in a private preferences file and applies it by replacing the locale
 * in the resources configuration of the context given to init, which every other method needs to
 * have run first. Selection prefers the stored choice, then the device language when it is
 * supported, then the first supported entry.
 */
package obravia.helper;

import android.content.Context;
import android.content.res.Configuration;

import obravia.util.Logcat;

import java.util.Locale;

public class LanguageHelper {
	private static final String PREFS_FILE = "obravia.languagehelper";
	private static final String KEY_LANG = "lang";
	
	private static final String TAG = "LanguageHelper";
	
	private static String[] mSupportedLanguages;
	private static Context mContext;
	
	public static void init(Context context, String[] supportedLanguages) {
		mContext = context;
		mSupportedLanguages = supportedLanguages;
	}
	
	public static void loadLanguage() {		
		changeLang(getSelectedLang());
	}
		
	public static void updateLang(String lang) {
		changeLang(lang);
		mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putString(KEY_LANG, lang).commit();
	}
	
	/**
	 * Example: with nothing stored, device language fr and supported {en, de}, fr matches no entry
	 * case-insensitively, so en is returned.
	 */
	public static String getSelectedLang() {
		String lang = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getString(KEY_LANG, null);

		if (lang == null) {
			String defaultLanguage = Locale.getDefault().getLanguage();
			if (isAllowedLanguage(defaultLanguage)) {
				lang = defaultLanguage;
			} else {
				lang = mSupportedLanguages[0];
			}
		}
		return lang;
	}	
	
	public static String[] getSupportedLanguages() {
		return mSupportedLanguages;
	}

	public static String getReadableName(String language, boolean useUserlocal) {
		Locale l = new Locale(language);
		// With useUserlocal false the name is given in the language itself, so de yields Deutsch;
		// its first character is then upper-cased.
		String name = l.getDisplayLanguage(useUserlocal == true ? new Locale(getSelectedLang()) : l);
		return Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}
	
	/* PRIVATE METHODS */
	private static void changeLang(String lang) {
		Logcat.d(TAG, "Changing language to " + lang);
		Locale newLocale = new Locale(lang);
		// Only the locale is set on a fresh Configuration, and the display metrics are passed as
		// null.
		Configuration config = new Configuration();
		config.locale = newLocale;
		mContext.getResources().updateConfiguration(config, null);	
	}
	
	private static boolean isAllowedLanguage(String lang) {
		for (int i = 0; i < mSupportedLanguages.length; i++) {
			if (mSupportedLanguages[i].equalsIgnoreCase(lang)) {
				return true;
			}
		}
		return false;
	}

}
