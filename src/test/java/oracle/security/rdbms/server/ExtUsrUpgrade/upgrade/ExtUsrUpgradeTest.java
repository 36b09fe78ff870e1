/*
 * Tests the command-line tool end to end: each test starts it in a child process on the current
 * JVM and classpath, feeds its standard input, and checks the exit status, the printed lines and
 * the rows left in SYS.DBA_USERS. One H2 TCP server serves the whole class, while createDatabase
 * gives every test a new numbered database seeded the same way, so tests share no rows. The
 * helpers build on each other: runAs adds connection options and calls run, which builds the
 * command with java and passes it to exec with empty input.
 */
package oracle.security.rdbms.server.ExtUsrUpgrade.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program as a child process, as users do (its error paths end in System.exit), against an
 * H2 server standing in for the database: a fresh database each test, from stubs/dba_users.sql and
 * rows of the test's own.
 */
class ExtUsrUpgradeTest
{
  /**
   * Exit status and the full text of both output streams of one child run.
   */
  private record Result(int exit, String out, String err) {}

  private static Server m_server;
  /**
   * Static because JUnit makes a new test instance per test, so the counter must outlive instances
   * to keep database names unique.
   */
  private static int    m_databases = 0;

  @TempDir
  Path m_dir;
  private String m_connectString;

