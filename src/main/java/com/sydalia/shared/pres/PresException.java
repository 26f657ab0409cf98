/*
 * Checked error type for escape command processing, with a message and an optional cause.
 */
package com.sydalia.shared.pres;

import com.sydalia.shared.exception.PssInternalException;

public class PresException extends PssInternalException
{
	public PresException(String s)
	{
		super(s);
	}

	public PresException(String s, Throwable t){
		super(s, t);
	}

}
