/*
 * Builds the in-memory model of one workflow node from a database status row, from a JSON workflow
 * node, or as a bare condition message. Each constructor first calls init to reset every field,
 * then fills what its source provides and files action containers by action kind in mActions
 * through Utils.getEntryFromMap. createStateInfo derives the localized label from mTranslations,
 * mIdent and mActionId, so those must be set before it runs. setForm attaches a dialog form to the
 * open-form container, and setSysStateActions copies selected containers from another NodeModel
 * into this one.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.OrderStatusTable;
import de.belmeza.yellowfleetapp.database.PnfTable;
import de.belmeza.yellowfleetapp.logger.Logger;
import de.belmeza.yellowfleetapp.workflows.helper.Utils;
import de.belmeza.yellowfleetapp.workflows.uidata.State;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NodeModel
{
    private static final String TAG = "StateModel";

    /**
     * Id of the related status; 0 means no relation, and the database constructor picks which form
     * to attach by testing this value.
     */
    private long                                        mRelation;
    private int                                         mId;
    private boolean                                     mIsActive;
    private CustomDialogTable                           mForm;
    private String                                      mTitle;
    private String                                      mIdent;
    private String                                      mActionId;
    private HashMap<String, String>                     mTranslations;
    private Node.LEVEL                                  mStateLevel;
    private Node.ACTION                                 mAction;
    private Node.TYPE                                   mNodeType;
    private Node.CONDITION_TYPE                         mConditionType;
    /**
     * Action containers grouped by action kind; the has...Action checks below test only whether a
     * kind is present as a key.
     */
    private Map<Node.ACTION, List<Node.ActionContainer>>    mActions;
    /**
     * Both condition arrays are filled only for CONDITION nodes read from JSON; otherwise they
     * stay the empty arrays set by init.
     */
    private JSONArray                                   mConditionActionsSuccess;
    private JSONArray                                   mConditionActionsFail;

    public NodeModel(OrderStatusTable status, CustomDialogTable allocationForm)
    {
        // init must run first because mActions and mTranslations are used below and in
        // createStateInfo.
        init();

        mTranslations = status.Translations;
        mStateLevel   = Node.LEVEL.fromDB(status.Type);
        mAction       = Node.ACTION.fromDB(status.Action);
        mForm         = status.Form;
        mRelation     = status.Relation;
        mIdent        = status.Ident;
        mActionId     = status.ActionId;
        mId           = status.Id;

        // Placed after the field assignments because createStateInfo reads the translations, ident
        // and action id set just above.
        Node.Info info = createStateInfo();
        mTitle = info.Label;

        // Exactly one container is added for the status action; any action other than active or
        // delete is filed under AC_CUSTOM_NOTHING.
        switch (mAction)
        {
            case AC_SET_ACTIVE: Utils.getEntryFromMap(mActions, Node.ACTION.AC_SET_ACTIVE).add(new Node.ActionContainer.Builder(Node.ACTION.AC_SET_ACTIVE)
                                                                                                .setInfo( info )
                                                                                                .create()); break;
            case AC_SET_DELETE: Utils.getEntryFromMap(mActions, Node.ACTION.AC_SET_DELETE).add(new Node.ActionContainer.Builder(Node.ACTION.AC_SET_DELETE)
                                                                                                .setInfo( info )
                                                                                                .create()); break;
            default           : Utils.getEntryFromMap(mActions, Node.ACTION.AC_CUSTOM_NOTHING).add(new Node.ActionContainer.Builder(Node.ACTION.AC_CUSTOM_NOTHING)
                                                                                                .setInfo( info )
                                                                                                .create()); break;
        }

        // A related status with its own form gets that form typed as DIALOG; a status without a
        // relation gets the allocation form typed as ALLOCATION, but only when its action is
        // delete; in every other case no open-form container is added here.
        if (mRelation != 0 && mForm != null)
        {
            mForm.setIdTypeIfNone(PnfTable.ID_TYPE.DIALOG);
            setForm(mForm);
        }
        else if (mRelation == 0 && allocationForm != null && mActions.containsKey(Node.ACTION.AC_SET_DELETE))
        {
            allocationForm.setIdTypeIfNone(PnfTable.ID_TYPE.ALLOCATION);
            setForm(allocationForm);
        }
    }

    /**
     * Reads one workflow node object; missing "type", "id" or "params" keys throw JSONException to
     * the caller.
     */
    public NodeModel(JSONObject node, Map<String, CustomDialogTable> forms) throws JSONException
    {
        init();

        mNodeType = Node.TYPE.fromDB(node.getString("type"));
        mId       = node.getInt("id");
        final JSONObject params = node.getJSONObject("params");

        if (mNodeType == Node.TYPE.CONDITION)
        {
            final String conditionType = params.getJSONObject("condition").getString("type");
            // An unknown condition type is logged and the node returns early as a NONE condition
            // with empty action lists and an empty title.
            try
            {
                mConditionType = Node.CONDITION_TYPE.get(conditionType);
            }
            catch (Exception e)
            {
                Logger.get().e(TAG, "NodeModel() - unknown condition", e);
                mConditionType           = Node.CONDITION_TYPE.NONE;
                mConditionActionsSuccess = new JSONArray();
                mConditionActionsFail    = new JSONArray();
                return;
            }

            // When either key is absent, the matching list keeps the empty array from init.
            if (params.has("actionsSuccess")) mConditionActionsSuccess = params.getJSONArray("actionsSuccess");
            if (params.has("actionsFail"))    mConditionActionsFail    = params.getJSONArray("actionsFail");
        }
        else
        {
            // The title read here is replaced below by the label that createStateInfo derives from
            // the translations.
            mTitle     = params.getString("l");
            mIdent     = params.getString("ident");
            mActionId  = params.getString("aid");
            // Translations, ident and action id have to be set before createStateInfo runs on the
            // next lines.
            mTranslations = getTranslations(params.getJSONArray("s"));

            final Node.Info info = createStateInfo();
            mTitle = info.Label;

            final JSONArray a = params.getJSONArray("actions");
            // Actions are processed in array order; kinds that createActionsFromJson does not
            // handle add no container.
            for (int i = 0; i < a.length(); ++i)
            {
                final JSONObject action = a.getJSONObject(i);
                final Node.ACTION ac = Node.ACTION.fromWorkFlow(action.getString("a"));

                createActionsFromJson(info, action, forms, ac);
            }

            // The workflow step carries the state info only if no active/delete action already does
            Node.ActionContainer ac;

            if (mActions.containsKey(Node.ACTION.AC_SET_ACTIVE) || mActions.containsKey(Node.ACTION.AC_SET_DELETE))
            {
                ac = new Node.ActionContainer.Builder(Node.ACTION.AC_SET_WORKFLOW_STEP).create();
            }
            else
            {
                ac = new Node.ActionContainer.Builder(Node.ACTION.AC_SET_WORKFLOW_STEP).setInfo( info ).create();
            }

            // Every non-condition JSON node ends up with one AC_SET_WORKFLOW_STEP container.
            Utils.getEntryFromMap(mActions, ac.Action).add(ac);
        }
    }

    /**
     * Creates a CONDITION_MESSAGE node that carries only a title; every other field keeps its init
     * default.
     */
    public NodeModel(Node.TYPE stateType, String title)
    {
        init();

        mNodeType = Node.TYPE.CONDITION_MESSAGE;
        mTitle    = title;
    }

    //#################################################################################################################
    // Properties / Getters / Setters
    //#################################################################################################################

    public int getId()
    {
        return mId;
    }

    public Node.LEVEL getStateLevel()
    {
        return mStateLevel;
    }

    public boolean hasDeleteAction()
    {
        return mActions.containsKey(Node.ACTION.AC_SET_DELETE);
    }

    public boolean hasOpenChildsAction()
    {
        return mActions.containsKey(Node.ACTION.AC_GO_TO_CHILD);
    }

    public boolean hasNavigationAction()
    {
        return mActions.containsKey(Node.ACTION.AC_START_NAVIGATION);
    }

    public CustomDialogTable getForm()
    {
        return mForm;
    }

    public long getRelationId()
    {
        return mRelation;
    }

    public String getTitle()
    {
        return mTitle;
    }

    public Map<Node.ACTION, List<Node.ActionContainer>> getActions()
    {
        // Returns the internal map itself, so changes made by callers affect this node.
        return mActions;
    }

    public boolean getIsActive()
    {
        return mIsActive;
    }

    public Node.TYPE getStateType()
    {
        return mNodeType;
    }

    public Node.CONDITION_TYPE getConditionType()
    {
        return mConditionType;
    }

    public void setNodeType(final Node.TYPE t)
    {
        mNodeType = t;
    }

    public JSONArray getConditionActionsFail()
    {
        return mConditionActionsFail;
    }

    public JSONArray getConditionActionsSuccess()
    {
        return mConditionActionsSuccess;
    }

    //#################################################################################################################
    // Functions
    //#################################################################################################################

    private void setForm(CustomDialogTable form)
    {
        // Creates the open-form container only when the kind is missing, so later calls reuse the
        // same container and replace its form instead of adding another.
        if (!mActions.containsKey(Node.ACTION.AC_OPEN_FORM))
        {
            final Node.ActionContainer ac = new Node.ActionContainer.Builder(Node.ACTION.AC_OPEN_FORM).create();
            Utils.getEntryFromMap(mActions, ac.Action).add(ac);
        }

        final List<Node.ActionContainer> ac = mActions.get(Node.ACTION.AC_OPEN_FORM);
        // The form is attached only when the list holds exactly one container.
        if (ac != null && ac.size() == 1)
        {
            ac.get(0).setForm(form);
        }
    }

    /**
     * Copies the containers of trigger, active, delete, delete-open-children and go-to-child kinds
     * into this node's map as the same objects, so both nodes share them; every other kind except
     * open-form is skipped.
     */
    public void setSysStateActions(NodeModel systemState)
    {
        for (Map.Entry<Node.ACTION, List<Node.ActionContainer>> action : systemState.mActions.entrySet())
        {
            for (final Node.ActionContainer actionContainer : action.getValue())
            {
                switch (actionContainer.Action)
                {
                    case AC_TRIGGER_STATUS     :
                    case AC_SET_ACTIVE         :
                    case AC_SET_DELETE         :
                    case AC_DELETE_OPEN_CHILDS :
                    case AC_GO_TO_CHILD        : Utils.getEntryFromMap(mActions, actionContainer.Action).add(actionContainer); break;
                    // Only the first form entry of an open-form container is taken, so that
                    // container needs at least one entry.
                    case AC_OPEN_FORM          : final CustomDialogTable form = actionContainer.Forms.get(0).Table;
                                                 form.setIdTypeIfNone(PnfTable.ID_TYPE.DIALOG);
                                                 setForm(form);
                                                 break;
                }
            }
        }
    }

    /**
     * Maps each entry's language code "l" to its text "t"; for example
     * [{"l":"de","t":"Frei"},{"l":"en","t":"Free"}] gives {de=Frei, en=Free}. A repeated code
     * keeps the later text, and a malformed entry stops reading but keeps the pairs read before
     * it.
     */
    private HashMap<String, String> getTranslations(JSONArray s)
    {
        final HashMap<String, String> translations = new HashMap<>();

        try
        {
            for (int i = 0; i < s.length(); ++i)
            {
                JSONObject status = s.getJSONObject(i);
                translations.put( status.getString("l"), status.getString("t"));
            }
        }
        catch (JSONException e)
        {
            if (Logger.get().isEnabled())
                Logger.get().d(TAG, String.format("getTranslationsAsHashmap()"), e);
        }

        return translations;
    }

    /**
     * Builds a standalone State holding one delete container whose info uses ident "delete" and
     * action id "0".
     */
    public static State createDeleteState()
    {
        final Node.Info deleteInfo                 = new Node.Info.Builder("system:generated_delete_button").setIdent("delete").setActionId("0").create();
        final Map<Node.ACTION, List<Node.ActionContainer>> deleteAction = new HashMap<>();
        final Node.ActionContainer ac              = new Node.ActionContainer.Builder(Node.ACTION.AC_SET_DELETE).setInfo(deleteInfo).create();
                                   Utils.getEntryFromMap(deleteAction, ac.Action).add(ac);

        return new State.Builder(Node.TYPE.STATE, deleteAction).setTitle("LÖSCHEN").create();
    }

    /**
     * Shared defaults for every constructor: empty collections and strings, SIMPLE level, no
     * action, no form and relation 0.
     */
    private void init()
    {
        mTranslations = new HashMap<>();
        mActions      = new HashMap<>();
        mId           = 0;
        mTitle        = "";
        mIsActive     = false;
        mStateLevel   = Node.LEVEL.SIMPLE;
        mAction       = Node.ACTION.AC_CUSTOM_NOTHING;

        mForm      = null;
        mRelation  = 0L;
        mIdent     = "";
        mActionId  = "";
        mConditionType           = Node.CONDITION_TYPE.NONE;
        mConditionActionsFail    = new JSONArray();
        mConditionActionsSuccess = new JSONArray();
    }

    private Node.Info createStateInfo()
    {
        // German is the fallback label and is also passed separately to the info.
        final String germanLabel = mTranslations.get("de");
        String       defaultLabel = mTranslations.get("de");//Primär in deu!

        // Uses the first two characters of the default locale string, so "en_US" gives "en"; a
        // shorter locale string would make substring throw.
        final String locale = Locale.getDefault().toString().substring(0, 2);
        // With translations {de=Frei, en=Free} and locale "fr", the label stays "Frei"; if no "de"
        // entry exists either, the label is null.
        if (mTranslations.containsKey(locale))
        {
            defaultLabel = mTranslations.get(locale);
        }

        return new Node.Info.Builder(defaultLabel)
                            .setActionId(mActionId)
                            .setIdent(mIdent)
                            .setLocale(locale)
                            .setGerman(germanLabel)
                            .create();
    }

    /**
     * Reads label, action id and ident from the nested "status" object; any missing key throws
     * JSONException.
     */
    public static Node.Info getStateInfoFromJSONParams(JSONObject params) throws JSONException
    {
        final JSONObject status = params.getJSONObject("status");
        final String     label  = status.getString("label");
        final String     aid    = status.getString("aid");
        final String     ident  = status.getString("ident");

        return new Node.Info.Builder(label).setActionId(aid).setIdent(ident).create();
    }

    private void createActionsFromJson(Node.Info info, JSONObject action, Map<String, CustomDialogTable> forms, Node.ACTION ac) throws JSONException
    {
        CustomDialogTable form;
        Node.ActionContainer actionContainer;

        // Kinds not listed in this switch fall through and add no container.
        switch (ac)
        {
            case AC_SET_ACTIVE        :
            case AC_SET_DELETE        :
            case AC_GO_TO_CHILD       :
            case AC_START_NAVIGATION  : actionContainer = new Node.ActionContainer.Builder(ac).setInfo(info).create();
                Utils.getEntryFromMap(mActions, actionContainer.Action).add(actionContainer);
                break;

            case AC_TRAILER_CHECK     : actionContainer = new Node.ActionContainer.Builder(ac).setInfo(info).create();
                if (action.has("p"))
                {
                    // Form names are matched in upper case, so "checkIn" looks up "CHECKIN"; an
                    // unknown name leaves the trailer check without a form.
                    form = forms.get(action.getJSONObject("p").getString("form").toUpperCase());
                    if (form != null)
                    {
                        form.setIdTypeIfNone(PnfTable.ID_TYPE.DIALOG);
                        actionContainer.setForm(form);
                    }
                }

                Utils.getEntryFromMap(mActions, actionContainer.Action).add(actionContainer);

                break;

            case AC_TRIGGER_STATUS    :
            // These kinds carry the info of the status they point at from "p", not this node's own
            // info.
            case AC_DELETE_OPEN_CHILDS: final Node.Info triggerInfo = getStateInfoFromJSONParams(action.getJSONObject("p"));
                actionContainer = new Node.ActionContainer.Builder(ac).setInfo(triggerInfo).create();
                Utils.getEntryFromMap(mActions, actionContainer.Action).add(actionContainer);
                break;

            // An open-form action whose form is not found adds no container at all.
            case AC_OPEN_FORM         : form = forms.get(action.getJSONObject("p").getString("form").toUpperCase());
                if (form != null)
                {
                    form.setIdTypeIfNone(PnfTable.ID_TYPE.DIALOG);
                    setForm(form);
                }
                break;

            case AC_SHOW_MSG          :
            case AC_SEND_PNA          :
            // These kinds keep their raw "p" object as parameters and carry no state info.
            case AC_OPEN_URL          : final JSONObject params = action.getJSONObject("p");
                actionContainer = new Node.ActionContainer.Builder(ac).setParams(params).create();
                Utils.getEntryFromMap(mActions, actionContainer.Action).add(actionContainer);
                break;
        }
    }

}
