/*
 * Extends the JCR query with a second execute that takes a fullBatch flag and returns the Oracle
 * query result type.
 */
package oracle.jcr.query;

import javax.jcr.RepositoryException;
import javax.jcr.query.Query;
import javax.jcr.query.QueryResult;

public abstract interface OracleQuery extends Query
{

   public abstract QueryResult execute() 
         throws RepositoryException;

   public abstract OracleQueryResult execute(boolean fullBatch) 
         throws RepositoryException;
         
}
