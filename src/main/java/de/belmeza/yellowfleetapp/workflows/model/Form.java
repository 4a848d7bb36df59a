/*
 * Types for a dialog form attached to a workflow action: Container pairs a dialog table with its
 * result and fill state, and Data holds the filled-out result.
 */
package de.belmeza.yellowfleetapp.workflows.model;

import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.forms.model.DialogResult;
import de.belmeza.yellowfleetapp.tours.model.FormSrcType;

import java.util.List;

@SuppressWarnings("all")
public class Form 
{
	@SuppressWarnings("all")
	public static class Data
	{
		public int  DialogId;
		public long PnfId;
		public String DialogTitle;
		public FormSrcType SourceType;
		public List<DialogResult> DialogResults;

		public static final String ADDRESS_SEPARATOR = "~~~~----";

		/**
		 * pnfID comes last in the parameter list but fills PnfId.
		 */
		public Data(int DialogId, String DialogTitle, FormSrcType SourceType, List<DialogResult> DialogResults, long pnfID)
		{
			this.PnfId = pnfID;
			this.DialogId = DialogId;
			this.DialogTitle = DialogTitle;
			this.SourceType = SourceType;
			this.DialogResults = DialogResults;
		}
	}
	
	public enum STATE
	{
		EMPTY,
		PROCESSING,
        FILLED_OUT
	}
	
	public static class Container
	{
		public CustomDialogTable Table;
		public Data FormResult = null;
		/**
		 * A new container has no result and starts in the EMPTY state.
		 */
		public STATE FormState = STATE.EMPTY;
		
		public Container(CustomDialogTable iTable)
		{
			Table = iTable;
		}
	}
}
