/*
 * An immutable value for one state report, made through the nested Builder. The Builder takes the
 * four required values, supplies defaults for the rest, and its setters return the Builder for
 * chaining. create() copies everything into the private constructor. The getters turn the level
 * and action enums into the numbers that are sent.
 */
package de.belmeza.yellowfleetapp.workflows.process;

import androidx.annotation.NonNull;

import de.belmeza.yellowfleetapp.workflows.model.Level;
import de.belmeza.yellowfleetapp.workflows.model.Node;

/**
 * Content of PNA 663, the state of a tour, destination or shipment reported to the portal. The
 * getters give the fields in the order they are sent: level (1 tour, 2 destination, 3 shipment),
 * portal id, German title, action (0 nothing, 1 active, 2 deleted), action id, ident, locale and
 * the title in that locale. Instances come from the Builder.
 */
public class PNA663
{
    private final Level.WHERE mLevel;
    private final long        mPortalId;
    private final Node.ACTION mAction;
    private final String      mTitle;
    private final String      mIdent;
    private final int         mStatusType;
    private final String      mActionId;
    private final String      mLocale;
    private final String      mTranslation;

    private PNA663(@NonNull Builder b)
    {
        // Copies the Builder's current values, so later setter calls on the same Builder do not
        // change an instance that was already created.
        mLevel       = b.mLevel;
        mPortalId    = b.mPortalId;
        mAction      = b.mAction;
        mTitle       = b.mTitle;
        mIdent       = b.mIdent;
        mStatusType  = b.mStatusType;
        mActionId    = b.mActionId;
        mLocale      = b.mLocale;
        // Without a language the title is its own translation.
        mTranslation = b.mTranslation != null ? b.mTranslation : b.mTitle;
    }

    /**
     * These return numbers, not the enums: the level goes through toPNA() and the action through
     * getAction().
     */
    public int getLevel()          { return mLevel.toPNA(); }
    public long getPortalid()      { return mPortalId; }
    public String getTitle()       { return mTitle; }
    public int getAction()         { return mAction.getAction(); }
    public String getActionId()    { return mActionId; }
    public String getIdent()       { return mIdent; }
    public String getLocale()      { return mLocale; }
    public String getTranslation() { return mTranslation; }

    @NonNull
    @Override
    public String toString()
    {
        return "PNA663[level: " + mLevel + ", portalId: " + mPortalId + ", action: " + mAction + ", status type: "
                + mStatusType + ", title: " + mTitle + ", ident: " + mIdent + "]";
    }

    public static class Builder
    {
        /**
         * Required values, fixed in the constructor. The title can still be replaced by
         * setLanguage.
         */
        private final Level.WHERE mLevel;
        private final long        mPortalId;
        private final Node.ACTION mAction;
        private String            mTitle;
        /**
         * Defaults for a report without extra data: no ident, status type 10 (state set), action
         * id "0" and German as the locale.
         */
        private String            mIdent       = "";
        private int               mStatusType  = 10;
        private String            mActionId    = "0";
        private String            mLocale      = "de";
        /**
         * null means no translation. The PNA663 constructor then uses the title in its place.
         */
        private String            mTranslation = null;

        /**
         * @param level    Level of the element (tour, destination or shipment)
         * @param portalId Portal id of the element
         * @param action   Action that set the state
         * @param title    Title of the state (German)
         */
        public Builder(@NonNull Level.WHERE level, long portalId, @NonNull Node.ACTION action, @NonNull String title)
        {
            mLevel    = level;
            mPortalId = portalId;
            mAction   = action;
            mTitle    = title;
        }

        public Builder setIdent(@NonNull String ident)
        {
            mIdent = ident;
            return this;
        }

        /**
         * Kind of the report as the history shows it: 10 state set, 20 navigation started,
         * 30 update, 40 tour transmission finished.
         */
        public Builder setStatusType(int statusType)
        {
            mStatusType = statusType;
            return this;
        }

        public Builder setActionId(@NonNull String actionId)
        {
            mActionId = actionId;
            return this;
        }

        /**
         * @param locale Locale of the translation, e.g. "en"
         * @param label  Title in that locale
         * @param german Title in German; an empty one keeps the title given to the builder
         */
        public Builder setLanguage(@NonNull String locale, @NonNull String label, @NonNull String german)
        {
            // Each call replaces the locale and the translation, but only a non-empty German title
            // replaces the title. Example: setLanguage("en", "Loaded", "") keeps the builder's
            // title and sets the translation to Loaded.
            mLocale      = locale;
            mTranslation = label;
            if (!german.isEmpty())
                mTitle = german;
            return this;
        }

        public PNA663 create()
        {
            // Each call builds a new instance from the Builder's current values, so one Builder
            // can create several reports.
            return new PNA663(this);
        }
    }
}
