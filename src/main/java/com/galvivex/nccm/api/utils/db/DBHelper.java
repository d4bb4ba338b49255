package com.galvivex.nccm.api.utils.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.apache.log4j.Logger;

/**
 * Runs the portal's SQL on its database. The SQL is Oracle's: it runs on H2 in
 * Oracle mode, an H2 file database in the working directory unless the system
 * properties portal.db.url, portal.db.user and portal.db.password name another.
 * The schema (/portal-schema.sql) is applied when the database is first opened.
 */
public final class DBHelper {

	private static Logger logger = Logger.getLogger(DBHelper.class);

	public static final String DEFAULT_URL = "jdbc:h2:./portal;MODE=Oracle;DB_CLOSE_DELAY=-1";

	private static boolean schemaApplied = false;

	private DBHelper() {
	}

	private static synchronized Connection getConnection() throws SQLException {
		Connection conn = DriverManager.getConnection(System.getProperty("portal.db.url", DEFAULT_URL),
				System.getProperty("portal.db.user", "sa"), System.getProperty("portal.db.password", ""));
		if (!schemaApplied) {
			Statement st = conn.createStatement();
			try {
				st.execute("RUNSCRIPT FROM 'classpath:/portal-schema.sql'");
				schemaApplied = true;
			} catch (SQLException e) {
				logger.error("Unable to apply the portal schema", e);
			} finally {
				st.close();
			}
		}
		return conn;
	}

	/** Runs a query and hands back its rows, disconnected from the database. */
	public static ResultSet executeQuery(String sql) throws SQLException {
		Connection conn = getConnection();
		try {
			Statement st = conn.createStatement();
			ResultSet rs = st.executeQuery(sql);
			CachedRowSet crs = RowSetProvider.newFactory().createCachedRowSet();
			crs.populate(rs);
			rs.close();
			st.close();
			return crs;
		} finally {
			conn.close();
		}
	}

	/** Runs an insert, update or delete and returns the number of rows it touched. */
	public static int executeUpdate(String sql) throws SQLException {
		Connection conn = getConnection();
		try {
			Statement st = conn.createStatement();
			try {
				return st.executeUpdate(sql);
			} finally {
				st.close();
			}
		} finally {
			conn.close();
		}
	}
}
