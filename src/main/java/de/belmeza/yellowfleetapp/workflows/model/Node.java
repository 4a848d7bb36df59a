/*
 * Vocabulary for workflow nodes: node types and levels decoded from stored values, condition
 * types, and the actions a node can trigger with their codes, workflow names, order states and
 * display strings. Label info and the action container that collects a node's action, parameters
 * and forms are built by package-private builders, filled through chained setters and finished
 * with create().
 */
package de.belmeza.yellowfleetapp.workflows.model;

import de.belmeza.yellowfleetapp.database.CustomDialogTable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

@SuppressWarnings("all")
public class Node 
{
	/**
	 * Each constant carries the string stored in the database; CONST_STATE is stored as
	 * "CONSTANT_STATE", so its stored text differs from its name.
	 */
	public enum TYPE
	{
		READ("READ"),
		STATE("STATE"),
		SYS_READ("SYS_READ"),
		SYS_NAV_STARTED("SYS_NAV_STARTED"),
		SYS_RECEIVED("SYS_RECEIVED"),
		SYS_DELETED("SYS_DELETED"),
		CONST_STATE("CONSTANT_STATE"),
		REPEAT_ABLE("REPEAT_ABLE"),
		CONDITION("CONDITION"),
		CONDITION_MESSAGE("CONDITION_MESSAGE");

		private final String item;

		TYPE(String item)
		{
			this.item = item;
		}

		/**
		 * Exact, case-sensitive match on the stored string; null or unknown text finds no constant
		 * and throws IllegalArgumentException.
		 */
		public static TYPE fromDB(String s)
		{
			for (TYPE e : values())
			{
				if(e.item.equals(s))
				{
					return e;
				}
			}
			throw new IllegalArgumentException("there is not such a state in enum - STATE_ACTION");
		}

		/**
		 * Returns the stored string, so toString and fromDB round-trip.
		 */
		public String toString()
		{
			return item;
		}

	}
	
	/**
	 * Node levels stored as codes 10 to 40; 30 decodes to DESTINATION and any other code throws.
	 */
	public enum LEVEL
	{
		SIMPLE(10),
		TOUR(20),
		DESTINATION(30),
		SHIPMENT(40);

		private final int item;

		LEVEL(int item)
		{
			this.item = item;
		}

		public static LEVEL fromDB(int i)
		{
           for (LEVEL e : values())
           {
               if(e.item == i)
               {
                   return e;
               }
           }
			throw new IllegalArgumentException("there is not such a state in enum - STATE_TYPE");
		}
	}
	
	//-------------------------------------------------------------------------------
	//-- Informationen um den Hinweis zu bekommen, wenn eine Aktion zugewiesen wurde
	//-------------------------------------------------------------------------------
	public static class Info
	{
		public String Label;
		public String ActionId;
		public String Ident;
		public String Locale;
		public String German;
		
		//-- Standardkonstruktor
		public Info()
		{
	
		}

		/**
		 * Sets all five fields as given; unlike the Builder nothing is defaulted, so null
		 * arguments stay null.
		 */
		public Info(String iLabel, String iActionId, String iIdent, String iLocale, String iGerman)
		{
			Label    = iLabel;
			ActionId = iActionId;
			Ident 	 = iIdent;
			Locale 	 = iLocale;
			German 	 = iGerman;
		}
		/**
		 * Every field is followed by ", ", the last included, so a freshly built Info with label x
		 * prints "label x, actionId , ident , locale , german , ".
		 */
		public String toString()
		{
			String result = "";
			result += String.format("label %s, ", Label);
			result += String.format("actionId %s, ", ActionId);
			result += String.format("ident %s, ", Ident);
			result += String.format("locale %s, ", Locale);
			result += String.format("german %s, ", German);
			return result;
		}

		public static class Builder
		{
			private Info mInfo;
			/**
			 * Package-private, so only code in this package can start a builder; every field but
			 * Label starts as an empty string.
			 */
			Builder(String label)
			{
				mInfo        = new Info();
				mInfo.Label  = label;
				mInfo.ActionId = "";
				mInfo.Ident  = "";
				mInfo.Locale = "";
				mInfo.German = "";
			}

			public Builder setActionId(String actionid)
			{
				mInfo.ActionId    = actionid;
				return this;
			}
			
			public Builder setIdent(String ident)
			{
				mInfo.Ident    = ident;
				return this;
			}
			
			public Builder setLocale(String locale)
			{
				mInfo.Locale    = locale;
				return this;
			}
			
			public Builder setGerman(String german)
			{
				mInfo.German    = german;
				return this;
			}
			
