/*
 * First-run screen where the user picks the app language from ten cards. A card click maps the
 * card's id to a language code, stores it as the app locale, applies it through LocaleManager and
 * opens registration, so one tap both selects a language and moves on. The opening of the screen
 * is reported to AnalyticsTracker before the layout is set.
 */
package in.android.vcredit.ui.ftu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import in.android.vcredit.R;
import in.android.vcredit.constants.AppConstants;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.util.LocaleManager;
import in.android.vcredit.ui.ftu.register.RegistrationActivity;

public class ChooseLanguageActivity extends AppCompatActivity implements View.OnClickListener{

    private CardView englishCard, hindiCard, hinglishCard, teluguCard, tamilCard, banglaCard,
            marathiCard, kannadaCard, malayalamCard, gujaratiCard;

    /**
     * Starts as English, but every click overwrites it before it is stored, so this initial value
     * is never saved by this screen.
     */
    private String selectedLanguage = AppConstants.Language.English.getCode();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The event is sent on each creation, including a recreation after a configuration change.
        AnalyticsTracker.trackSimpleEvent("CHOOSE_LANGUAGE_SCREEN_OPEN");
        setContentView(R.layout.activity_choose_language);
        setupViews();
    }

    private void setupViews() {
        TextView title=findViewById(R.id.tvActivityTitle);
        englishCard = findViewById(R.id.cvEnglishLanguage);
        hindiCard = findViewById(R.id.cvHindiLanguage);
        hinglishCard = findViewById(R.id.cvHinglishLanguage);
        teluguCard = findViewById(R.id.cvTeluguLanguage);
        tamilCard = findViewById(R.id.cvTamilLanguage);
        banglaCard = findViewById(R.id.cvBanglaLanguage);
        marathiCard = findViewById(R.id.cvMarathiLanguage);
        kannadaCard = findViewById(R.id.cvKannadaLanguage);
        malayalamCard = findViewById(R.id.cvMalyalamLanguage);
        gujaratiCard = findViewById(R.id.cvGujaratiLanguage);

        // All ten cards share this activity as click listener, and onClick tells them apart by
        // view id.
        englishCard.setOnClickListener(this);
        hindiCard.setOnClickListener(this);
        hinglishCard.setOnClickListener(this);
        teluguCard.setOnClickListener(this);
        tamilCard.setOnClickListener(this);
        banglaCard.setOnClickListener(this);
        marathiCard.setOnClickListener(this);
        kannadaCard.setOnClickListener(this);
        malayalamCard.setOnClickListener(this);
        gujaratiCard.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each case matches one card id; the default branch, reached only by a view not listed
        // here, falls back to Hindi rather than English.
        switch (view.getId()) {
            case R.id.cvEnglishLanguage:
                selectedLanguage = AppConstants.Language.English.getCode();
                break;
            case R.id.cvHindiLanguage:
                selectedLanguage = AppConstants.Language.Hindi.getCode();
                break;
            case R.id.cvHinglishLanguage:
                selectedLanguage = AppConstants.Language.Hinglish.getCode();
                break;
            case R.id.cvTeluguLanguage:
                selectedLanguage = AppConstants.Language.Telgu.getCode();
                break;
            case R.id.cvTamilLanguage:
                selectedLanguage = AppConstants.Language.Tamil.getCode();
                break;
            case R.id.cvBanglaLanguage:
                selectedLanguage = AppConstants.Language.Bangla.getCode();
                break;
            case R.id.cvMarathiLanguage:
                selectedLanguage = AppConstants.Language.Marathi.getCode();
                break;
            case R.id.cvKannadaLanguage:
                selectedLanguage = AppConstants.Language.Kannada.getCode();
                break;
            case R.id.cvMalyalamLanguage:
                selectedLanguage = AppConstants.Language.Malayalam.getCode();
                break;
            case R.id.cvGujaratiLanguage:
                selectedLanguage = AppConstants.Language.Gujarati.getCode();
                break;
            default:
                selectedLanguage = AppConstants.Language.Hindi.getCode();
                break;
        }
        // The code is stored on every tap, so returning and picking another card replaces the
        // earlier choice.
        PermissionPrefs.getInstance().setAppLocale(selectedLanguage);
        LocaleManager.wrapContext(ChooseLanguageActivity.this);
        Intent registerIntent = new Intent(ChooseLanguageActivity.this, RegistrationActivity.class);
        startActivity(registerIntent);
    }
}
