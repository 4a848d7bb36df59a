/*
 * One stop of a tour with its coordinates, trailer-check state and trailer text, plus its
 * shipments kept in ascending key order.
 */
package de.belmeza.yellowfleetapp.workflows.database;

import de.belmeza.yellowfleetapp.database.DestinationTable;

import java.util.NavigableMap;
import java.util.TreeMap;

public class Destination extends Order 
{
	/**
	 * Hides Order.Reference, so code that holds this object through an Order-typed variable reads
	 * the inherited field instead.
	 */
	public long   Reference;
	public double Lat;
	public double Lon;
	public DestinationTable.TRAILER_CHECK_STATE   TrailerCheckState;
	public String Trailers;
	
	public NavigableMap<Long, Shipment> ShipmentsMap = new TreeMap<>();
}
