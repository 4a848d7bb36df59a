/*
 * Builds a history entry for an inventory message from one queued row. The payload's uuid is used
 * to find the inventory entity, and only the profiles and detail values whose ids exist in that
 * entity are kept. Each kept value is formatted by its data type and stored in HProfile and
 * ProfileDetail lists. The title is then joined from all detail title/value pairs. Equality adds
 * the uuid to the base check of row id and status.
 */
package de.belmeza.yellowfleetapp.history.ui;

import android.database.Cursor;

import de.belmeza.lib.inventory.Entity;
import de.belmeza.lib.inventory.InvCore;
import de.belmeza.yellowfleetapp.activities.R;
import de.belmeza.yellowfleetapp.app.YellowFleetApp;
import de.belmeza.yellowfleetapp.database.PBaseTable;
import de.belmeza.yellowfleetapp.database.PnaTable;
import de.belmeza.yellowfleetapp.messagequeue.MSG_STATE;
import de.belmeza.yellowfleetapp.messagequeue.ParsePNA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * History item that carries an inventory uuid and the profiles resolved from the message payload.
 */
class HistoryInventoryItem extends HistoryItem
{
    private final String mUuid;
    private final List<HProfile> mProfiles;

    HistoryInventoryItem(MSG_STATE status, String title, long timestamp, PBaseTable queueTable, String uuid)
    {
        super(status, title, timestamp, queueTable);
        mProfiles = new ArrayList<>();
        mUuid = uuid;
    }

    String uuid()
    {
        return mUuid;
    }

    List<HProfile> profiles()
    {
        return mProfiles;
    }

    /**
     * Returns null when no entity exists for the payload uuid. It throws when the payload lacks
     * "uuid" or "data", or when the uuid string is malformed, because UUID.fromString rejects it.
     * Payload profiles or details whose id is unknown to the entity are skipped without error.
     */
    static HistoryInventoryItem getItem(Cursor cursor) throws Exception
    {
        final PnaTable pna = PnaTable.getItem(cursor);
        final JSONObject jsonPna = ParsePNA.execute(pna.Pna, null);

        // The empty title is only a placeholder; it is replaced by createTitle once all profiles
        // are collected.
        final HistoryInventoryItem item = new HistoryInventoryItem(pna.Status, "", pna.InsertTime, pna, jsonPna.getString("uuid"));

        final Entity entity = InvCore.storage_findInventoryByUuid(UUID.fromString(item.uuid()));
        if (entity == null)
            return null;

        // Indexes the entity profiles by id so each payload profile is found by a map lookup; if
        // ids repeat, the last profile wins.
        final Map<Integer, Entity.Profile> entityProfiles = new HashMap<>();

        for (Entity.Profile profile : entity.profiles())
            entityProfiles.put(profile.id(), profile);

        // "data" holds a JSON array encoded as a string, so it is read with getString and parsed a
        // second time.
        JSONArray profiles = new JSONArray(jsonPna.getString("data"));
        for (int i = 0; i < profiles.length(); i++)
        {
            final JSONObject profile = profiles.getJSONObject(i);
            final Entity.Profile entityProfile = entityProfiles.get(profile.getInt("id"));
            if (entityProfile != null)
            {
                HProfile hProfile = new HProfile(entityProfile.title());

                // Same id-to-value index as above, rebuilt for each matched profile from all of
                // its values.
                final Map<Integer, Entity.ProfileDetailValue> entityProfileDetailValues = new HashMap<>();

                for (Entity.ProfileDetailValue profileDetailValue : entityProfile.allValues())
                    entityProfileDetailValues.put(profileDetailValue.id(), profileDetailValue);

                final JSONArray details = profile.getJSONArray("details");
                for (int j = 0; j < details.length(); j++)
                {
                    final JSONObject detail = details.getJSONObject(j);
                    final Entity.ProfileDetailValue entityProfileDetailValue = entityProfileDetailValues.get(detail.getInt("id"));

                    if (entityProfileDetailValue != null)
                    {
                        // The raw payload string is turned into display text according to the
                        // entity's declared type and digit format.
                        final String sValue = getFormattedValue(entityProfileDetailValue.type(), detail.getString("value"), entityProfileDetailValue.digitalFormat());
                        // Only ENUM and TEXT values are flagged translatable; every other type has
                        // already been formatted into final text.
                        final boolean translatable = entityProfileDetailValue.type() == Entity.DataTypes.ENUM ||
                                                     entityProfileDetailValue.type() == Entity.DataTypes.TEXT;

                        hProfile.details().add(new ProfileDetail(entityProfileDetailValue.title(), sValue, translatable));
                    }
                }
                item.profiles().add(hProfile);
            }
        }
        // Must run after the loop, because createTitle reads the filled profile lists.
        item.setTitle(item.createTitle());

        return item;
    }

