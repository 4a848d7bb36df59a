/*
 * Holds, per Event, the configured reaction (show a message or show a form) and its arguments, and
 * converts it between three forms: the PNA150 JSON document received as pipe-separated parts, one
 * JSON string per event stored under that event's property key, and a legacy car property string
 * rewritten as a PNA150 command. The reader constructor loads the stored entries. The parts
 * constructor loads them too, then replaces them with the received document and records in
 * mRemoved the events that were dropped. save writes removals and entries in one transaction and
 * publishes FlowEvent.CHANGED once the commit succeeds, so every change must be followed by save
 * to persist.
 */
package de.belmeza.yellowfleetapp.configuration;

import androidx.annotation.NonNull;

import de.belmeza.app.libyfapl.Flow;
import de.belmeza.lib.common.virtual.Optional;
import de.belmeza.lib.common.virtual.Pair;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.utils.Base64YF;
import de.belmeza.yellowfleetapp.utils.GzipUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ActionOnEventSetting {
    /**
     * Only command number the parts constructor accepts; any other value in part 4 makes it throw
     * IllegalArgumentException.
     */
    private static final int PNA_COMMAND_SET = 150;
    /**
     * Keys of the older single-message settings; migratePna21ToPna150 reads them and then deletes
     * them.
     */
    private static final String LEGACY_KEY_MESSAGE_EVENT = "cfg_app_message_event";
    private static final String LEGACY_KEY_MESSAGE_TITLE = "cfg_app_message_title";
    private static final String LEGACY_KEY_MESSAGE_TEXT = "cfg_app_message_text";
    /**
     * JSON member names used both in the received document and in the stored per-event JSON, so
     * stored values and received items go through the same parser.
     */
    private static final String PNA150_TAG_EVENTS = "events";
    private static final String PNA150_TAG_TYPE = "type";
    private static final String PNA150_TAG_TITLE = "title";
    private static final String PNA150_TAG_TEXT = "text";
    private static final String PNA150_TAG_ACTION = "action";
    private static final String PNA150_TAG_DATA = "data";
    private static final String PNA150_TAG_FORM_ID = "id";
    private static final String PNA150_TAG_FORM_REQUIRED = "required";
    /**
     * Wire names of the event types; Event.fromJson and Event.toJson map these one to one onto the
     * Event constants.
     */
    private static final String PNA150_EVENT_APP_START = "app.start";
    private static final String PNA150_EVENT_IGNITION = "ignition";
    private static final String PNA150_EVENT_AUTH = "drv.auth";
    private static final String PNA150_EVENT_DEPARTURE = "shift.start";
    private static final String PNA150_EVENT_WRONG_TRAILER = "wrong.trailer";
    private static final String PNA150_ACTION_MESSAGE = "message";
    private static final String PNA150_ACTION_FORM = "form";

    /**
     * Maps the numeric event code in field 1 of a legacy car property to a PNA150 event name; a
     * code not listed here makes parseCarPropertyToPna fail on requireNonNull.
     */
    private static final Map<Integer, String> PROP_TO_EVENT = Map.of(
            1, PNA150_EVENT_IGNITION,
            2, PNA150_EVENT_APP_START,
            3, PNA150_EVENT_AUTH,
            5, PNA150_EVENT_DEPARTURE
    );

    /**
     * toString yields the preference key rather than the enum name, so every place that reads,
     * writes or removes an event's stored entry goes through toString.
     */
    public enum Event {
        // The name is the unique identifier
        APP_START("cfg_app_action_on_event_app_start"),
        IGNITION_ON("cfg_app_action_on_event_ignition_on"),
        DRIVER_AUTH("cfg_app_action_on_event_drv_auth"),
        DEPARTURE_CONTROL("cfg_app_action_on_event_departure_control"),
        WRONG_TRAILER("cfg_app_action_on_event_wrong_trailer");

        private final String mName;

        Event(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }

        /**
         * Reads the type member; a missing member or an unknown type raises JSONException, which
         * aborts the whole load or parse.
         */
        private static Event fromJson(JSONObject json) throws JSONException {
            switch (json.getString(PNA150_TAG_TYPE)) {
                case PNA150_EVENT_APP_START: return Event.APP_START;
                case PNA150_EVENT_IGNITION:  return Event.IGNITION_ON;
                case PNA150_EVENT_AUTH:      return Event.DRIVER_AUTH;
                case PNA150_EVENT_DEPARTURE: return Event.DEPARTURE_CONTROL;
                case PNA150_EVENT_WRONG_TRAILER: return Event.WRONG_TRAILER;
                default: throw new JSONException("Unknown event type.");
            }
        }

        /**
         * Inverse of fromJson; it writes only the type member into the given object.
         */
        private void toJson(JSONObject json) throws JSONException {
            switch (this) {
                case APP_START: json.put(PNA150_TAG_TYPE, PNA150_EVENT_APP_START); break;
                case IGNITION_ON: json.put(PNA150_TAG_TYPE, PNA150_EVENT_IGNITION); break;
                case DRIVER_AUTH: json.put(PNA150_TAG_TYPE, PNA150_EVENT_AUTH); break;
                case DEPARTURE_CONTROL: json.put(PNA150_TAG_TYPE, PNA150_EVENT_DEPARTURE); break;
                case WRONG_TRAILER: json.put(PNA150_TAG_TYPE, PNA150_EVENT_WRONG_TRAILER); break;
                default: throw new IllegalArgumentException("Unknown event type.");
            }
        }
    }

    /**
     * The action decides which DataArgument keys its DataList holds: TITLE and TEXT for
     * SHOW_MESSAGE, FORM_ID and FORM_REQUIRED for SHOW_FORM.
     */
    public enum Action {
        SHOW_MESSAGE,
        SHOW_FORM;

        /**
         * Reads the action member; an unknown value raises JSONException.
         */
        private static Action fromJson(JSONObject json) throws JSONException {
            switch (json.getString(PNA150_TAG_ACTION)) {
                case PNA150_ACTION_MESSAGE: return Action.SHOW_MESSAGE;
                case PNA150_ACTION_FORM:    return Action.SHOW_FORM;
                default: throw new JSONException("Unknown action type.");
            }
        }

        private void toJson(JSONObject json) throws JSONException {
            switch (this) {
                case SHOW_MESSAGE: json.put(PNA150_TAG_ACTION, PNA150_ACTION_MESSAGE); break;
                case SHOW_FORM:    json.put(PNA150_TAG_ACTION, PNA150_ACTION_FORM); break;
                default: throw new IllegalArgumentException("Unknown action type.");
            }
        }
    }

    /**
     * Keys of DataList; TITLE, TEXT and FORM_ID hold String values, and FORM_REQUIRED holds a
     * Boolean.
     */
    public enum DataArgument {
        TITLE, TEXT, FORM_ID, FORM_REQUIRED
    }

    /**
     * Published by save after a successful commit, under the event name
     * "Flow.ActionOnEventSetting.CHANGED".
     */
    public enum FlowEvent implements Flow.Occurrence {
        CHANGED; @Override public String event() { return "Flow.ActionOnEventSetting." + this; }
    }

    /**
     * Argument values for one action, keyed by DataArgument; the values are filled only by
     * fromJson, so their types follow the action that was parsed.
     */
    private static class DataList extends HashMap<DataArgument, Object> {
        /**
         * Typed read used during serialization: it throws IllegalStateException when the key is
         * absent or is not one of the three string arguments, and NullPointerException when the
         * stored value is null.
         */
        private String asString(@NonNull DataArgument argument) {
            if (!containsKey(argument))
                throw new IllegalStateException("Argument '" + argument.toString() + "' not found.");

            switch (argument) {
                case TITLE: case TEXT: case FORM_ID:
                    return (String) Objects.requireNonNull(get(argument));

                default:
                    throw new IllegalStateException("The argument '" + argument + "' is not a string.");
            }
        }

        /**
         * Same checks as asString, but only FORM_REQUIRED counts as a boolean argument.
         */
        private boolean asBool(@NonNull DataArgument argument) {
            if (!containsKey(argument))
                throw new IllegalStateException("Argument '" + argument.toString() + "' not found.");

            switch (argument) {
                case FORM_REQUIRED:
                    return (Boolean) Objects.requireNonNull(get(argument));

                default:
                    throw new IllegalStateException("The argument '" + argument.toString() + "' is not a boolean.");
            }
        }

        /**
         * Unchecked cast to whatever type the caller expects; a wrong T does not fail here but
         * later, as a ClassCastException where the caller uses the value.
         */
        @SuppressWarnings("unchecked")
        private <T> T as(@NonNull DataArgument argument) {
            if (!containsKey(argument))
                throw new IllegalStateException("Argument '" + argument.toString() + "' not found.");
            return (T)get(argument);
        }

        /**
         * Builds the argument map from a data object. Message title and text are trimmed, the form
         * id is kept unchanged, and required defaults to true when absent.
         */
        private static DataList fromJson(@NonNull JSONObject json, @NonNull Action action) throws JSONException {
            DataList data = new DataList();

            switch (action) {
                case SHOW_MESSAGE:
                    // Example: a title of "  Hello " is stored as "Hello".
                    data.put(DataArgument.TITLE, json.getString(PNA150_TAG_TITLE).trim());
                    data.put(DataArgument.TEXT, json.getString(PNA150_TAG_TEXT).trim());
                    break;

                case SHOW_FORM:
                    data.put(DataArgument.FORM_ID, json.getString(PNA150_TAG_FORM_ID));
                    data.put(DataArgument.FORM_REQUIRED, json.optBoolean(PNA150_TAG_FORM_REQUIRED, true));
                    break;

                default:
                    throw new JSONException("Unknown data format for action '" + action + "'");
            }

            return data;
        }

        /**
         * Writes the arguments as a nested data object in the shape DataList.fromJson reads back;
         * asString and asBool throw if an argument the action needs is missing.
         */
        private void toJson(@NonNull JSONObject json, @NonNull Action action) throws Exception {
            switch (action) {
                case SHOW_MESSAGE:
                    json.put(PNA150_TAG_DATA, new JSONObject()
                            .put(PNA150_TAG_TITLE, asString(DataArgument.TITLE))
                            .put(PNA150_TAG_TEXT, asString(DataArgument.TEXT))
                    );
                    break;

                case SHOW_FORM:
                    json.put(PNA150_TAG_DATA, new JSONObject()
                            .put(PNA150_TAG_FORM_ID, asString(DataArgument.FORM_ID))
                            .put(PNA150_TAG_FORM_REQUIRED, asBool(DataArgument.FORM_REQUIRED))
                    );
                    break;

                default:
                    throw new JSONException("Unknown action '" + action + "'");
            }
        }
    }

    /**
     * Converts the legacy single message (an event bitmask, a title and a text) into one stored
     * JSON entry per set bit. This runs only when status is UPGRADE and oldVersion is at most
     * 4060. Within that case the three legacy keys are always removed, in the same transaction as
     * any new entries.
     */
    public static void migratePna21ToPna150(@NonNull PropertyManager.PropertyReader reader,
                                            @NonNull PropertyManager.PropertyWriter writer,
                                            YellowFleetApp.UpgradeStatus status,
                                            int oldVersion) throws JSONException {
        if (status == YellowFleetApp.UpgradeStatus.UPGRADE && oldVersion <= 4060) {
            final int event = reader.getInt(LEGACY_KEY_MESSAGE_EVENT, -1);
            final String title = reader.getString(LEGACY_KEY_MESSAGE_TITLE, "");
            final String text = reader.getString(LEGACY_KEY_MESSAGE_TEXT, "");

            PropertyManager.WriteTransaction inst = null;
            // An event of -1 means the legacy key was missing; that, or an empty title or text,
            // skips conversion and leaves only the removal of the legacy keys.
            if (event != -1 && title != null && !title.isEmpty() && text != null && !text.isEmpty()) {
                int i = 0;

                // The legacy event value only knows two event bits
                // (bit 0: ignition, bit 1: app start).
                inst = writer.beginWriting();
                // Example: event 3 (binary 11) stores both an ignition entry and an app-start
                // entry; event 1 stores ignition and removes any app-start entry; event 2 does the
                // reverse.
                while (i < 2) {
                    String name = null;
                    if ((event & (1L << i)) != 0) {
                        final JSONObject json = new JSONObject();
                        switch (i) {
                            case 0:
                                name = Event.IGNITION_ON.toString();
                                json.put(PNA150_TAG_TYPE, PNA150_EVENT_IGNITION);
                                break;

                            case 1:
                                name = Event.APP_START.toString();
                                json.put(PNA150_TAG_TYPE, PNA150_EVENT_APP_START);
                                break;
                        }

                        json.put(PNA150_TAG_ACTION, PNA150_ACTION_MESSAGE)
                                .put(PNA150_TAG_DATA, new JSONObject()
                                        .put(PNA150_TAG_TITLE, title)
                                        .put(PNA150_TAG_TEXT, text)
                                );

                        // Stored in the same layout save produces, so readState can parse the
                        // entry after the upgrade.
                        inst.putString(name, json.toString());
                    }
                    else {
                        // A cleared bit deletes any entry for that event, so only the events
                        // selected in the legacy mask remain configured.
                        switch (i) {
                            case 0:
                                inst.remove(Event.IGNITION_ON.toString());
                                break;

                            case 1:
                                inst.remove(Event.APP_START.toString());
                                break;

                            default:
                                break;
                        }
                    }

                    i++;
                }
            }

            // No conversion took place, so a transaction is opened only to delete the legacy keys.
            if (inst == null)
                inst = writer.beginWriting();

            // The legacy removals and any new entries are committed together by this single
            // completeWriting call.
            inst.remove(LEGACY_KEY_MESSAGE_EVENT)
                .remove(LEGACY_KEY_MESSAGE_TITLE)
                .remove(LEGACY_KEY_MESSAGE_TEXT)
                .completeWriting();
        }
    }

    /**
     * Current configuration: at most one action with its arguments per event, because a later item
     * for the same event overwrites an earlier one.
     */
    private final Map<Event, Pair<Action, DataList>> mEventSettings = new ConcurrentHashMap<>();
    /**
     * True while there are uncommitted changes; save does nothing while it is false and clears it
     * only when the commit succeeds.
     */
    private boolean mModified;
    /**
     * Events whose stored entries the next save must delete; reset and parsePna150 fill it.
     */
    private final HashSet<Event> mRemoved = new HashSet<>();

    /**
     * Loads the stored configuration without marking anything modified, so save writes nothing
     * until reset is called.
     */
    public ActionOnEventSetting(PropertyManager.PropertyReader reader) throws Exception {
        mModified = false;
        readState(reader);
    }

    /**
     * Empties the configuration and marks every event for deletion, so the next save removes every
     * stored entry.
     */
    public void reset() {
        mModified = true;
        mEventSettings.clear();
        mRemoved.clear();
        Collections.addAll(mRemoved, Event.values());
    }

    /**
     * Parses the stored JSON of each event that has a key. An item whose type differs from the key
     * it is stored under throws IllegalStateException, and unparseable JSON throws JSONException;
     * either one fails construction.
     */
    private void readState(PropertyManager.PropertyReader reader) throws JSONException {
        for (Event event : Event.values()) {
            if (reader.contains(event.toString())) {
                Pair<Event, Pair<Action, DataList>> data =
                        parsePnaJsonItem((JSONObject) new JSONTokener(reader.getString(event.toString(), null)).nextValue());

                if (data.first != event)
                    throw new IllegalStateException("The saved event does not match the associated action set.");

                mEventSettings.put(data.first, Pair.create(Objects.requireNonNull(data.second).first, data.second.second));
            }
        }
    }

    /**
     * Parses one item with type, action and data members; which members the data object must
     * contain depends on the parsed action.
     */
    private Pair<Event, Pair<Action, DataList>> parsePnaJsonItem(@NonNull JSONObject json) throws JSONException {
        final Event event = Event.fromJson(json);
        final Action action = Action.fromJson(json);

        return Pair.create(event, Pair.create(action, DataList.fromJson(json.getJSONObject(PNA150_TAG_DATA), action)));
    }

    /**
     * Loads the stored state first so parsePna150 can tell which events the received document
     * drops; mModified is set so that save always writes.
     */
    public ActionOnEventSetting(@NonNull String[] parts, PropertyManager.PropertyReader reader) throws Exception {
        // Expected format:
        // part[4] »150« (event/action set)
        // part[5] encoding mode (2: gzip compressed and Base64 encoded)
        // part[6] »JSON DOCUMENT« (encoded according to part[5])
        mModified = true;
        readState(reader);

        // A non-numeric part 4 throws NumberFormatException, and an array shorter than seven parts
        // throws ArrayIndexOutOfBoundsException.
        if (Integer.parseInt(parts[4]) == PNA_COMMAND_SET)
            parsePna150(parts);
        else
            throw new IllegalArgumentException("Unknown PNA protocol.");
    }

    /**
     * Replaces the whole configuration with the received one: every stored event is first marked
     * removed, and each event found in the document is unmarked again. Example: with IGNITION_ON
     * and APP_START stored and only APP_START received, mRemoved ends as {IGNITION_ON}, and save
     * deletes that key.
     */
    private void parsePna150(@NonNull String[] parts) throws JSONException, IOException {
        mRemoved.clear();
        for (Map.Entry<Event, Pair<Action, DataList>> oldSet : mEventSettings.entrySet())
            mRemoved.add(oldSet.getKey());

        mEventSettings.clear();

        final int mode = Integer.parseInt(parts[5]);
        String data = parts[6];
        // Only mode 2 is decoded; any other mode takes part 6 as plain JSON text.
        if (mode == 2) {
            // The data is Base64-decoded first, then gunzipped, then read as UTF-8 text.
            byte[] compressed = Base64YF.decode(data);
            data = new String(GzipUtils.decompress(compressed), StandardCharsets.UTF_8);
        }

        final JSONObject json = (JSONObject) new JSONTokener(data).nextValue();
        final JSONArray eventArray = json.getJSONArray(PNA150_TAG_EVENTS);
        // An empty events array leaves no settings, so save deletes every previously stored entry.
        // A parse failure in any item propagates and the object is not constructed.
        for (int i = 0; i < eventArray.length(); i++) {
            final Pair<Event, Pair<Action, DataList>> set = parsePnaJsonItem(eventArray.getJSONObject(i));
            mEventSettings.put(set.first, Pair.create(Objects.requireNonNull(set.second).first, set.second.second));
            mRemoved.remove(set.first);
        }
    }

    /**
     * Queues the removals, then one JSON string per configured event, all in one transaction. If
     * the commit fails, mModified stays true so a later save tries again; the method returns this
     * for chaining.
     */
    public ActionOnEventSetting save(PropertyManager.PropertyWriter writer) throws Exception {
        if (mModified) {
            final PropertyManager.WriteTransaction inst = writer.beginWriting();
            for (Event event : mRemoved)
                inst.remove(event.toString());

            for (Map.Entry<Event, Pair<Action, DataList>> prop : mEventSettings.entrySet()) {
                final JSONObject json = new JSONObject();
                prop.getKey().toJson(json);
                Objects.requireNonNull(prop.getValue().first).toJson(json);
                Objects.requireNonNull(prop.getValue().second).toJson(json, Objects.requireNonNull(prop.getValue().first));

                inst.putString(prop.getKey().toString(), json.toString());
            }

            // completeWriting reports whether the commit succeeded; only then is the change
            // treated as saved and published.
            mModified = !inst.completeWriting();
            if (!mModified) {
                // A failure while publishing is ignored, so a successful save still returns
                // normally.
                try {
                    Flow.instance().publish(FlowEvent.CHANGED, null);
                } catch (Throwable ignored) {/*NOP*/}
            }
        }

        return this;
    }

    public boolean hasActionFor(Event event) {
        return mEventSettings.containsKey(event);
    }

    /**
     * Returns the first event, in argument order, that has an action, together with that action;
     * the result is empty when none has one or when no events are passed. Example: with only
     * DRIVER_AUTH configured, (IGNITION_ON, DRIVER_AUTH) yields DRIVER_AUTH with its action.
     */
    public Optional<Pair<Event, Action>> getActionAtLeast(Event ... events) {
        for (Event event : events) {
            final Pair<Action, DataList> data = mEventSettings.get(event);
            if (data != null && data.first != null)
                return Optional.of(Pair.create(event, data.first));
        }

        return Optional.empty();
    }

    /**
     * Throws IllegalArgumentException when the event has no action; otherwise DataList.as throws
     * IllegalStateException if the action lacks the argument, for example TITLE on a form.
     */
    public <T> T  getArgumentFor(Event event, DataArgument argument) {
        final Pair<Action, DataList> dataset = mEventSettings.get(event);
        if (dataset == null || dataset.second == null)
            throw new IllegalArgumentException("No actions for event '" + event + "'");

        return dataset.second.as(argument);
    }

    /**
     * Collects the distinct form ids of all SHOW_FORM actions; an entry without a usable form id
     * is skipped silently.
     */
    public Set<String> getAllForms() {
        Set<String> formList = new HashSet<>();
        for (Pair<Action, DataList> dataset : mEventSettings.values())
        {
            if (dataset != null && dataset.first == Action.SHOW_FORM)
            {
                try {
                    formList.add(Objects.requireNonNull(dataset.second).asString(DataArgument.FORM_ID));
                }
                catch (Throwable ignored) {/*NOP*/}
            }
        }

        return formList;
    }

    /**
     * Compares only the configured settings: the same events, the same action per event and equal
     * argument values. mModified and mRemoved are ignored, so a freshly parsed document equals the
     * stored one when the contents match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof ActionOnEventSetting) || mEventSettings.size() != ((ActionOnEventSetting)obj).mEventSettings.size())
            return false;

        for (Map.Entry<Event, Pair<Action, DataList>> prop : mEventSettings.entrySet()) {
            final Pair<Action, DataList> setProp = ((ActionOnEventSetting)obj).mEventSettings.get(prop.getKey());
            if (setProp == null)
                return false;

            // Equal sizes, plus every key of this side found with an equal value on the other
            // side, means the two argument maps match.
            if (prop.getValue().first != setProp.first || prop.getValue().second.size() != setProp.second.size())
                return false;

            for (Map.Entry<DataArgument, Object> argProp : prop.getValue().second.entrySet()) {
                final Object setArg = setProp.second.get(argProp.getKey());
                if (setArg == null)
                    return false;

                if (!Objects.equals(setArg, argProp.getValue()))
                    return false;
            }
        }

        return true;
    }

    // Translates a given property value into a corresponding PNA150 command
    public static String parseCarPropertyToPna(String property) throws JSONException {
        // A null property yields a command with an empty events list; split on "|", it puts 150 in
        // part 4, mode 1 in part 5 and the JSON in part 6.
        if (property == null)
            return "PNA|0|1|1|150|1|{\"events\":[]}|*";

        // Fields are separated by three "|" characters; when no separator is found, the value is
        // Base64-decoded as UTF-8 text and split again.
        final String[] properties = property.split("\\x7C{3}");
        if (properties.length <= 1) {
            // The property value may be Base64 encoded.
            property = Base64YF.decode(property, StandardCharsets.UTF_8);
            if (property == null)
                return "PNA|0|1|1|150|1|{\"events\":[]}|*";
        }

        // Exactly four fields are required: the action, a numeric event code, then either title
        // and text for a message or form id and a required flag for a form. Any other count yields
        // the empty command.
        final String[] data = property.split("\\x7C{3}");
        if (data.length != 4)
            return "PNA|0|1|1|150|1|{\"events\":[]}|*";

        final JSONObject json = new JSONObject();

        // Any action other than form is treated as a message, and the action string is copied
        // unchanged into the item. Example: "form|||5|||F1|||0" becomes a shift.start item with
        // data {id: F1, required: false}.
        if (data[0].equals(PNA150_ACTION_FORM))
            json.put(PNA150_TAG_FORM_ID, data[2])
                .put(PNA150_TAG_FORM_REQUIRED, Integer.parseInt(data[3]) != 0);
        else
            json.put(PNA150_TAG_TITLE, data[2])
                .put(PNA150_TAG_TEXT, data[3]);

        // A code missing from PROP_TO_EVENT throws NullPointerException, and a non-numeric code
        // throws NumberFormatException.
        final String eventName = Objects.requireNonNull(PROP_TO_EVENT.get(Integer.parseInt(data[1])));
        return "PNA|0|1|1|150|1|" +
                new JSONObject().put(PNA150_TAG_EVENTS, new JSONArray()
                        .put(new JSONObject()
                                .put(PNA150_TAG_TYPE, eventName)
                                .put(PNA150_TAG_ACTION, data[0])
                                .put(PNA150_TAG_DATA, json))
                ) + "|*";
    }
}
