/*
 * Base screen for sending a reminder through WhatsApp, SMS or a further share option, drawn over a
 * dimmed overlay. initViews looks up the option views and routes their clicks, and the overlay's
 * click, to this activity as listener. It then fades the overlay in after a short delay.
 * onBackPressed reverses that fade before finishing with a slide-down transition. The remaining
 * overrides fix the layout and turn off the toolbar, full-screen mode and navigation drawer.
 */
package in.android.vcredit.ui.e.h;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import in.android.vcredit.R;
import in.android.vcredit.ui.e.BaseActivity;

public abstract class ReminderMessageActivity2 extends BaseActivity {

    /**
     * Protected so subclasses can reach the views; each stays null until initViews has run.
     */
    protected ConstraintLayout reminderLayout;
    protected ImageView whatsAppIcon, smsIcon, moreIcon;
    protected TextView whatsAppLabel, smsLabel, moreLabel,shareHeading;
    protected View overlayView;


    @Override
    protected void initViews() {
        super.initViews();
        overlayView = findViewById(R.id.viewGradeOut);
        shareHeading=findViewById(R.id.tvShareHeading);
        reminderLayout = findViewById(R.id.lytReminderMessage);
        whatsAppIcon = findViewById(R.id.ivWhatsApp);
        whatsAppLabel = findViewById(R.id.tvWhatsApp);

        smsIcon = findViewById(R.id.ivSms);
        smsLabel = findViewById(R.id.tvSms);

        moreIcon = findViewById(R.id.ivMore);
        moreLabel = findViewById(R.id.tvMore);


        // The icon and the label of each option share this activity as listener, so a tap on
        // either reaches the same onClick, which receives the tapped view.
        whatsAppIcon.setOnClickListener(this);
        whatsAppLabel.setOnClickListener(this);

        smsIcon.setOnClickListener(this);
        smsLabel.setOnClickListener(this);

        moreIcon.setOnClickListener(this);
        moreLabel.setOnClickListener(this);
        overlayView.setOnClickListener(this);

        // Fade the translucent overlay in once the entry transition has run
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The overlay gets its translucent background only here, 210 ms after setup, so it
                // stays clear while the screen enters and only then fades in.
                overlayView.setBackground(ContextCompat.getDrawable(ReminderMessageActivity2.this, R.color.translucent_color));
                Animation animation = AnimationUtils.loadAnimation(ReminderMessageActivity2.this, R.anim.anim_fade_in);
                overlayView.startAnimation(animation);
            }
        }, 210);
    }

    @Override
    public void onBackPressed() {
        // The default back handling is not called. The fade-out starts at once, and 190 ms later
        // the background is cleared and finish() closes the screen, so the tint is gone before the
        // exit animation.
        Animation animation = AnimationUtils.loadAnimation(ReminderMessageActivity2.this, R.anim.anim_fade_out);
        overlayView.startAnimation(animation);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                overlayView.setBackground(ContextCompat.getDrawable(ReminderMessageActivity2.this, android.R.color.transparent));
                finish();
                // The first animation applies to the screen coming back into view, which stays in
                // place, while this one slides down.
                overridePendingTransition(R.anim.stay_right_there, R.anim.activity_slide_down);
            }
        }, 190);
    }

    @Override
    protected void readIntentExtras() {

    }

    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }

    protected boolean isFullScreen() {
        return false;
    }

    @Override
    protected boolean hasNavigationDrawer() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_reminder_message;
    }
}
