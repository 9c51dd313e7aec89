/*
 * Represents one query result row: the node found for a ResourceNodePath through the session's
 * transient layer, plus the score that path carries. Values come from the owning
 * OracleQueryResultImpl's column order (jcr:path, jcr:score, then property columns). getValues
 * builds them once and caches them. getValue maps a column name to its index through the result
 * and reads from that cache.
 */
package oracle.jcr.impl.query;

import javax.jcr.ItemNotFoundException;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.query.Row;

import oracle.jcr.impl.OracleNode;
import oracle.jcr.impl.OracleSessionImpl;
import oracle.jcr.impl.OracleValueFactory;
import oracle.jcr.impl.QName;
import oracle.jcr.spi.ResourceNodePath;

public class OracleRow implements Row
{
  private final OracleQueryResultImpl m_QueryResult;

  private final OracleNode m_Node;
  private final Double m_Score;

  private Value[] m_Values;

  /**
   * Construct an OracleRow from the specified query result and
   * ResourceNodePath.
   */
  protected OracleRow(final OracleQueryResultImpl queryResult,
                      final ResourceNodePath resourceNodePath)
            throws RepositoryException
  {
    assert queryResult != null;
    assert resourceNodePath != null;

    final OracleSessionImpl session =
      queryResult.getQuery().getSession();

    m_QueryResult = queryResult;
    // The node is looked up here, at construction, so a failed lookup is thrown by the constructor
    // rather than by a later getValues call.
    m_Node = session.getTransientLayer().getNode(resourceNodePath);
    m_Score = resourceNodePath.getScore();
    
    m_Values = null;    
  }

  /**
   * Builds the row values on first use and caches them: jcr:path,
   * jcr:score, then the value of each property column (null where the
   * node lacks the property).
   */
  public Value[] getValues() throws RepositoryException
  {
    // Null means not yet built. After the first call the same array is returned, so property
    // changes made later are not seen by this row.
    if (m_Values == null)
    {
      final Value[] values;

      final OracleSessionImpl session =
        m_QueryResult.getQuery().getSession();
      final OracleValueFactory vf = session.getOracleValueFactory();
      final String[] columnNames = m_QueryResult.getColumnNames();
      values = new Value[columnNames.length];

      assert columnNames[0].equals(QName.QNAME_JCRPATH.getName(session));
      values[0] = vf.createValue(m_Node.getPath());

      assert columnNames[1].equals(QName.QNAME_JCRSCORE.getName(session));
      // A path without a score leaves column 1 null instead of holding a value.
      values[1] =
        m_Score == null ? null : vf.createValue(m_Score.doubleValue());

      for (int i = 2; i < columnNames.length; i++)
      {
        final String propertyName = columnNames[i];
        values[i] =
          m_Node.hasProperty(propertyName)
          ? m_Node.getProperty(propertyName).getValue()
          : null;  // Property doesn't exist on this node.
      }

      m_Values = values;
    }

    return m_Values;
  }

  public Value getValue(final String propertyName)
         throws ItemNotFoundException, RepositoryException
  {
    if (propertyName == null)
    {
      throw new NullPointerException("propertyName");
    }
    
    final Value[] values = getValues();
    // Values are built before the name is checked, so an unknown column name throws
    // ItemNotFoundException after that work. For example, with columns jcr:path, jcr:score and
    // jcr:primaryType, asking for jcr:primaryType gives index 2.
    final int index = m_QueryResult.getColumnIndex(propertyName);
    return values[index];
  }
}
