package oracle.jcr.impl.xdb;

import oracle.jcr.impl.Path;
import oracle.jcr.spi.Resource;
import oracle.jcr.spi.ResourceNodePath;

/**
 * Pairs a resource with a node path inside it and an optional relevance score.
 */
public class XDBResourceNodePath implements ResourceNodePath {

  /**
     The UUID of the resource.
  */

  private final String m_ResourceUUID;

  /**
     The resource.
  */

  private final XDBResource m_Resource;

  /**
     The node relative path.
  */

  private final Path m_NodePath;

  /**
     The relevance score.
  */

  private final Double m_Score;

  protected XDBResourceNodePath(String uuid,
                                XDBResource resource,
                                Path nodePath,
                                Double score) {
    assert uuid != null;
    assert nodePath != null;
    // The node path must be relative, since it is read against the resource. This is checked only
    // with assertions enabled.
    assert(!nodePath.isAbsolute());
    m_ResourceUUID = uuid;
    // The resource and the score may be null; only the UUID and the path are asserted.
    m_Resource = resource;
    m_NodePath = nodePath;
    m_Score = score;
  }

  /**
     Return the UUID representing this resource.

     @return The UUID representing this resource.
  */

  public String getResourceUUID() {
    return m_ResourceUUID;
  }

  /**
     Return the resource represented by this object.

     @return The resource represented by this object.
  */
  
  public Resource getResource() {
    return m_Resource;
  }

  /**
     Return a node path relative to {@link #getResource() the resource}.

     @return A node path relative to {@link #getResource() the resource}.
  */

  public Path getNodePath() {
    return m_NodePath;
  }

  /**
     Return the score representing how well the referenced resource matches
     the search criteria.

     @return The score, or <code>null</code> if none was supplied.
  */

  public Double getScore() {
    return m_Score;
  }
}
