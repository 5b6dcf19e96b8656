package info.selmevia.age;

import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsErrorCode;
import com.google.android.play.agesignals.model.AgeSignalsStatus;
import com.google.android.play.agesignals.model.SignificantChangeStatus;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;

import java.util.Date;

/**
 * Age Signals API mock configuration for testing and demo purpose.
 *
 * Settings:
 *   1. ageGateEnabled  — true = age check only for users in the US or Brazil,
 *                        false = age check for all users
 *   2. ageStatus       — which age status to simulate (including API error scenarios)
 *
 * API error scenarios supported:
 *   - ACCESS_ERROR      — the access request throws an exception
 *   - CHECK_ERROR       — the access request succeeds, but the age signals request throws
 */
public class AgeSignalsTestConfig {

    /**
     * Statuses ADULT through DENIED produce a full signals result. NOT_SHARED and
     * VERIFICATION_REQUIRED set only an access status. ACCESS_ERROR and CHECK_ERROR make a request
     * throw. NO_AGE yields a result that carries only the install id.
     */
    public enum AgeStatus {
        ADULT,                  // Adult user (18+)
        MINOR,                  // Underage user (13 to 17)
        PENDING,                // Parent approval pending
        APPROVED,               // Parent-approved teen
        DENIED,                 // Parent-denied teen
        NOT_SHARED,             // User does not share age
        VERIFICATION_REQUIRED,  // Verification is required
        ACCESS_ERROR,           // The access request throws an exception
        CHECK_ERROR,            // The access request succeeds, but the age signals request throws
        NO_AGE                  // Age signals result without an age range
    }

    /**
     * These are static and mutable so a test or demo can pick the scenario before calling
     * createFakeManager. The status is read when the manager is built, so a later change does not
     * affect a manager that already exists.
     */
    public static AgeStatus ageStatus = AgeStatus.ADULT;
    public static boolean ageGateEnabled = true;
    public static boolean signalsEnabled = true;
    public static boolean bypassed = false;

    /**
     * Resets the mock bypass state.
     */
    public static void resetBypass() {
        bypassed = false;
    }

    /**
     * Builds and returns a FakeAgeSignalsManager pre-configured according to ageStatus.
     * Each call creates a fresh instance.
     *
     *   NOT_SHARED, VERIFICATION_REQUIRED:
     *     only the access result is set
     *
     *   ACCESS_ERROR:
     *     the access request throws AgeSignalsException
     *
     *   CHECK_ERROR:
     *     the access request succeeds, but the age signals request throws
     *
     *   Normal statuses (ADULT, MINOR, etc.):
     *     both the access request and the age signals request succeed
     */
    static FakeAgeSignalsManager createFakeManager() {
        // A new manager on every call, so values queued with setNext for one run never carry over
        // into the next.
        FakeAgeSignalsManager fakeManager = new FakeAgeSignalsManager();

        switch (ageStatus) {
            case ACCESS_ERROR:
                fakeManager.setNextRequestAgeSignalsAccessException(
                        new AgeSignalsException(AgeSignalsErrorCode.INTERNAL_ERROR));
                break;

            // This uses the same access status (1) as the normal path, so this case differs from a
            // normal run only in the signals request.
            case CHECK_ERROR:
                // access request succeeds, but the age signals request throws an exception
                fakeManager.setNextAgeSignalsAccessResult(buildAccessResult(AgeSignalsStatus.SHARED));
                fakeManager.setNextAgeSignalsException(
                        new AgeSignalsException(AgeSignalsErrorCode.INTERNAL_ERROR));
                break;

            case NOT_SHARED:
                fakeManager.setNextAgeSignalsAccessResult(buildAccessResult(AgeSignalsStatus.NOT_SHARED));
                break;

            case VERIFICATION_REQUIRED:
                fakeManager.setNextAgeSignalsAccessResult(buildAccessResult(AgeSignalsStatus.VERIFICATION_REQUIRED));
                break;

            // Reached by ADULT, MINOR, PENDING, APPROVED, DENIED and NO_AGE.
            default:
                // Normal status: both requests succeed
                fakeManager.setNextAgeSignalsAccessResult(buildAccessResult(AgeSignalsStatus.SHARED));
                fakeManager.setNextAgeSignalsResult(buildSignalsResult(ageStatus));
                break;
        }

        return fakeManager;
    }

    private static AgeSignalsAccessResult buildAccessResult(
            int status) {
        return AgeSignalsAccessResult.builder()
                .setAgeSignalsStatus(status)
                .build();
    }

    private static AgeSignalsResult buildSignalsResult(AgeStatus status) {
        AgeSignalsResult.Builder builder = AgeSignalsResult.builder()
                .setInstallId("12345678");

        // These source and change-status codes go to the builder unchanged. Only ADULT uses the
        // explicit source. MINOR and the three parent-approval cases all use the implicit source
        // with the range 13 to 17.
        Integer source_explicit = 3;
        Integer source_implicit = 2;

        switch (status) {
            case ADULT:
                // A null upper bound leaves the range open above 18.
                builder.setAgeLower(18)
                       .setAgeUpper(null)
                       .setAgeRangeSource(source_explicit);
                break;
            case MINOR:
                builder.setAgeLower(13)
                       .setAgeUpper(17)
                       .setAgeRangeSource(source_implicit);
                break;
            case PENDING:
                builder.setAgeLower(13)
                       .setAgeUpper(17)
                       .setAgeRangeSource(source_implicit)
                       .setSignificantChangeStatus(SignificantChangeStatus.PENDING);
                break;
            case APPROVED:
                builder.setAgeLower(13)
                       .setAgeUpper(17)
                       .setAgeRangeSource(source_implicit)
                       .setSignificantChangeStatus(SignificantChangeStatus.APPROVED)
                       .setSignificantChangeApprovalDate(new Date());
                break;
            case DENIED:
                builder.setAgeLower(13)
                       .setAgeUpper(17)
                       .setAgeRangeSource(source_implicit)
                       .setSignificantChangeStatus(SignificantChangeStatus.DECLINED)
                       .setSignificantChangeApprovalDate(new Date());
                break;
            // NO_AGE and any other unlisted status keep only the install id, which gives a result
            // with no age range.
            default:
                break;
        }

        return builder.build();
    }
}
