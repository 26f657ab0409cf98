package com.sydalia.shared.communication;

/**
 * Tells whether this JVM is the infra (I3) focal point; set by the focal point's start.
 */
public class CommunicationForI3FP
{
	public static boolean inI3FP = false;
}
