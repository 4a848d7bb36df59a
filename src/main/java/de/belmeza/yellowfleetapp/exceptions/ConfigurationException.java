/*
 * Checked exception that carries only a caller-supplied detail message.
 */
package de.belmeza.yellowfleetapp.exceptions;

public class ConfigurationException extends Exception
{
    public ConfigurationException(String detailMessage)
	{
		super(detailMessage);
	}
}
