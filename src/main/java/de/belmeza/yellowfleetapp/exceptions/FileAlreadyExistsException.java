/*
 * Checked exception that can be created with or without a detail message and adds no state of its
 * own.
 */
package de.belmeza.yellowfleetapp.exceptions;

public class FileAlreadyExistsException extends Exception 
{
	private static final long serialVersionUID = -2559784882869563599L;

	public FileAlreadyExistsException() 
	{
		super();
	}
	
	public FileAlreadyExistsException(String msg) 
	{
		super(msg);
	}
}
