/*
 * Registers the work-time module as a ModuleItem. The item either starts MainSurface, passing the
 * chosen model and login classes as intent extras, or builds the login fragment directly. Both
 * paths call determineModel, which picks a convoy or single-user setup and the terminal variant.
 * Each call to determineModel also registers MainSurface for or against scaling, so that setting
 * follows the latest call.
 */
package de.belmeza.yellowfleetapp.worktime;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.module.ModuleItem;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.module.ModuleObserver;
import de.belmeza.yellowfleetapp.ui.BaseScaledActivity;
import de.belmeza.yellowfleetapp.worktime.convoy.ui.ConvoyHelper;
import de.belmeza.yellowfleetapp.worktime.model.FlowHolder;
import de.belmeza.yellowfleetapp.worktime.ui.ConvoyLoginUI;
import de.belmeza.yellowfleetapp.worktime.ui.MainSurface;
import de.belmeza.yellowfleetapp.worktime.ui.SingleLoginUI;
import de.belmeza.yellowfleetapp.worktime.ui.TerminalLoginUI;

import java.lang.reflect.Constructor;

public class WTCommonModule {

    private static class WTItem extends ModuleItem {

        // Picks the model and login classes and configures scaling of the main surface.
        private static <T extends FlowHolder, F extends Fragment> Pair<Class<T>, Class<F>> determineModel() {

            boolean terminal = MainUIConfigurator.instance().isTerminal();

            // Raw Class types allow the result to be returned as Class<T> and Class<F> through an
            // unchecked conversion; callers use FlowHolder and Fragment as type arguments.
            Class modelClass;
            Class loginClass;

            // The convoy setup is used only when ConvoyHelper reports the ability and the device
            // is not a terminal; otherwise the single model is paired with a terminal or single
            // login.
            if (ConvoyHelper.ability() && ! terminal) {
                modelClass = FlowHolder.WTv4ConvoyModel.class;
                loginClass = ConvoyLoginUI.class;
                BaseScaledActivity.includeForScaling(MainSurface.class);
            } else {
                if (terminal) {
                    loginClass = TerminalLoginUI.class;
                } else {
                    loginClass = SingleLoginUI.class;
                }

                // MainSurface is left out of scaling only in terminal mode.
                if (terminal) {
                    BaseScaledActivity.excludeFromScaling(MainSurface.class);
                } else {
                    BaseScaledActivity.includeForScaling(MainSurface.class);
                }

                modelClass = FlowHolder.WTv4SingleModel.class;
            }

            return Pair.create(modelClass, loginClass);
        }

        private WTItem() {
            super(ModuleManager.EModule.WORKTIME_V3.mask(), 60, 1,
                    R.drawable.ic_baseline_schedule_24, R.string.worktime,
                    MainSurface.class,
                    null, null, null);
        }

        @Override
        public String getTitleText(@Nullable final Context context) {
            // In terminal mode the title comes from yttc_name, read through the application
            // context when no context is passed.
            if (MainUIConfigurator.instance().isTerminal()) {
                if (context == null) return YellowFleetApp.getAppContext().getString(R.string.yttc_name);
                return context.getString(R.string.yttc_name);
            } else {
                return super.getTitleText(context);
            }
        }

        @Override
        public int getTitleRes() {
            return MainUIConfigurator.instance().isTerminal()? R.string.yttc_name: super.getTitleRes();
        }

        @Nullable
        @Override
        public Class<? extends ModuleObserver> getObserverClass() {
            // This item has no observer class.
            return null;
        }

        @Override
        protected Intent getIntent(@Nullable Context context) {
            // No intent can be built without a context, so null is returned.
            if (context == null) return null;

            Intent intent = new Intent(context, getActivityClass());
            Bundle args = new Bundle();

            Pair<Class<FlowHolder>, Class<Fragment>> pair = determineModel();

            args.putSerializable(MainSurface.ARG_WORKING_TIME_MODEL_CLASS, pair.first);
            args.putSerializable(MainSurface.ARG_WORKING_TIME_LOGIN_CLASS, pair.second);
            intent.putExtras(args);
            return intent;
        }

        @Override
        public Fragment instantiateFragment() throws Exception {
            Pair<Class<FlowHolder>, Class<Fragment>> pair = determineModel();
            // The chosen login class must have a public constructor taking (Class, String); it
            // receives the model class and a null string. If the constructor is absent,
            // getConstructor's exception leaves through the throws clause.
            Constructor<Fragment> constructor = pair.second.getConstructor(Class.class, String.class);
            return constructor.newInstance(pair.first, null);
        }
    }


    /**
     * Each call returns a new item.
     */
    public static ModuleItem register() {
        return new WTItem();
    }
}
