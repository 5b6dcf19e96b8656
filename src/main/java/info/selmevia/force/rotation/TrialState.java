/*
 * Shared static trial flag, initially false, with start and end dates that start null.
 */
package info.selmevia.force.rotation;

import java.util.Date;

public class TrialState {
    public static boolean trialActive = false;
    public static Date trialStartDate;
    public static Date trialEndDate;
}
