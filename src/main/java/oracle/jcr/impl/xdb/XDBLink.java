package oracle.jcr.impl.xdb;

import javax.jcr.RepositoryException;

import oracle.jcr.spi.Link;

/**
 * Immutable holder for one link; all four values are set once in the constructor and never change.
 */
public class XDBLink implements Link {

  /**
     The link type.
  */

  private final String m_LinkType;

  /**
     The UUID of the source of this link.
  */

  private final String m_LinkSourceUUID;

  /**
     The UUID of the target of this link.
  */

  private final String m_LinkTargetUUID;

  /**
     The name of this link.
  */

  private final String m_LinkName;
  
  protected XDBLink(String linkType,
                    String linkSourceUUID,
                    String linkTargetUUID,
                    String linkName) {
    // These null checks run only with assertions enabled; otherwise a null is stored and returned
    // by its getter.
    assert(linkType != null);
    assert(linkSourceUUID != null);
    assert(linkTargetUUID != null);
    assert(linkName != null);
    m_LinkType = linkType;
    m_LinkSourceUUID = linkSourceUUID;
    m_LinkTargetUUID = linkTargetUUID;
    m_LinkName = linkName;
  }

  public String getLinkType() throws RepositoryException {
    return m_LinkType;
  }

  public String getLinkSourceUUID() throws RepositoryException {
    return m_LinkSourceUUID;
  }

  public String getLinkTargetUUID() throws RepositoryException {
    return m_LinkTargetUUID;
  }

  public String getLinkName() throws RepositoryException {
    return m_LinkName;
  }
}
