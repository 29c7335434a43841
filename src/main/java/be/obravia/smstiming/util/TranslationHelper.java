/*
 * Resolves display text for an id, preferring a stored Translation and falling back to the app
 * string resource looked up through Res.string(id). Either way, every "[Company]" placeholder is
 * replaced with the company name from the XML config. init must run before getTranslation, because
 * both static fields stay null until then.
 */
package be.obravia.smstiming.util;

import android.content.Context;

import obravia.helper.XMLConfigHelper;
import obravia.util.Res;

import be.obravia.smstiming.data.datamanagers.TranslationDM;
import be.obravia.smstiming.data.models.Translation;
import be.obravia.smstiming.system.ApplicationController;

public class TranslationHelper {

    private static String sCompanyName;
    private static TranslationDM sTranslationDM;

    public static void init(Context context) {
        sTranslationDM = ApplicationController.instance().getDatabaseManager().getTranslationDM();
        sCompanyName = XMLConfigHelper.getString("app", "companyname");

    }

    /**
     * A stored row whose text is null falls back to the resource, the same as a missing row. If
     * neither source gives text, the result is an empty string, never null.
     */
    public static String getTranslation(String id) {

        String result = "";
        Translation translation = sTranslationDM.getById(id);

        if (translation != null) {
            result = translation.getTranslation();
            if (result == null) {

                String localisedText = ApplicationController.instance().getString(Res.string(id));
                if (localisedText != null) {
                    result = localisedText.replaceAll("\\[Company\\]", sCompanyName);
                } else {
                    result = "";
                }
            } else {
                result = result.replaceAll("\\[Company\\]", sCompanyName);
            }
        } else {
            String localisedText = ApplicationController.instance().getString(Res.string(id));
            if (localisedText != null) {
                result = localisedText.replaceAll("\\[Company\\]", sCompanyName);
            } else {
                result = "";
            }
        }

        return result;
    }


}
