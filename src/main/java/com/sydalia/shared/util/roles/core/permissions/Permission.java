package com.sydalia.shared.util.roles.core.permissions;

/**
 * A permission that a user holds on a resource, named as the permissions table of the registry names it
 * (see UserPermissionsManager).
 */
public class Permission
{
	private String m_name;

	public Permission(String name)
	{
		m_name = name;
	}

	public String getName()
	{
		return m_name;
	}
}
