/*
 * Shows the upgrade screen. After the layout is inflated and its views are bound, the toolbar gets
 * a back arrow. onInitData then picks the picture and upgrade label for the current language and
 * makes the label open the store listing. Prices come from the CallRecorderPrefs shared
 * preferences, the same file SettingActivity writes.
 */
package com.misaza.callrecord.fragments.premium;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.misaza.callrecord.views.util.Font;
import com.misaza.callrecord.views.util.LocaleHelper;
import com.hr.callrecord.free.R;

public class PremiumActivity extends AppCompatActivity {

    @BindView(R.id.tvTitle)
    TextView tvTitle;
    @BindView(R.id.imvPremium)
    ImageView imvPremium;
    @BindView(R.id.tvUpgrade)
    TextView tvUpgrade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_premium);
        // Binding must follow setContentView so the annotated fields find their views before
        // onInitData uses them.
        ButterKnife.bind(this);
        setupActionBar();
        onInitData();
    }

    private void onInitData() {
        // Prices are kept as preformatted strings, and the defaults are used when nothing has been
        // stored under either key.
        SharedPreferences preferences = getSharedPreferences("CallRecorderPrefs", MODE_PRIVATE);
        String priceEn = preferences.getString("premium_en_price", "4.99");
        String priceVi = preferences.getString("premium_vi_price", "100.000");
        Log.i("PremiumActivity", "onInitData 46:-------->  " + priceEn + " " + priceVi);
        Font.ROBOT_REGULAR.apply(this, tvTitle);
        Font.ROBOT_REGULAR.apply(this, tvUpgrade);

        // Tapping the label hands the store page URI to whatever app handles ACTION_VIEW.
        tvUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://play.google.com/store/apps/details?id=com.misaza.callrecord.premium";
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);

            }
        });
        // Matches the display names SettingActivity writes for its two languages; with any other
        // name the image and label keep their layout defaults. Example: English with no stored
        // price gives the upgrade_for text followed by " $4.99".
        if (LocaleHelper.getLanguage(this).equalsIgnoreCase("English")) {
            imvPremium.setImageResource(R.mipmap.ic_en_premium_upde);
            tvUpgrade.setText(getString(R.string.upgrade_for) + " " + "$" + priceEn);
        } else if (LocaleHelper.getLanguage(this).equalsIgnoreCase("Tiếng Việt")) {
            imvPremium.setImageResource(R.mipmap.ic_vi_premium_upde);
            tvUpgrade.setText(getString(R.string.upgrade_for) + " " + priceVi + "đ");
        }

    }


    private void setupActionBar() {
        // Set a Toolbar to replace the ActionBar.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().invalidateOptionsMenu();
        getSupportActionBar().setTitle(getString(R.string.go_premium));

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, and the event still goes on to the superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
