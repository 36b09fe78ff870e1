/*
 * Parses the tool's command-line arguments into static settings and resolves the database
 * password. ParseCmdLineOptions walks the arguments once, taking the argument after each value
 * flag as its value, recording the mode character, and filling the shared user list from a
 * comma-separated argument or a file as soon as -l or -f is seen. It then checks how the password
 * was supplied and, if none was given, takes it from a wallet entry or a console prompt. Any
 * invalid combination, unknown argument or missing mandatory value prints usage and exits, so
 * callers reach the getters only after a parse that returned.
 */
package oracle.security.rdbms.server.ExtUsrUpgrade.util;

import java.io.Console;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleWallet;

public class ParseCmdLine
{
  // command line options
  private static final String a_option              = "-a";
  private static final String l_option              = "-l";
  private static final String f_option              = "-f";
  private static final String o_option              = "-o";
  private static final String h_option              = "-h";
  private static final String connect               = "--dbconnectstring";
  private static final String user                  = "--dbuser";
  private static final String userpasswd            = "--dbuserpassword";
  private static final String alias                 = "-dbalias";
  private static final String wallet_option         = "-wallet_location";

  /**
   * All state is static and shared by every instance; the constructor resets most of it but leaves
   * m_userList, m_dbAlias and m_walletLocation as they were.
   */
  private static String        m_connectString;
  private static String        m_dbUser;
  private static String        m_dbUserPasswd;
  private static String        m_userListIn;
  private static String        m_filename;
  private static String        m_dbAlias;
  private static String        m_walletLocation;

  private static char          m_option;
  /**
   * Filled by both -l and -f; a later flag appends to what earlier ones added.
   */
  private static Vector        m_userList = new Vector();

  public ParseCmdLine()
  {
    m_connectString = null;
    m_dbUser        = null;
    m_dbUserPasswd  = null;
    m_userListIn    = null;
    m_filename      = null;
    m_option        = 0;
  }
  public String  GetConnectString() { return m_connectString; }
  public String  GetDbUser()        { return m_dbUser;        }
  public String  GetDbUserPasswd()  { return m_dbUserPasswd;  }
  public char    GetOption()        { return m_option;        }
  public Vector  GetUserList()      { return m_userList;      }

