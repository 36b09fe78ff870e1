/*
 * Stand-in for the vendor JDBC thin driver and its database server, which can't be had here.
 * It accepts jdbc:oracle:thin:@host:port/service and hands on to the H2 server at host:port,
 * database service, which checks the user and password. The server's own statement
 * ALTER USER "name" IDENTIFIED EXTERNALLY AS 'external name', which H2 lacks, is carried out on the
 * catalog table SYS.DBA_USERS (stubs/dba_users.sql); all other SQL goes to H2 unchanged.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleStatement;

public class OracleDriver implements Driver
{
  private static final String m_prefix = "jdbc:oracle:thin:@";
  private static final Pattern m_alterUser = Pattern.compile(
    "ALTER USER \"((?:[^\"]|\"\")*)\" IDENTIFIED EXTERNALLY AS '((?:[^']|'')*)'");
  private static final String m_convert = "UPDATE SYS.DBA_USERS SET PASSWORD = 'EXTERNAL', " +
    "EXTERNAL_NAME = ? WHERE USERNAME = ?";

  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    Connection h2 = DriverManager.getConnection(
      "jdbc:h2:tcp://" + url.substring(m_prefix.length()), info);
    return (Connection) Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
      new Class<?>[] {Connection.class}, (proxy, method, args) ->
      {
        Matcher alter;
        // Only this exact ALTER USER spelling via prepareCall is carried out. The real server also
        // takes other letter case and spacing.
        if (method.getName().equals("prepareCall") &&
            (alter = m_alterUser.matcher((String) args[0])).matches())
        {
          CallableStatement cs = h2.prepareCall(m_convert);
          cs.setString(1, alter.group(2).replace("''", "'"));
          cs.setString(2, alter.group(1).replace("\"\"", "\""));
          return cs;
        }
        Object result = invoke(h2, method, args);
        if (method.getName().equals("createStatement"))
          return Proxy.newProxyInstance(OracleDriver.class.getClassLoader(),
            new Class<?>[] {OracleStatement.class}, (p, m, a) -> invoke(result, m, a));
        return result;
      });
  }

  private static Object invoke(Object target, Method method, Object[] args) throws Throwable
  {
    try
    {
      return method.invoke(target, args);
    }
    catch (InvocationTargetException e)
    {
      throw e.getCause();
    }
  }

  public boolean acceptsURL(String url)
  {
    return url != null && url.startsWith(m_prefix);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    // A fixed version, where the real driver reports its own release.
    return 1;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
