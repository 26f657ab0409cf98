package com.sydalia.shared.pw;

/**
 * Tells whether this JVM is the PW focal point; set by the focal point's start.
 */
public class PwFocalPointNotifier
{
	public static boolean inPwFP = false;
}
