package com.dratavel.truthordare.ThirdParty.PlistParser;

/**
 * Exception to indicate that a property list is of incorrect format.
 */
public class PropertyListFormatException extends Exception
{
    /**
     * Checked exception carrying only a message and no cause, so callers must catch or declare it.
     */
    public PropertyListFormatException(String message)
    {
        super(message);
    }
}