    /**
     * With details (A, 1) and (B, 2) the builder holds "A: 1, B: 2, ". Trimming leaves "A: 1, B:
     * 2,", and dropping the last character gives "A: 1, B: 2". With no details the result is "".
     */
    private String createTitle()
    {
        StringBuilder sb = new StringBuilder();

        for (HProfile profile : mProfiles)
            for (ProfileDetail details : profile.mDetails)
                sb.append(details.title()).append(": ").append(details.value()).append(", ");

        // Trimming removes the trailing space, so the last character is the comma cut off below.
        sb = new StringBuilder(sb.toString().trim());
        if (sb.length() > 0)
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));

        return sb.toString().trim();
    }

    /**
     * Times, dates and date-times are parsed as ISO strings by Joda and zero-padded, for example
     * hour 7 and minute 5 become "07:05". A BOOLEAN gives the localized yes string only for "1",
     * and no for anything else. FLOAT and INTEGER use the digit format when one is given, and a
     * non-numeric value then throws NumberFormatException. Types without a case return the raw
     * value.
     */
    private static String getFormattedValue(Entity.DataTypes type, String value, Entity.DigitFormat df)
    {
        switch (type)
        {
            case TIME:
            {
                DateTime time = DateTime.parse(value);
                return String.format(YellowFleetApp.PortalMassageLocale, "%02d:%02d", time.getHourOfDay(), time.getMinuteOfHour());
            }

            case DATE:
            {
                DateTime time = DateTime.parse(value);
                return String.format(YellowFleetApp.PortalMassageLocale, "%02d.%02d.%04d", time.getDayOfMonth(), time.getMonthOfYear(), time.getYear());
            }

            case DATE_TIME:
            {
                DateTime time = DateTime.parse(value);
                return String.format(YellowFleetApp.PortalMassageLocale, "%02d.%02d.%04d %02d:%02d", time.getDayOfMonth(), time.getMonthOfYear(), time.getYear(), time.getHourOfDay(), time.getMinuteOfHour());
            }

            case BOOLEAN:
                return value.equals("1") ? YellowFleetApp.getAppContext().getString(R.string.yes) : YellowFleetApp.getAppContext().getString(R.string.no);

            case FLOAT:
                return df == null ? value : df.format(Double.parseDouble(value));

            case INTEGER:
                return df == null ? value : df.format(Long.parseLong(value));

            case TEXT:
            case ENUM:
                return value;
        }
        return value;
    }

    /**
     * The base check on row id and status runs first; any item that is not an inventory item is
     * unequal even when those match.
     */
    @Override
    protected boolean contentCompare(HistoryItem item)
    {
        if (!super.contentCompare(item))
            return false;

        if (item instanceof HistoryInventoryItem )
        {
            HistoryInventoryItem compare = (HistoryInventoryItem) item;
            return mUuid.equals(compare.mUuid);
        }

        return false;
    }

    /**
     * A profile title with a mutable list of its formatted detail entries.
     */
    static class HProfile
    {
        private final List<ProfileDetail> mDetails = new ArrayList<>();
        private String mTitle;

        HProfile(String t)
        {
            mTitle = t;
        }

        String title()
        {
            return mTitle;
        }
        void title(String t)
        {
            mTitle = t;
        }
        List<ProfileDetail> details()
        {
            return mDetails;
        }
    }

    /**
     * The record components are final, but they hold AtomicReferences, so title and value can
     * still be replaced through the setters after construction.
     */
    record ProfileDetail(AtomicReference<String> internalTitle, AtomicReference<String> internalValue, boolean translatable)
    {
        /**
         * Wraps plain strings in new references; it is private but still reachable from the
         * enclosing class.
         */
        private ProfileDetail(String internalTitle, String internalValue, boolean translatable)
        {
            this(new AtomicReference<>(internalTitle), new AtomicReference<>(internalValue), translatable);
        }

        String title()
        {
            return internalTitle.get();
        }

        void title(String title)
        {
            internalTitle.set(title);
        }

        String value()
        {
            return internalValue.get();
        }

        void value(String value)
        {
            internalValue.set(value);
        }
    }
}
