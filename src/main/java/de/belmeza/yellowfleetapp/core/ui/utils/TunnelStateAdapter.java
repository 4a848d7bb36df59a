/*
 * Maps tunnel state callbacks onto two indicator views: the running view shows for RUNNING, the
 * establishing view shows for ESTABLISHING, and both are hidden for any other state. The views
 * come either from a sub-layout found inside an existing parent, or from a freshly inflated
 * notification layout that also holds driver entry and countdown views, which start hidden.
 */
package de.belmeza.yellowfleetapp.core.ui.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.communication.TunnelStateManager;

/**
 * The tunnel state adapter. Provides interface to
 * UI for visualizing the state of the tunnel.
 */
public class TunnelStateAdapter implements TunnelStateManager.StateCallback
{
    private final View mParent;
    private final View mRunning;
    private final View mEstablishing;
    /**
     * Only the Context constructor sets this and the countdown; they stay null when built from a
     * parent view, so callers of driverIfPresent and driverCountdown must handle null.
     */
    private final ImageView mDriverEntry;
    private final TextView mDriverCountdown;

    public TunnelStateAdapter(View parent, int res_id)
    {
        mDriverEntry = null;
        mDriverCountdown = null;

        mParent = parent.findViewById(res_id);
        mRunning = mParent.findViewById(R.id.tunnel_state_running);
        // This field holds the view with id tunnel_state_failed, which is the one shown for
        // ESTABLISHING.
        mEstablishing = mParent.findViewById(R.id.tunnel_state_failed);

        mParent.setClickable(false);
        mParent.setFocusable(false);
    }

    public TunnelStateAdapter(Context ctx)
    {
        // Inflated with no parent, so the caller must attach getUI() to a container itself.
        mParent = LayoutInflater.from(ctx).inflate(R.layout.yf_connection_notify, null);
        mRunning = mParent.findViewById(R.id.tunnel_state_running);
        mEstablishing = mParent.findViewById(R.id.tunnel_state_failed);
        mDriverEntry = mParent.findViewById(R.id.action_driver);
        mDriverCountdown = mParent.findViewById(R.id.action_auth_countdown);

        mDriverEntry.setVisibility(View.GONE);
        mDriverCountdown.setVisibility(View.GONE);

        mParent.setClickable(false);
        mParent.setFocusable(false);
    }

    public View getUI() { return mParent; }
    public ImageView driverIfPresent() { return mDriverEntry; }
    public TextView driverCountdown() { return mDriverCountdown; }

    @Override
    public void onTunnelStateChanged(TunnelStateManager.States state)
    {
        switch (state)
        {
            case RUNNING:
                mRunning.setVisibility(View.VISIBLE);
                mEstablishing.setVisibility(View.INVISIBLE);
                break;

            case ESTABLISHING:
                mRunning.setVisibility(View.INVISIBLE);
                mEstablishing.setVisibility(View.VISIBLE);
                break;

            // INVISIBLE keeps both views' layout space, unlike GONE, so the layout does not shift
            // between states.
            default:
                mRunning.setVisibility(View.INVISIBLE);
                mEstablishing.setVisibility(View.INVISIBLE);
                break;
        }
    }
}
