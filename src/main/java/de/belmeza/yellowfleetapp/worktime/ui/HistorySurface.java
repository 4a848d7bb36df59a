/*
 * Hosts a history fragment whose class comes from the launching intent, and builds it by
 * reflection from the person list, the master storage and true for its boolean parameter. The
 * fragment is created only on a fresh start; on recreation the fragment manager's restored
 * fragment is left in place. A back press ends the activity with RESULT_CANCELED.
 */
package de.belmeza.yellowfleetapp.worktime.ui;

import android.os.Bundle;

import androidx.activity.OnBackPressedCallback;
import androidx.fragment.app.Fragment;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.core.driver.Driver;
import de.belmeza.yellowfleetapp.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class HistorySurface extends BaseActivity
{
    /**
     * Class of the fragment to show; it needs a public constructor taking (List, Driver.Storage,
     * boolean).
     */
    static   final String ARG_HISTORY_UI    = HistorySurface.class.getName() + ".ui";           // Class<? extends Fragment>
    public   static final String ARG_PERSONS       = HistorySurface.class.getName() + ".persons";      // ArrayList<String>
    public   static final String ARG_MASTER        = HistorySurface.class.getName() + ".master";       // Parcelable Storage
    public   static final String ARG_STAND_ALONE   = HistorySurface.class.getName() + ".stand.alone";

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_container );

        if( getSupportActionBar() != null ) getSupportActionBar().setDisplayHomeAsUpEnabled( true );

        if( savedInstanceState == null )
        {
            @SuppressWarnings( "unchecked" ) Class<? extends Fragment> historyUi = ( Class<? extends Fragment> )
                    getIntent().getSerializableExtra( ARG_HISTORY_UI );

            ArrayList<String> persons = getIntent().getStringArrayListExtra( ARG_PERSONS );
            Driver.Storage master = getIntent().getParcelableExtra( ARG_MASTER );

            try
            {
                // A missing class extra, no matching constructor or a failing constructor all land
                // in the catch, which closes the activity.
                getSupportFragmentManager().beginTransaction().replace( R.id.fragmentXml, historyUi.getConstructor( List.class, Driver.Storage.class, boolean.class )
                        .newInstance( persons, master, true ) ).commit();
            }
            catch( Throwable ignore )
            {
                finish();
            }
        }

        getOnBackPressedDispatcher().addCallback( this, new OnBackPressedCallback( true )
        {
            @Override
            public void handleOnBackPressed()
            {
                setResult( RESULT_CANCELED );
                finish();
            }
        });
    }
}
