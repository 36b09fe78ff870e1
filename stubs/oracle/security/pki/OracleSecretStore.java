/*
 * Stand-in for the vendor wallet library's secret store, which can't be had here: the entries of
 * the stand-in wallet's properties file.
 */
package oracle.security.pki;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

public class OracleSecretStore
{
  private final Properties m_secrets;

  OracleSecretStore(Properties secrets)
  {
    m_secrets = secrets;
  }

  public Enumeration<String> internalAliases()
  {
    return Collections.enumeration(m_secrets.stringPropertyNames());
  }

  // returns null for an alias the wallet doesn't hold
  public char[] getSecret(String alias)
  {
    String secret = m_secrets.getProperty(alias);
    return secret == null ? null : secret.toCharArray();
  }
}