			/**
			 * Returns the same Info on each call, so setters called after create still change the
			 * returned object.
			 */
			public Info create()
			{
			  return mInfo;
			}
		  }
	}

	public enum CONDITION_TYPE 
	{
		TRAILER_CHECK("TRAILER_CHECK"),

		ALL_CHILDREN_DONE("ALL_CHILDREN_DONE"),

		NONE("NONE");
		
		private final String item;
		
		CONDITION_TYPE(String item)
		{
			this.item = item;
		}

		/**
		 * Exact, case-sensitive lookup with no fallback to NONE; unknown or null labels throw
		 * IllegalArgumentException.
		 */
		public static CONDITION_TYPE get(String iLabel)
		{
			for (CONDITION_TYPE e : values())
			{
				if(e.item.equals(iLabel))
				{
					return e;
				}
			}
			
			throw new IllegalArgumentException("there is not such a state in enum - CONDITION_TYPE");
		}

		public String toString()
		{
			return item;
		}
		 
	}
	//------------------------------------------------------------------------------
	//-- Beinhaltet alle weiteren Informationen, die einer Aktion mitgegeben
	//-- wurden.
	//------------------------------------------------------------------------------
	public static class ActionContainer
	{
		public Info        Info;
		public ACTION      Action;
		public JSONObject  Params;
		public List<Form.Container> Forms;
		
		/**
		 * Private, so containers come only from Builder; Forms starts empty, and Info and Params
		 * stay null until set.
		 */
		private ActionContainer()
		{
			Forms  = new ArrayList<>();
			Info = null;
		}
		
		/**
		 * Forms are appended in call order, each wrapped in a container that starts EMPTY with no
		 * result.
		 */
		public void setForm(CustomDialogTable iTable)
		{
			//jetzt fügen wir das entsprechende Formular ein
			Forms.add(new Form.Container(iTable));
		}

		public static class Builder
		{
			private ActionContainer container;
			/**
			 * Package-private like Info.Builder; the action is fixed here and no builder setter
			 * changes it.
			 */
			Builder(ACTION action)
			{
				container        = new ActionContainer();
				container.Action = action;
			}
			public Builder setInfo(Info info)
			{
				container.Info    = info;
				return this;
			}
			
			public Builder setParams(JSONObject params)
			{
				container.Params    = params;
				return this;
			}
			
			/**
			 * Returns the container itself, so later setter calls still affect the returned
			 * object.
			 */
			public ActionContainer create()
			{
				return container;
			}
		}
		
	}
	
	//------------------------------------------------------------------------------
	//-- Beinhaltet alle möglichen Aktionen, die einer Node zugewiesen werden können
	//------------------------------------------------------------------------------
	public enum ACTION
	{
		//-- Keine spezielle Funktion
		AC_NONE(5),

		//-- verändert den aktuellen WorkflowStep
		AC_SET_WORKFLOW_STEP(6),
		
		//-- Das ist unsere Fehlerbehandlung
		AC_CUSTOM_NOTHING(10),
		
		//-- wird für die Aktivschaltung von TN, ET, ES gebraucht
		AC_SET_ACTIVE(20),
		
		//-- wird für die Löschung von TN, ET, ES gebraucht
		AC_SET_DELETE(30),
		
		//-- wird für das Löschen von Kindelementen gebraucht
		AC_DELETE_OPEN_CHILDS(40),
		
		//-- wird benötigt, um den Hierarchiewechsel durchzuführen
		AC_GO_TO_CHILD(50),
		
		//-- wird benötigt, um Formulare zu öffnen
		AC_OPEN_FORM(60),
		
		//-- um die Navigation zu starten
		AC_START_NAVIGATION(70),
		
		//-- sendet portalseitig eine PNA Meldung
		AC_TRIGGER_STATUS(80),
		
        /**
         * Like AC_NONE, AC_SET_WORKFLOW_STEP, AC_CUSTOM_NOTHING and AC_SET_READ, this has no
         * workflow name in fromWorkFlow and is reached only through fromDB or by direct reference.
         */
        AC_SET_STATE(90),
        
        //-- setzt ein Tour, Destination oder Shipment auf read
        AC_SET_READ(100),

        //-- öffnet eine URL
        AC_OPEN_URL(110),

        //-- Sende Prozess-Nachricht
        AC_SEND_PNA(120),

        //-- Trailer-Check
        AC_TRAILER_CHECK(130),

        //-- Zeigt eine Nachricht in einem Pop-Up-Fenster
        AC_SHOW_MSG(140);

