package language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import it.mirko.transcriber.R;

@RunWith(RobolectricTestRunner.class)
public class LanguageMapperTest {

    @Test
    public void everyListedLanguageHasItsCode() {
        String[] names = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.lang_list);
        String[] codes = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.lang_codes);
        // lang_list and lang_codes must stay the same length; this fails as soon as one array
        // gains an entry the other lacks.
        assertEquals(names.length, codes.length);
        LanguageMapper mapper = new LanguageMapper(RuntimeEnvironment.getApplication());
        assertEquals("es", mapper.getCode("Spanish"));
        assertEquals("it", mapper.getCode("Italian"));
        assertEquals("English", mapper.getName("en"));
        // An unlisted name gives null, not a fallback code.
        assertNull(mapper.getCode("Klingon"));
    }
}
