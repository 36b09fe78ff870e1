/*
 * Supplies the tool's English message texts as key-to-string pairs. Most values are fragments that
 * callers join around a username, as in "User " + name + " was converted.", plus a password
 * prompt.
 */
package oracle.security.rdbms.server.ExtUsrUpgrade.mesg;

import java.util.ListResourceBundle;

public class ExtUsrUpgradeMsgString extends ListResourceBundle
{
  static final Object[][] m_contents =
  {
    {"USER",                  "User "},
    {"CONVERTED",             " was converted."},
    {"NOT_CONVERTED",         " was not converted."},
    {"NO_SUCH_USER",          " does not exist."},
    {"NOT_QUALIFIED",         " does not qualify for conversion."},
    {"INVALID_WALLET",        " Invalid Wallet Location"},
    {"NULL_INPUT",            " null input."},

    {"PROMPT_DBADMIN_PASSWORD", "Enter Database user password:" },
  };

  public Object[][] getContents()
  {
    return m_contents;
  }
}
