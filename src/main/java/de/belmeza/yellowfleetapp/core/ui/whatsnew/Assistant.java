package de.belmeza.yellowfleetapp.core.ui.whatsnew;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;
import androidx.annotation.WorkerThread;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Lifecycle;
import androidx.preference.PreferenceManager;

import de.belmeza.app.libyfapl.ChainableFuture;
import de.belmeza.app.libyfapl.graph.PendingPool;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.lib.common.virtual.fun.BiConsumer;
import de.belmeza.lib.common.virtual.fun.Supplier;
import de.belmeza.lib.common.yfui.CoreUIUtils;
import de.belmeza.lib.common.yfui.GraphicHelper;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.configuration.ConfigurationManager;
import de.belmeza.yellowfleetapp.core.config.MainUIConfigurator;
import de.belmeza.yellowfleetapp.core.module.ModuleManager;
import de.belmeza.yellowfleetapp.core.ui.utils.ObservationWrapper;
import de.belmeza.yellowfleetapp.logger.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class shows a summary of relevant changes on start of an new application version.<br>
 * Changes of modules that are allowed are listed as active. Changes of all other modules are listed separately as inactive.<br>
 * The content is described in an XML file.
 * <pre>
 * {@code
 * <texts>
 *      <text targets="60,61" module="general">
 *          <strings lang="de" origin="Test Versionsänderung DE">
 *              <string>Test für das Versionsänderungsfeed (DE)</string>
 *          </strings>
 *          <strings lang="en" origin="Test Version change EN">
 *              <string>Test for version change feed (EN)</string>
 *          </strings>
 *      </text>
 * </texts>
 * }
 * </pre>
 * The root element is texts. In addition, one or more text elements can be defined.<br>
 * The content is evaluated using the text elements. To do this, these must contain the following attributes:
 * <ul>
 *     <li>targets: The corresponding version number in which the changes have taken place</li>
 *     <li>module: Assignment to the corresponding module. Several assignments can be separated by a comma</li>
 * </ul>
 * An optional syntax for the chosen languages must be formulated in the text element.<br>
 * A fallback on English must actually be available.<br>
 * The individual language syntax starts with the XML element<code>strings</code> and the two attributes<br>
 * <ul>
 *     <li>lang: language code (ISO 639-1). Must correspond with the display filter</li>
 *     <li>origin: Identifier of the change set. Change sets with the same origin are shown only once</li>
 * </ul>
 * Within the element, no text may be inserted, as this will be skipped during evaluation.<br>
 * One or more entries are made in the existing strings element. Each new line of text contains the element<code>string</code><br>
 *
 * The description of the changes can contain markup for text representation.<br>
 * Upgrade release notes can be formulated for the languages already mentioned. This applies to all modules involved.
 * In addition, the release notes can be stored for modules that are not enabled. These are listed as inactive.
 */
public class Assistant {
    /**
     * Key for potential suppression of whatsnew information display
     */
    private final static String KEY_DONT_SHOW_AGAIN = Assistant.class.getName() + "dont.show.again";

    /**
     * Colours and tags for change-set titles and lines; the grey variants mark modules that are
     * not enabled, the plain ones enabled modules.
     */
    private static final String TITLE_PREFIX        = "<h4><span style=\"color: #999999;\">";
    private static final String TITLE_SUFFIX        = "</span></h4>";
    private static final String TITLE_ACTIVE_PREFIX = "<h4><span style=\"color: #00ffff;\">";
    private static final String TITLE_ACTIVE_SUFFIX = "</span></h4>";
    private static final String BODY_PREFIX         = "<li><span style=\"color: #999999;\">";
    private static final String BODY_SUFFIX         = "</span></li>";
    private static final String BODY_ACTIVE_PREFIX  = "<li>";
    private static final String BODY_ACTIVE_SUFFIX  = "</li>";
    private static final String LIST_BEGIN          = "<ul>";
    private static final String LIST_END            = "</ul>";

    /**
     * Cleared by the first offer() after an upgrade, so the automatic summary appears at most once
     * per process even if offer() is called again.
     */
    private static boolean      gShowWhatsNew = true;

