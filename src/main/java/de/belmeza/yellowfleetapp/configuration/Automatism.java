/*
 * Stores named boolean automation switches as preferences and publishes every change through Flow
 * under the switch's event name. initializePropertySystem lets a caller supply the reader, writer
 * and GUI executor; until it is called, get and set create default PropertyManager objects and a
 * ChainableFuture.GuiExecutor instead. UseCase is also Parcelable, and the static writeToParcel
 * together with CREATOR carry a null use case as a separate marker string.
 */
package de.belmeza.yellowfleetapp.configuration;

import android.os.Parcel;
import android.os.Parcelable;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.Flow;

import java.util.concurrent.Executor;

public class Automatism {
    private static final String PROP_AUTO_DO_NOT_SHOW_IF_AUTH_AVAILABLE = "prop.auto.donot.show.auth.available";
    private static final String PROP_AUTO_NOT_SET = "prop.auto.not.set";

    /**
     * Shared by every UseCase; these stay null until initializePropertySystem is called.
     */
    private static PropertyManager.PropertyReader gPreferenceReader;
    private static PropertyManager.PropertyWriter gPreferenceWriter;
    private static Executor gGuiExecutor;

    public static void initializePropertySystem(PropertyManager.PropertyReader reader,
                                                PropertyManager.PropertyWriter writer,
                                                Executor executor) {
        gPreferenceReader = reader;
        gPreferenceWriter = writer;
        gGuiExecutor = executor;
    }

    public enum UseCase implements Flow.Occurrence, Parcelable {
        DO_NOT_SHOW_ON_AUTH(Automatism.PROP_AUTO_DO_NOT_SHOW_IF_AUTH_AVAILABLE);

        private final String mProperty;
        UseCase(String property) {
            mProperty = property;
        }

        /**
         * Reads back the string written by either writeToParcel method. The not-set marker decodes
         * to null, and a value that matches no constant throws IllegalArgumentException.
         */
        private static UseCase from(Parcel parcel) {
            final String val = parcel.readString();
            if (val.equals(PROP_AUTO_NOT_SET))
                return null;

            for (UseCase use : values()) {
                if (use.mProperty.equals(val))
                    return use;
            }

            throw new IllegalArgumentException("");
        }

        public boolean get() {
            final PropertyManager.PropertyReader reader = gPreferenceReader == null ? PropertyManager.createReader() : gPreferenceReader;
            return reader.getBoolean(mProperty, false);
        }

        /**
         * Runs asynchronously. It commits the flag, then publishes it on the GUI executor and
         * blocks this background task until the publish has run, so the future completes only
         * after subscribers have been notified. A failed commit fails the future with
         * IllegalStateException.
         */
        public ChainableFuture<Boolean> set(boolean enable) {
            return ChainableFuture.<Boolean>produceAsync(() -> {
                final PropertyManager.PropertyWriter writer = gPreferenceWriter == null ? PropertyManager.createWriter() : gPreferenceWriter;
                if (!writer.beginWriting().putBoolean(mProperty, enable).completeWriting())
                    throw new IllegalStateException("Preferences could not be saved properly for " + this);

                // Wait until the change has been published before completing.
                final Executor exec = gGuiExecutor == null ? new ChainableFuture.GuiExecutor() : gGuiExecutor;

                ChainableFuture.runAsync(() -> Flow.instance().publish(this, enable), exec).get();
                return enable;
            });
        }

        @Override
        public String event() {
            // Example: DO_NOT_SHOW_ON_AUTH publishes under
            // "Automatism.Flow.Event.prop.auto.donot.show.auth.available".
            return "Automatism.Flow.Event." + mProperty;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mProperty);
        }

        public final static Parcelable.Creator<Automatism.UseCase> CREATOR = new Parcelable.Creator<>() {
            public Automatism.UseCase createFromParcel(Parcel source) {
                return Automatism.UseCase.from(source);
            }

            public UseCase[] newArray(int size) {
                return new UseCase[size];
            }
        };

        /**
         * Static counterpart for a value that may be null; pair it with CREATOR, which maps the
         * marker back to null.
         */
        public static void writeToParcel(Automatism.UseCase useCase, Parcel parcel, int flags) {
            if (useCase == null)
                parcel.writeString(PROP_AUTO_NOT_SET);
            else
                useCase.writeToParcel(parcel, flags);
        }
    }

    /**
     * Only static members are used, so no instances are created.
     */
    private Automatism() {}
}
