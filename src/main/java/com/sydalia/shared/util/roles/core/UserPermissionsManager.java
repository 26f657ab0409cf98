package com.sydalia.shared.util.roles.core;

import com.sydalia.shared.exception.PssInternalException;
import com.sydalia.shared.registry.QuickRegistry;
import com.sydalia.shared.util.roles.core.permissions.Permission;
import com.sydalia.shared.util.xml.XMLUtility;

import java.util.Iterator;

import org.jdom.Element;

/**
 * The permissions of one user, as the registry file roles/permissions.xml grants them:
 * &lt;users&gt;&lt;user id="U"&gt;&lt;technology code="IN"&gt;&lt;permission&gt;ADMINISTRATE_FULL_CONTROL&lt;/permission&gt;...
 * (one element per resource, named by its type). What the file does not grant is refused.
 */
public class UserPermissionsManager
{
	public static final String RESOURCE_TYPE_TECHNOLOGY = "technology";
	public static final Permission ADMINISTRATE_FULL_CONTROL = new Permission("ADMINISTRATE_FULL_CONTROL");
	public static final Permission ADMINISTRATE_EXECUTE = new Permission("ADMINISTRATE_EXECUTE");

	private static final String PERMISSIONS_KEY = "registry/roles/permissions";

	private String m_userId;

	public UserPermissionsManager(String userId)
	{
		m_userId = userId;
	}

	/**
	 * @param resourceType the type of the resource (RESOURCE_TYPE_TECHNOLOGY)
	 * @param code the code of the resource (e.g. a technology code)
	 * @param permissions the permissions that the user must all hold on the resource
	 * @throws PssInternalException when the user lacks one of them, or the table cannot be read
	 */
	public void verifyPermission(String resourceType, String code, Permission[] permissions) throws PssInternalException
	{
		Element resource = findResource(resourceType, code);
		for (int i = 0; i < permissions.length; i++)
		{
			if (resource == null || !holds(resource, permissions[i].getName()))
			{
				PssInternalException e = new PssInternalException("The user " + m_userId + " lacks the permission "
						+ permissions[i].getName() + " on the " + resourceType + " " + code + ".");
				e.setParameter("user", m_userId);
				e.setParameter("permission", permissions[i].getName());
				throw e;
			}
		}
	}

	/**
	 * @return the user's element of the resource, or null when the table grants the user nothing on it
	 */
	private Element findResource(String resourceType, String code) throws PssInternalException
	{
		Iterator<Element> users = XMLUtility.getChildren(QuickRegistry.getTree(PERMISSIONS_KEY), "user").iterator();
		while (users.hasNext())
		{
			Element user = users.next();
			if (!user.getAttributeValue("id", "").equals(m_userId))
			{
				continue;
			}
			Iterator<Element> resources = XMLUtility.getChildren(user, resourceType).iterator();
			while (resources.hasNext())
			{
				Element resource = resources.next();
				if (resource.getAttributeValue("code", "").equals(code))
				{
					return resource;
				}
			}
		}
		return null;
	}

	private static boolean holds(Element resource, String permission)
	{
		Iterator<Element> granted = XMLUtility.getChildren(resource, "permission").iterator();
		while (granted.hasNext())
		{
			if (granted.next().getTextTrim().equals(permission))
			{
				return true;
			}
		}
		return false;
	}
}
