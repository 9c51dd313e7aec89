/*
 * Stand-in for the Oracle JDBC driver's JNDI object factory, which can't be had here:
 * rebuilds an OracleDataSource from the reference that it gives.
 */
package oracle.jdbc.pool;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

/**
   The JNDI object factory named by {@link OracleDataSource#getReference()}.
*/

public class OracleDataSourceFactory implements ObjectFactory {

  public Object getObjectInstance(Object obj, Name name, Context nameCtx,
                                  Hashtable environment) {
    if (!(obj instanceof Reference))
      return null;
    Reference reference = (Reference) obj;
    if (!OracleDataSource.class.getName().equals(reference.getClassName()))
      return null;
    OracleDataSource dataSource = new OracleDataSource();
    dataSource.setURL(content(reference, "url"));
    dataSource.setUser(content(reference, "user"));
    dataSource.setPassword(content(reference, "password"));
    return dataSource;
  }

  private static String content(Reference reference, String type) {
    RefAddr address = reference.get(type);
    return address == null ? null : (String) address.getContent();
  }
}
