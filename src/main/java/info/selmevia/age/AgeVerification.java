/*
 * Runs a Google Play Age Signals check for an activity and records the outcome in static flags
 * that other code reads. checkAge first requests access; a SHARED status issues checkAgeSignals,
 * whose result passes through resolveAgeStatus into handleAgeResult, while other access statuses
 * go to handleAgeStatusCode and any failure to handleAgeError. Each handler sets all four outcome
 * flags together, then marks ageCheckDone and decides which callbacks run. Blocking outcomes show
 * a message and the OK button through the tvMessage and btnOK views instead of continuing.
 */
package info.selmevia.age;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsStatus;
import com.google.android.play.agesignals.model.SignificantChangeStatus;

import info.selmevia.force.rotation.GdprConsentManager;
import info.selmevia.force.rotation.R;

public class AgeVerification {

	/**
	 * Outcome that resolveAgeStatus maps a result to; handleAgeResult chooses flags, message and
	 * callbacks from it.
	 */
	private enum AgeStatus {
		VERIFIED, SUPERVISED, SUPERVISED_APPROVAL_PENDING, SUPERVISED_APPROVAL_DENIED, UNKNOWN, EMPTY
	}

	/**
	 * True only after a VERIFIED result; every other path sets it back to false.
	 */
	public static boolean accessGranted = false;
	/**
	 * True for supervised, pending, denied and verification-required outcomes; false after
	 * verified and on every fallback path.
	 */
	public static boolean adsRemoved = false;
	/** Zero access when AgeStatus.UNKNOWN. */
	public static boolean accessBlocked = false;
	/** Age signals request finished (success, denied, or error). */
	public static boolean ageCheckDone = false;
	/** App acted on the Google Play age result (VERIFIED, SUPERVISED, etc.). */
	public static boolean ageChecked = false;

	static AgeSignalsManager createAgeSignalsManager(Context context) {
		return AgeSignalsManagerFactory.create(context);
	}

	/**
	 * A DECLINED or PENDING change status wins even when ageLower is present; otherwise ageLower
	 * decides, e.g. 18 gives VERIFIED, 17 gives SUPERVISED, null gives EMPTY. A null change status
	 * is tested before each comparison and falls through to the age check.
	 */
	private static AgeStatus resolveAgeStatus(AgeSignalsResult ageSignalsResult) {

		Integer status = ageSignalsResult.significantChangeStatus();
		Integer ageLower = ageSignalsResult.ageLower();

		if (status != null && status == SignificantChangeStatus.DECLINED) {
			return AgeStatus.SUPERVISED_APPROVAL_DENIED;
		} else if (status != null && status == SignificantChangeStatus.PENDING) {
			return AgeStatus.SUPERVISED_APPROVAL_PENDING;
		} else {
			if (ageLower == null) {
				return AgeStatus.EMPTY;
			} else if (ageLower >= 18) {
				return AgeStatus.VERIFIED;
			} else {
				return AgeStatus.SUPERVISED;
			}
		}
	}

