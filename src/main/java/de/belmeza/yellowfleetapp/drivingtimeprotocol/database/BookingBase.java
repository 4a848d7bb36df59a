/*
 * Empty base class extended by BookingTable and BookingHistoryTable; it adds nothing.
 */
package de.belmeza.yellowfleetapp.drivingtimeprotocol.database;

public class BookingBase
{
}
