package language;

import android.content.Context;

import it.mirko.transcriber.R;

/**
 * Language names of R.array.lang_list and their codes (R.array.lang_codes, as the translation server takes them).
 */
public class LanguageMapper {
    private final String[] names;
    private final String[] codes;

    public LanguageMapper(Context context) {
        names = context.getResources().getStringArray(R.array.lang_list);
        codes = context.getResources().getStringArray(R.array.lang_codes);
    }

    public String getCode(String name) {
        // lang_list and lang_codes must be in the same order. codes must be at least as long as
        // names. Unknown input gives null, and the first match wins.
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) return codes[i];
        }
        return null;
    }

    public String getName(String code) {
        for (int i = 0; i < codes.length; i++) {
            if (codes[i].equals(code)) return names[i];
        }
        return null;
    }
}
