/*
 * A tour order whose destinations sit in a TreeMap, so iteration follows ascending Long keys.
 */
package de.belmeza.yellowfleetapp.workflows.database;

import java.util.NavigableMap;
import java.util.TreeMap;

public class Tour extends Order 
{
	public long WorkflowActive;
	public int Mode;
	
	public NavigableMap<Long, Destination> DestinationsMap = new TreeMap<>();
}
