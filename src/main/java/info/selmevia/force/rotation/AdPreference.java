/*
 * Shows a banner ad under a settings-screen preference. When the view is created, the saved ad
 * status is reloaded. If ads are not disabled, a banner AdView is built. AdRequestHelper may skip
 * the request or prepare it, and then the banner is appended to the preference's layout and
 * loaded. A disabled status, an exception, or a failed load hides the banner.
 */
package info.selmevia.force.rotation;

import android.app.Activity;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;


public class AdPreference extends Preference {

    private Activity activity;
    /**
     * Stored by every constructor; used for the ad status, the helper calls and the AdView itself.
     */
    private Context context;
    private View preferenceView;
    private AdView adView;
    

    public AdPreference(Context context) {
        super(context);
        this.context = context;
        
    }

    public AdPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        
    }

    public AdPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        preferenceView = super.onCreateView(parent);

        activity = (Activity) this.getContext();  

        try {
            
            // The status is loaded first so the static adsDisabled flag reflects stored state
            // before it is read.
            AdStatus.getInstance(context).loadStatus();
            if (false == AdStatus.adsDisabled ) {
                showAd(preferenceView);
            }    
            else {
                hideAd();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            hideAd();    
        }            

        return preferenceView;
    }

    private void hideAd() {
        try {
            // adView stays null until showAd creates one, so this check makes hiding a no-op when
            // no banner exists. GONE also releases its layout space.
            if (null != adView) {
                adView.setVisibility(View.GONE); 
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }            
    }

    private void showAd(View parentView) {
        try {
            adView= new AdView(this.context);
            
            adView.setAdUnitId(MainActivity.adUnitId);
            
            adView.setAdSize(AdSize.BANNER);
                        
            AdRequest.Builder builder = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
            .addTestDevice("661812C5DE016F158048AFAF92581027")
            .addTestDevice("7984BAFE4B601BB0544DC39EFBEB73F5")
            .addTestDevice("359A1E104C859BC8EB0FCBD78E228BD9")
            .addTestDevice("4CFE0882CDD270CC1B0A9C3277AC06FB");
            
            // no ad is requested when the helper says to skip it
            if (AdRequestHelper.shouldSkipAd(context)) {
                // Returning here leaves the new AdView unattached and unloaded, so nothing is
                // shown.
                return;
            }            
            
            AdRequestHelper.prepareRequest(context, builder);
            
            AdRequest adRequest = builder.build();

            // Casts the preference's view to LinearLayout. Any other type throws, the exception is
            // caught below, and no banner is added.
            LinearLayout layout = ((LinearLayout)parentView);
            layout.addView(adView);              

            // The listener is attached before loadAd so it is in place when the load reports back.
            // On failure, the banner is hidden.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    hideAd();
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                }
            });
           
            adView.loadAd(adRequest);

        } catch (Exception e) {
            // Errors are only printed. A banner already added to the layout stays there.
            e.printStackTrace();
           
        }        
    }    
}