  public void ParseCmdLineOptions(String args[])
  {
    // Record which password sources were named, for the consistency checks after the loop.
    boolean isPass = false;
    boolean isWallet = false;
    boolean isAlias = false;

    // input parsing
    for (int i = 0; i < args.length; i++)
    {
      // Value flags advance i so the next argument is consumed as their value.
      if (args[i].compareTo(ParseCmdLine.connect) == 0)
      {
        i++;
        m_connectString = args[i];
      }
      else if (args[i].compareTo(ParseCmdLine.user) == 0)
      {
        i++;
        m_dbUser = args[i];
      }
      else if (args[i].compareTo(ParseCmdLine.userpasswd) == 0)
      {
        i++;
        m_dbUserPasswd = args[i];
        isPass = true;
      }
      else if (args[i].compareTo(ParseCmdLine.a_option) == 0)
      {
        // -a takes effect only when no other mode is set, so after -l, -f or -o it is silently
        // ignored.
        if (m_option != 'l' && m_option != 'f' && m_option != 'o')
          m_option = 'a';
      }
      else if (args[i].compareTo(ParseCmdLine.l_option) == 0)
      {
        // -l and -f are refused after -o, but may follow each other or -a, and the last one sets
        // the mode.
        if (m_option != 'o')
        {
          i++;
          m_userListIn = args[i];
          m_option = 'l';
          // The list is split right away, so each -l adds to m_userList at once.
          ParseUserList();
        }
        else
        {
          ShowHelp();
          System.exit(-1);
        }
      }
      else if (args[i].compareTo(ParseCmdLine.f_option) == 0)
      {
        if (m_option != 'o')
        {
          i++;
          m_filename = args[i];
          m_option = 'f';
          try
          {
            ReadUserListFromFile();
          }
          catch (IOException e)
          {
            e.printStackTrace();
            // an unreadable file ends the process
            System.exit(-1);
          }
        }
        else
        {
          ShowHelp();
          System.exit(-1);
        }
      }
      else if (args[i].compareTo(ParseCmdLine.o_option) == 0)
      {
        // -o must stand alone among the modes: it fails if -a, -l or -f came earlier.
        if (m_option != 'f' && m_option != 'l' && m_option != 'a')
          m_option = 'o';
        else
        {
          ShowHelp();
          System.exit(-1);
        }
      }
      else if (args[i].compareTo(ParseCmdLine.h_option) == 0)
      {
        ShowHelp();
        System.exit(-1);
      }
      else if (args[i].compareTo(ParseCmdLine.alias) == 0)
      {
        i++;
        m_dbAlias = args[i];
        isAlias = true;
      }
      else if (args[i].compareTo(ParseCmdLine.wallet_option) == 0)
      {
        i++;
        m_walletLocation = args[i];
        isWallet = true;
      }
      else
      {
        ShowHelp();
        System.exit(-1);
      }
    }

    // A password on the command line excludes the wallet options.
    if (isPass && (isAlias || isWallet))
    {
      System.out.println("Use either DBALIAS & WALLET_LOCATION or " +
        "interactive option to specify database password.");
      ShowHelp();
      System.exit(-1);
    }

    // Java binds ^ tighter than &&, so this fails when no password was given and exactly one of
    // the alias and wallet location is set; e.g. -dbalias alone fails here.
    if (!isPass && isAlias ^ isWallet)
    {
      System.out.println("Specify both DBALIAS and WALLET_LOCATION to get " +
        "database password from wallet.");
      ShowHelp();
      System.exit(-1);
    }

    // Reached without a password only when both or neither wallet option was given: both read the
    // wallet, neither prompts.
    if (m_dbUserPasswd == null)
    {
      if (isAlias)
        m_dbUserPasswd = getPasswordFromAlias(m_dbAlias, m_walletLocation);
      else
        m_dbUserPasswd = getPasswordFromPrompt();
    }

    // these are mandatory parameters
    if (m_connectString == null || m_dbUser == null || 
          m_dbUserPasswd == null)
    {
      // Also reached when the wallet held no entry matching the alias, since that lookup then
      // returns null.
      System.out.println("Missing parameters.");
      ShowHelp();
      System.exit(-1);
    }
  }

  /**
   * Each byte becomes one char, lines end at \n and \r is dropped, so CRLF files work. Names keep
   * their case and are not trimmed, and a blank line adds an empty name.
   */
  private void ReadUserListFromFile() throws IOException
  {
    FileInputStream fis;
    int             ch;
    StringBuffer    sb;

    fis = new FileInputStream(m_filename);
    sb  = new StringBuffer();

    while ((ch = fis.read()) != -1)
    {
      if (ch == '\n')
      {
        m_userList.addElement(sb.toString());
        sb.delete(0, sb.length());
        continue;
      }

      if (ch != '\r')
        sb.append((char)ch);
    }

    // last line may lack a trailing newline
    if (sb.length() > 0)
      m_userList.addElement(sb.toString());

    fis.close();
  }

  private void ParseUserList()
  {
    char          ch;
    StringBuffer  sb = new StringBuffer();

    // Names are split on commas. Unquoted characters are uppercased and inner spaces are kept. A
    // double-quoted part keeps its case, up to the closing quote or the end of the input. For
    // example, abc,"Mi'x" gives ABC and Mi'x.
    for (int i = 0; i < m_userListIn.length(); i++)
    {
      // The inner loop gathers one name; on a comma it breaks, and the outer loop's i++ steps over
      // that comma.
      while (i < m_userListIn.length())
      {
        ch = m_userListIn.charAt(i);

        if (ch != ',')
        {
          if (ch == '"')
          {
            i++;
            while (i < m_userListIn.length() && (ch = m_userListIn.charAt(i)) != '"')
            {
              sb.append(ch);
              i++;
            }
            // Steps past the closing quote and carries on with the same name, so ab"Cd"e gives
            // ABCdE.
            i++;
            continue;
          }
          else
          {
            sb.append(Character.toUpperCase(ch));
            i++;
          }
        }
        else
          break;
      }

      // Empty pieces, such as from ",," or a trailing comma, are dropped.
      if (sb.length() > 0)
        m_userList.addElement(sb.toString());
      sb.delete(0, sb.length());
    }
  }

