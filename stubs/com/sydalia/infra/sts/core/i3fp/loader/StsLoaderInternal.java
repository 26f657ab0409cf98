package com.sydalia.infra.sts.core.i3fp.loader;

import com.sydalia.shared.exception.PssInternalException;

/**
 * Stand-in for the base of the loaders of the infra focal point's STS core (another product): a loader takes
 * the rows of one STS entry that the STS core pulled, one by one; cleanup ends a load that the core abandons.
 * PW's loader (shared.dbms.nrt.loader.StsLoaderPW) is one of them.
 */
public abstract class StsLoaderInternal
{
	/** @param inMemory whether the loader keeps the rows in the STS core's memory rather than in a database (not kept here) */
	protected StsLoaderInternal(boolean inMemory)
	{
	}

	public abstract void addRow(String[] data) throws PssInternalException;

	public abstract void cleanup() throws PssInternalException;
}
