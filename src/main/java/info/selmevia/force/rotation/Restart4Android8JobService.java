/*
 * When the job runs and BGService reports that its context is not ready, this calls
 * RestartReceiver.restartLogic with the job's context. Returning false from onStartJob tells the
 * system the work finished synchronously; false from onStopJob asks it not to reschedule.
 */
package info.selmevia.force.rotation;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class Restart4Android8JobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params)
    {
        if (!BGService.isContextReady())
        {
            Log.d("force_orientation", "*** Restart4Android8JobService: onStartJob: restartLogic...");
            RestartReceiver.restartLogic(this);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        return false;
    }
}
