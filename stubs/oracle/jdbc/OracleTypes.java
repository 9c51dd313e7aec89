/*
 * Stand-in for the Oracle JDBC driver's oracle.jdbc.OracleTypes, which can't be had here:
 * the one type code the project uses.
 */
package oracle.jdbc;

/**
   Oracle's SQL type codes beyond {@link java.sql.Types}.
*/

public class OracleTypes {

  /**
     A REF CURSOR, read back as a {@link java.sql.ResultSet}.
  */

  public static final int CURSOR = -10;
}
