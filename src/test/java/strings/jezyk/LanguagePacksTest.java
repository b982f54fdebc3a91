/*
 * Checks by reflection that the English and Polish packs set every public field of
 * LanguageStrings. Each String[] field must have the same length in both packs, with no null entry
 * in the English array.
 */
package strings.jezyk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;

import org.junit.Test;

public class LanguagePacksTest {
    @Test
    public void bothPacksSetEveryTextWithArraysOfTheSameLength() throws Exception {
        LanguageStrings en = LanguagePacks.englishPack();
        LanguageStrings pl = LanguagePacks.polishPack();
        for (Field f : LanguageStrings.class.getFields()) {
            assertNotNull(f.getName(), f.get(en));
            assertNotNull(f.getName(), f.get(pl));
            if (f.getType() == String[].class) {
                String[] e = (String[]) f.get(en);
                assertEquals(f.getName(), e.length, ((String[]) f.get(pl)).length);
                for (String s : e) {
                    assertNotNull(f.getName(), s);
                }
            }
        }
    }
}
