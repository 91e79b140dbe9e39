/*
 * Renders every SettingType value as one RecyclerView row, plus one extra row holding a
 * show-more/show-less button. getItemViewType turns the expanded flag and a position into a row
 * kind. Collapsed, positions 0–4 are setting rows, position 5 is the button and every later
 * position is a zero-height row. Expanded, every setting is shown and the button comes last. Each
 * bound row forwards clicks, spinner choices and switch toggles to SettingActivity through
 * handleSettingClick or handleSettingChange. The backup row (id 12) also gets a colored dot from
 * remote-config thresholds.
 */
package in.android.vcredit.ui.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import in.android.vcredit.R;
import in.android.vcredit.h.AnalyticsTracker;
import in.android.vcredit.b.SettingsCache;
import in.android.vcredit.constants.SettingType;
import in.android.vcredit.f.AppPreferences;
import in.android.vcredit.f.PermissionPrefs;
import in.android.vcredit.util.CrashReporter;
import in.android.vcredit.util.DateUtils;
import in.android.vcredit.util.ShareHelper;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class SettingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held weakly so the adapter does not keep the activity alive; every bind and callback reads
     * it through get().
     */
    private WeakReference<SettingActivity> activityRef;
    /**
     * Starts false, so the list first appears collapsed; only the show-more button flips it.
     */
    private boolean expanded = false;
    /**
     * Row order follows the enum's declaration order, and position equals array index for visible
     * setting rows.
     */
    private SettingType[] settings;

    public SettingAdapter(@NonNull SettingActivity activity) {
        activityRef = new WeakReference<>(activity);
        settings = SettingType.values();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Only type 1 is the button; types 0 and 2 both need the setting layout, because hidden
        // type-2 rows zero the height of that layout's card.
        if (viewType != 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_setting_item, parent, false);
            return new SettingViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_setting_more_button, parent, false);
            return new ShowMoreViewHolder(view);
        }
    }

    // Shows a red or yellow dot when unsynced data or sync delay exceed the remotely configured thresholds
    private void updateIndicator(ImageView indicator) {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        String zoneConfig = remoteConfig.getString("backup_indicator_zone");
        // Hidden first, so a recycled view, a missing or empty config, or a non-matching zone all
        // end with no dot.
        indicator.setVisibility(View.GONE);
        if (zoneConfig != null && !zoneConfig.isEmpty()) {
            try {
                JSONObject zoneObject = new JSONObject(zoneConfig);
                JSONObject redZoneConfig = null;
                JSONObject yellowZoneConfig = null;
                if (zoneObject.has("red_zone")) {
                    redZoneConfig = zoneObject.getJSONObject("red_zone");
                }
                if (zoneObject.has("yellow_zone")) {
                    yellowZoneConfig = zoneObject.getJSONObject("yellow_zone");
                }
                // Both counts are compared against each zone's thresholds; either one crossing its
                // limit is enough.
                long elapsedTime = ShareHelper.getDaysSinceLastUpdate();
                long unSynced = AppPreferences.getInstance().getUnsyncedTransactions();
                if (redZoneConfig != null) {
                    // A missing threshold key defaults to 0, so any positive unsynced count or
                    // elapsed value trips that zone.
                    int unSyncedCount = redZoneConfig.has("unsynced_transaction_exceeds")
                            ? redZoneConfig.getInt("unsynced_transaction_exceeds") : 0;
                    int elapsedTimeCount = redZoneConfig.has("synced_delayed_by")
                            ? redZoneConfig.getInt("synced_delayed_by") : 0;
                    // Example: red_zone {"unsynced_transaction_exceeds":10,"synced_delayed_by":3}
                    // with 4 unsynced and 5 elapsed gives 5 > 3, so the dot turns red.
                    if (unSynced > unSyncedCount || elapsedTime > elapsedTimeCount) {
                        indicator.setVisibility(View.VISIBLE);
                        indicator.setImageDrawable(ContextCompat.getDrawable(
                                indicator.getContext(), R.drawable.red_dot));
                        // The early return gives red priority, so the yellow zone is checked only
                        // when red is absent or not crossed.
                        return;
                    }
                }
                if (yellowZoneConfig != null) {
                    int unSyncedCount = yellowZoneConfig.has("unsynced_transaction_exceeds")
                            ? yellowZoneConfig.getInt("unsynced_transaction_exceeds") : 0;
                    int elapsedTimeCount = yellowZoneConfig.has("synced_delayed_by")
                            ? yellowZoneConfig.getInt("synced_delayed_by") : 0;
                    if (unSynced > unSyncedCount || elapsedTime > elapsedTimeCount) {
                        indicator.setVisibility(View.VISIBLE);
                        indicator.setImageDrawable(ContextCompat.getDrawable(
                                indicator.getContext(), R.drawable.yellow_dot));
                    }
                }
            } catch (Exception e) {
                // JSON parse and type errors from getJSONObject or getInt are thrown before any
                // dot is made visible, so the indicator stays hidden.
                CrashReporter.recordException(e);
            }
        }
    }

    // Collapsed: first five settings, then the show-more button, the rest are hidden (type 2)
    @Override
    public int getItemViewType(int position) {
        // Expanded: positions 0 to settings.length-1 are settings, and position settings.length,
        // the last one given getItemCount, is the button.
        if (expanded) {
            if (position < settings.length) {
                return 0;
            } else {
                return 1;
            }
        }
        // Example with 10 settings and 11 positions: 0–4 are type 0, 5 is the button, and 6–10 are
        // type 2; the setting at index 5 is not shown while collapsed.
        if (position < 5) {
            return 0;
        } else if (position == 5) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Recomputed from the position using the same expanded flag that chose the holder's type,
        // so the casts below match the holder created for it.
        int handledViewType = getItemViewType(position);
        switch (handledViewType) {
            case 0:
                // Indexing by position is valid here because type 0 only occurs at positions below
                // settings.length.
                final SettingType setting = settings[position];
                final SettingViewHolder settingHolder = (SettingViewHolder) holder;
                // Holders are recycled, so the dot is cleared on every bind; only the id 12 branch
                // may show it again.
                settingHolder.indicatorView.setVisibility(View.GONE);
                settingHolder.iconView.setImageDrawable(ContextCompat.getDrawable(activityRef.get(), setting.getIconRes()));
                settingHolder.nameView.setText(setting.getTitleRes());
                settingHolder.descView.setText(setting.getDescRes());
                if (setting.getId() == 5) {
                    settingHolder.timeGroup.setVisibility(View.VISIBLE);
                    // The old listener is removed before setChecked, so restoring the state on a
                    // recycled holder does not report a change for whichever setting it last
                    // showed.
                    settingHolder.timeSwitch.setOnCheckedChangeListener(null);
                    settingHolder.timeSwitch.setChecked(setting.isTimeShown());
                    settingHolder.timeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Sends the spinner's current selection together with the new switch
                            // state, so the activity gets both values of this row at once.
                            activityRef.get().handleSettingChange(setting.getId(), (String) settingHolder.optionSpinner.getSelectedItem(), isChecked);
                        }
                    });
                } else {
                    settingHolder.timeSwitch.setOnCheckedChangeListener(null);
                    settingHolder.timeGroup.setVisibility(View.GONE);
                }
                // The backup row swaps its description for the last backup time, formatted in the
                // app locale; the dot is evaluated only when a backup time exists.
                if (setting.getId() == 12) {
                    final Date lastUpdatedTime = SettingsCache.getInstance().getLastBackupTime();
                    if (lastUpdatedTime != null) {
                        Locale locale = new Locale(PermissionPrefs.getInstance().getAppLocale());
                        settingHolder.descView.setText(activityRef.get().getString(R.string.label_last_backup_at, DateUtils.formatDate(lastUpdatedTime, locale)));
                        updateIndicator(settingHolder.indicatorView);
                    } else {
                        settingHolder.descView.setText(activityRef.get().getString(R.string.no_data_backup_yet));
                        settingHolder.indicatorView.setVisibility(View.GONE);
                    }
                }
                // Three row kinds: toggleable rows show a click icon, dependent rows show the
                // currency symbol as text, and all others show an options spinner.
                if (setting.isToggleable()) {
                    settingHolder.clickIcon.setVisibility(View.VISIBLE);
                    settingHolder.clickIcon.setImageDrawable(ContextCompat.getDrawable(activityRef.get(), setting.getNextIconRes()));
                    settingHolder.selectedOptionView.setVisibility(View.GONE);
                    settingHolder.optionSpinner.setVisibility(View.GONE);
                    settingHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Click-type settings carry no chosen value, so an empty string is
                            // passed.
                            activityRef.get().handleSettingClick(setting.getId(), "");
                        }
                    });
                    settingHolder.clickIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            activityRef.get().handleSettingClick(setting.getId(), "");
                        }
                    });
                } else {
                    if (setting.isDependent()) {
                        settingHolder.clickIcon.setVisibility(View.GONE);
                        settingHolder.optionSpinner.setVisibility(View.GONE);
                        settingHolder.selectedOptionView.setVisibility(View.VISIBLE);
                        settingHolder.selectedOptionView.setText(SettingsCache.getInstance().getCurrencySymbol());
                        settingHolder.cardLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activityRef.get().handleSettingClick(setting.getId(), "");
                            }
                        });
                        settingHolder.selectedOptionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activityRef.get().handleSettingClick(setting.getId(), "");
                            }
                        });
                    } else {
                        settingHolder.clickIcon.setVisibility(View.GONE);
                        settingHolder.optionSpinner.setVisibility(View.VISIBLE);
                        settingHolder.selectedOptionView.setVisibility(View.GONE);
                        // Cleared because a recycled holder may still carry a click listener from
                        // a toggleable or dependent row.
                        settingHolder.cardLayout.setOnClickListener(null);
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(activityRef.get(), R.layout.customised_spinner_item, setting.getOptions());
                        adapter.setDropDownViewResource(R.layout.customised_spinner_dropdown_item);
                        settingHolder.optionSpinner.setAdapter(adapter);
                        // setting.getValue() is used as an index into setting.getOptions();
                        // passing false skips the selection animation.
                        settingHolder.optionSpinner.setSelection(setting.getValue(), false);
                        settingHolder.timeSwitch.setChecked(setting.isTimeShown());
                        settingHolder.optionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // onItemSelected also fires for programmatic selections such as
                                // setSelection above. Only when the activity's userInteracted flag
                                // is set is the choice forwarded, and the flag is then cleared, so
                                // each flag allows one forwarded change.
                                if (!activityRef.get().userInteracted) {
                                    return;
                                }
                                String selectedItem = (String) settingHolder.optionSpinner.getItemAtPosition(position);
                                // The time flag is true only for id 5 with its switch on; every
                                // other setting gets false.
                                activityRef.get().handleSettingChange(setting.getId(), selectedItem, setting.getId() == 5 && settingHolder.timeSwitch.isChecked());
                                activityRef.get().userInteracted = false;
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });
                    }
                }
                break;
            case 1:
                final ShowMoreViewHolder moreHolder = (ShowMoreViewHolder) holder;
                // The label reflects the current state: "less" while expanded, "more" while
                // collapsed.
                moreHolder.showMoreButton.setText(expanded ? activityRef.get().getString(R.string.label_show_less_options) : activityRef.get().getString(R.string.label_show_more_options));
                moreHolder.showMoreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!expanded) {
                            // Only expanding is tracked; collapsing sends no event.
                            AnalyticsTracker.trackSimpleEvent("SETTING_BUTTON_CLICKED_SHOW_MORE");
                        }
                        expanded = !expanded;
                        // A full refresh is needed because toggling changes the view type of most
                        // positions, not just this row.
                        notifyDataSetChanged();
                    }
                });
                break;
            case 2:
                SettingViewHolder settingViewHolder = (SettingViewHolder) holder;
                ViewGroup.LayoutParams params = settingViewHolder.cardLayout.getLayoutParams();
                // Hidden settings stay in the list as zero-height rows rather than being removed
                // from the item count.
                params.height = 0;
                settingViewHolder.cardLayout.setLayoutParams(params);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The extra position is the show-more/show-less button row.
        return settings.length + 1;
    }

    /**
     * Caches the view lookups of one setting item; the same holder serves visible rows and
     * zero-height hidden rows.
     */
    public class SettingViewHolder extends RecyclerView.ViewHolder {
        private ConstraintLayout cardLayout;
        private ImageView iconView, clickIcon;
        private TextView nameView, descView, selectedOptionView;
        private Spinner optionSpinner;
        private Group timeGroup;
        private SwitchCompat timeSwitch;
        private ImageView indicatorView;

        public SettingViewHolder(View itemView) {
            super(itemView);
            cardLayout = (ConstraintLayout) itemView.findViewById(R.id.cvSettingCard);
            iconView = (ImageView) itemView.findViewById(R.id.ivSettingIcon);
            nameView = (TextView) itemView.findViewById(R.id.tvSettingName);
            descView = (TextView) itemView.findViewById(R.id.tvSettingDesc);
            clickIcon = (ImageView) itemView.findViewById(R.id.ivClickIcon);
            optionSpinner = (Spinner) itemView.findViewById(R.id.spinnerSelectedOption);
            selectedOptionView = (TextView) itemView.findViewById(R.id.tvSelectedOption);
            timeSwitch = (SwitchCompat) itemView.findViewById(R.id.switchShowTime);
            timeGroup = (Group) itemView.findViewById(R.id.groupShowTime);
            indicatorView = (ImageView) itemView.findViewById(R.id.ivIndicator);
        }
    }

    public class ShowMoreViewHolder extends RecyclerView.ViewHolder {
        private Button showMoreButton;

        public ShowMoreViewHolder(View itemView) {
            super(itemView);
            showMoreButton = (Button) itemView.findViewById(R.id.btnShowMore);
        }
    }
}
