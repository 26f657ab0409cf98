package com.sydalia.shared.util.update;

import com.sydalia.shared.exception.PssInternalException;

import org.jdom.Element;

/**
 * An upgrade step of a product that the upgrade framework loads by class name and runs, handing it an
 * InterfaceUpdateClassUtilities to do its work with: initialize, createPreActionItems,
 * getDiskSpaceRequirements, then install, and rollback when the upgrade fails.
 */
public interface InterfaceUpdateClass
{
	/**
	 * @param dtd the framework's description of this upgrade step
	 */
	void initialize(Element dtd) throws PssInternalException;

	/**
	 * Reports what the user must do before the upgrade; a step that has nothing to report need not define it.
	 */
	default void createPreActionItems(InterfaceUpdateClassUtilities util) throws PssInternalException
	{
	}

	/**
	 * @return the disk space, in bytes, that install needs
	 */
	long getDiskSpaceRequirements(InterfaceUpdateClassUtilities util) throws PssInternalException;

	void install(InterfaceUpdateClassUtilities util) throws PssInternalException;

	/**
	 * Undoes install after t made the upgrade fail.
	 */
	void rollback(Throwable t, InterfaceUpdateClassUtilities util) throws PssInternalException;
}