    /**
     * Set on the UI thread before loading and cleared in apply() or on failure; a second request
     * while set fails with IllegalStateException.
     */
    private static boolean      gRunning;

    /**
     * List of available modules
     */
    private enum Modules {
        /**
         * GENERAL is bound to the MENU module mask; the gate in apply() treats it as inactive for
         * external connections.
         */
        GENERAL(            "general",        ModuleManager.EModule.MENU),
        ORDER(              "order",          ModuleManager.EModule.ORDER),
        NAVIGATION(         "navigation",     ModuleManager.EModule.NAVIGATION),
        MESSAGES(           "messages",       ModuleManager.EModule.MESSAGES),
        FORMS(              "forms",          ModuleManager.EModule.FORMS),
        WORKTIME_V2(        "worktime_v2",    ModuleManager.EModule.WORKTIME_V2),
        WORKTIME_V3(        "worktime_v3",    ModuleManager.EModule.WORKTIME_V3),
        FUEL(               "fuel",           ModuleManager.EModule.FUEL),
        LOGBOOK(            "logbook",        ModuleManager.EModule.LOGBOOK),
        DRIVER_LICENSE(     "driver_license", ModuleManager.EModule.DRIVER_LICENSE),
        INVENTORY(          "inventory",      ModuleManager.EModule.INVENTORY),
        CAMERA(             "camera",         ModuleManager.EModule.CAMERA),
        DIGI_FOLDER(        "digi_folder",    ModuleManager.EModule.DIGI_FOLDER),
        EVENT(              "event",          ModuleManager.EModule.EVENT);

        /**
         * XML-Entry
         */
        private final String mXmlEntry;
        /**
         * Assigned module ID
         */
        private final long   mId;

        Modules(String pXmlEntry, ModuleManager.EModule pModule) {
            mXmlEntry = pXmlEntry;
            // The key used in Data is the module's mask, not the ordinal.
            mId = pModule.mask();
        }

        /**
         * Converts the string entry from XML into a module
         * @param pXmlEnum XML value
         * @return Associated module
         */
        private static Modules fromXml(String pXmlEnum) {
            // Matching is exact and case sensitive; callers trim whitespace first.
            for (Modules mod : values()) {
                if (mod.mXmlEntry.equals(pXmlEnum)) {
                    return mod;
                }
            }
            // An unknown module name makes the whole parse fail, so no summary is shown.
            throw new IllegalArgumentException("Unknown module entry: " + pXmlEnum);
        }
    }

