package com.sydalia.shared.connectionpool;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The pool connection over an in-memory HSQLDB: pres substitution of the SQL texts while pres is active.
 * The pres commands come from the shipped pres.properties (the working directory is a copy of i3root).
 */
public class ConnectionTimestampTest
{
	/** {pss getdate()} is "sysdate" for oracle, which HSQLDB knows too; the raw text is a syntax error */
	private static final String NOW = "select {pss getdate()} from (values(0))";

	private ConnectionTimestamp m_con;

	@BeforeEach
	public void connect() throws SQLException
	{
		Connection driverCon = DriverManager.getConnection("jdbc:hsqldb:mem:connectiontimestamp", "SA", "");
		// The type "oracle" picks the pres commands in which {pss getdate()} becomes sysdate,
		// which is what lets NOW run on HSQLDB.
		m_con = new ConnectionTimestamp(driverCon, "oracle", "11", false, 4, 15, "test", true, false);
	}

	@AfterEach
	public void close() throws SQLException
	{
		m_con.close();
	}

	@Test
	public void presSubstitutesSqlOnlyWhileActive() throws SQLException
	{
		m_con.setActivatePres(true);
		Statement stmt = m_con.createStatement();
		ResultSet rs = stmt.executeQuery(NOW);
		assertTrue(rs.next());
		assertNotNull(rs.getTimestamp(1));
		stmt.close();

		// A prepared statement is substituted as well, at prepare time.
		PreparedStatement pstmt = m_con.prepareStatement(NOW);
		assertTrue(pstmt.executeQuery().next());
		pstmt.close();

		// With pres off the text reaches HSQLDB unchanged, so the braces make it fail.
		m_con.setActivatePres(false);
		Statement plain = m_con.createStatement();
		assertThrows(SQLException.class, () -> plain.executeQuery(NOW));
		plain.close();
		// Preparing alone already fails, so the text goes to the driver when the statement is
		// prepared, not when it is executed.
		assertThrows(SQLException.class, () -> m_con.prepareStatement(NOW));
	}
}
