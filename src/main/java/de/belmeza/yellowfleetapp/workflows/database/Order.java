/*
 * Abstract base for tours, destinations and shipments, holding the columns they share: portal id,
 * state, texts, workflow position, and attached dialogs, inventories, status rows and files.
 */
package de.belmeza.yellowfleetapp.workflows.database;

import de.belmeza.yellowfleetapp.database.CustomDialogTable;
import de.belmeza.yellowfleetapp.database.OrderStatusTable;
import de.belmeza.yellowfleetapp.database.OrderTable;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
abstract public class Order
{
	public long    PortalId;
	public long    Reference;
	public int     SortOrder;
	public int     State;
	public String  StateText;
	public String  Description;
	public boolean Read;
	public long	   ReceivedAt;
	public String  Number;
	public long	   WorkFlow;
	public short   WorkFlowStep;
	public short   WorkFlowLastStep;

	/**
	 * Dialogs, Inventories and States start empty so callers can iterate without a null check;
	 * Files has no initializer and stays null until it is assigned.
	 */
	public CustomDialogTable[] Dialogs = new CustomDialogTable[0];
	public OrderTable.InventoryLink[] Inventories = new OrderTable.InventoryLink[0];
	public ArrayList<OrderStatusTable> States = new ArrayList<>();
	public ArrayList<String> Files;
}
