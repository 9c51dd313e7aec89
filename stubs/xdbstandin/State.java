/*
 * Part of the stand-in for Oracle Database with XML DB, which can't run here: the state of one
 * XML DB repository (resources, their folder links and symbolic links), copied for each transaction.
 */
package xdbstandin;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
   The resources of a repository, keyed by resource id, and the id of its root folder "/".
*/

final class State {

  /**
     The resources by id (32 upper-case hex digits).
  */

  final LinkedHashMap<String, Resource> m_Resources;

  /**
     The id of the root folder.
  */

  final String m_RootID;

  /**
     Creates a repository holding only the root folder.
  */

  State(String rootID, String owner, Timestamp now) {
    m_Resources = new LinkedHashMap<>();
    m_RootID = rootID;
    Resource root = new Resource(rootID, true);
    root.m_Owner = root.m_Creator = root.m_LastModifier = owner;
    root.m_CreationDate = root.m_ModificationDate = now;
    root.m_DisplayName = "/";
    root.m_ContentType = "application/octet-stream";
    root.m_RefCount = 1;
    m_Resources.put(rootID, root);
  }

  private State(State state) {
    m_Resources = new LinkedHashMap<>();
    for (Resource resource : state.m_Resources.values())
      m_Resources.put(resource.m_ID, resource.copy());
    m_RootID = state.m_RootID;
  }

  /**
     Returns a copy that can be changed without changing this state.
  */

  State copy() {
    return new State(this);
  }

  /**
     Returns a copy of a committed state with the resources this state changed, added or removed
     since the state it was copied from. A folder that both changed keeps the committed links, with
     this state's own link changes applied, and its link count moves by this state's difference.
  */

  State carry(State base, State committed) {
    State result = committed.copy();
    for (Resource resource : m_Resources.values()) {
      Resource old = base.resource(resource.m_ID);
      if (old != null && old.values().equals(resource.values()))
        continue;
      Resource current = committed.resource(resource.m_ID);
      if (old != null && resource.m_Links != null && current != null
          && !old.values().equals(current.values())) {
        LinkedHashMap<String, Link> links = new LinkedHashMap<>(current.m_Links);
        for (Map.Entry<String, Link> e : resource.m_Links.entrySet())
          if (old.m_Links.get(e.getKey()) != e.getValue())
            links.put(e.getKey(), e.getValue());
        for (String name : old.m_Links.keySet())
          if (!resource.m_Links.containsKey(name))
            links.remove(name);
        resource.m_Links = links;
        resource.m_RefCount += current.m_RefCount - old.m_RefCount;
      }
      result.m_Resources.put(resource.m_ID, resource);
    }
    for (String id : base.m_Resources.keySet())
      if (!m_Resources.containsKey(id))
        result.m_Resources.remove(id);
    return result;
  }

  Resource resource(String id) {
    return id == null ? null : m_Resources.get(id);
  }

  Resource root() {
    return m_Resources.get(m_RootID);
  }

  /**
     Returns the link at an absolute path, following hard links only; null if there is none.
  */

  Entry entry(String path) {
    List<String> segments = segments(path);
    if (segments == null || segments.isEmpty())
      return null;
    Resource folder = root();
    for (int i = 0; i < segments.size() - 1; i++) {
      Link link = folder.m_Links.get(segments.get(i));
      if (link == null || link.m_ResID == null)
        return null;
      folder = resource(link.m_ResID);
      if (folder.m_Links == null)
        return null;
    }
    String name = segments.get(segments.size() - 1);
    Link link = folder.m_Links.get(name);
    return link == null ? null : new Entry(folder, name, link);
  }

  /**
     Returns the resource at an absolute path ("/" is the root); null for none or a symbolic link.
  */

  Resource resolve(String path) {
    List<String> segments = segments(path);
    if (segments != null && segments.isEmpty())
      return root();
    Entry entry = entry(path);
    return entry == null ? null : resource(entry.m_Link.m_ResID);
  }

  /**
     Returns the paths of the hard links that reach a resource, in folder order.
  */

  List<String> paths(String id) {
    List<String> paths = new ArrayList<>();
    if (id != null && id.equals(m_RootID))
      paths.add("/");
    else
      paths(root(), "", id, paths);
    return paths;
  }

  private void paths(Resource folder, String prefix, String id, List<String> paths) {
    for (Map.Entry<String, Link> e : folder.m_Links.entrySet()) {
      Link link = e.getValue();
      if (link.m_ResID == null)
        continue;
      String path = prefix + "/" + e.getKey();
      if (link.m_ResID.equals(id))
        paths.add(path);
      Resource child = resource(link.m_ResID);
      if (child.m_Links != null)
        paths(child, path, id, paths);
    }
  }

  /**
     Returns whether a resource is, or holds below it, the resource with the given id.
  */

  boolean reaches(Resource from, String id) {
    if (from.m_ID.equals(id))
      return true;
    if (from.m_Links != null)
      for (Link link : from.m_Links.values())
        if (link.m_ResID != null && reaches(resource(link.m_ResID), id))
          return true;
    return false;
  }

  /**
     Adds a link to a folder.
  */

