/*
 * Stand-in for the vendor JDBC driver's statement interface, which can't be had here.
 * The enquote methods the tool calls are java.sql.Statement's own, so it declares nothing more.
 */
package oracle.jdbc;

import java.sql.Statement;

public interface OracleStatement extends Statement
{
}
