package com.sydalia.shared.loader;

import com.sydalia.shared.connectionpool.ConnectionManager;
import com.sydalia.shared.connectionpool.ConnectionPoolException;
import com.sydalia.shared.util.string.EnhancedString;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

/**
 * The files (named rowsets) that a product sent for an instance, in PS_PWLF_LOADED_FILES (pool pw), each with
 * its load status: ST while it loads, OK once loaded, FL failed (with the error). A file loaded OK is not loaded
 * again; the product is told which files were loaded (getFilesLoaded) and answers with those it has done with,
 * whose rows are then deleted (deleteFilesLoaded). Both documents are
 * files-loaded/file name="...", the request with the instance's attributes.
 */
public class LoadedFiles
{
	private static final String ST = "ST";
	private static final String OK = "OK";
	private static final String FL = "FL";

	private static final String KEY = " PWLF_PWII_ID = ? AND PWLF_PRODUCT = ? AND PWLF_TECHNOLOGY = ? AND PWLF_SERVER = ?";
	private static final String SELECT_STATUS = "SELECT PWLF_STATUS FROM PS_PWLF_LOADED_FILES WHERE PWLF_FILE_NAME = ? AND" + KEY;
	private static final String DELETE_FILE = "DELETE FROM PS_PWLF_LOADED_FILES WHERE PWLF_FILE_NAME = ? AND" + KEY;
	private static final String INSERT_FILE = "INSERT INTO PS_PWLF_LOADED_FILES (PWLF_FILE_NAME, PWLF_PWII_ID, PWLF_PRODUCT, "
		+ "PWLF_TECHNOLOGY, PWLF_SERVER, PWLF_STATUS, PWLF_ERROR_MESSAGE) VALUES (?,?,?,?,?,'" + ST + "',?)";
	private static final String UPDATE_STATUS = "UPDATE PS_PWLF_LOADED_FILES SET PWLF_STATUS = ?, PWLF_ERROR_MESSAGE = ? "
		+ "WHERE PWLF_FILE_NAME = ? AND" + KEY;
	private static final String SELECT_LOADED = "SELECT PWLF_FILE_NAME FROM PS_PWLF_LOADED_FILES WHERE PWLF_STATUS = '" + OK
		+ "' AND" + KEY + " ORDER BY PWLF_FILE_NAME";

	private static final int MESSAGE_MAX_SIZE = 2000;

	private int m_instanceId;
	private String m_productCode;
	private String m_technology;
	private String m_server;

	public LoadedFiles(int instanceId, String productCode, String technology, String server)
	{
		m_instanceId = instanceId;
		m_productCode = EnhancedString.upper(productCode);
		m_technology = technology;
		m_server = server;
	}

	/**
	 * @return whether the file was loaded OK
	 */
	public boolean isFileLoaded(String fileName) throws SQLException, ConnectionPoolException
	{
		ConnectionManager cm = ConnectionManager.getInstance();
		Connection con = cm.getConnection("pw");
		try
		{
			PreparedStatement pstmt = prepare(con, SELECT_STATUS, fileName);
			try
			{
				ResultSet rs = pstmt.executeQuery();
				return rs.next() && OK.equals(rs.getString(1));
			}
			finally
			{
				pstmt.close();
			}
		}
		finally
		{
			cm.freeConnection(con);
		}
	}

	/**
	 * Records that the file loads now (status ST), in place of an earlier record of it.
	 */
	public void addEntry(String fileName, String message) throws SQLException, ConnectionPoolException
	{
		ConnectionManager cm = ConnectionManager.getInstance();
		Connection con = cm.getConnection("pw");
		try
		{
			PreparedStatement pstmt = prepare(con, DELETE_FILE, fileName);
			try
			{
				pstmt.executeUpdate();
			}
			finally
			{
				pstmt.close();
			}
			pstmt = con.prepareStatement(INSERT_FILE);
			try
			{
				pstmt.setString(1, fileName);
				pstmt.setInt(2, m_instanceId);
				pstmt.setString(3, m_productCode);
				pstmt.setString(4, m_technology);
				pstmt.setString(5, m_server);
				pstmt.setString(6, message);
				pstmt.executeUpdate();
			}
			finally
			{
				pstmt.close();
			}
		}
		finally
		{
			cm.freeConnection(con);
		}
	}