  void link(Resource folder, String name, Link link) {
    folder.m_Links.put(name, link);
    if (link.m_ResID != null)
      resource(link.m_ResID).m_RefCount++;
  }

  /**
     Removes a link from a folder; a resource no link reaches any more goes, with what it holds.
  */

  void unlink(Resource folder, String name) {
    Link link = folder.m_Links.remove(name);
    if (link == null || link.m_ResID == null)
      return;
    Resource resource = resource(link.m_ResID);
    if (--resource.m_RefCount > 0)
      return;
    m_Resources.remove(resource.m_ID);
    if (resource.m_Links != null)
      for (String child : new ArrayList<>(resource.m_Links.keySet()))
        unlink(resource, child);
  }

  /**
     Returns the names of an absolute path, or null if it is not absolute.
  */

  static List<String> segments(String path) {
    if (path == null || !path.startsWith("/"))
      return null;
    List<String> segments = new ArrayList<>();
    for (String segment : path.split("/"))
      if (!segment.isEmpty())
        segments.add(segment);
    return segments;
  }

  /**
     A folder, file or the root: the XDB resource fields, the content and the custom properties.
  */

  static final class Resource {

    /**
       The resource id.
    */

    final String m_ID;

    /**
       Whether the resource is a folder (Container="true").
    */

    final boolean m_Container;

    /**
       The XDB resource fields.
    */

    String m_Owner, m_Creator, m_LastModifier, m_Author, m_Comment, m_DisplayName,
      m_ContentType, m_CharacterSet, m_Language;

    /**
       The creation and modification dates.
    */

    Timestamp m_CreationDate, m_ModificationDate;

    /**
       The binary content, or null; never changed in place.
    */

    byte[] m_Binary;

    /**
       The XML content (the document element's text), or null.
    */

    String m_XML;

    /**
       The custom (WebDAV) properties.
    */

    ArrayList<Property> m_Properties = new ArrayList<>();

    /**
       A folder's links by name; null for a file.
    */

    LinkedHashMap<String, Link> m_Links;

    /**
       How many hard links reach the resource.
    */

    int m_RefCount;

    Resource(String id, boolean container) {
      m_ID = id;
      m_Container = container;
      m_Links = container ? new LinkedHashMap<>() : null;
    }

    Resource copy() {
      Resource copy = new Resource(m_ID, m_Container);
      copy.fields(this);
      copy.m_Owner = m_Owner;
      copy.m_Creator = m_Creator;
      copy.m_LastModifier = m_LastModifier;
      copy.m_CreationDate = m_CreationDate;
      copy.m_ModificationDate = m_ModificationDate;
      copy.m_RefCount = m_RefCount;
      if (m_Links != null)
        copy.m_Links.putAll(m_Links);
      return copy;
    }

    /**
       Returns what the resource holds, to be compared with another copy of it.
    */

    List<Object> values() {
      return Arrays.asList(m_Owner, m_Creator, m_LastModifier, m_Author, m_Comment, m_DisplayName,
                           m_ContentType, m_CharacterSet, m_Language, m_CreationDate,
                           m_ModificationDate, m_Binary, m_XML, m_Properties, m_Links, m_RefCount);
    }

    /**
       Takes the descriptive fields, the content and the custom properties of another resource.
    */

    void fields(Resource from) {
      m_Author = from.m_Author;
      m_Comment = from.m_Comment;
      m_DisplayName = from.m_DisplayName;
      m_ContentType = from.m_ContentType;
      m_CharacterSet = from.m_CharacterSet;
      m_Language = from.m_Language;
      m_Binary = from.m_Binary;
      m_XML = from.m_XML;
      m_Properties = new ArrayList<>(from.m_Properties);
    }
  }

  /**
     A folder's link: a hard link to a resource, or a symbolic link to a target path.
  */

  static final class Link {

    /**
       The id of the resource a hard link reaches; null for a symbolic link.
    */

    final String m_ResID;

    /**
       The target path of a symbolic link; null for a hard link.
    */

    final String m_Target;

    /**
       Who made the symbolic link, and when.
    */

    final String m_Owner;

    final Timestamp m_Created;

    private Link(String resID, String target, String owner, Timestamp created) {
      m_ResID = resID;
      m_Target = target;
      m_Owner = owner;
      m_Created = created;
    }

    static Link hard(String resID) {
      return new Link(resID, null, null, null);
    }

    static Link symbolic(String target, String owner, Timestamp created) {
      return new Link(null, target, owner, created);
    }
  }

  /**
     A link found at a path: the folder holding it and its name.
  */

  static final class Entry {

    final Resource m_Folder;

    final String m_Name;

    final Link m_Link;

    Entry(Resource folder, String name, Link link) {
      m_Folder = folder;
      m_Name = name;
      m_Link = link;
    }
  }

  /**
     A custom property: the namespace and local name of its document element, and its XML text.
  */

  static final class Property {

    final String m_Namespace;

    final String m_Name;

    final String m_XML;

    Property(String namespace, String name, String xml) {
      m_Namespace = namespace == null ? "" : namespace;
      m_Name = name;
      m_XML = xml;
    }
  }
}
