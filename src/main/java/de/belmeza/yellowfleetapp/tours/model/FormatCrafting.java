/*
 * Turns parsed title format elements into display text and keeps the title format settings in sync
 * with the tour library. resolve walks the elements in order and converts each kind to a string:
 * numbers go through a printf pattern, descriptions are optionally translated, and actions become
 * localized labels, with control characters flattened to spaces. registerCarPropertiesHandler
 * listens for the three format car properties, writes changed values into
 * ConfigurationManager.Order and calls notifyTourManagement. notifyTourManagement reads all three
 * settings back and passes them as a JSON payload to IncomingPna on the tour executor context.
 */
package de.belmeza.yellowfleetapp.tours.model;

import androidx.annotation.NonNull;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.cross.libtours.Pnas.IncomingPna;
import de.belmeza.cross.libtours.titleFormat.buildTitle.EstimatedShipmentCount;
import de.belmeza.cross.libtours.titleFormat.buildTitle.Format;
import de.belmeza.cross.libtours.titleFormat.buildTitle.TitleElement;
import de.belmeza.cross.libtours.titleFormat.buildTitle.TitleElementAction;
import de.belmeza.cross.libtours.titleFormat.buildTitle.TitleElementDescription;
import de.belmeza.cross.libtours.titleFormat.buildTitle.TitleElementPlain;
import de.belmeza.cross.libtours.titleFormat.buildTitle.TitleElementProperty;
import de.belmeza.cross.libtours.titleFormat.buildTitle.TitleElementSuffix;
import de.belmeza.cross.libtours.titleFormat.buildTitle.TitleElementValue;
import de.belmeza.cross.libtours.yfGuiModel.YFDestination;
import de.belmeza.lib.common.virtual.fun.BiSupplier;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.device.CarProperties;
import de.belmeza.yellowfleetapp.core.utils.Localization;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.tours.ui.UIConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class FormatCrafting {
    @NonNull
    public static String resolve(@NonNull Collection<TitleElement> format, boolean afterTbImport) {
        StringBuilder sb = new StringBuilder();
        // loop over all format item
        for (TitleElement titleElement: format) {
            // An EstimatedShipmentCount holds a count rather than text, so it never reaches the
            // output; extractShipmentCount reads it instead.
            if(titleElement.isEmpty() || titleElement instanceof EstimatedShipmentCount)    // skip empty items
                continue;

            String str;
            if(titleElement instanceof TitleElementPlain plain) {
                str = eliminateLineBreaks(plain.getText());
            } else if(titleElement instanceof TitleElementProperty data) {
                str = formatAsNumber(data.getProperty(), data.getFormat());
            } else if(titleElement instanceof TitleElementValue data) {
                str = formatAsNumber(data.getValue(), data.getFormat());
            } else if(titleElement instanceof TitleElementDescription) {
                str = ((TitleElementDescription) titleElement).getText();
                // Descriptions are translated only after a tour import, and translation runs
                // before flattening, so escapes in the translated text are handled too.
                if(afterTbImport)
                    str = translateOnFly(str);
                str = eliminateLineBreaks(str);
            } else if(titleElement instanceof TitleElementSuffix) {
                str = eliminateLineBreaks(((TitleElementSuffix) titleElement).getText());
            } else if(titleElement instanceof TitleElementAction) {
                final TitleElementAction actionElement = (TitleElementAction) titleElement;
                // Each action maps to a localized string resource through the app context.
                str = switch(actionElement.getAction()) {
                    case PUT_DOWN -> YellowFleetApp.getAppContext().getString(R.string.order_action_offload);
                    case PICK_UP -> YellowFleetApp.getAppContext().getString(R.string.order_action_load);
                    case SERVICE -> YellowFleetApp.getAppContext().getString(R.string.order_action_service);
                };
            } else
                continue;
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * Blocks on the translation future. Any Throwable, including interruption, returns the
     * untranslated text, and blank input skips the lookup entirely.
     */
    protected static String translateOnFly(@NonNull final String src) {
        if(!src.isBlank()) {
            try {
                return Localization.instance().translate(src).get();
            } catch (Throwable e) {
                return src;
            }
        }
        return src;
    }

    /**
     * Extract estimated amount of shipments by itself or for all destinations.
     * @param tour Destinations of the tour
     * @param tourFormat Format definition for title
     * @param subFormat Format definition for subtitle
     * @return The amount of shipment
     */
    public static int extractShipmentCount(@NonNull Collection<YFDestination> tour , @NonNull Collection<TitleElement> tourFormat, Collection<TitleElement> subFormat) {
        // search for EstimatedShipmentCount on yfTour
        for(var ele : tourFormat) {
            // The first EstimatedShipmentCount in the tour format wins; only when none is found is
            // the subtitle format searched.
            if(ele instanceof EstimatedShipmentCount) {
                return ((EstimatedShipmentCount) ele).getCount();
            }
        }

        // optional search for EstimatedShipmentCount on YF destination
        if(subFormat != null) {
            // subFormat may be null, unlike tourFormat, and is then skipped.
            for(var ele : subFormat) {
                if(ele instanceof EstimatedShipmentCount) {
                    return ((EstimatedShipmentCount) ele).getCount();
                }
            }
        }

        // count shipments on all destinations
        int counter = 0;
        // Fallback sum over all destinations: for example, destinations with 2, 0 and 3 shipments
        // give 5, and no destinations give 0.
        for(var destination : tour) {
            counter += destination.getShipments().size();
        }
        return counter;
    }

    /**
     * Only the INT, FLOAT and DOUBLE format types are applied; for any other type, or a null
     * format, the raw value is only flattened.
     */
    private static String formatAsNumber(String value, Format format) {
        if(format != null) {
            Class<? extends Number> clazz = null;
            switch (format.getType()) {
                case INT -> clazz = Integer.class;
                case FLOAT -> clazz = Float.class;
                case DOUBLE -> clazz = Double.class;
            }
            if(clazz != null) {
                // Calls Integer, Float or Double valueOf(String) reflectively on the trimmed text;
                // for example, " 12 " with INT and the pattern "%03d" becomes "012".
                BiSupplier<Class<? extends Number>, String, Number> converter = (clazz1, item) -> (Number) clazz1.getMethod("valueOf", String.class).invoke(null, item.trim());
                try {
                    // Any failure, such as unparsable text or a pattern that does not fit the
                    // number type, is swallowed and leaves value unchanged.
                    Number resolved = converter.supply(clazz, value);
                    // The default locale decides the decimal separator; for example, 1.5 with
                    // "%.2f" shows as "1,50" under a German locale.
                    value = String.format(Locale.getDefault(), format.getValue(), resolved);
                } catch (Throwable ignore) { /* Nothing to do. */ }
            }
        }
        return eliminateLineBreaks(value);
    }

    /**
     * Translates escape sequences and replaces the resulting control characters with spaces for the showing on screen.
     * @param orig The plain string.
     * @return The translated string, or at least at best effort the original string
     */
    @NonNull
    private static String eliminateLineBreaks(@NonNull String orig) {
        if(!orig.isEmpty()) {
            try {
                final String translated = UIConfig.legacyTranslateEscapes(orig);
                // If translating escapes changes nothing or yields an empty string, the original
                // comes back untouched, so only changed text is scanned for control characters.
                if(!translated.equals(orig) && !translated.isEmpty()) {
                    char[] helper = translated.toCharArray();
                    // Every char below a space becomes a space; for example, the text A\nB turns
                    // into a newline after escape translation and then into "A B".
                    for (int i = 0; i < helper.length; i++)
                        if (helper[i] < ' ') helper[i] = ' ';
                    return new String(helper);
                }
            } catch (Throwable ignore) { /* Nothing to do */ }
        }
        return orig;
    }

    public static void migration(YellowFleetApp.UpgradeStatus status, int version) {
        if(status != YellowFleetApp.UpgradeStatus.UPGRADE) // nur bei upgrades
            return;

        // Both settings become empty strings for upgrades from that version or earlier; the
        // destination format is left as it is.
        if(version <= 4305) {
            ConfigurationManager.Order.setFormatTitle("");
            ConfigurationManager.Order.setFormatSubtitle("");
        }
    }

    /**
     * Registers the possibility to handle externally set Car Properties for the module internals.
     */
    public static void registerCarPropertiesHandler() {
        CarProperties.registerExternalHandler(new CarProperties.IEmbedHandler() {
            // Serializes handleItem, so comparing with the stored setting, writing it and deciding
            // whether to notify happen as one step for each call.
            private final Object mLock = new Object();

            private final AtomicBoolean mNotifyLib = new AtomicBoolean(true);   // The first handled item notifies the Tour-Lib even without a change

            @Override
            public boolean isAimedItem(@NonNull CarProperties.Property item) {
                return switch (item) {
                    case DISPLAY_ORDER_FORMAT_TITLE, DISPLAY_ORDER_FORMAT_SUBTITLE, DISPLAY_ORDER_FORMAT_DESTINATIONS -> true;
                    default -> false;
                };
            }

            @Override
            public void handleItem(@NonNull CarProperties.Property id, CarProperties.Container data) {
                synchronized (mLock) {
                    final String dataStr = data.asString();
                    // Holds true when the incoming value already equals the stored setting; only
                    // when it is false is the setting written below.
                    final boolean push2Config = switch (id) {
                        case DISPLAY_ORDER_FORMAT_TITLE -> dataStr.equals(ConfigurationManager.Order.getFormatTitle());
                        case DISPLAY_ORDER_FORMAT_SUBTITLE -> dataStr.equals(ConfigurationManager.Order.getFormatSubtitle());
                        case DISPLAY_ORDER_FORMAT_DESTINATIONS -> dataStr.equals(ConfigurationManager.Order.getFormatDestination());
                        // A property outside the three handled ones throws
                        // IllegalArgumentException.
                        default -> throw new IllegalArgumentException("Unknown property " + id);
                    };
                    if (!push2Config) {
                        switch (id) {
                            case DISPLAY_ORDER_FORMAT_TITLE -> ConfigurationManager.Order.setFormatTitle(dataStr);
                            case DISPLAY_ORDER_FORMAT_SUBTITLE -> ConfigurationManager.Order.setFormatSubtitle(dataStr);
                            case DISPLAY_ORDER_FORMAT_DESTINATIONS -> ConfigurationManager.Order.setFormatDestination(dataStr);
                        }
                    }

                    // Every real change notifies. Because of short-circuiting, the flag is
                    // consumed only by an unchanged value, so the first unchanged value after
                    // registration also triggers exactly one notify, even if changes came before
                    // it; later unchanged values are ignored.
                    if(!push2Config || mNotifyLib.compareAndSet(true, false))
                        notifyTourManagement();
                }
            }
        });
    }

    public static void notifyTourManagement()
    {
        // Runs asynchronously on the tour executor context and reads the settings when it runs, so
        // it sends the latest stored values rather than those of the triggering call.
        ChainableFuture.runAsync(() -> {
            final String title = ConfigurationManager.Order.getFormatTitle();
            final String subtitle = ConfigurationManager.Order.getFormatSubtitle();
            final String destinations = ConfigurationManager.Order.getFormatDestination();
            // The seventh element of this list is the JSON object holding the title, subtitle and
            // destinations keys; the other elements are fixed strings.
            final String[] data = new String[] {
                    "PNA",
                    "-1",
                    "1",
                    "1",
                    "142",
                    "1",
                    new JSONObject()
                            .put("title", title)
                            .put("subtitle", subtitle)
                            .put("destinations", destinations)
                            .toString(),
                    "*"
            };

            Logger.get().d("CrossTour-PNA142", "notify Tour-Lib: " + Arrays.toString(data));
            // The same 142 that appears in the list is passed as the first argument.
            IncomingPna.Companion.process(142, Arrays.asList(data));
        }, OrderObserver.tourExecutableCtx());
    }
}
