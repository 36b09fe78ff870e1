/*
 * Stand-in for the vendor wallet library, which can't be had here. The wallet location is a
 * directory holding a plain properties file, wallet.properties, one alias=secret line an entry.
 */
package oracle.security.pki;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class OracleWallet
{
  private static final String m_fileName = "wallet.properties";

  private OracleSecretStore m_secretStore;

  public boolean exists(String location)
  {
    // Tests only for wallet.properties, not the library's real wallet files.
    return new File(location, m_fileName).isFile();
  }

  // A null password opens the wallet as an auto-login wallet; the stand-in has no other kind.
  public void open(String location, char[] password) throws IOException
  {
    Properties secrets = new Properties();
    try (Reader in = new FileReader(new File(location, m_fileName)))
    {
      secrets.load(in);
    }
    m_secretStore = new OracleSecretStore(secrets);
  }

  public OracleSecretStore getSecretStore()
  {
    return m_secretStore;
  }
}
