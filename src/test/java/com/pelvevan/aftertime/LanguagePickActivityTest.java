/*
 * Checks LanguagePickActivity and LocaleHelper. Each language button stores a language code and a
 * sub-language key in the preferences and applies the matching Locale, both as the default and as
 * the activity's configuration. It then goes on according to the "go_where" extra. With nothing
 * stored, the device's default locale is used.
 */
package com.pelvevan.aftertime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.junit.Test;

import java.util.Locale;

public class LanguagePickActivityTest extends AppTest {

    @Test
    public void eachButtonStoresItsLanguageInBothPlacesAppliesItAndGoesOn() throws Exception {
        // Columns: button id, stored "language", stored "sub_language" and the expected
        // Locale.toString(). For example, button_fil stores "fil" but applies "fil_PH".
        Object[][] table = {
                {R.id.button_en, "en", "global_lang_en", "en"},
                {R.id.button_cn, "zhsg", "global_lang_ch_s", "zh_SG"},
                {R.id.button_cz, "zhtw", "global_lang_ch_t", "zh_TW"},
                {R.id.button_fil, "fil", "global_lang_fil", "fil_PH"},
                {R.id.button_por, "por", "global_lang_por", "pt"},
                {R.id.button_ru, "ru", "global_lang_ru", "ru"},
                {R.id.button_es, "es", "global_lang_es", "es"},
                {R.id.button_ita, "ita", "global_lang_ita", "it"},
                {R.id.button_fra, "fra", "global_lang_fra", "fr"},
                {R.id.button_jap, "jap", "global_lang_jap", "ja"},
        };
        try {
            for (Object[] row : table) {
                // A new activity for every row, each with go_where 1, which leads to MainActivity.
                LanguagePickActivity pick = start(LanguagePickActivity.class, new Intent().putExtra("go_where", 1));
                click(pick.findViewById((Integer) row[0]));

                assertEquals(row[1], prefs().getString("language", null));
                assertEquals(row[2], prefs().getString("sub_language", null));
                assertEquals(row[1], LocaleHelper.getLanguage(app()));
                assertEquals(row[3], Locale.getDefault().toString());
                assertEquals(row[3], pick.getResources().getConfiguration().locale.toString());
                assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
            }
            // Back to English after another language.
            click(start(LanguagePickActivity.class, new Intent()).findViewById(R.id.button_en));
            // Coming from the last row's Japanese, the English button must reset the default
            // locale to "en" rather than keep "ja".
            assertEquals("en", Locale.getDefault().toString());
        } finally {
            // The default locale is global to the JVM; restoring it stops later tests from
            // inheriting the last language applied.
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void withNothingStoredTheDevicesOwnLanguageApplies() {
        // No "language" is stored in this test, so onAttach falls back to this default.
        Locale.setDefault(Locale.GERMANY);
        try {
            LocaleHelper.onAttach(app());
            assertEquals("de", LocaleHelper.getLanguage(app()));
            assertEquals("de", app().getResources().getConfiguration().locale.toString());
        } finally {
            Locale.setDefault(Locale.US);
        }
    }

    @Test
    public void goWhereZeroLeadsToPersonalInfoWithTheAccountAndNoneStays() throws Exception {
        LanguagePickActivity pick = start(LanguagePickActivity.class,
                new Intent().putExtra("go_where", 0).putExtra("google_account", account("Gil")));
        click(pick.findViewById(R.id.button_en));
        Intent next = next();
        assertEquals(PersonalInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(uuid, ((GoogleSignInAccount) next.getParcelableExtra("google_account")).getId());

        // With no go_where extra, the click applies the language but neither starts a screen nor
        // finishes.
        pick = start(LanguagePickActivity.class, new Intent());
        click(pick.findViewById(R.id.button_en));
        assertNull(next());
        assertFalse(pick.isFinishing());
    }
}
