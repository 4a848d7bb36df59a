/*
 * Acts as a short-lived entry activity that decides once between the modern and legacy tour
 * screens and launches the chosen one. The decision is fetched asynchronously through UIConfig and
 * stored in mNewUI, where -1 means undecided, 0 legacy and 1 modern, and it is kept across
 * recreation through the saved state. Both launchers are result registrations whose callback
 * finishes this activity when the launched screen returns, and a new intent launches the chosen
 * screen again. The nested RealInternal activities set their layout, action bar and scaling from
 * the modern flag passed to the shared base.
 */
package de.belmeza.yellowfleetapp.tours.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.core.util.Consumer;
import androidx.lifecycle.Lifecycle;

import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.BuildConfig;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.ui.utils.Contracts;
import de.belmeza.yellowfleetapp.ui.BaseActivity;
import de.belmeza.yellowfleetapp.ui.BaseScaledActivity;

@SuppressWarnings("unused")
public class ToursSurface extends BaseActivity {
    static final String KEY_CURRENT_TOUR = ToursSurface.class.getName() + ".current.tour.id";
    private static final String KEY_USE_NEW_UI = ToursSurface.class.getName() + ".new.ui";

    /**
     * Each registration builds a Contract for its target class and finishes this activity once
     * that target returns.
     */
    private final Contracts.Registration<Void, Void> mOpenModern = new Contracts.Registration<>(() -> new ToursSurface.Contract(RealInternalModern.class), this::onCloseReal);
    private final Contracts.Registration<Void, Void> mOpenLegacy = new Contracts.Registration<>(() -> new ToursSurface.Contract(RealInternalLegacy.class), this::onCloseReal);

    private void onCloseReal(Void unused) {
        finish();
    }

    private final Consumer<Intent> mOnNewIntent = inte -> onReOpen();
    /**
     * -1 means no decision yet; onReOpen and the restore path in onCreate both test for it.
     */
    private int mNewUI = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tour_pre_decision_main_ui);
        // The observers are attached in onCreate, before fetchAbilityToUI can launch either
        // registration.
        getLifecycle().addObserver(mOpenModern);
        getLifecycle().addObserver(mOpenLegacy);
        setModule(ModuleManager.EModule.ORDER.mask());

        final ActionBar action_bar = getSupportActionBar();
        if (action_bar != null)
            action_bar.hide();

        // A restored value of 0 or 1 skips the fetch and launches nothing here; -1 means the state
        // was saved before the answer arrived, so it is fetched again.
        if (savedInstanceState == null)
            fetchAbilityToUI();
        else if ((mNewUI = savedInstanceState.getInt(KEY_USE_NEW_UI, -1)) < 0)
            fetchAbilityToUI();

        addOnNewIntentListener(mOnNewIntent);
    }

    @Override
    protected void onDestroy() {
        removeOnNewIntentListener(mOnNewIntent);

        super.onDestroy();
    }

    /**
     * Ignores new intents that arrive before the decision, or after the lifecycle has dropped
     * below CREATED.
     */
    private void onReOpen() {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)
            && (mNewUI >= 0))
            startUI();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_USE_NEW_UI, mNewUI);
    }

    private void fetchAbilityToUI() {
        UIConfig.AbilityChangeUI.get(this)
                .useNewUI()
                .thenAcceptUI(using_new_ui -> {
                    GraphicHelper.ensureActivityBy(this);
                    // Stored before startUI, so it is saved on recreation and reused by later
                    // re-opens.
                    mNewUI = using_new_ui ? 1 : 0;
                    startUI();
                });
    }

    private void startUI() {
        if (mNewUI == 1)
            mOpenModern.launch(null);
        else
            mOpenLegacy.launch(null);
    }

    public static class RealInternalModern extends RealInternalBase {
        public RealInternalModern() {
            // Modern mode is on unless BuildConfig.FLAVOR equals the flavor constant tested here;
            // in that flavor the screen gets legacy scaling and a hidden action bar.
            super(!BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_VOLVO), R.layout.tours_main_surface);
        }
    }

    public static class RealInternalLegacy extends RealInternalBase {
        public RealInternalLegacy() {
            super(false, R.layout.tours_legacy_main_surface);
        }
    }

    public static class RealInternalBase extends BaseActivity {
        private final boolean mModern;
        private final int mLayout;

        protected RealInternalBase(boolean modern, int layout) {
            mModern = modern;
            mLayout = layout;
            // Runs at construction, before onCreate, and for every instance, so the class follows
            // the current nativeFontSizeTourUI setting.
            if (modern && ConfigurationManager.Order.nativeFontSizeTourUI())
                // no scaling wanted in this case
                BaseScaledActivity.excludeFromScaling(this.getClass());
            else
                // back to base scaling for any other default layout
                BaseScaledActivity.includeForScaling(this.getClass());
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setModule(ModuleManager.EModule.ORDER.mask());

            setContentView(mLayout);

            final ActionBar action_bar = getSupportActionBar();
            if (action_bar == null)
                return;

            // Example: legacy in any other flavor shows the Up arrow, while modern, or any screen
            // in the tested flavor, hides the bar.
            if (!mModern && !BuildConfig.FLAVOR.equals(YellowFleetApp.FLAVOR_VOLVO)) {
                action_bar.setDisplayHomeAsUpEnabled(true);
            } else
                action_bar.hide();
        }
    }

    private static class Contract extends ActivityResultContract<Void, Void> {
        private final Class<?> mClazz;

        private Contract(Class<?> clazz) {
            mClazz = clazz;
        }

        @Override
        public Intent createIntent(@NonNull Context context, Void i) {
            // REORDER_TO_FRONT with SINGLE_TOP brings an existing instance of the target forward
            // instead of stacking a new one, so repeated launches from onReOpen reuse it.
            return new Intent(context, mClazz).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }

        @Override
        public Void parseResult(int resultCode, Intent result) {
            // The result is ignored; the callback only needs to know that the screen returned.
            return null;
        }
    }
}