    	/**
    	 * Public code stored in the database; the codes are distinct, so fromDB matches at most
    	 * one constant for each.
    	 */
    	public final int item;

        ACTION(int item)
        {
            this.item = item;
        }

        /**
         * Ermittelt aus der übergebenen Ganzzahl den passenden Action-Type.
         * Wenn kein passender Action-Type existiert, Standard 'AC_CUSTOM_NOTHING'
         * @param item Ganzzahl
         * @return Action-Type
         */
        public static ACTION fromDB(int item)
        {
            // Linear search over the sixteen constants: 60 gives AC_OPEN_FORM and an unlisted code
            // such as 65 falls through to the default.
            for (ACTION e : values())
            {
                if(e.item == item)
                {
                    return e;
                }
            }
            return AC_CUSTOM_NOTHING;
        }

		/**
		 * Only activate, delete and read actions map to a specific order state, with delete giving
		 * STATUS_COMPLETED; every other action gives STATUS_CUSTOM.
		 */
		public OrderModel.ORDER_STATE getOrderStateFromAction()
		{
			switch (this)
			{
				case AC_SET_ACTIVE:		return OrderModel.ORDER_STATE.STATUS_ACTIVE;
				case AC_SET_DELETE:		return OrderModel.ORDER_STATE.STATUS_COMPLETED;
				case AC_SET_READ:		return OrderModel.ORDER_STATE.STATUS_READ;
				default:
					return OrderModel.ORDER_STATE.STATUS_CUSTOM;
			}
		}

		/**
		 * Numeric action code: 1 for activate, 2 for delete, 0 for every other action.
		 */
		public int getAction()
		{
			switch (this)
			{
				case AC_SET_ACTIVE:		return 1;
				case AC_SET_DELETE:		return 2;
				default:
					return 0;
			}
		}

        /**
         * Maps the eleven action names used in workflow definitions by exact, case-sensitive
         * match; CORRECT_TRAILER_CHECK becomes AC_TRAILER_CHECK, an unknown name throws
         * IllegalArgumentException, and a null name throws NullPointerException from the String
         * switch.
         */
        public static ACTION fromWorkFlow(String item)
        {
            switch (item)
            {
                case "START_NAVIGATION":	return AC_START_NAVIGATION;
                case "GO_TO_CHILD":			return AC_GO_TO_CHILD;
                case "OPEN_FORM":			return AC_OPEN_FORM;
                case "OPEN_URL":			return AC_OPEN_URL;
                case "SHOW_MSG":			return AC_SHOW_MSG;
                case "TRIGGER_STATUS":		return AC_TRIGGER_STATUS;
                case "SET_ACTIVE": 			return AC_SET_ACTIVE;
                case "SET_DELETE": 			return AC_SET_DELETE;
                case "DELETE_OPEN_CHILDS":  return AC_DELETE_OPEN_CHILDS;
                case "SEND_PNA": 			return AC_SEND_PNA;
                case "CORRECT_TRAILER_CHECK":return AC_TRAILER_CHECK;
                default:throw new IllegalArgumentException("there is not such a state in enum - STATE_ACTION");
            }
        }
        /**
         * Lowercase names for all sixteen constants; two differ from the constant name,
         * AC_TRIGGER_STATUS giving "trigger_state" and AC_TRAILER_CHECK giving
         * "correct_trailer_check", and a new constant without a case here throws.
         */
        public String toString()
        {
            switch (this)
            {
                case AC_SET_ACTIVE:			return "set_active";
                case AC_SET_DELETE:			return "set_delete";
                case AC_SET_READ:			return "set_read";
                case AC_NONE:				return "none";
                case AC_CUSTOM_NOTHING:		return "do_nothing";
                case AC_DELETE_OPEN_CHILDS: return "delete_open_childs";
                case AC_GO_TO_CHILD:		return "go_to_child";
                case AC_OPEN_FORM:			return "open_form";
                case AC_START_NAVIGATION:	return "start_navigation";
                case AC_TRIGGER_STATUS:		return "trigger_state";
                case AC_SET_STATE:			return "set_state";
				case AC_SET_WORKFLOW_STEP:	return "set_workflow_step";
                case AC_OPEN_URL:			return "open_url";
                case AC_SEND_PNA:			return "send_pna";
                case AC_TRAILER_CHECK:		return "correct_trailer_check";
                case AC_SHOW_MSG:			return "show_msg";
                default:
                    throw new IllegalArgumentException("there is not such a state in enum - STATE_ACTION");
            }
        }
	}
}
