/*
 * Adds an explicit close to the standard JCR query result.
 */
package oracle.jcr.query;

import javax.jcr.query.QueryResult;

public abstract interface OracleQueryResult extends QueryResult
{

   public abstract void close();

}
