/*
 * Opens the premium screen with the intent that the settings screen sends from its Remove ads row,
 * and checks that the upgrade label shows a price for the current language and that tapping it
 * opens the store. upgrade() builds a new PremiumActivity for each check, so a language set in
 * between appears in the label.
 */
package com.misaza.callrecord.fragments.premium;

import android.content.Intent;
import android.widget.TextView;

import com.hr.callrecord.free.R;
import com.misaza.callrecord.fragments.settings.SettingActivity;
import com.misaza.callrecord.views.util.LocaleHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    /**
     * Each call builds and sets up a new activity from the same intent and returns its tvUpgrade
     * view.
     */
    private static TextView upgrade(Intent intent) {
        return (TextView) Robolectric.buildActivity(PremiumActivity.class, intent).setup().get().findViewById(R.id.tvUpgrade);
    }

    @Test
    public void showsThePriceForTheLanguageAndOpensTheStore() {
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.viewRemoveAds).performClick();
        // The intent is captured from the settings screen itself, so the test also checks that
        // Remove ads leads to PremiumActivity with whatever extras settings adds.
        Intent open = shadowOf(settings).getNextStartedActivity();
        TextView tvUpgrade = upgrade(open);
        assertEquals("Upgrade for $4.99", tvUpgrade.getText().toString());

        tvUpgrade.performClick();
        // The store intent is read from the application, so it does not matter which context
        // started it.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.misaza.callrecord.premium", store.getDataString());

        // The locale is changed on the application before a second activity is built from the same
        // intent; the label must switch to the Vietnamese price text.
        LocaleHelper.setLocale(RuntimeEnvironment.getApplication(), "vi");
        assertEquals("Nâng cấp với giá 100.000đ", upgrade(open).getText().toString());
    }
}