  /**
   * Usage goes to standard error, and every caller exits with -1 after it, even for -h.
   */
  private void ShowHelp()
  {
    System.err.println("extusrupgrade: extusrupgrade");
    System.err.println("               --dbconnectstring "
      + "<database connect string>");
    System.err.println("               --dbuser <database user>");
    System.err.println("               [-dbalias <database user password alias]");
    System.err.println("               [-wallet_location <wallet location>]");
    System.err.println("               [-a]");
    System.err.println("               [-l <username1>,<username2>]");
    System.err.println("               [-f filename]");
    System.err.println("               [-o]");
    System.err.println("               [-h]");

    System.err.println("note:          -a upgrade all qualified users");
    System.err.println("               -l upgrade list of users seperated " +
      "by comma");
    System.err.println("               -f upgrade list of users specified "
      + "by the file. One user name per line");
    System.err.println("               -o output all qualified users to "
      + "standard out. Not combine with other options");
    System.err.println("               -h show this help.");
  }

  // open the wallet and return its secret store
  private static OracleSecretStore initialize(String walletLocation)
  {
    // The process exits when the location does not exist or opening fails, so a returned store
    // always comes from an opened wallet.
    OracleWallet waltool = new OracleWallet();
    OracleSecretStore oss = null;

    try
    {
      if(waltool.exists(walletLocation))
      {
        waltool.open(walletLocation, null);
        oss = waltool.getSecretStore();
      }
      else
      {
        System.err.println("Invalid Wallet Location");
        System.exit(-1);
      }
    }
    catch(Exception e)
    {
      System.err.println(e);
      System.exit(-1);
    }

    return oss;
  }

  private String getPasswordFromAlias(String dbAlias, String walletLocation)
  {
    final String connect_str =
      "oracle.security.client.connect_string";
    final String passwd =
      "oracle.security.client.password";

    String passwdStr = null;

    try
    {
      OracleSecretStore oss = initialize(walletLocation);
      // Connect-string entries and password entries share a suffix after their fixed prefixes. The
      // entry whose connect-string secret equals dbAlias, ignoring case, selects the password
      // stored under the password prefix plus that suffix. If several match, the last one wins; if
      // none does, null is returned.
      Enumeration aliases = oss.internalAliases();
      while (aliases.hasMoreElements())
      {
        String alias = (String) aliases.nextElement();
        if (alias.startsWith(connect_str))
        {
          String connectKey = alias.substring(connect_str.length());
          String connectStr =  new String(oss.getSecret(alias));
          if (connectStr.equalsIgnoreCase(dbAlias))
          {
            passwdStr = new String(oss.getSecret(passwd + connectKey));
          }
        }
      }
    }
    catch (Exception e)
    {
      System.err.println(e);
      System.exit(-1);
    }

    return passwdStr;
  }

  private String getPasswordFromPrompt()
  {
    Console console = null;
    String clearPasswd = null;
    char[] clearTxt = null;

    // Without a console, as when input is redirected, or when input ends before a line is read,
    // the process exits instead of getting a password.
    if ((console = System.console()) != null &&
        (clearTxt = console.readPassword(
          "%s",
          MsgBundle.getMessage(
            "PROMPT_DBADMIN_PASSWORD"))) != null)
    {
      clearPasswd = String.valueOf(clearTxt);

      if (clearPasswd == null || clearPasswd.equals(""))
      {
        System.err.println(MsgBundle.getMessage("NULL_INPUT"));
        System.exit(-1);
      }
      // The typed characters are overwritten once they have been copied into the String.
      Arrays.fill(clearTxt, ' ');
    }
    else
    {
      // no console available
      System.err.println(MsgBundle.getMessage("NULL_INPUT"));
      System.exit(-1);
    }
    return clearPasswd;
  }
}
