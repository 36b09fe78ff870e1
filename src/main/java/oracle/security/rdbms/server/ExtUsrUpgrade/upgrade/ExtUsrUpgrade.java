/*
 * Converts database users that are marked GLOBAL but carry an external name into externally
 * identified users, or only lists those candidates. main copies the parsed settings into static
 * fields, opens one thin JDBC connection and calls AlterUsers; every later step uses that shared
 * static connection. The mode character picks where names come from: a SYS.DBA_USERS query for -a
 * and -o, or the parsed list for -l and -f. AlterOneUser rechecks each name against the dictionary
 * before issuing ALTER USER, so a listed name that does not qualify is reported, not changed.
 */
package oracle.security.rdbms.server.ExtUsrUpgrade.upgrade;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import oracle.jdbc.OracleStatement;
import oracle.jdbc.driver.OracleDriver;
import oracle.security.rdbms.server.ExtUsrUpgrade.util.MsgBundle;
import oracle.security.rdbms.server.ExtUsrUpgrade.util.ParseCmdLine;

public class ExtUsrUpgrade
{
  private static Connection m_connection = null;
  private static String m_connectString = null;
  private static String m_dbUser = null;
  private static String m_dbUserPasswd = null;
  /**
   * Compared case-sensitively with the PASSWORD column to decide whether a user qualifies.
   */
  private static final String global = "GLOBAL";
  private static Vector      m_userList;
  /**
   * Holds 'a', 'o', 'l' or 'f', or 0 when no mode flag was given; with 0 the user list is empty
   * and AlterUsers does nothing.
   */
  private static char        m_opt;

  /**
   * A failed user is printed and skipped so the rest of the batch still runs, while a failure of
   * the selecting query itself propagates to main.
   */
  private void AlterUsers() throws SQLException
  {
    if (m_opt == 'a')
    {
      PreparedStatement st =
        m_connection.prepareCall (
          "SELECT USERNAME FROM SYS.DBA_USERS WHERE EXTERNAL_NAME IS NOT " +
            "NULL AND PASSWORD = 'GLOBAL'");
      ResultSet rs = st.executeQuery();
      while (rs.next())
      {
        try
        {
          AlterOneUser(rs.getString(1));
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
      rs.close();
      st.close();
    }
    else if (m_opt == 'o')
    {
      // -o only prints the candidate names, one per line, and changes nothing.
      PreparedStatement st =
        m_connection.prepareCall (
          "SELECT USERNAME FROM SYS.DBA_USERS WHERE EXTERNAL_NAME IS NOT " +
            "NULL AND PASSWORD = 'GLOBAL'");
      ResultSet rs = st.executeQuery();
      while (rs.next())
      {
        System.out.println(rs.getString(1));
      }
      rs.close();
      st.close();
    }
    else
    {
      // Names are used exactly as parsed, so -l names arrive uppercased unless quoted and -f names
      // keep the file's case.
      for (int i = 0; i < m_userList.size(); i++)
      {
        try
        {
          AlterOneUser((String)m_userList.elementAt(i));
        }
        catch (SQLException e)
        {
          e.printStackTrace();
        }
      }
    }
  }

  // Enquote given name
  protected String enquote_name(Connection c, String n, boolean identifier)
	throws SQLException
  {
    // The statement exists only to reach the driver's quoting helpers and is closed before
    // returning. With identifier true the name is always double-quoted, e.g. SCOTT becomes
    // "SCOTT"; otherwise it becomes a single-quoted literal with inner quotes doubled.
    OracleStatement stmt = (OracleStatement) c.createStatement();
    String name;

    if (identifier)
      name = stmt.enquoteIdentifier(n, true);
    else
      name = stmt.enquoteLiteral (n);

    stmt.close();
    return name;  
  }

  private void AlterOneUser(String username)
    throws SQLException
  {
    PreparedStatement pst;
    ResultSet         rs;
    String            user, ename, passwd;
    String            esql;
    PreparedStatement cs;

    pst = null;
    rs  = null;
    cs  = null;

    pst = m_connection.prepareCall(
              "SELECT PASSWORD,EXTERNAL_NAME,USERNAME FROM "+
              "SYS.DBA_USERS WHERE USERNAME = ?");
    pst.setString(1, username);

    rs = pst.executeQuery();

    if (rs.next())
    {
      passwd = rs.getString(1);
      ename  = rs.getString(2);
      user   = rs.getString(3);

      // Qualifies only with a non-null external name and a PASSWORD value of exactly GLOBAL.
      if (ename != null && passwd.compareTo(global)==0)
      {
        String e_user=enquote_name(m_connection, user, true);
		    String e_ename=enquote_name(m_connection, ename, false);
        // Both parts are quoted because they are spliced into DDL text rather than bound; e.g.
        // user SCOTT with external name cn=scott gives ALTER USER "SCOTT" IDENTIFIED EXTERNALLY AS
        // 'cn=scott'.
        esql ="ALTER USER "+ e_user +" IDENTIFIED " +
          "EXTERNALLY AS " + e_ename;

        cs = m_connection.prepareCall(esql);
        try
        {
          cs.execute();
        }
        catch (SQLException e)
        {
          // The closes at the end of the method are skipped on this path, so the lookup's result
          // set and statement are released here before rethrowing.
          rs.close();
          pst.close();
          throw e;
        }
        finally
        {
          cs.close();
        }
        System.out.println(MsgBundle.getMessage("USER") + username +
          MsgBundle.getMessage("CONVERTED"));
      }
      else
      {
        System.err.println(MsgBundle.getMessage("USER") + username +
          MsgBundle.getMessage("NOT_CONVERTED"));
      }
    }
    else
    {
        // The lookup matches USERNAME exactly, so a name given in a different case lands here.
        System.err.println(MsgBundle.getMessage("USER") + username +
          MsgBundle.getMessage("NO_SUCH_USER"));
    }
    rs.close();
    pst.close();
  }

  private void GetConnection() throws SQLException
  {
    DriverManager.registerDriver(new OracleDriver());
    // The connect string follows the thin-driver prefix, e.g. host:1521/svc gives
    // jdbc:oracle:thin:@host:1521/svc.
    m_connection = DriverManager.getConnection("jdbc:oracle:thin:@" +
      m_connectString, m_dbUser, m_dbUserPasswd);
  }

  public static void main(String[] args)
  {
    ExtUsrUpgrade instance = new ExtUsrUpgrade();
    ParseCmdLine cmd = new ParseCmdLine();
    // Parsing may print usage and exit the process before any connection is tried.
    cmd.ParseCmdLineOptions(args);

    m_connectString = cmd.GetConnectString();
    m_dbUser        = cmd.GetDbUser();
    m_dbUserPasswd  = cmd.GetDbUserPasswd();
    m_userList      = cmd.GetUserList();
    m_opt           = cmd.GetOption();

    // A failed connection or a failed candidate query ends the process with status -1.
    try
    {
      instance.GetConnection();
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      System.exit(-1);
    }
    try
    {
      instance.AlterUsers();
    }
    catch (SQLException e)
    {
      e.printStackTrace();
      System.exit(-1);
    }
  }
}
