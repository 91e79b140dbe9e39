package in.android.vcredit.ui.ftu;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Parent of the first-run screens. They set their own content view and view model, so nothing of
 * the home screens' base is needed here.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