	public void updateFileLoadedSuccessfuly(String fileName) throws SQLException, ConnectionPoolException
	{
		updateStatus(fileName, OK, null);
	}

	public void updateFileFailed(String fileName, String message) throws SQLException, ConnectionPoolException
	{
		if (message != null && message.length() > MESSAGE_MAX_SIZE)
		{
			message = message.substring(0, MESSAGE_MAX_SIZE);
		}
		updateStatus(fileName, FL, message);
	}

	/**
	 * @param skip how many of the files loaded OK (in name order) to leave out
	 * @return the files loaded OK, but the first skip ones
	 */
	public Document getFilesLoaded(int skip) throws SQLException, ConnectionPoolException
	{
		Element files = new Element("files-loaded");
		files.setAttribute("instance-id", String.valueOf(m_instanceId));
		files.setAttribute("product", m_productCode);
		files.setAttribute("technology", m_technology);
		files.setAttribute("server", m_server);
		ConnectionManager cm = ConnectionManager.getInstance();
		Connection con = cm.getConnection("pw");
		try
		{
			PreparedStatement pstmt = prepare(con, SELECT_LOADED, null);
			try
			{
				ResultSet rs = pstmt.executeQuery();
				for (int row = 0; rs.next(); row++)
				{
					if (row >= skip)
					{
						files.addContent(new Element("file").setAttribute("name", rs.getString(1)));
					}
				}
			}
			finally
			{
				pstmt.close();
			}
		}
		finally
		{
			cm.freeConnection(con);
		}
		return new Document(files);
	}

	/**
	 * @return the number of files in a files-loaded document
	 */
	public int filesNum(Document files)
	{
		return files.getRootElement().getChildren("file").size();
	}

	/**
	 * Deletes the records of the files that the product's answer lists.
	 * 
	 * @return the number of records deleted
	 */
	public int deleteFilesLoaded(Document answer) throws SQLException, ConnectionPoolException
	{
		int deleted = 0;
		ConnectionManager cm = ConnectionManager.getInstance();
		Connection con = cm.getConnection("pw");
		try
		{
			Iterator<?> files = answer.getRootElement().getChildren("file").iterator();
			while (files.hasNext())
			{
				PreparedStatement pstmt = prepare(con, DELETE_FILE, ((Element) files.next()).getAttributeValue("name"));
				try
				{
					deleted += pstmt.executeUpdate();
				}
				finally
				{
					pstmt.close();
				}
			}
		}
		finally
		{
			cm.freeConnection(con);
		}
		return deleted;
	}

	private void updateStatus(String fileName, String status, String message) throws SQLException, ConnectionPoolException
	{
		ConnectionManager cm = ConnectionManager.getInstance();
		Connection con = cm.getConnection("pw");
		try
		{
			PreparedStatement pstmt = con.prepareStatement(UPDATE_STATUS);
			try
			{
				pstmt.setString(1, status);
				pstmt.setString(2, message);
				pstmt.setString(3, fileName);
				setKey(pstmt, 4);
				pstmt.executeUpdate();
			}
			finally
			{
				pstmt.close();
			}
		}
		finally
		{
			cm.freeConnection(con);
		}
	}

	/**
	 * @return the statement with the file name (when not null) and then the key bound
	 */
	private PreparedStatement prepare(Connection con, String sql, String fileName) throws SQLException
	{
		PreparedStatement pstmt = con.prepareStatement(sql);
		int index = 1;
		if (fileName != null)
		{
			pstmt.setString(index++, fileName);
		}
		setKey(pstmt, index);
		return pstmt;
	}

	private void setKey(PreparedStatement pstmt, int index) throws SQLException
	{
		pstmt.setInt(index, m_instanceId);
		pstmt.setString(index + 1, m_productCode);
		pstmt.setString(index + 2, m_technology);
		pstmt.setString(index + 3, m_server);
	}
}
