package oracle.security.rdbms.server.ExtUsrUpgrade.util;

import java.util.ResourceBundle;

public class MsgBundle
{
  private static final String m_bundleName =
    "oracle.security.rdbms.server.ExtUsrUpgrade.mesg.ExtUsrUpgradeMsgString";

  // returns the text stored under key in the message bundle
  public static String getMessage(String key)
  {
    // Throws MissingResourceException when the bundle or the key is absent.
    return ResourceBundle.getBundle(m_bundleName).getString(key);
  }
}
