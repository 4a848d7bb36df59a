package de.belmeza.yellowfleetapp.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.SwitchPreference;

/**
 * A Switch preference
 */
public class CustomSwitchPreference extends SwitchPreference {

    /**
     * Creates a SwitchPreference object
     * @param context The Context of the view
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *        reference to a style resource that supplies default values for
     *        the view. Can be 0 to not look for defaults.
     * @param defStyleRes A resource identifier of a style resource that
     *        supplies default values for the view, used only if
     *        defStyleAttr is 0 or can not be found in the theme. Can be 0
     *        to not look for defaults.
     */
    public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // All four constructors only forward to SwitchPreference, so this type behaves exactly
        // like its superclass.
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Creates a SwitchPreference object
     * @param context The Context of the view
     * @param attrs The attributes of the XML tag that is inflating the view.
     * @param defStyleAttr An attribute in the current theme that contains a
     *        reference to a style resource that supplies default values for
     *        the view. Can be 0 to not look for defaults.
     */
    public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Creates a SwitchPreference object
     * @param context The Context of the view
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public CustomSwitchPreference(Context context, AttributeSet attrs) {
        // This two-argument form is the one preference XML inflation calls, so it must stay.
        super(context, attrs);
    }

    /**
     * Creates a SwitchPreference object
     * @param context The Context of the view
     */
    public CustomSwitchPreference(Context context) {
        super(context);
    }
}
