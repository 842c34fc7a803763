/*
 * Builds a settings screen entirely in code and stores its values in the "app" shared preferences
 * file. onCreate creates a root screen, adds the checkbox, list and ringtone preferences with
 * their keys and defaults, adds a Debug category only when DebugModeHelper reports debug mode, and
 * installs the finished root last. The start-on-boot checkbox has no key. Its state is instead
 * mirrored to the BootReceiver component's enabled setting, which onPreferenceChange writes
 * whenever the box is toggled.
 */
package com.priberel.photoworld.android.app;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.Settings;

import com.priberel.photoworld.android.BootReceiver;
import com.priberel.photoworld.android.R;
import com.priberel.photoworld.android.app.debug.DebugModeHelper;

/**
 * Activity for displaying preferences.
 */
public class PreferenceActivity extends android.preference.PreferenceActivity
            implements Preference.OnPreferenceChangeListener {

    /**
     * Fetched once in onCreate and reused by onPreferenceChange to read and write the BootReceiver
     * component's enabled state.
     */
    PackageManager mPm;
    
    /**
     * mOnBoot is the only preference given a change listener, and onPreferenceChange identifies it
     * by reference.
     */
    CheckBoxPreference mOnBoot;
    CheckBoxPreference mCompassSpinEnabled;
    ListPreference mSelectionFrequency;
    ListPreference mDistortPosition;
    RingtonePreference mRingtone;
    RingtonePreference mNotificationTone;
    CheckBoxPreference mVibrateEnabled;
    
    /**
     * Default values for the "compass-spin" and "vibrate" keys set below.
     */
    public static final boolean COMPASS_SPIN_ENABLED_DEFAULT = true;
    public static final boolean VIBRATE_ENABLED_DEFAULT = true;

    /**
     * The system default ringtone and notification URIs, as the strings the two ringtone
     * preferences below take as their default values.
     */
    public static final String RINGTONE_URI_DEFAULT =
        Settings.System.DEFAULT_RINGTONE_URI.toString();
    public static final String NOTIFICATION_URI_DEFAULT =
        Settings.System.DEFAULT_NOTIFICATION_URI.toString();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPm = getPackageManager();
        
        // Store the preferences in the "app" shared preferences file.
        getPreferenceManager().setSharedPreferencesName("app");
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        mOnBoot = new CheckBoxPreference(this);
        mOnBoot.setTitle(R.string.onboot_pref_title);
        mOnBoot.setSummary(R.string.onboot_pref_summary);
        mOnBoot.setOnPreferenceChangeListener(this);
        // The default value mirrors whether the boot receiver component
        // is currently enabled.
        mOnBoot.setDefaultValue(mPm.getComponentEnabledSetting(new ComponentName(
            this, BootReceiver.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        root.addPreference(mOnBoot);

        mCompassSpinEnabled = new CheckBoxPreference(this);
        mCompassSpinEnabled.setTitle(R.string.compass_spin_pref_title);
        mCompassSpinEnabled.setSummary(R.string.compass_spin_pref_summary);
        mCompassSpinEnabled.setKey("compass-spin");
        mCompassSpinEnabled.setDefaultValue(COMPASS_SPIN_ENABLED_DEFAULT);
        root.addPreference(mCompassSpinEnabled);       

        mSelectionFrequency = new ListPreference(this);
        mSelectionFrequency.setTitle(R.string.selection_freq_pref_title);
        mSelectionFrequency.setSummary(R.string.selection_freq_pref_summary);
        mSelectionFrequency.setKey("selection-freq");
        // Entries and entry values are paired by index, so the second label maps to "1.0". Both
        // arrays must stay the same length and in the same order.
        mSelectionFrequency.setEntries(new CharSequence[] {
                getText(R.string.selection_freq_value_half),
                getText(R.string.selection_freq_value_one),
                getText(R.string.selection_freq_value_two),
                getText(R.string.selection_freq_value_three),
                getText(R.string.selection_freq_value_four)
        });
        // The stored value is the string, for example "2.0", so readers of "selection-freq" must
        // parse it. The default "1.0" must be one of these values to show as selected.
        mSelectionFrequency.setEntryValues(new CharSequence[] {
            "0.5", "1.0", "2.0", "3.0", "4.0"
        });
        mSelectionFrequency.setDefaultValue("1.0");
        root.addPreference(mSelectionFrequency);

        mDistortPosition = new ListPreference(this);
        mDistortPosition.setTitle(R.string.distort_pos_pref_title);
        mDistortPosition.setSummary(R.string.distort_pos_pref_summary);
        mDistortPosition.setKey("distort-position");
        mDistortPosition.setEntries(new CharSequence[] {
            getText(R.string.distort_pos_value_do_not),
            getText(R.string.distort_pos_value_200m),
            getText(R.string.distort_pos_value_500m),
            getText(R.string.distort_pos_value_1km),
            getText(R.string.distort_pos_value_5km),
            getText(R.string.distort_pos_value_10km),
        });
        // The values are distances in metres kept as strings: the 1km entry stores "1000", and "0"
        // matches the entry that turns distortion off.
        mDistortPosition.setEntryValues(new CharSequence[] {
            "0", "200", "500", "1000", "5000", "10000"
        });
        mDistortPosition.setDefaultValue("0");
        root.addPreference(mDistortPosition);

        // Sounds and notifications.
        PreferenceCategory soundCategory = new PreferenceCategory(this);
        soundCategory.setTitle(R.string.pref_cat_sounds);
        root.addPreference(soundCategory);
        mRingtone = new RingtonePreference(this);
        mRingtone.setKey("ringtone-uri");
        mRingtone.setTitle(R.string.ringtone_pref_title);
        mRingtone.setSummary(R.string.ringtone_pref_summary);
        // OR-ing the two type flags makes the picker offer both ringtones and notification sounds
        // for this one setting.
        mRingtone.setRingtoneType(RingtoneManager.TYPE_RINGTONE | RingtoneManager.TYPE_NOTIFICATION);
        mRingtone.setShowDefault(true);
        // The picker also offers a "Default" item and a "Silent" item.
        mRingtone.setShowSilent(true);
        mRingtone.setDefaultValue(RINGTONE_URI_DEFAULT);
        soundCategory.addPreference(mRingtone);
        mNotificationTone = new RingtonePreference(this);
        mNotificationTone.setKey("notification-tone-uri");
        mNotificationTone.setTitle(R.string.notification_tone_pref_title);
        mNotificationTone.setSummary(R.string.notification_tone_pref_summary);
        // Unlike mRingtone, this picker lists notification sounds only.
        mNotificationTone.setRingtoneType(RingtoneManager.TYPE_NOTIFICATION);
        mNotificationTone.setShowDefault(true);
        mNotificationTone.setShowSilent(true);
        mNotificationTone.setDefaultValue(NOTIFICATION_URI_DEFAULT);
        soundCategory.addPreference(mNotificationTone);
        mVibrateEnabled = new CheckBoxPreference(this);
        mVibrateEnabled.setTitle(R.string.vibrate_pref_title);
        mVibrateEnabled.setSummary(R.string.vibrate_pref_summary);
        mVibrateEnabled.setKey("vibrate");
        mVibrateEnabled.setDefaultValue(VIBRATE_ENABLED_DEFAULT);
        soundCategory.addPreference(mVibrateEnabled);
        
        // Debug settings, only shown when debug mode is enabled.
        DebugModeHelper debugSettings =
            new DebugModeHelper(getPreferenceManager().getSharedPreferences());
        // The Debug category and its host field exist only when debug mode is on, so code reading
        // "debug-host" gets no value from this screen otherwise.
        if (debugSettings.isDebugEnabled()) {
            PreferenceCategory debug = new PreferenceCategory(this);
            debug.setTitle("Debug");
            root.addPreference(debug);
        
            EditTextPreference host = new EditTextPreference(this);
            host.setTitle("Server Address");
            host.setSummary("Host address or ip to connect to");
            host.setKey("debug-host");
            host.getEditText().setHint("Hostname or IP address");
            // Keeps the input box at least 150 dip wide, converted to pixels for the current
            // screen density.
            host.getEditText().setMinWidth(dipToPixels(150f));
            host.setDefaultValue("");
            debug.addPreference(host);
        }

        // The root is installed only after every preference has been added to it.
        setPreferenceScreen(root);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == mOnBoot) {
            int setting;
            // CheckBoxPreference reports its new state as a Boolean, so the cast holds for
            // mOnBoot.
            if (((Boolean) newValue))
                setting = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            else
                setting = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            // DONT_KILL_APP keeps the running app process alive while the component state changes.
            mPm.setComponentEnabledSetting(
                new ComponentName(this, BootReceiver.class), setting, PackageManager.DONT_KILL_APP);
        }
        // Returning true accepts every change, so each preference then stores or shows its new
        // value.
        return true;
    }

    private int dipToPixels(float dip) {
        // Adding 0.5 before truncating rounds to the nearest pixel. At density 0.75, 150 dip gives
        // 112.5 + 0.5 = 113 pixels rather than 112.
        int pixels = (int) (getResources().getDisplayMetrics().density * dip + 0.5f);
        return pixels;
    }
}
