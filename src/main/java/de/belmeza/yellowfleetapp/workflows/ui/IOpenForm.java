/*
 * Implementations get a dialog table row, process data and a state's id and name, and can refresh
 * their adapter.
 */
package de.belmeza.yellowfleetapp.workflows.ui;

import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.workflows.process.ProcessData;

public interface IOpenForm
{
  void execute(CustomDialogTable customDialogTable, ProcessData processData, long state, String stateName);
  
  void refreshAdapter();
}
