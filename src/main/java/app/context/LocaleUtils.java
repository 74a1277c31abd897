/*
 * Returns the language code of the context's current locale, or the literal "english" if reading
 * it throws.
 */
package app.context;

import android.content.Context;

public class LocaleUtils {

  public static String getLanguage(Context context) {
    String language = "english";
    try {
      language = context.getResources().getConfiguration().locale.getLanguage();
    }
    catch (Throwable e) {

    }
    return language;
  }
}
