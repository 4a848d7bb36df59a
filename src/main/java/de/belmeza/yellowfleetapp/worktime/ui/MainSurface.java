/*
 * Starts the work-time flow. On a fresh launch it reads the NFC id, the model class and the login
 * UI class from the intent extras, builds the login fragment by reflection from the model class
 * and the NFC id, and hands it to Utils.navigateUI. While it is alive, it subscribes to the
 * MAIN_UI_CHILD_REQUIRE_BAR flow event to set an up button and the work-time title on the action
 * bar. It unsubscribes in onDestroy with the id that subscribe returned. Missing extras, or a
 * login class that cannot be built, close the activity.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.app.libyfapl.FlowEvent;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.worktime.Utils;
import de.belmeza.yellowfleetapp.worktime.model.FlowHolder;

import java.util.Objects;

public class MainSurface extends BaseActivity
{
    public static final String TAG = "WorkingTime_UI";

    public static final String ARG_WORKING_TIME_MODEL_CLASS = MainSurface.class.getName() + ".model";    // Class of the working time model, passed to the login UI.
    public static final String ARG_WORKING_TIME_LOGIN_CLASS = MainSurface.class.getName() + ".login.ui"; // Class of the login UI fragment, built with the model class and the NFC id.

    /**
     * Subscription id from Flow.subscribe; it is reset to 0 after unsubscribing.
     */
    private long mBarNotify = 0;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_container );

        mBarNotify = Flow.instance().subscribe( FlowEvent.MAIN_UI_CHILD_REQUIRE_BAR, target ->
        {
            // Acts only when the event's target is a MainSurface, and changes that target's action
            // bar rather than this instance's.
            if( target instanceof MainSurface )
            {
                ActionBar bar = (( MainSurface ) target ).getSupportActionBar();
                if( bar != null )
                {
                    bar.setDisplayOptions( ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE );
                    bar.setTitle( R.string.worktime );
                }
            }
        });

        // Only on a fresh start; after recreation the fragment manager restores the current
        // fragment.
        if( savedInstanceState == null )
        {
            Bundle args = getIntent().getExtras();
            if( args == null )
            {
                finish();
                Logger.get().e( TAG, "Missing parameters" );
                return;
            }

            String                                    nfcId   = args.getString( "nfc_id" );
            Class<? extends FlowHolder>               model   = CoreUIUtils.getSerializableFrom( ARG_WORKING_TIME_MODEL_CLASS, args, Class.class );
            Class<? extends Fragment>                 ui      = CoreUIUtils.getSerializableFrom( ARG_WORKING_TIME_LOGIN_CLASS, args, Class.class );
            Fragment                                  fragment;

            try
            {
                // The login class needs a public constructor taking (Class, String). A null class
                // makes requireNonNull throw, which the catch handles like any other failure.
                fragment = Objects.requireNonNull(ui).getConstructor( Class.class, String.class ).newInstance( model, nfcId );
            }
            catch( Throwable e )
            {
                Logger.get().e( TAG, "A new Login-UI could not be instantiated for " + ui, e );
                finish();
                return;
            }

            Utils.navigateUI( this, fragment, null );
        }
    }


    @Override
    protected void onDestroy()
    {
        // Unsubscribing here stops the flow from calling back into a destroyed activity.
        Flow.instance().unsubscribe( mBarNotify );
        mBarNotify = 0;

        super.onDestroy();
    }


    @Override
    public void onTrimMemory( int level )
    {
        super.onTrimMemory( level );
        // Only logs the trim level; nothing is released here.
        switch( level )
        {
            case TRIM_MEMORY_UI_HIDDEN:
                Logger.get().d( TAG, "TRIM_MEMORY_UI_HIDDEN" );
                break;

            case TRIM_MEMORY_BACKGROUND:
                Logger.get().d( TAG, "TRIM_MEMORY_BACKGROUND" );
                break;

            default:
                Logger.get().d( TAG, "unrecognized memory level " + level );
        }
    }
}
