/*
 * Entry screen that decides whether an age check runs before StartActivity opens. When
 * ageGateEnabled is true, only users that AgeRegionDetector places in the US or Brazil are
 * checked; when it is false, every user is checked. Without a check it marks ageCheckDone, starts
 * the ad SDK and forwards at once. Otherwise it shows the age layout and hands
 * AgeVerification.checkAge two runnables: one starts the ad SDK and one opens StartActivity.
 */
package info.selmevia.force.rotation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import info.selmevia.age.AgeRegionDetector;
import info.selmevia.age.AgeSignalsTestConfig;
import info.selmevia.age.AgeVerification;

/**
 * Entry activity. Checks age eligibility before launching StartActivity.
 * When the age gate is enabled, only users in the US or Brazil are checked.
 */
public class  AgeActivity extends AppCompatActivity {

    private Button okButton;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isUsOrBrazil = AgeRegionDetector.isUsOrBrazil(this);
		// Example: gate enabled and user outside the US and Brazil gives false, so the check is
		// skipped; gate disabled always gives true.
		boolean shouldCheckAge = AgeSignalsTestConfig.ageGateEnabled ? isUsOrBrazil : true;

		if (!shouldCheckAge) {
            AgeVerification.ageCheckDone = true;
            AdSdkHelper.initSdk(getApplicationContext());
            launchStartActivity();
        } else {
            setupViews();
            checkAgeGate();
        }
	}

    /**
     * Configure the age gate UI.
     * Currently hides the OK button.
     */
    private void setupViews() {
        setContentView(R.layout.activity_age);
        okButton = findViewById(R.id.btnOK);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                BGService.stopServiceSafely(AgeActivity.this);
                BGService.cancelNotification(AgeActivity.this);
                System.exit(-1);
            }
        });
        // The listener is attached but the button is hidden straight away; if it is shown,
        // pressing it finishes, stops the service, cancels the notification and ends the process.
        okButton.setVisibility(View.GONE);

        EdgeToEdgeHelper.applyEdgeToEdge(this);
    }

    /**
     * Opens StartActivity with no transition and closes this screen; overridePendingTransition(0,
     * 0) is called both before and after finish so neither the opening nor the closing animates.
     */
    private void launchStartActivity() {
        Intent intent = new Intent();
        intent.setClass(this, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
        overridePendingTransition(0, 0);
    }

    private void checkAgeGate() {
        Runnable initSdkRunnable = new Runnable() {
            @Override
            public void run() {
                AdSdkHelper.initSdk(getApplicationContext());
            }
        };
        Runnable launchStartRunnable = new Runnable() {
            @Override
            public void run() {
                launchStartActivity();
            }
        };

        // Reset mock bypass flag
        AgeSignalsTestConfig.resetBypass();

        try {
            // Passing the two runnables lets AgeVerification decide when the SDK starts and when
            // this screen is left.
            AgeVerification.checkAge(this, initSdkRunnable, launchStartRunnable);
        } catch (Exception e) {
            AgeVerification.ageCheckDone = true;
            AdSdkHelper.initSdk(getApplicationContext());
            launchStartRunnable.run();
        }
    }

}
