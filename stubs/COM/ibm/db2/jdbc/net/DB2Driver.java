// Stand-in for IBM's DB2 v6/v7 "net" JDBC driver COM.ibm.db2.jdbc.net.DB2Driver, which
// de.norvania.sql.SQLconnection loads by name. No DB2 can be had here: it takes jdbc:db2://host:port/db
// and opens the embedded H2 database "db" (in memory, DB2 mode) instead. For what H2 lacks it defines
// DB2's GENERATE_UNIQUE() as a function and runs "set current function path X" as SET SCHEMA_SEARCH_PATH.
package COM.ibm.db2.jdbc.net;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class DB2Driver implements Driver {
	private static final String PREFIX = "jdbc:db2://";

	static {
		try {
			DriverManager.registerDriver(new DB2Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		String db = url.substring(url.indexOf('/', PREFIX.length()) + 1);
		Connection con = new org.h2.Driver().connect("jdbc:h2:mem:" + db + ";MODE=DB2;DB_CLOSE_DELAY=-1"
				+ ";INIT=CREATE ALIAS IF NOT EXISTS PUBLIC.GENERATE_UNIQUE FOR 'java.util.UUID.randomUUID'", info);
		return (Connection) wrap(con, Connection.class);
	}

	// Connections hand out wrapped statements; statements rewrite the DB2 function path
	private static Object wrap(Object o, Class cls) {
		return Proxy.newProxyInstance(DB2Driver.class.getClassLoader(), new Class[] {cls}, (proxy, m, args) -> {
			if (m.getName().equals("equals"))
				return proxy == args[0];
			if (o instanceof Statement && args != null && args.length > 0 && args[0] instanceof String)
				args[0] = ((String) args[0]).replaceFirst("(?i)^\\s*set\\s+current\\s+function\\s+path\\s", "SET SCHEMA_SEARCH_PATH PUBLIC, ");
			Object r = invoke(o, m, args);
			return m.getName().equals("createStatement") ? wrap(r, Statement.class) : r;
		});
	}

	private static Object invoke(Object o, Method m, Object[] args) throws Throwable {
		try {
			return m.invoke(o, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 7;
	}

	public int getMinorVersion() {
		return 1;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() {
		return Logger.getLogger("COM.ibm.db2.jdbc.net");
	}
}
