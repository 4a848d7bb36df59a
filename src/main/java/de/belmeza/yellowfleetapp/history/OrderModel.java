/*
 * Holds the short status type codes 10, 20 and 30 as constants.
 */
package de.belmeza.yellowfleetapp.history;

public class OrderModel {

    public static final short STATUS_TYPE_STATUS 		= 10;
    public static final short STATUS_TYPE_NAVIGATION 	= 20;
    public static final short STATUS_TYPE_UPDATE 		= 30;
}
