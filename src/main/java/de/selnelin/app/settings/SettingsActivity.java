/*
 * A preference screen built from the settings XML under a toolbar with a back button that calls
 * finish. At creation it snapshots six favourite and profile-visibility settings; finish compares
 * them with current values and, on any difference, sets the preferences-changed setting and starts
 * UploadService. Clicks on the tour and bug-report entries open the tour or an email chooser
 * filled with device details. The version entry shows the app's version name and code. On devices
 * below API 21 it substitutes AppCompat widgets while the preference views are inflated.
 */
package de.selnelin.app.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatCheckedTextView;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;

import de.selnelin.app.R;
import de.selnelin.app.model.Persistence;
import de.selnelin.app.service.UploadService;
import de.selnelin.app.util.AppUtils;

@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener{

    /**
     * Values at opening, compared in finish to detect whether the user changed anything that needs
     * uploading.
     */
    private boolean routeFavorited;
    private boolean hotspotFavorited;
    private boolean showProfile;
    private boolean showName;
    private boolean showImage;
    private boolean showProvince;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.settings);
        toolbar.setTitleTextColor(getResources().getColor(R.color.dark_cyan));
        toolbar.setNavigationIcon(AppUtils.getDrawableCompat(R.drawable.ic_action_back,this));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the overridden finish so the change check and upload also run for
                // toolbar navigation.
                finish();
            }
        });

        // Must precede the findPreference calls below, which would otherwise return null.
        addPreferencesFromResource(R.xml.settings);

        routeFavorited = Persistence.isSettingSet(R.string.key_route_favorited);
        hotspotFavorited =  Persistence.isSettingSet(R.string.key_hotspot_favorited);
        showProfile =  Persistence.isSettingSet(R.string.key_show_profile);
        showName =  Persistence.isSettingSet(R.string.key_show_name);
        showImage =  Persistence.isSettingSet(R.string.key_show_image);
        showProvince =  Persistence.isSettingSet(R.string.key_show_province);


        Preference tour = findPreference(getString(R.string.key_show_tour));
        // Both entries share this listener and are told apart by key in onPreferenceClick.
        tour.setOnPreferenceClickListener(this);

        Preference sendBugReport = findPreference(getString(R.string.key_send_bug_report));
        sendBugReport.setOnPreferenceClickListener(this);

        showAppVersion();
    }

    private void showAppVersion() {
        Preference appVersion = findPreference(getString(R.string.key_version));
        // Title shown if the package lookup fails, since the empty catch leaves this value in
        // place.
        String version = "PackageManager.NameNotFoundException";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // A version name of "1.2" with code 15 gives the title "1.2 (15)".
            version = pInfo.versionName + " (" + pInfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
        }
        appVersion.setTitle(version);
    }

    /**
     * Hook called for every view the layout inflater creates; returning null lets the framework
     * build the view itself.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Allow super to try and create a view first
        final View result = super.onCreateView(name, context, attrs);
        if (result != null) {
            return result;
        }

        // Below API 21 the tinted AppCompat variants replace the framework widgets.
        if (Build.VERSION.SDK_INT < 21) {
            // If we're running pre-L, we need to 'inject' our tint aware Views in place of the
            // standard framework versions
            switch (name) {
                case "EditText":
                    return new AppCompatEditText(this, attrs);
                case "Spinner":
                    return new AppCompatSpinner(this, attrs);
                case "CheckBox":
                    AppCompatCheckBox cb = new AppCompatCheckBox(this, attrs);
                    // Checkable widgets also get the action background drawable so they match the
                    // app's style.
                    cb.setBackgroundResource(R.drawable.background_action);
                    return cb;
                case "RadioButton":
                    return new AppCompatRadioButton(this, attrs);
                case "CheckedTextView":
                    AppCompatCheckedTextView ctv = new AppCompatCheckedTextView(this, attrs);
                    ctv.setBackgroundResource(R.drawable.background_action);
                    return ctv;
            }
        }

        return null;
    }

    @Override
    public void finish() {
        // Any one of the six settings differing from its snapshot is enough; toggling a setting
        // and back again counts as unchanged.
        if (   routeFavorited != Persistence.isSettingSet(R.string.key_route_favorited)
            || hotspotFavorited != Persistence.isSettingSet(R.string.key_hotspot_favorited)
            || showProfile != Persistence.isSettingSet(R.string.key_show_profile)
            || showName != Persistence.isSettingSet(R.string.key_show_name)
            || showImage != Persistence.isSettingSet(R.string.key_show_image)
            || showProvince != Persistence.isSettingSet(R.string.key_show_province)) {

            // Records that settings changed before starting the upload service, so it is stored as
            // a persistent setting rather than passed in the intent.
            Persistence.setSetting(R.string.key_preferences_changed, true);
            startService(new Intent(this, UploadService.class));
        }

        super.finish();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {

        // Keys are compared ignoring case, and both checks run for every click.
        if (preference.getKey().equalsIgnoreCase(getString(R.string.key_send_bug_report))){
            sendBugReport();
        }

        if (preference.getKey().equalsIgnoreCase(getString(R.string.key_show_tour))){
            Intent intent = new Intent(this, TourActivity.class);
            startActivity(intent);
        }
        // Returning true marks the click as handled.
        return true;
    }

    /**
     * Builds a plain-text body from the app version, the OS kernel version, the API level and
     * device, model and product names, then lets the user pick a sending app.
     */
    private void sendBugReport() {
        String appVersionText = "PackageManager.NameNotFoundException";
        try{
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionText = "App version name: " + pInfo.versionName + ". Version code: " + pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Starts with a blank line followed by the version text, e.g. "App version name: 1.2.
        // Version code: 15".
        String emailBody = "\n" + appVersionText;
        emailBody += "\n\n-Android OS version: " + System.getProperty("os.version");
        emailBody += "\n\n-Android API level: " + android.os.Build.VERSION.SDK_INT;
        emailBody += "\n\n-Device: " + android.os.Build.DEVICE+ ", " + android.os.Build.MODEL + ", " + android.os.Build.PRODUCT;

        Uri emailUri = Uri.fromParts("mailto", "support@mail.example", null);

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setData(emailUri);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.problem_report_title));
        emailIntent.putExtra(Intent.EXTRA_TEXT, emailBody);

        // The chooser is shown even when only one app can handle the intent, titled with the
        // bug-report setting label.
        startActivity(Intent.createChooser(emailIntent, getString(R.string.setting_send_bug_report)));
    }
}
