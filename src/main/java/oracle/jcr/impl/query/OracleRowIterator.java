/*
 * Wraps OracleRangeIterator, fed either by an eagerly fetched collection or by a lazy
 * ResourceNodePathIterator, and turns each ResourceNodePath element into an OracleRow tied to the
 * owning query result. Each call to next builds a new row.
 */
package oracle.jcr.impl.query;

import java.util.Collection;

import javax.jcr.RepositoryException;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;

import oracle.jcr.impl.OracleRangeIterator;
import oracle.jcr.spi.ResourceNodePath;
import oracle.jcr.spi.ResourceNodePathIterator;

public class OracleRowIterator extends OracleRangeIterator 
  implements RowIterator
{
  private OracleQueryResultImpl m_QueryResult;
  
  public OracleRowIterator(final OracleQueryResultImpl queryResult,
                           final Collection collection)
  {
    super(collection);
    
    assert queryResult != null;
    m_QueryResult = queryResult;
  }

  protected OracleRowIterator(
    final OracleQueryResultImpl queryResult,
    final ResourceNodePathIterator resourceNodePathIterator)
  {
    super(resourceNodePathIterator);
    
    assert queryResult != null; 
    m_QueryResult = queryResult;
  }
  
  public Object next()
  {
    Object next = super.next();
        
    // Elements that are not ResourceNodePath instances are returned unchanged.
    if (next instanceof ResourceNodePath)
    {
      final ResourceNodePath resourceNodePath =
        (ResourceNodePath) next;
      
      try
      {
        next = new OracleRow(m_QueryResult, resourceNodePath);
      }
      catch (final RepositoryException e)
      {
        // next cannot declare checked exceptions, so a failure while building the row is wrapped
        // in an unchecked exception.
        throw new RuntimeException(e);
      }
    }
    
    return next;
  }
  
  public Row nextRow()
  {
    return (Row) next();
  }
}
