package oracle.jcr.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import javax.jcr.ValueFormatException;

/**
 * This class is the internal representation of a JCR path. It also 
 * contains utilities for validating and manipulating paths.
 */
public class Path
  implements Comparable
{
  // Private members
  //=================
  /** Session to which this path belongs */
  private final OracleSessionImpl m_Session;

  /** List of segments in path */
  private final List m_Segments;

  /** Index of first segment to include */
  private final int m_BeginIndex;

  /** Index of after last segment to include */
  private final int m_EndIndex;

  /** Is the path an absolute path? */
  private final boolean m_Absolute;

  // Constructors
  //=============
  /**
   * Constructs a new instance of the <code>Path</code> class.
   * 
   * This constructor validates the pieces being used to construct the object
   * in debug mode only.
   *
   * @param   session     session to which path belongs
   * @param   segments    list of segments of the path
   * @param   beginIndex  index of first segment to include in this path
   * @param   endIndex    index of after last segment to include in this path
   * @param   absolute    does path start with a '/'?
   */
  private Path(OracleSessionImpl session, List segments,
      int beginIndex, int endIndex, boolean absolute)
  {
    assert session != null;
    assert segments != null;
    assert beginIndex >= 0;
    assert endIndex >= beginIndex;
    assert endIndex <= segments.size();

    m_Session = session;
    m_Segments = segments;
    m_BeginIndex = beginIndex;
    m_EndIndex = endIndex;
    m_Absolute = absolute;
  }

  /**
   * Constructs a new instance of the <code>Path</code> class.
   * 
   * This constructor validates the pieces being used to construct the object
   * in debug mode only.
   *
   * @param   session     session to which path belongs
   * @param   spath       string path from which to construct this Path
   * @param   absolute    does path start with a '/'?
   */
  private Path(OracleSessionImpl session, String spath, boolean absolute)
  {
    assert session != null;
    assert spath != null;

    m_Session = session;
    m_Absolute = absolute;

    m_Segments = new ArrayList();
    
    // StringTokenizer drops empty tokens, so a leading '/', a trailing '/' and repeated '/' add no
    // segments; an empty string gives an empty path.
    StringTokenizer st = new StringTokenizer(spath, "/");
    Segment segment;
    while (st.hasMoreTokens())
    {
      String s = st.nextToken();
      if (s.equals("."))
      {
        segment = new DotSegment();
      }
      else if (s.equals(".."))
      {
        segment = new DotDotSegment();
      }
      else
      {
        QName qname;
        int index;
        if (s.charAt(s.length()-1) == ']')
        {
          // For "a[2]", pos is 1, the name is "a" and the index is 2. A pos below 1 means there is
          // no '[' or the name before it is empty, as in "[2]".
          int pos = s.lastIndexOf('[');
          if (pos < 1)
            throw new IllegalArgumentException("Invalid path: " + spath);
          qname = QName.valueOfUnchecked(s.substring(0, pos), session);
          // A non-numeric index such as "a[x]" makes parseInt throw NumberFormatException, which
          // is itself an IllegalArgumentException.
          index = Integer.parseInt(s.substring(pos+1, s.length()-1));
        }
        else
        {
          qname = QName.valueOfUnchecked(s, session);
          // -1 marks "no index given"; QNameSegment stores it as index 1 and records that it was
          // implicit.
          index = -1;
        }
        segment = new QNameSegment(m_Session, qname, index);
      }

      m_Segments.add(segment);
    }

    m_BeginIndex = 0;
    m_EndIndex = m_Segments.size();
  }

  // Factory methods
  //================
  /**
   * Creates a <code>Path</code> instance from a string path, which is
   * absolute if it starts with '/'.
   */
  public static Path createPath(String spath, OracleSessionImpl session)
  {
    assert spath != null;
    assert session != null;

    boolean absolute = spath.length() != 0 && spath.charAt(0) == '/';
    return new Path(session, spath, absolute);
  }

  public static Path createAbsolutePath(String spath, OracleSessionImpl session)
  {
    assert spath != null;
    assert session != null;

    if (spath.length() == 0 || spath.charAt(0) != '/')
      throw new IllegalArgumentException("Absolute paths must start with '/'");
    return new Path(session, spath, true);
  }

  public static Path createRelativePath(String spath, OracleSessionImpl session)
  {
    assert spath != null;
    assert session != null;

    if (spath.length() != 0 && spath.charAt(0) == '/')
      throw new IllegalArgumentException("Relative paths must not start with '/'");
    return new Path(session, spath, false);
  }

  public static Path createAbsolutePath(Path absPath, Path relPath)
  {
    assert absPath != null;
    assert absPath.isAbsolute();
    assert relPath != null;
    assert !relPath.isAbsolute();

    Path path;
    // An empty relative part returns absPath itself rather than a copy.
    if (relPath.size() == 0)
      path = absPath;
    else if (absPath.size() == 0)
      path = new Path(absPath.m_Session,
          relPath.m_Segments, relPath.m_BeginIndex, relPath.m_EndIndex, true);
    else
    {
      // The segments are copied into a new list so that neither input path's list is changed.
      List segments = new ArrayList(
          absPath.m_Segments.subList(absPath.m_BeginIndex, absPath.m_EndIndex));
      segments.addAll(
          relPath.m_Segments.subList(relPath.m_BeginIndex, relPath.m_EndIndex));
      path = new Path(absPath.m_Session, segments, 0, segments.size(), true);
    }
    return path;
  }

  /**
   * Creates a <code>Path</code> instance for an absolute path
   * comprising an existing absolute path and a list of relative QNames.
   */
  public static Path createAbsolutePath(Path absPath, QName [] relPath)
  {
    assert absPath != null;
    assert relPath != null;

    // An empty array returns absPath itself. Otherwise the result is always absolute, whatever
    // absPath was.
    Path path = absPath;

    if (relPath.length > 0)
    {
      List segments = new ArrayList(
          absPath.m_Segments.subList(absPath.m_BeginIndex, absPath.m_EndIndex));

      for (int i = 0; i < relPath.length; i++)
      {
        // Can't have '.' or '..' be a resource name in a resource path
        assert !relPath[i].toString().equals(".");
        assert !relPath[i].toString().equals("..");

        // Each added segment gets an explicit index of 1, so it prints without a suffix.
        segments.add(new QNameSegment(absPath.m_Session, relPath[i], 1));
      }

      path = new Path(absPath.m_Session, segments, 0, segments.size(), true);
    }

    return path;
  }

  public static Path createAbsolutePath(Path absPath, QName relPath, int index)
  {
    assert absPath != null;
    assert relPath != null;
    assert index > 0;

    // Can't have '.' or '..' be a resource name in a resource path
    assert !relPath.toString().equals(".");
    assert !relPath.toString().equals("..");

    List segments = new ArrayList(
        absPath.m_Segments.subList(absPath.m_BeginIndex, absPath.m_EndIndex));
    segments.add(new QNameSegment(absPath.m_Session, relPath, index));
    return new Path(absPath.m_Session, segments, 0, segments.size(), true);
  }

  public static Path createRelativePath(Path path, QName relPath, int index)
  {
    assert path != null;
    assert relPath != null;
    assert index > 0;

    // Can't have '.' or '..' be a resource name
    assert !relPath.toString().equals(".");
    assert !relPath.toString().equals("..");

    List segments = new ArrayList(
        path.m_Segments.subList(path.m_BeginIndex, path.m_EndIndex));
    segments.add(new QNameSegment(path.m_Session, relPath, index));
    return new Path(path.m_Session, segments, 0, segments.size(), false);
  }

  public static Path createRelativePath(
      QName relPath, int index, OracleSessionImpl session)
  {
    assert relPath != null;
    assert index > 0;
    assert session != null;

    // The list is immutable. Nothing in Path writes to its segment list after construction.
    List segments = Collections.singletonList(
        new QNameSegment(session, relPath, index));
    return new Path(session, segments, 0, 1, false);
  }

  // Public API methods
  //===================
  /**
   * Gets the <code>OracleSessionImpl</code>.
   */
  public OracleSessionImpl getSession()
  {
    return m_Session;
  }

  /**
   * Is the path start with '/'?
   */
  public boolean isAbsolute()
  {
    return m_Absolute;
  }

  /**
   * Does any of the segments in the path contain a namespace qualifier?
   */
  public boolean hasNamespaceQualifiedSegments()
  {
    boolean found = false;
    
    // Only segments within [m_BeginIndex, m_EndIndex) belong to this path, because sub-paths share
    // the list of their parent.
    for (int i = m_BeginIndex; i < m_EndIndex; i++)
    {
      Segment segment = (Segment)m_Segments.get(i);
      if (segment instanceof QNameSegment)
      {
        QName qname = ((QNameSegment)segment).m_QName;
        if (qname.getNamespaceURI().length() != 0)
        {
          found = true;
          break;
        }
      }
    }
    
    return found;
  }

  /**
   * Does any of the segments in the path contain a non QName segment?
   */
  public boolean hasNonQNameSegments()
  {
    boolean found = false;

    for (int i = m_BeginIndex; i < m_EndIndex; i++)
    {
      Segment segment = (Segment)m_Segments.get(i);
      if (!(segment instanceof QNameSegment))
      {
        found = true;
        break;
      }
    }

    return found;
  }

  /**
   * Get number of segments in the path.
   */
  public int size()
  {
    return m_EndIndex - m_BeginIndex;
  }

  /**
   * Does this path start with the specified path?
   */
  public boolean startsWith(Path path)
  {
    assert path != null;

    int thisSize = this.size();
    int otherSize = path.size();

    // The absolute flag is not compared, so "/a/b" starts with the relative path "a".
    boolean matches = thisSize >= otherSize;

    for (int i = 0; matches && i < otherSize; i++)
    {
      Object thisSegment = m_Segments.get(m_BeginIndex + i);
      Object otherSegment = path.m_Segments.get(path.m_BeginIndex + i);

      matches = thisSegment.equals(otherSegment);
    }

    return matches;
  }

  /**
   * Returns a sub-path starting at the specified index.
   */
  public Path subPath(int beginIndex)
  {
    // beginIndex may equal size(), which gives an empty path.
    if (beginIndex < 0 || m_BeginIndex + beginIndex > m_EndIndex)
      throw new IndexOutOfBoundsException("beginIndex");

    Path path = this;

    // A sub-path that does not start at segment 0 is always relative, so the flag expression here
    // is always false.
    if (beginIndex != 0)
      path = new Path(m_Session,
          m_Segments, m_BeginIndex + beginIndex, m_EndIndex,
          beginIndex == 0 && m_Absolute);

    return path;
  }

  /**
   * Returns a sub-path starting at the specified beginIndex and
   * ending at the specified endIndex.
   */
  public Path subPath(int beginIndex, int endIndex)
  {
    if (beginIndex < 0)
      throw new IndexOutOfBoundsException("beginIndex");
    // Adding m_BeginIndex to endIndex and comparing with m_EndIndex is the same as testing
    // endIndex > size().
    if (endIndex < beginIndex || m_BeginIndex + endIndex > m_EndIndex)
      throw new IndexOutOfBoundsException("endIndex");

    Path path = this;

    // When the requested range is the whole path, this instance is returned unchanged.
    if (beginIndex != 0 || endIndex != m_EndIndex - m_BeginIndex)
      path = new Path(m_Session,
          m_Segments,
          m_BeginIndex + beginIndex, m_BeginIndex + endIndex,
          beginIndex == 0 && m_Absolute);

    return path;
  }

  /**
   * Returns the leading part of the path up to the first segment that is
   * not a QName segment or is namespace qualified.
   */
  public Path resourceSubPath()
  {
    Path path = this;

    // The result stops before the first '.', '..' or namespace-qualified segment. For example,
    // "/a/b/./c" gives "/a/b". If no such segment exists, this path is returned.
    for (int i = m_BeginIndex; i < m_EndIndex; i++)
    {
      Segment segment = (Segment)m_Segments.get(i);
      if (!(segment instanceof QNameSegment))
      {
        path = new Path(m_Session, m_Segments, m_BeginIndex, i, m_Absolute);
        break;
      }

      QName qname = ((QNameSegment)segment).m_QName;
      if (qname.getNamespaceURI().length() != 0)
      {
        path = new Path(m_Session, m_Segments, m_BeginIndex, i, m_Absolute);
        break;
      }
    }

    return path;
  }
  
  /**
   * Gets the first segment of the Path.
   */
  public Segment firstSegment()
  {
    if (m_BeginIndex == m_EndIndex)
      throw new IllegalStateException("Empty path has no first segment");
    return (Segment)m_Segments.get(m_BeginIndex);
  }

  /**
   * Gets the QName of the last segment of the Path.
   */
  public QName lastSegmentQName()
  {
    QName qname = null;

    // An empty path returns null. A last segment of '.' or '..' throws instead.
    if (m_BeginIndex != m_EndIndex)
    {
      Segment segment = (Segment)m_Segments.get(m_EndIndex-1);
      if (!(segment instanceof QNameSegment))
        throw new IllegalStateException("Last segment not a QName segment");
      qname = ((QNameSegment)segment).getQName();
    }

    return qname;
  }

  /**
   * Validates that the path can be used to reference a resource.
   */
  public void validate()
    throws ValueFormatException
  {}

  /**
   * Compares this <code>Path</code> with another one.
   * 
   * @param   object  other object to compare to same type as this
   *
   * @return  a negative integer, zero, or a positive integer as this object
   *          is less than, equal to, or greater than the specified object.
   */
  public int compareTo(Object object)
  {
    // The order is lexical on the string form, not segment by segment. A non-Path argument throws
    // ClassCastException.
    return toString().compareTo(((Path)object).toString());
  }
  
  /**
   * Returns a string representation of the <code>Path</code>.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    // An empty absolute path prints as "/". An empty relative path prints as "".
    if (m_Absolute)
      sb.append("/");
    
    for (int i = m_BeginIndex; i < m_EndIndex; i++)
    {
      if (i != m_BeginIndex)
        sb.append("/");
      sb.append(m_Segments.get(i).toString());
    }
    
    return sb.toString();
  }

  /**
   * Compares equality with another <code>Path</code> instance.
   */
  public boolean equals(Object obj)
  {
    boolean matches = obj != null && obj instanceof Path;
    if (matches)
    {
      Path other = (Path)obj;

      int thisSize = this.size();
      int otherSize = other.size();

      // Both the absolute flag and the segment count must match before any segments are compared.
      matches = thisSize == otherSize && m_Absolute == other.m_Absolute;

      for (int i = 0; matches && i < thisSize; i++)
      {
        Object thisSegment = m_Segments.get(m_BeginIndex + i);
        Object otherSegment = other.m_Segments.get(other.m_BeginIndex + i);

        matches = thisSegment.equals(otherSegment);
      }
    }

    return matches;
  }

  /**
   * Computes a hash code from the segments of the path.
   */
  public int hashCode()
  {
    // The absolute flag is left out of the hash, so "/a" and "a" collide but are not equal. This
    // is still consistent with equals.
    int hashCode = 0;
    for (int i = m_BeginIndex; i < m_EndIndex; i++)
    {
      hashCode = hashCode * 31 + m_Segments.get(i).hashCode();
    }
    return hashCode;
  }

  static abstract class Segment
  {}

  static class QNameSegment
    extends Segment
  {
    private final OracleSessionImpl m_Session;
    private final QName m_QName;
    private final int m_Index;
    private final boolean m_ExplicitIndex;
    
    private QNameSegment(OracleSessionImpl session, QName qname, int index)
    {
      assert session != null;
      assert qname != null;
      assert index > 0 || index == -1;
      
      m_Session = session;
      m_QName = qname;
      // A missing index is treated as 1, so "a" and "a[1]" are equal and hash alike.
      // m_ExplicitIndex is the only place the difference is kept.
      m_Index = index == -1 ? 1 : index;
      m_ExplicitIndex = index != -1;
    }
    
    protected QName getQName()
    {
      return m_QName;
    }
      
    protected int getIndex()
    {
      return m_Index;
    }

    protected boolean isExplicitIndex()
      {
        return m_ExplicitIndex;
      }

    public String toString()
    {
      String name;
      // Index 1 is never printed, whether or not it was given explicitly.
      if (m_Index != 1)
        name = m_QName.getNameUnchecked(m_Session) + "[" + m_Index + "]";
      else
        name = m_QName.getNameUnchecked(m_Session);
      return name;
    }
    
    public int hashCode()
    {
      // Hashing only the QName keeps equal segments with equal hashes, since equals also requires
      // the same QName.
      return m_QName.hashCode();
    }
    
    public boolean equals(Object obj)
    {
      return obj != null
          && obj instanceof QNameSegment
          && ((QNameSegment)obj).m_QName.equals(m_QName)
          && ((QNameSegment)obj).m_Index == m_Index;
    }
  }

  static class DotSegment
    extends Segment
  {
    private DotSegment()
    {}

    public String toString()
    {
      return ".";
    }
    
    public int hashCode()
    {
      // Fixed values keep every '.' segment equal in hash, and likewise every '..' segment.
      return -1;
    }
    
    public boolean equals(Object obj)
    {
      return obj != null && obj instanceof DotSegment;
    }
  }

  static class DotDotSegment
    extends Segment
  {
    private DotDotSegment()
    {}

    public String toString()
    {
      return "..";
    }
    
    public int hashCode()
    {
      return -2;
    }
    
    public boolean equals(Object obj)
    {
      return obj != null && obj instanceof DotDotSegment;
    }
  }
}