  @BeforeAll
  static void startServer() throws Exception
  {
    // Port 0 lets the server pick a free port, read back with getPort; -ifNotExists lets a
    // connection to a new name create that database, which createDatabase relies on.
    m_server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists", "-baseDir",
      Files.createTempDirectory("extusrupgrade").toString()).start();
  }

  @AfterAll
  static void stopServer()
  {
    m_server.stop();
  }

  @BeforeEach
  void createDatabase() throws Exception
  {
    // The third test, for example, gets localhost:<port>/db3, and this same string is later passed
    // to the program as its connect string.
    m_connectString = "localhost:" + m_server.getPort() + "/db" + (++m_databases);
    try (Connection c = connect())
    {
      c.createStatement().execute("RUNSCRIPT FROM 'stubs/dba_users.sql'");
      // The doubled quote stores cn=o'jones, so conversion must carry an apostrophe through, and
      // MiXed checks that a mixed-case name keeps its case; SCOTT comes from the script.
      c.createStatement().execute("INSERT INTO SYS.DBA_USERS VALUES " +
        "('JONES', 'GLOBAL', 'cn=o''jones'), ('MiXed', 'GLOBAL', 'cn=mixed')");
    }
  }

  private Connection connect() throws Exception
  {
    return DriverManager.getConnection("jdbc:h2:tcp://" + m_connectString, "system", "manager");
  }

  // the converted users, each with its external name
  private Set<String> convertedUsers() throws Exception
  {
    Set<String> users = new TreeSet<>();
    try (Connection c = connect())
    {
      // A user counts as converted once its PASSWORD column reads EXTERNAL.
      ResultSet rs = c.createStatement().executeQuery(
        "SELECT USERNAME, EXTERNAL_NAME FROM SYS.DBA_USERS WHERE PASSWORD = 'EXTERNAL'");
      while (rs.next())
        users.add(rs.getString(1) + " " + rs.getString(2));
    }
    return users;
  }

  private static Set<String> lines(String text)
  {
    // A sorted set makes comparisons ignore the order in which lines were printed.
    return new TreeSet<>(text.lines().toList());
  }

  private List<String> java(String... args)
  {
    // Using the test's own java executable and classpath lets the child load the same classes and
    // drivers.
    List<String> command = new ArrayList<>(List.of(
      Path.of(System.getProperty("java.home"), "bin", "java").toString(),
      "-cp", System.getProperty("java.class.path"), ExtUsrUpgrade.class.getName()));
    command.addAll(List.of(args));
    return command;
  }

  private Result exec(List<String> command, String input) throws Exception
  {
    Path out = m_dir.resolve("out"), err = m_dir.resolve("err");
    // Output goes to files rather than pipes, so a child that writes a lot cannot stall on a full
    // pipe while the test is waiting.
    Process p = new ProcessBuilder(command).redirectOutput(out.toFile())
      .redirectError(err.toFile()).start();
    p.getOutputStream().write(input.getBytes());
    // Closing standard input gives the child end of input, so any read from it returns at once
    // instead of waiting.
    p.getOutputStream().close();
    // The bounded wait fails the test instead of letting a stuck child hang the build.
    assertTrue(p.waitFor(60, TimeUnit.SECONDS), "the program ended");
    return new Result(p.exitValue(), Files.readString(out), Files.readString(err));
  }

  private Result run(String... args) throws Exception
  {
    return exec(java(args), "");
  }

  // runs with the database user and password on the command line
  private Result runAs(String... args) throws Exception
  {
    List<String> all = new ArrayList<>(List.of("--dbconnectstring", m_connectString,
      "--dbuser", "system", "--dbuserpassword", "manager"));
    all.addAll(List.of(args));
    return run(all.toArray(new String[0]));
  }

  @Test
  void usageOnHelpAndBadOptions() throws Exception
  {
    String[][] cases = {
      {"-h"},
      {"-x"},
      {"-o", "-l", "scott"},
      {"--dbconnectstring", m_connectString, "--dbuserpassword", "manager", "-o"},
    };
    for (String[] args : cases)
    {
      Result r = run(args);
      // Every case, including a missing --dbuser and -o given with -l, is expected to end with
      // status 255 and the usage text on standard error.
      assertEquals(255, r.exit(), String.join(" ", args));
      assertTrue(r.err().startsWith("extusrupgrade: extusrupgrade"), String.join(" ", args));
    }
  }

  @Test
  void noPasswordWithoutConsole() throws Exception
  {
    Result r = run("--dbconnectstring", m_connectString, "--dbuser", "system", "-o");
    assertEquals(255, r.exit());
    // With no console and empty input, no password can be read.
    assertEquals(" null input.", r.err().stripTrailing());
  }

  @Test
  void passwordAtConsolePrompt() throws Exception
  {
    StringBuilder shell = new StringBuilder();
    // Each word is single-quoted for the shell; script runs the command under a pseudo-terminal so
    // the program gets a console, and it copies the terminal to standard output, which is why the
    // prompt is found there.
    for (String word : java("--dbconnectstring", m_connectString, "--dbuser", "system", "-o"))
      shell.append(" '").append(word).append('\'');
    Result r = exec(List.of("script", "-qec", shell.toString(), "/dev/null"), "manager\n");
    assertEquals(0, r.exit());
    assertTrue(r.out().contains("Enter Database user password:"));
    assertTrue(r.out().contains("JONES"));
  }

  @Test
  void listsQualifyingUsers() throws Exception
  {
    Result r = runAs("-o");
    assertEquals(0, r.exit());
    assertEquals(Set.of("JONES", "MiXed", "SCOTT"), lines(r.out()));
  }

  @Test
  void convertsAllQualifyingUsers() throws Exception
  {
    Result r = runAs("-a");
    assertEquals(0, r.exit());
    assertEquals(Set.of("User JONES was converted.", "User MiXed was converted.",
      "User SCOTT was converted."), lines(r.out()));
    assertEquals(Set.of("JONES cn=o'jones", "MiXed cn=mixed", "SCOTT cn=scott,o=example"),
      convertedUsers());
    // A second listing after -a is empty, since no qualifying user is left.
    assertEquals("", runAs("-o").out());
  }

  @Test
  void convertsListedUsers() throws Exception
  {
    // The expected output shows an unquoted name upper-cased (jones to JONES), a quoted name
    // keeping its case, and the two kinds of failure reported on standard error.
    Result r = runAs("-l", "jones,\"MiXed\",adams,nobody");
    assertEquals(Set.of("User JONES was converted.", "User MiXed was converted."),
      lines(r.out()));
    assertEquals(Set.of("User ADAMS was not converted.", "User NOBODY does not exist."),
      lines(r.err()));
    assertEquals(Set.of("JONES cn=o'jones", "MiXed cn=mixed"), convertedUsers());
  }

  @Test
  void convertsUsersFromFile() throws Exception
  {
    // CRLF line ends check that a trailing carriage return is not taken into a user name.
    Path file = Files.writeString(m_dir.resolve("users.txt"), "JONES\r\nMiXed\r\n");
    Result r = runAs("-f", file.toString());
    assertEquals(Set.of("User JONES was converted.", "User MiXed was converted."),
      lines(r.out()));
    assertEquals(Set.of("JONES cn=o'jones", "MiXed cn=mixed"), convertedUsers());
  }

  @Test
  void wrongPasswordFailsToConnect() throws Exception
  {
    Result r = run("--dbconnectstring", m_connectString, "--dbuser", "system",
      "--dbuserpassword", "wrong", "-o");
    // A failed login gives status 255 and nothing on standard output.
    assertEquals(255, r.exit());
    assertEquals("", r.out());
  }

  @Test
  void passwordFromWallet() throws Exception
  {
    // The matching entry is the second one and uses lower-case orcl while the option says ORCL, so
    // this passes only if entries are paired by their number and the alias is matched without
    // regard to case.
    Files.writeString(m_dir.resolve("wallet.properties"),
      "oracle.security.client.connect_string1=other\n" +
      "oracle.security.client.password1=wrong\n" +
      "oracle.security.client.connect_string2=orcl\n" +
      "oracle.security.client.password2=manager\n");
    Result r = run("--dbconnectstring", m_connectString, "--dbuser", "system",
      "-dbalias", "ORCL", "-wallet_location", m_dir.toString(), "-o");
    assertEquals(0, r.exit(), r.err());
    assertEquals(Set.of("JONES", "MiXed", "SCOTT"), lines(r.out()));
  }

  @Test
  void walletErrors() throws Exception
  {
    // The per-test temporary directory holds no wallet.properties here, so the location is
    // rejected.
    Result r = run("--dbconnectstring", m_connectString, "--dbuser", "system",
      "-dbalias", "orcl", "-wallet_location", m_dir.toString(), "-o");
    assertEquals(255, r.exit());
    assertTrue(r.err().startsWith("Invalid Wallet Location"));

    // Giving -dbalias without -wallet_location is refused with a message on standard output.
    r = run("--dbconnectstring", m_connectString, "--dbuser", "system", "-dbalias", "orcl", "-o");
    assertEquals(255, r.exit());
    assertTrue(r.out().startsWith("Specify both DBALIAS and WALLET_LOCATION"));
  }
}