    /**
     * After an upgrade the summary will be shown once as mod-alert, unless the user suppressed it.
     */
    public static void offer() {
        // The preference defaults to true: the summary shows unless the user picked "don't show
        // again".
        if (YellowFleetApp.upgradeStatus() == YellowFleetApp.UpgradeStatus.UPGRADE
                && gShowWhatsNew
                && PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).getBoolean(KEY_DONT_SHOW_AGAIN, true)) {
            // Cleared before the asynchronous work starts, so a repeated call cannot queue a
            // second dialog.
            gShowWhatsNew = false;
            showIntern(false, null);
        }
    }

    /**
     * Shows the summary as mod-message
     * @param pForced show even if there is nothing to show and without the option to suppress it
     * @param pOwner owning activity
     */
    private static void showIntern(boolean pForced, @Nullable ComponentActivity pOwner) {
        // The flag check runs on the UI thread, parsing on a worker thread, and showing back on
        // the UI thread.
        ChainableFuture.runAsyncUI(() -> {
            if (gRunning) {
                throw new IllegalStateException("Already running");
            }
            gRunning = true;
        }).thenApplyAsync(unused -> load()).thenAcceptUI(
                data -> apply(data, pForced, pOwner)
        ).whenCompleteUI(
                Logger.onFailedResult("WhatsNew Assistant", "Loading failed", f -> gRunning = false)
        );
    }

    /**
     * Show what's new information and remains as long as the caller is active
     * @param pOwner owning activity
     */
    public static void show(ComponentActivity pOwner) {
        showIntern(true, pOwner);
    }

    /**
     * Loads the summary from the resources
     */
    @WorkerThread
    private static Data load() throws Exception {
        // The raw resource stream is closed by try-with-resources even when parsing throws.
        try (InputStream is = YellowFleetApp.getAppContext().getResources().openRawResource(R.raw.whatsnew)) {
            return parse(is, YellowFleetApp.getVersionCode());
        }
    }

    /**
     * Parses the InoutStream with the data of the summary of modifications
     * @param pIs Input stream with summary information
     * @param pVersionCode Current version
     * @return Parsed data
     */
    @WorkerThread
    public static Data parse(InputStream pIs, int pVersionCode) throws Exception {
        Data data = new Data();
        // Every text element is found, whatever its depth below the root.
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(pIs);
        NodeList xmlTexts = doc.getElementsByTagName("text");
        NamedNodeMap xmlAttr;
        Node xmlAttribute;
        Node xmlCur;
        for (int i = 0; i < xmlTexts.getLength(); i++) {
            // Process only the texts specified for the current version code
            xmlCur = xmlTexts.item(i);
            xmlAttr = xmlCur.getAttributes();
            // targets must be a comma-separated list of integers; blanks around entries are
            // allowed, anything non-numeric throws NumberFormatException.
            xmlAttribute = xmlAttr.getNamedItem("targets");
            if (xmlAttribute == null) {
                throw new IllegalArgumentException("Target version missing");
            }
            for (String targetStr : xmlAttribute.getNodeValue().split(",")) {
                // Is this set
                if (Integer.parseInt(targetStr.trim()) != pVersionCode) {
                    // No, continue
                    continue;
                }

                // Process only text elements with valid assignment to the modules
                Node xmlModule = xmlAttr.getNamedItem("module");
                if (xmlModule == null) {
                    throw new IllegalArgumentException("Module description missing");
                }

                // Process all existing text elements regarding available languages and read out
                // the release notes per language
                NodeList xmlStrings = xmlCur.getChildNodes();
                // Child nodes include whitespace text between elements; only strings elements are
                // used below.
                if (xmlStrings.getLength() > 0) {
                    // For each changelog entry (means each language) is saved the title of the
                    // release and a list of individual lines
                    Map<String, Pair<String, List<String>>> texts = new HashMap<>();
                    for (int ii = 0; ii < xmlStrings.getLength(); ii++) {
                        xmlCur = xmlStrings.item(ii);
                        if (!xmlCur.getNodeName().equals("strings")) {
                            continue;
                        }
                        xmlAttr = xmlCur.getAttributes();

                        xmlAttribute = xmlAttr.getNamedItem("lang");
                        if (xmlAttribute == null) {
                            throw new IllegalArgumentException("Language missing");
                        }
                        Node xmlOrigin = xmlAttr.getNamedItem("origin");
                        if (xmlOrigin == null) {
                            throw new IllegalArgumentException("Origin missing");
                        }

                        // The first child may be whitespace; the loop below keeps only string
                        // elements.
                        xmlCur = xmlCur.getFirstChild();
                        if (xmlCur == null) {
                            throw new IllegalArgumentException("Text missing");
                        }

                        String language = xmlAttribute.getNodeValue();
                        String origin = xmlOrigin.getNodeValue();
                        List<String> chapter = new ArrayList<>();
                        do {
                            if (xmlCur.getNodeName().equals("string")) {
                                // Each string element must hold text; its first child supplies the
                                // line. The first line becomes the change-set title.
                                chapter.add(xmlCur.getFirstChild().getNodeValue());
                            }
                            xmlCur = xmlCur.getNextSibling();
                        } while (xmlCur != null);
                        if (chapter.isEmpty()) {
                            throw new IllegalArgumentException("Text missing: strings not found");
                        }
                        // A second strings element with the same lang in one text element replaces
                        // the first.
                        texts.put(language, Pair.create(origin, chapter));
                    }

                    // Merge release notes into shared map
                    if (!texts.isEmpty()) {
                        // One change set can be shared by several modules; each gets the same
                        // language map.
                        for (String modEntry : xmlModule.getNodeValue().split(",")) {
                            Modules module = Modules.fromXml(modEntry.trim());
                            if (!data.mContent.containsKey(module.mId)) {
                                data.mContent.put(module.mId, new HashMap<>());
                            }
                            // A later text element for the same module and language replaces an
                            // earlier one.
                            Objects.requireNonNull(data.mContent.get(module.mId)).putAll(texts);
                        }
                    }
                }
                // A text element is taken at most once, even if the version appears twice in
                // targets.
                break;
            }
        }

        return data;
    }

    /**
     * Merges the shared data based on the modules and their activation to achieve a
     * a list whit all active and non active features
     * @param pData Shared data of whatsnew feature
     * @param pLanguage Current language code
     * @param pActive will be filled with with translations for active modules
     * @param pInactive will be filled with with translations for inactive modules
     * @param pModuleGate Decides whether a module is allowed to execute or not
     */
    @VisibleForTesting
    public static void combine(Data                                 pData,
                               @NonNull final String                pLanguage,
                               @NonNull Map<String, List<String>>   pActive,
                               @NonNull Map<String, List<String>>   pInactive,
                               @NonNull Supplier<Long, Boolean>     pModuleGate) throws Throwable {
        Map<String, List<String>> dst;
        for (Map.Entry<Long, Map<String, Pair<String, List<String>>>> modData : pData.mContent.entrySet()) {
            // The gate decides per module whether its change sets land in the active or inactive
            // list.
            dst = pModuleGate.supply(modData.getKey()) ? pActive : pInactive;
            Pair<String, List<String>> entry;
            boolean found = false;
            for (Map.Entry<String, Pair<String, List<String>>> content : modData.getValue().entrySet()) {
                // The XML lang key is normalised through Locale before comparison with the device
                // language.
                Locale locale = CoreUIUtils.easyCreateLocale(content.getKey(), null);
                found = locale.getLanguage().equals(pLanguage);
                if (found) {
                    entry = content.getValue();
                    // Deduplication by origin: a change set shared by several modules appears once
                    // per list, the first one reached wins. Active and inactive lists are checked
                    // separately.
                    if (!dst.containsKey(entry.first)) {
                        dst.put(entry.first, entry.second);
                    }
                    break;
                }
            }

            if (!found) {
                // Fallback is English
                String language = CoreUIUtils.easyCreateLocale("en", null).getLanguage();
                entry = modData.getValue().get(language);
                if (entry != null && !dst.containsKey(entry.first)) {
                    dst.put(entry.first, entry.second);
                }
            }
        }
    }

    /**
     * Builds the html-formatted text from the passed data.<br>
     * The input data is expected to consist of individual change sets according to the target version.
     * @param pTarget The target buffer
     * @param pData The input data source
     * @param pActive States whether this change set is activated or not
     */
    @VisibleForTesting
    public static void buildFormatted(@NonNull final StringBuilder              pTarget,
                                      @NonNull final Map<String, List<String>>  pData,
                                      boolean                                   pActive) {
        final String titlePrefix;
        final String bodyPrefix;
        final String bodySuffix;

        if (pActive) {
            titlePrefix = TITLE_ACTIVE_PREFIX;
            bodyPrefix = BODY_ACTIVE_PREFIX;
            bodySuffix = BODY_ACTIVE_SUFFIX;
        } else {
            titlePrefix = TITLE_PREFIX;
            bodyPrefix = BODY_PREFIX;
            bodySuffix = BODY_SUFFIX;
        }

        boolean head;
        for (List<String> lines : pData.values()) {
            // Change sets are separated by a break, but no break is put before the very first one.
            if (pTarget.length() > 0) {
                pTarget.append("<br/>");
            }

            // The first line of a change set is its title
            head = true;
            for (String line : lines) {
                if (head) {
                    //noinspection StringBufferReplaceableByString
                    pTarget.append(titlePrefix).append(line).append(TITLE_SUFFIX).append(LIST_BEGIN);
                } else {
                    //noinspection StringBufferReplaceableByString
                    pTarget.append(bodyPrefix).append(line).append(bodySuffix);
                }
                // Every line after the first is a list item; each change set closes its own list.
                head = false;
            }
            pTarget.append(LIST_END);
        }
    }

    /**
     * Applies the new data to the active view.
     * This means the data are to be visualized as a mod message.
     * @param pData complete dataset
     */
    private static void apply(@NonNull Data pData, boolean pForced, ComponentActivity pOwner) throws Throwable {
        // Cleared first, so every early return below also releases the running state.
        gRunning = false;

        if (MainUIConfigurator.instance().isTerminal()) {
            // Do not show changelog in terminal mode
            return;
        }

        Map<String, List<String>> filteredActive = new HashMap<>();
        Map<String, List<String>> filteredInactive = new HashMap<>();
        combine(pData, Locale.getDefault().getLanguage(), filteredActive, filteredInactive, modId -> {
            if (modId == Modules.GENERAL.mId && ConfigurationManager.Connection.getConnection().ConnectionType == ConfigurationManager.Connection.Type.EXTERNAL) {
                // GENERAL module is treated as inactive in external mode
                return false;
            }
            return ModuleManager.get().isAllowed(modId);
        });
        // Only a forced call shows a dialog with nothing in it, using the "nothing new" text.
        if (filteredActive.isEmpty() && filteredInactive.isEmpty() && !pForced) {
            // no component found, do nothing
            return;
        }

        // Builds and shows the dialog for a given owner; dismissing it completes the future, which
        // lets the pending pool continue.
        BiConsumer<ComponentActivity, ChainableFuture<Void>> queueMessage = (owner, future) -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(owner, R.style.GuideDialogStyle)
                    .setTitle(R.string.whatsnew_info)
                    .setPositiveButton(android.R.string.ok, null)
                    .setOnDismissListener(dialog -> {
                        future.complete(null);
                    });
            // A forced call, started by the user, offers no way to suppress the automatic summary.
            if (!pForced) {
                builder.setNeutralButton(R.string.whatsnew_dont_show_again, (dialog, btn) -> {
                    PreferenceManager.getDefaultSharedPreferences(YellowFleetApp.getAppContext()).edit()
                            .putBoolean(KEY_DONT_SHOW_AGAIN, false)
                            .apply();
                });
            }

            if (filteredActive.isEmpty() && filteredInactive.isEmpty()) {
                builder.setMessage(R.string.whatsnew_nothing);
            } else {
                StringBuilder formatted = new StringBuilder();
                buildFormatted(formatted, filteredActive, true);
                if (!filteredInactive.isEmpty()) {
                    String infoText = YellowFleetApp.getAppContext().getString(R.string.whatsnew_inactive);
                    // The inactive heading reuses the active title style with colour #00ffff
                    // changed to #00ff00.
                    formatted.append("<br/>").append(TITLE_ACTIVE_PREFIX.replace("00ffff", "00ff00")).append(infoText).append(TITLE_SUFFIX).append("</h4>");

                    buildFormatted(formatted, filteredInactive, false);
                }
                builder.setMessage(GraphicHelper.markUpText(formatted.toString()));
            }

            AlertDialog dlg = builder.show();
            // The dialog is dismissed once the owner stops, so it stays no longer than its
            // activity is visible.
            ObservationWrapper.observeOnce(owner.getLifecycle(), Lifecycle.Event.ON_STOP, dlg, d -> {
                if (d.isShowing()) {
                    d.dismiss();
                }
            });
        };

        // Without a live owner the dialog waits until the main UI starts; otherwise it shows at
        // once with a fresh future.
        if (pOwner == null || pOwner.isDestroyed() == true) {
            PendingPool.instance().addOrExecute(PendingPool.Occasion.MAIN_UI_START, queueMessage);
        } else {
            queueMessage.consume(pOwner, ChainableFuture.incompleteFuture());
        }
    }

    /**
     * Class wrapping the loaded content.<br>
     */
    @VisibleForTesting
    public static class Data {
        /**
         * Stored content. This is a multi-value map, that stores the changes assigned to the individual-module.<br>
         * The declaration is as follows:
         * <pre>
         * {@code
         *  HashMap<moduleId, HashMap<languageId, Pair<origin, text lines starting with the title>>>
         * }
         * </pre>
         */
        public final Map<Long, Map<String, Pair<String, List<String>>>> mContent = new HashMap<>();
    }
}
