/*
 * Builds and shows a single-choice language dialog during construction and reports the user's pick
 * to a Handler. Three parallel resource arrays of names, local names and codes are matched against
 * the caller's list of codes. entryIndices records which resource entry each list row matched, and
 * the click listener reads that mapping back to fill the message. The code "0" stands for the
 * system default and is resolved to the device locale's language when picked. Static helpers
 * format labels and turn codes into Locale objects and display names.
 */
package app.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Locale;

import com.eclipsedroidfree.R;

public class LanguageSelector {




        /**
         * Row preselected in the dialog; it stays 0 when currentLanguage is absent from
         * languageCodes.
         */
        public int selectedIndex;
        protected CharSequence []entryNames, entryLocalNames, entryValues;
        /**
         * entryIndices[i] is the resource-array position matching languageCodes[i]; buildItemLabel
         * fills it, and it stays 0 for the "0" row or an unmatched code.
         */
        protected int []entryIndices;
        public String selectedLanguage;
        protected final Activity activity;

        public LanguageSelector(final Activity activity, String currentLanguage, final String []languageCodes, final Handler handler) {
            this.activity = activity;
            selectedLanguage = currentLanguage;
            Resources res = activity.getResources();
            entryNames = res.getTextArray(R.array.language_names);
            entryLocalNames = res.getTextArray(R.array.language_local_names);
            entryValues = res.getTextArray(R.array.language_codes);
            entryIndices = new int[languageCodes.length];

            // Fill the language list and set the selectedIndex
            String labels[] = new String[languageCodes.length];
            for (int i = 0; i < languageCodes.length; i++) {

                if (languageCodes[i].equals(currentLanguage)) {
                    selectedIndex = i;
                }
                // The leading left-to-right mark keeps each label's text direction stable when the
                // interface runs right to left.
                labels[i] = "\u200e" + buildItemLabel(i, languageCodes);

            }
            // When the current language is simply the device language and the first resource entry
            // is the system-default code, the system-default row is preselected instead of the
            // explicit language row.
            if (Locale.getDefault().getLanguage().equals(currentLanguage) && entryValues[0].equals("0")) {
                selectedIndex = 0;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.select_language));
            builder.setSingleChoiceItems(labels, selectedIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    selectedLanguage = languageCodes[item];
                    if (selectedLanguage.equals("0")) {
                        // Picking the system default reports the device locale's language code
                        // rather than "0".
                        selectedLanguage = Locale.getDefault().getLanguage();
                    }
                    // Payload order is the resolved code, the name, the local name, then the
                    // formatted label, while what carries the clicked row index.
                    final String[] changeLanguageMsg = new String[]{selectedLanguage, (String) entryNames[entryIndices[item]], (String) entryLocalNames[entryIndices[item]], formatLanguageLabel((String) entryLocalNames[entryIndices[item]], (String) entryNames[entryIndices[item]], selectedLanguage)};
                    Message m = new Message();
                    m.what = item;
                    m.obj = changeLanguageMsg;
                    handler.sendMessage(m);


                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }


        /**
         * A null or empty local name falls back to the ISO code. ("Deutsch", "German", "de") gives
         * "Deutsch", a left-to-right mark, then " (German)"; ("English", "English", "en") gives
         * just "English"; (null, "French", "fr") gives "fr", the mark, then " (French)".
         */
        public static String formatLanguageLabel(String localLanguageName, String languageName, String isoCode) {
            if (localLanguageName==null || localLanguageName.equals(""))
                localLanguageName = isoCode;
            if (languageName==null)
                languageName = "";
            if (localLanguageName.equals(languageName) || languageName.equals(""))
                return localLanguageName;
            else
                return localLanguageName + "\u200e" + " (" + languageName + ")";
        }


        public static Locale toLocale(String langCode) {
            Locale loc;
            // Splits at the first underscore: "en_GB" becomes language en with country GB, and a
            // code without an underscore becomes a language-only Locale.
            if (langCode.contains("_")) // split language and country, e.g. en_GB
                loc = new Locale(langCode.substring(0, langCode.indexOf("_")), langCode.substring(langCode.indexOf("_") + 1, langCode.length()));
            else
                loc = new Locale(langCode);
            return loc;
        }



        public static String displayLanguageName(String langCode, String translangCode) {
            if (langCode == null)
                langCode = "en";
            if (translangCode == null)
                translangCode = "en";


            try {
                // Serbian displayed in Serbian is rendered through the "sh" locale instead.
                if (langCode.equals("sr") && translangCode.equals("sr") )
                    translangCode = "sh";
                Locale loc = toLocale(langCode);
                Locale translangLoc = toLocale(translangCode);


                return loc.getDisplayName(translangLoc);
            } catch (Exception e) {
                Log.d("LanguageSelector", "Error: " + langCode + " in: " + translangCode);
                e.printStackTrace();
            }
            // Reached only when an exception was caught; the raw code then serves as the name.
            return langCode;
        }


        // Label of one list item; the code "0" stands for the system default language
        protected String buildItemLabel(int i, String []languageCodes) {
            String code = languageCodes[i];
            if (code.equals("0")) {
                String item = activity.getString(R.string.system_default);
                String currentLanguage = activity.getString(R.string.current_language);
                // When the app's language resource is "sr", the device language name is not
                // appended.
                if (!currentLanguage.equals("sr"))
                    item += " (" + Locale.getDefault().getDisplayLanguage() + ")";
                return item;
            } else {
                int index=-1;
                // Linear search through entryValues: the first matching code records the row
                // mapping and returns its label, and no match returns an empty label.
                do {
                    index++;
                    if (code.equals(entryValues[index])) {
                        entryIndices[i] = index;
                        return formatLanguageLabel((String) entryLocalNames[index], (String) entryNames[index], code);
                    }
                } while (index < entryValues.length - 1);
                return "";
            }
        }






}