	/**
	 * Requests Age Signals access for the activity. When the access status is 1 the age signals are
	 * checked and applied by handleAgeResult(); any other status goes to handleAgeStatusCode(),
	 * failures go to handleAgeError().
	 *
	 * @return the manager used for the requests
	 */
	public static AgeSignalsManager checkAge(final Activity activity,
			final Runnable onVerifiedOrNonAgeSignalsPath,
			final Runnable onAfterAgeResolved) {
		// One manager is captured by the lambda below, so the signals request goes through the
		// instance that asked for access.
		final AgeSignalsManager manager = createAgeSignalsManager(activity);

		// Built now but run only after the access request reports SHARED, so age signals are never
		// requested without shared access.
		Runnable checkAgeSignalsTask = () -> {
			final AgeSignalsRequest request = AgeSignalsRequest.builder().build();

			Task<AgeSignalsResult> task = manager.checkAgeSignals(request);

			// Check the Task for a result.
			task.addOnSuccessListener(new OnSuccessListener<AgeSignalsResult>() {
				@Override
				public void onSuccess(AgeSignalsResult ageSignalsResult) {

					Log.d("force_orientation", "### AGE: source=" + ageSignalsResult.ageRangeSource()
							+ " change=" + ageSignalsResult.significantChangeStatus()
							+ " range=[" + ageSignalsResult.ageLower() + "," + ageSignalsResult.ageUpper() + "]"
							+ " date=" + ageSignalsResult.significantChangeApprovalDate()
							+ " installId=" + ageSignalsResult.installId());

					handleAgeResult(activity, ageSignalsResult, onVerifiedOrNonAgeSignalsPath, onAfterAgeResolved);
				}
			});

			// Get errors
			task.addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(@NonNull Exception e) {
					// A failed signals request takes the same fallback as a failed access request.
					handleAgeError(e, onVerifiedOrNonAgeSignalsPath, onAfterAgeResolved);
				}
			});
		};

		manager.requestAgeSignalsAccess(AgeSignalsAccessRequest.builder()
				.setActivity(activity)
				.build())
				.addOnSuccessListener(new OnSuccessListener<AgeSignalsAccessResult>() {
					@Override
					public void onSuccess(AgeSignalsAccessResult ageSignalsAccessResult) {
						Integer accessResultCode = ageSignalsAccessResult.ageSignalsStatus();
						// A null access status is treated as not shared and goes to
						// handleAgeStatusCode, which takes its fallback branch for it.
						if (accessResultCode != null
								&& accessResultCode == AgeSignalsStatus.SHARED) {
							checkAgeSignalsTask.run();
						} else {
							handleAgeStatusCode(activity, accessResultCode, onVerifiedOrNonAgeSignalsPath,
									onAfterAgeResolved);
						}
					}
				})
				.addOnFailureListener(new OnFailureListener() {
					@Override
					public void onFailure(@NonNull Exception e) {
						handleAgeError(e, onVerifiedOrNonAgeSignalsPath, onAfterAgeResolved);
					}
				});

		// Returned before either task completes; the flags mean something only once ageCheckDone
		// is true.
		return manager;

	}

	/**
	 * Only VERIFICATION_REQUIRED blocks here; any other code, null included, resets the flags and
	 * continues on the normal path.
	 */
	public static void handleAgeStatusCode(Activity activity, Integer accessResultCode,
			Runnable onVerifiedOrNonAgeSignalsPath,
			Runnable onAfterAgeResolved) {

		if (accessResultCode != null && accessResultCode == AgeSignalsStatus.VERIFICATION_REQUIRED) {
			accessGranted = false;
			ageChecked = true;
			adsRemoved = true;
			accessBlocked = true;

			Log.d("force_orientation", "### AGE UNKNOWN -> Cannot verify age, please visit Google Play to resolve the issue.");
			// With a null activity or a layout lacking either view, the flags are still set and
			// only the UI change is skipped; neither callback runs in this branch.
			if (activity != null) {
				TextView tvMessage = activity.findViewById(R.id.tvMessage);
				Button btnOK = activity.findViewById(R.id.btnOK);
				if (tvMessage != null) {
					tvMessage.setText(activity.getString(R.string.play_age_not_verified_google_play_resolve));
				}
				if (btnOK != null) {
					btnOK.setVisibility(View.VISIBLE);
				}
			}
			ageCheckDone = true;
		} else {
			accessGranted = false;
			ageChecked = false;
			adsRemoved = false;
			accessBlocked = false;
			Log.d("force_orientation", "### AGE (EMPTY) -> All others users, OLD logic");
			if (onVerifiedOrNonAgeSignalsPath != null) {
				onVerifiedOrNonAgeSignalsPath.run();
			}
			// Set after onVerifiedOrNonAgeSignalsPath, which still sees the earlier value, but
			// before onAfterAgeResolved, which sees the check as done.
			ageCheckDone = true;
			if (onAfterAgeResolved != null) {
				onAfterAgeResolved.run();
			}
		}
	}

	/**
	 * Exception type changes only what is logged; the finally always marks the check done and runs
	 * both callbacks, even if logging or the flag reset throws.
	 */
	public static void handleAgeError(@NonNull Exception e, Runnable onVerifiedOrNonAgeSignalsPath,
			Runnable onAfterAgeResolved) {
		try {
			Log.d("force_orientation", "### AGE GENERIC ERROR: " + e.getMessage());

			if (e instanceof UnsupportedOperationException) {
				Log.d("force_orientation", "### UnsupportedOperationException: " + e.getMessage());
			} else if (e instanceof ApiException) {
				ApiException apiException = (ApiException) e;
				Log.d("force_orientation",
						"### ApiException (" + apiException.getStatusCode() + "): " + e.getMessage());
			}

			accessGranted = false;
			ageChecked = false;
			adsRemoved = false;
			accessBlocked = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Here ageCheckDone is set before either callback, unlike the fallback in
			// handleAgeStatusCode.
			Log.d("force_orientation", "### Fallback to old app logic");
			ageCheckDone = true;
			if (onVerifiedOrNonAgeSignalsPath != null) {
				onVerifiedOrNonAgeSignalsPath.run();
			}
			if (onAfterAgeResolved != null) {
				onAfterAgeResolved.run();
			}
		}
	}

	/**
	 * onVerifiedOrNonAgeSignalsPath runs only for VERIFIED and the fallbacks (EMPTY, null status,
	 * exception); onAfterAgeResolved runs in the finally whenever the outcome leaves accessBlocked
	 * false.
	 */
	public static void handleAgeResult(Activity activity, AgeSignalsResult ageSignalsResult,
			Runnable onVerifiedOrNonAgeSignalsPath,
			Runnable onAfterAgeResolved) {
		try {
			// The return value is discarded; an exception thrown here still routes to the catch
			// fallback.
			ageSignalsResult.installId();
			AgeStatus userStatus = resolveAgeStatus(ageSignalsResult);

			// ===== Apply your GDPR + Ads logic =====

			if (userStatus != null) {
				if (userStatus.equals(AgeStatus.VERIFIED)) {
					accessGranted = true;
					ageChecked = true;
					adsRemoved = false;
					accessBlocked = false;
					// A verified adult is marked in GdprConsentManager as settled with no personal
					// consent given, since being an adult is no consent: ads stay non-personalised.
					GdprConsentManager.personalConsentGiven = false;
					GdprConsentManager.personalConsentPending = false;

					Log.d("force_orientation", "### AGE VERIFIED -> full access");

					if (onVerifiedOrNonAgeSignalsPath != null) {
						onVerifiedOrNonAgeSignalsPath.run();
					}

				} else if (userStatus.equals(AgeStatus.SUPERVISED_APPROVAL_DENIED)) {
					// Denied and pending set the same flags and differ only in the message; with
					// accessBlocked true the finally skips onAfterAgeResolved.
					accessGranted = false;
					ageChecked = true;
					adsRemoved = true;
					accessBlocked = true;

					Log.d("force_orientation", "### AGE SUPERVISED_APPROVAL_DENIED -> BLOCK access completely");
					if (activity != null) {
						TextView tvMessage = activity.findViewById(R.id.tvMessage);
						Button btnOK = activity.findViewById(R.id.btnOK);
						if (tvMessage != null) {
							tvMessage.setText(activity.getString(R.string.play_age_supervised_denied));
						}
						if (btnOK != null) {
							btnOK.setVisibility(View.VISIBLE);
						}
					}
				} else if (userStatus.equals(AgeStatus.SUPERVISED_APPROVAL_PENDING)) {
					accessGranted = false;
					ageChecked = true;
					adsRemoved = true;
					accessBlocked = true;

					Log.d("force_orientation", "### AGE SUPERVISED_APPROVAL_DENIED -> BLOCK access temporarily");
					if (activity != null) {
						TextView tvMessage = activity.findViewById(R.id.tvMessage);
						Button btnOK = activity.findViewById(R.id.btnOK);
						if (tvMessage != null) {
							tvMessage.setText(activity.getString(R.string.play_age_supervised_pending));
						}
						if (btnOK != null) {
							btnOK.setVisibility(View.VISIBLE);
						}
					}
				} else if (userStatus.equals(AgeStatus.SUPERVISED)) {
					// Supervised users continue without ads: accessBlocked stays false, so
					// onAfterAgeResolved still runs, but onVerifiedOrNonAgeSignalsPath does not.
					accessGranted = false;
					ageChecked = true;
					adsRemoved = true;
					accessBlocked = false;

					Log.d("force_orientation", "### AGE SUPERVISED -> Remove Ads");

				} else if (userStatus.equals(AgeStatus.UNKNOWN)) {
					accessGranted = false;
					ageChecked = true;
					adsRemoved = true;
					accessBlocked = true;

					Log.d("force_orientation", "### AGE UNKNOWN -> Cannot verify age, please visit Google Play to resolve the issue.");
					if (activity != null) {
						TextView tvMessage = activity.findViewById(R.id.tvMessage);
						Button btnOK = activity.findViewById(R.id.btnOK);
						if (tvMessage != null) {
							tvMessage.setText(activity.getString(R.string.play_age_not_verified_google_play_resolve));
						}
						if (btnOK != null) {
							btnOK.setVisibility(View.VISIBLE);
						}
					}
				} else {
					// Reached for EMPTY, when no lower age bound came back; behaves like a failed
					// access request.
					accessGranted = false;
					ageChecked = false;
					adsRemoved = false;
					accessBlocked = false;
					// All other users => OLD logic
					Log.d("force_orientation", "### AGE (EMPTY) -> All others users, OLD logic");
					if (onVerifiedOrNonAgeSignalsPath != null) {
						onVerifiedOrNonAgeSignalsPath.run();
					}
				}
			} else {
				accessGranted = false;
				ageChecked = false;
				adsRemoved = false;
				accessBlocked = false;
				// All other users => OLD logic
				Log.d("force_orientation", "### AGE (userStatus is null) -> OLD logic");
				if (onVerifiedOrNonAgeSignalsPath != null) {
					onVerifiedOrNonAgeSignalsPath.run();
				}
			}

		} catch (Exception e) {
			// Any exception in the try, one thrown by a callback included, lands here: flags are
			// reset and the normal path runs.
			e.printStackTrace();

			accessGranted = false;
			ageChecked = false;
			adsRemoved = false;
			accessBlocked = false;
			Log.d("force_orientation", "### AGE (onSuccessHandler exception: " + e.getMessage() + ") -> OLD logic");
			if (onVerifiedOrNonAgeSignalsPath != null) {
				onVerifiedOrNonAgeSignalsPath.run();
			}
		} finally {

			// Runs on every path; e.g. SUPERVISED leaves accessBlocked false so onAfterAgeResolved
			// runs, PENDING sets it true so it does not.
			ageCheckDone = true;
			if (!accessBlocked && onAfterAgeResolved != null) {
				onAfterAgeResolved.run();
			}
		}
	}
}
