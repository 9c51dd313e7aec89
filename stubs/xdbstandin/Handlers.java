/*
 * Part of the stand-in for Oracle Database with XML DB, which can't run here: what each statement
 * of SQLStatements.xml does, done in Java on the repository state and the statement's binds.
 */
package xdbstandin;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import xdbstandin.State.Entry;
import xdbstandin.State.Link;
import xdbstandin.State.Property;
import xdbstandin.State.Resource;

/**
   The handler of each statement name. Query results go to {@link Call#m_Rows}, OUT parameters
   to {@link Call#m_Out} (at the positions of the statement's text), update counts to
   {@link Call#m_Count}.
*/

final class Handlers {

  /**
     The statements that change the repository.
  */

  private static final Set<String> s_Writers = Set.of(
    "updateResource", "createResource", "createSymbolicLink", "relinkResource",
    "unlinkResource", "removeSymbolicLink", "setResourceBinaryContent", "setResourceXMLContent",
    "addCustomProperty", "updateCustomProperty", "removeCustomProperty", "copyResource",
    "moveResource");

  /**
     The read privileges, which every account holds (XDB ACL and DAV: names, without prefix).
  */

  private static final Set<String> s_ReadPrivileges = Set.of(
    "read-properties", "read-contents", "read-acl", "resolve", "read",
    "read-current-user-privilege-set");

  /**
     An empty privilege element, such as dav:write-content/.
  */

  private static final Pattern s_Privilege = Pattern.compile("<\\s*([\\w.:-]+)\\s*/\\s*>");

  /**
     An element appended by updateResource, such as xmlelement("Author", ...).
  */

  private static final Pattern s_Appended =
    Pattern.compile("xmlelement\\(\\s*\"(\\w+)\"", Pattern.CASE_INSENSITIVE);

  /**
     The XPath of an updateResource pair, such as /Resource/Owner/text().
  */

  private static final Pattern s_TextPath = Pattern.compile("/Resource/(\\w+)/text\\(\\)");

  private Handlers() {
  }

  static boolean writes(String name) {
    return s_Writers.contains(name);
  }

  static void run(Call c) throws SQLException {
    State s = c.m_State;
    switch (c.m_Name) {
      case "getUserID":
        c.rows().add(new Object[] { c.m_User });
        break;
      case "getRootUUID":
        c.rows().add(new Object[] { s.m_RootID });
        break;
      case "getResourceByUUID":
        getResourceByUUID(c, s);
        break;
      case "getResourceByAbsolutePath":
        lookUp(s, c.string(1), c.rows());
        break;
      case "getResourceByRelativePath":
        getResourceByRelativePath(c, s);
        break;
      case "getChildResourcesOfRoot":
        children(s, s.root(), c.rows());
        break;
      case "getChildResources":
        getChildResources(c, s);
        break;
      case "getCustomProperties":
        getCustomProperties(c, s);
        break;
      case "getResourceContent":
        getResourceContent(c, s, false);
        break;
      case "getResourceContentSize":
        getResourceContent(c, s, true);
        break;
      case "getFolderLinks":
        getFolderLinks(c, s);
        break;
      case "checkPrivileges":
        checkPrivileges(c, s, c.string(1), 2);
        break;
      case "checkPrivilegesOnRoot":
        checkPrivileges(c, s, s.m_RootID, 1);
        break;
      case "getXMLSchema":
        getXMLSchema(c);
        break;
      case "registerSchema":
        registerSchema(c);
        break;
      case "updateResource":
        updateResource(c, s);
        break;
      case "createResource":
        createResource(c, s);
        break;
      case "createSymbolicLink":
        createSymbolicLink(c, s);
        break;
      case "relinkResource":
        relinkResource(c, s);
        break;
      case "unlinkResource":
        unlinkResource(c, s);
        break;
      case "removeSymbolicLink":
        removeSymbolicLink(c, s);
        break;
      case "setResourceBinaryContent":
      case "setResourceXMLContent":
        setResourceContent(c, s);
        break;
      case "addCustomProperty":
      case "updateCustomProperty":
      case "removeCustomProperty":
        changeCustomProperty(c, s);
        break;
      case "copyResource":
        copyResource(c, s);
        break;
      case "moveResource":
        moveResource(c, s);
        break;
      case "query":
        query(c, s);
        break;
      default:
        // Oracle would run any statement, but here a catalogue statement without a handler fails.
        throw new SQLFeatureNotSupportedException(
          "The database stand-in does not run statement " + c.m_Name);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // Reading

  /**
     getResourceByUUID: one row (layout R, column 1 the path) per hard link reaching the resource.
  */

  private static void getResourceByUUID(Call c, State s) throws SQLException {
    List<Object[]> rows = c.rows();
    String id = c.string(1);
    if (s.resource(id) != null && !id.equals(s.m_RootID))
      for (String path : s.paths(id))
        rows.add(row(s, Link.hard(id), path));
  }

  /**
     getResourceByRelativePath: the cursor (OUT 3) of the link at the parent's path plus the
     relative path.
  */

  private static void getResourceByRelativePath(Call c, State s) throws SQLException {
    List<Object[]> rows = new ArrayList<>();
    c.m_Out.put(3, rows);
    List<String> paths = s.resource(c.string(2)) == null
      ? Collections.emptyList() : s.paths(c.string(2));
    if (!paths.isEmpty())
      lookUp(s, paths.get(0).replaceAll("/$", "") + "/" + c.string(1), rows);
  }

  /**
     Adds the row (layout R) of the link at a path, a symbolic link itself rather than its target.
  */

  private static void lookUp(State s, String path, List<Object[]> rows) {
    Entry entry = s.entry(path);
    if (entry != null)
      rows.add(row(s, entry.m_Link, null));
  }

  /**
     getChildResources: the cursor (OUT 2) of a folder's links.
  */

  private static void getChildResources(Call c, State s) throws SQLException {
    List<Object[]> rows = new ArrayList<>();
    c.m_Out.put(2, rows);
    Resource folder = s.resource(c.string(1));
    if (folder != null && folder.m_Container)
      children(s, folder, rows);
  }

  /**
     Adds a row (layout C: resid, name, then R's columns 2 to 15) per link of a folder.
  */

  private static void children(State s, Resource folder, List<Object[]> rows) {
    for (Map.Entry<String, Link> e : folder.m_Links.entrySet()) {
      Object[] row = row(s, e.getValue(), null);
      Object[] child = new Object[row.length + 1];
      child[0] = row[0];
      child[1] = e.getKey();
      System.arraycopy(row, 1, child, 2, row.length - 1);
      rows.add(child);
    }
  }

  /**
     Returns the row (layout R) of a link: id (or the given first column), link type, container,
     Owner, Creator, CreationDate, LastModifier, ModificationDate, Author, Comment, DisplayName,
     ContentType, CharacterSet, Language, symbolic link target.
  */

  private static Object[] row(State s, Link link, String first) {
    if (link.m_ResID == null)
      return new Object[] { first, "Symbolic", "false", link.m_Owner, link.m_Owner,
                            link.m_Created, link.m_Owner, link.m_Created, null, null, null,
                            "application/octet-stream", null, null, link.m_Target };
    Resource r = s.resource(link.m_ResID);
    return new Object[] { first == null ? r.m_ID : first, "Hard", String.valueOf(r.m_Container),
                          r.m_Owner, r.m_Creator, r.m_CreationDate, r.m_LastModifier,
                          r.m_ModificationDate, r.m_Author, r.m_Comment, r.m_DisplayName,
                          r.m_ContentType, r.m_CharacterSet, r.m_Language, null };
  }

  /**
     getCustomProperties: one row per custom property, its XML document (a CLOB).
  */

  private static void getCustomProperties(Call c, State s) throws SQLException {
    List<Object[]> rows = c.rows();
    Resource r = s.resource(c.string(1));
    if (r != null)
      for (Property property : r.m_Properties)
        rows.add(new Object[] { property.m_XML });
  }

  /**
     getResourceContent, getResourceContentSize: one row, the content as a BLOB (XML content
     serialized in the resource's character set) or its length in bytes.
  */

  private static void getResourceContent(Call c, State s, boolean size) throws SQLException {
    List<Object[]> rows = c.rows();
    Resource r = s.resource(c.string(1));
    if (r == null)
      return;
    byte[] content = r.m_XML == null ? r.m_Binary : r.m_XML.getBytes(charset(r.m_CharacterSet));
    rows.add(new Object[] { size ? Long.valueOf(content == null ? 0 : content.length) : content });
  }

  /**
     getFolderLinks: one row per folder link reaching the resource: link type, the folder's id
     in base64, the link name.
  */

  private static void getFolderLinks(Call c, State s) throws SQLException {
    List<Object[]> rows = c.rows();
    String id = c.string(1);
    for (Resource folder : s.m_Resources.values())
      if (folder.m_Links != null)
        for (Map.Entry<String, Link> e : folder.m_Links.entrySet())
          if (id != null && id.equals(e.getValue().m_ResID))
            rows.add(new Object[] { "Hard", Base64.getEncoder().encodeToString(bytes(folder.m_ID)),
                                    e.getKey() });
  }

  /**
     checkPrivileges(OnRoot): a cursor of one row, 1 if the account holds every privilege of the
     #0# elements on the resource, else 0. A symbolic link (SL-path) has its folder's privileges;
     an unknown resource none.
  */

  private static void checkPrivileges(Call c, State s, String id, int out) {
    Resource r;
    if (id != null && id.startsWith("SL-")) {
      Entry entry = s.entry(id.substring(3));
      r = entry != null && entry.m_Link.m_ResID == null ? entry.m_Folder : null;
    }
    else
      r = s.resource(id);
    boolean granted = r != null;
    Matcher m = s_Privilege.matcher(c.m_Args.get(0));
    while (granted && m.find())
      granted = granted(c, s, r, m.group(1));
    c.m_Out.put(out, Collections.singletonList(new Object[] { granted ? 1 : 0 }));
  }

  /**
     getXMLSchema: the cursor (OUT 1) of the schema registered at a URL (a CLOB), or no row.
  */

  private static void getXMLSchema(Call c) throws SQLException {
    String schema = c.m_Database.m_Schemas.get(c.string(2));
    c.m_Out.put(1, schema == null
                ? Collections.emptyList() : Collections.singletonList(new Object[] { schema }));
  }

  /**
     The DBA call DBMS_XMLSCHEMA.registerSchema(schemaURL, schema text).
  */

  private static void registerSchema(Call c) throws SQLException {
    String url = c.string(1);
    String text = c.string(2);
    if (url == null || text == null)
      throw Database.error(31000, "Resource is not an XDB schema document");
    if (c.m_Database.m_Schemas.containsKey(url))
      throw Database.error(31085, "schema \"" + url + "\" already registered");
    // Oracle's registration checks the whole schema, but here only the root element is checked
    // before the text is kept.
    Element schema = parse(text).getDocumentElement();
    if (!"schema".equals(schema.getLocalName())
        || !"http://www.w3.org/2001/XMLSchema".equals(schema.getNamespaceURI()))
      throw Database.error(31000, "Resource " + url + " is not an XDB schema document");
    c.m_Database.m_Schemas.put(url, text);
    c.m_Count = 1;
  }

  // ---------------------------------------------------------------------------------------------
  // Writing

  /**
     updateResource: sets the fields #0# appends (values first), then each updatexml pair
     (XPath /Resource/Key/text(), value); the last bind is the resource id.
  */

  private static void updateResource(Call c, State s) throws SQLException {
    int last = c.m_Binds.length - 1;
    Resource r = s.resource(c.string(last));
    if (r == null)
      return;
    require(c, s, r, "dav:write-properties");
    touch(c, r);
    int bind = 1;
    Matcher m = s_Appended.matcher(c.m_Args.get(0));
    while (m.find())
      set(r, m.group(1), c.string(bind++));
    for (; bind < last; bind += 2) {
      Matcher path = s_TextPath.matcher(String.valueOf(c.string(bind)));
      if (bind + 1 >= last || !path.matches())
        throw Database.error(31013, "Invalid XPATH expression " + c.string(bind));
      set(r, path.group(1), c.string(bind + 1));
    }
    c.m_Count = 1;
  }

  /**
     createResource: a file or folder, from its resource XML, linked into the parent folder;
     OUT 4 is its new id.
  */

  private static void createResource(Call c, State s) throws SQLException {
    String name = c.string(1);
    Resource folder = parent(s, c.string(2));
    Element xml = parse(c.string(3)).getDocumentElement();
    if (!"Resource".equals(xml.getLocalName()))
      throw Database.error(31011, "XML parsing failed: not a resource document");
    newEntry(c, s, folder, name);
    Resource r = new Resource(Call.newID(), "true".equals(xml.getAttribute("Container")));
    for (Node n = xml.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element)
        set(r, n.getLocalName(), n.getTextContent());
    r.m_Owner = r.m_Owner == null ? c.m_User : r.m_Owner;
    r.m_Creator = r.m_Creator == null ? c.m_User : r.m_Creator;
    r.m_LastModifier = r.m_LastModifier == null ? c.m_User : r.m_LastModifier;
    r.m_CreationDate = r.m_CreationDate == null ? c.m_Now : r.m_CreationDate;
    r.m_ModificationDate = r.m_ModificationDate == null ? c.m_Now : r.m_ModificationDate;
    r.m_DisplayName = r.m_DisplayName == null ? name : r.m_DisplayName;
    r.m_ContentType = r.m_ContentType == null ? "application/octet-stream" : r.m_ContentType;
    s.m_Resources.put(r.m_ID, r);
    s.link(folder, name, Link.hard(r.m_ID));
    c.m_Out.put(4, r.m_ID);
    c.m_Count = 1;
  }

  /**
     createSymbolicLink: a symbolic link (parent, target, name).
  */

  private static void createSymbolicLink(Call c, State s) throws SQLException {
    Resource folder = parent(s, c.string(1));
    String target = c.string(2);
    if (target == null)
      throw Database.error(31001, "Invalid resource handle or path name \"\"");
    newEntry(c, s, folder, c.string(3));
    s.link(folder, c.string(3), Link.symbolic(target, c.m_User, c.m_Now));
    c.m_Count = 1;
  }

  /**
     relinkResource: moves the link (old name, old parent) to (new name, new parent).
  */

  private static void relinkResource(Call c, State s) throws SQLException {
    Resource from = parent(s, c.string(2));
    Resource to = parent(s, c.string(4));
    move(c, s, from, c.string(1), to, c.string(3));
    c.m_Count = 1;
  }

  /**
     unlinkResource: removes the link (name, parent) to the resource; a resource no link reaches
     any more is deleted with all a folder holds.
  */

  private static void unlinkResource(Call c, State s) throws SQLException {
    Resource folder = parent(s, c.string(2));
    String name = c.string(1);
    Link link = folder.m_Links == null ? null : folder.m_Links.get(name);
    if (link != null && link.m_ResID == null)
      throw Database.error(20000, "Not supported for symbolic links");
    if (link == null || !link.m_ResID.equals(c.string(3)) || !link.m_ResID.equals(c.string(4)))
      throw Database.error(1403, "no data found");
    require(c, s, folder, "unlink");
    require(c, s, s.resource(link.m_ResID), "unlink-from");
    s.unlink(folder, name);
    c.m_Count = 1;
  }

  /**
     removeSymbolicLink: removes the symbolic link (name, parent); its target stays.
  */

  private static void removeSymbolicLink(Call c, State s) throws SQLException {
    Resource folder = parent(s, c.string(2));
    String name = c.string(1);
    Link link = folder.m_Links == null ? null : folder.m_Links.get(name);
    if (link == null)
      throw Database.error(31001, "Invalid resource handle or path name \"" + name + "\"");
    if (link.m_ResID != null)
      throw Database.error(31002, name + " is not a symbolic link");
    require(c, s, folder, "unlink");
    s.unlink(folder, name);
    c.m_Count = 1;
  }

  /**
     setResourceBinaryContent, setResourceXMLContent: replaces a file's content (a BLOB, or a
     CLOB holding an XML document, empty for none) and sets its content type.
  */

  private static void setResourceContent(Call c, State s) throws SQLException {
    Resource r = subject(c, s, "dav:write-content");
    if (r.m_Container)
      throw Database.error(31002, "A folder has no content");
    if (c.m_Name.equals("setResourceBinaryContent")) {
      r.m_Binary = c.bytes(2);
      r.m_XML = null;
    }
    else {
      String xml = c.string(2);
      if (xml != null && !xml.isEmpty())
        parse(xml);
      r.m_Binary = null;
      r.m_XML = xml == null || xml.isEmpty() ? null : xml;
    }
    r.m_ContentType = c.string(3);
    touch(c, r);
    c.m_Count = 1;
  }

  /**
     addCustomProperty (id, document), updateCustomProperty (id, namespace, local name,
     document), removeCustomProperty (id, namespace, local name).
  */

  private static void changeCustomProperty(Call c, State s) throws SQLException {
    Resource r = subject(c, s, "dav:write-properties");
    if (c.m_Name.equals("addCustomProperty")) {
      r.m_Properties.add(property(c.string(2)));
    }
    else {
      // updateXML and deleteXML act on every property of that name.
      String namespace = c.string(2) == null ? "" : c.string(2);
      boolean found = false;
      for (int i = r.m_Properties.size() - 1; i >= 0; i--)
        if (r.m_Properties.get(i).m_Namespace.equals(namespace)
            && r.m_Properties.get(i).m_Name.equals(c.string(3))) {
          found = true;
          if (c.m_Name.equals("updateCustomProperty"))
            r.m_Properties.set(i, property(c.string(4)));
          else
            r.m_Properties.remove(i);
        }
      if (!found)
        return;
    }
    touch(c, r);
    c.m_Count = 1;
  }

  /**
     copyResource (destination, source path): a deep copy, owned by the account; the update count
     is the number of resources copied, 0 when there is no source.
  */

  private static void copyResource(Call c, State s) throws SQLException {
    String dst = c.string(1);
    String src = c.string(2);
    Entry entry = source(s, src, "copy");
    if (entry == null)
      return;
    Resource r = s.resource(entry.m_Link.m_ResID);
    Resource folder = destination(s, dst);
    String name = lastName(dst);
    newEntry(c, s, folder, name);
    if (s.reaches(r, folder.m_ID))
      throw Database.error(31002, "Unable to copy " + src + " into itself");
    s.link(folder, name, Link.hard(copy(c, s, r).m_ID));
  }

  private static Resource copy(Call c, State s, Resource from) {
    Resource r = new Resource(Call.newID(), from.m_Container);
    r.fields(from);
    r.m_Owner = r.m_Creator = r.m_LastModifier = c.m_User;
    r.m_CreationDate = r.m_ModificationDate = c.m_Now;
    s.m_Resources.put(r.m_ID, r);
    c.m_Count++;
    if (from.m_Links != null)
      for (Map.Entry<String, Link> e : from.m_Links.entrySet()) {
        Link link = e.getValue();
        s.link(r, e.getKey(), link.m_ResID == null
               ? Link.symbolic(link.m_Target, c.m_User, c.m_Now)
               : Link.hard(copy(c, s, s.resource(link.m_ResID)).m_ID));
      }
    return r;
  }

  /**
     moveResource (destination, source path): moves the link, keeping the resource and what it
     holds; the update count is 1, 0 when there is no source.
  */

  private static void moveResource(Call c, State s) throws SQLException {
    String dst = c.string(1);
    Entry entry = source(s, c.string(2), "move");
    if (entry == null)
      return;
    move(c, s, entry.m_Folder, entry.m_Name, destination(s, dst), lastName(dst));
    c.m_Count = 1;
  }

  /**
     query: the SQL JCRXPathQuery generates from the statement, parsed and evaluated on the state
     by {@link QueryEvaluator}.
  */

  private static void query(Call c, State s) throws SQLException {
    QueryEvaluator.run(c, s);
  }

  // ---------------------------------------------------------------------------------------------
  // Support

  /**
     Moves a hard link (from, old name) to (to, new name).
  */

  private static void move(Call c, State s, Resource from, String oldName, Resource to,
                           String newName) throws SQLException {
    Link link = from.m_Links == null ? null : from.m_Links.get(oldName);
    if (link == null)
      throw Database.error(31001, "Invalid resource handle or path name \"" + oldName + "\"");
    if (link.m_ResID == null)
      throw Database.error(20000, "Not supported for symbolic links");
    if (from == to && oldName.equals(newName))
      return;
    Resource r = s.resource(link.m_ResID);
    require(c, s, from, "unlink");
    require(c, s, r, "unlink-from");
    newEntry(c, s, to, newName);
    if (s.reaches(r, to.m_ID))
      throw Database.error(31002, "Unable to move " + oldName + " into itself");
    from.m_Links.remove(oldName);
    to.m_Links.put(newName, link);
  }

  /**
     Checks that a folder can take a new link of that name.
  */

  private static void newEntry(Call c, State s, Resource folder, String name)
    throws SQLException {
    if (!folder.m_Container)
      throw Database.error(31002, "Path name is not a container");
    require(c, s, folder, "link");
    if (name == null || name.isEmpty() || name.contains("/"))
      throw Database.error(31001, "Invalid resource handle or path name \"" + name + "\"");
    if (folder.m_Links.containsKey(name))
      throw Database.error(31003, "Parent already contains child entry " + name);
  }

  /**
     Returns the parent folder of a writing statement; ORA-20001 if there is none.
  */

  private static Resource parent(State s, String id) throws SQLException {
    Resource folder = s.resource(id);
    if (folder == null)
      throw Database.error(20001, "No parent folder " + id);
    return folder;
  }

  /**
     Returns the resource (bind 1) a writing statement changes, when the account may.
  */

  private static Resource subject(Call c, State s, String privilege) throws SQLException {
    Resource r = s.resource(c.string(1));
    if (r == null)
      throw Database.error(1403, "no data found");
    require(c, s, r, privilege);
    return r;
  }

  /**
     Returns the link at the source path of a copy or move, null if there is none.
  */

  private static Entry source(State s, String path, String what) throws SQLException {
    List<String> segments = State.segments(path);
    if (segments != null && segments.isEmpty())
      throw Database.error(31002, "Unable to " + what + " the root folder");
    Entry entry = s.entry(path);
    if (entry != null && entry.m_Link.m_ResID == null)
      throw Database.error(20000, "Not supported for symbolic links");
    return entry;
  }

  /**
     Returns the folder that is to hold a destination path.
  */

  private static Resource destination(State s, String path) throws SQLException {
    List<String> segments = State.segments(path);
    if (segments == null || segments.isEmpty())
      throw Database.error(31003, "Resource " + path + " already exists");
    Resource folder = s.resolve(path.substring(0, path.lastIndexOf('/') + 1));
    if (folder == null)
      throw Database.error(31001, "Invalid resource handle or path name \"" + path + "\"");
    return folder;
  }

  private static String lastName(String path) {
    List<String> segments = State.segments(path);
    return segments.get(segments.size() - 1);
  }

  /**
     Returns whether the account holds a privilege on a resource: the root grants every
     privilege to every account, a resource every privilege to its owner and the read privileges
     to the others.
  */

  private static boolean granted(Call c, State s, Resource r, String privilege) {
    return r.m_ID.equals(s.m_RootID) || c.m_User.equalsIgnoreCase(r.m_Owner)
      || s_ReadPrivileges.contains(privilege.substring(privilege.indexOf(':') + 1));
  }

  private static void require(Call c, State s, Resource r, String privilege)
    throws SQLException {
    if (!granted(c, s, r, privilege))
      throw Database.error(31050, "Access denied");
  }

  /**
     Records a change by the account.
  */

  private static void touch(Call c, Resource r) {
    r.m_LastModifier = c.m_User;
    r.m_ModificationDate = c.m_Now;
  }

  /**
     Sets a field of the resource XML by element name; other names are left alone.
  */

  private static void set(Resource r, String key, String value) throws SQLException {
    switch (key) {
      case "Owner": r.m_Owner = value; break;
      case "Creator": r.m_Creator = value; break;
      case "LastModifier": r.m_LastModifier = value; break;
      case "Author": r.m_Author = value; break;
      case "Comment": r.m_Comment = value; break;
      case "DisplayName": r.m_DisplayName = value; break;
      case "ContentType": r.m_ContentType = value; break;
      case "CharacterSet": r.m_CharacterSet = value; break;
      case "Language": r.m_Language = value; break;
      case "CreationDate":
        r.m_CreationDate = value == null ? r.m_CreationDate : dateTime(value);
        break;
      case "ModificationDate":
        r.m_ModificationDate = value == null ? r.m_ModificationDate : dateTime(value);
        break;
      default:
        break;
    }
  }

  /**
     Reads an xs:dateTime; one without a time zone is in the JVM's.
  */

  private static Timestamp dateTime(String value) throws SQLException {
    try {
      XMLGregorianCalendar calendar =
        DatatypeFactory.newInstance().newXMLGregorianCalendar(value.trim());
      Timestamp timestamp = new Timestamp(calendar.toGregorianCalendar(null, null, null)
                                          .getTimeInMillis());
      BigDecimal fraction = calendar.getFractionalSecond();
      if (fraction != null)
        timestamp.setNanos(fraction.movePointRight(9).intValue());
      return timestamp;
    }
    catch (Exception e) {
      SQLException e2 = Database.error(1861, "literal does not match format string: " + value);
      e2.initCause(e);
      throw e2;
    }
  }

  private static Property property(String xml) throws SQLException {
    Element root = parse(xml).getDocumentElement();
    return new Property(root.getNamespaceURI(), root.getLocalName(), xml);
  }

  /**
     Parses an XML document; ORA-31011 if it is not well-formed.
  */

  static Document parse(String xml) throws SQLException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",
                         false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setErrorHandler(new ErrorHandler() {
          public void warning(SAXParseException e) {
          }

          public void error(SAXParseException e) throws SAXException {
            throw e;
          }

          public void fatalError(SAXParseException e) throws SAXException {
            throw e;
          }
        });
      return builder.parse(new InputSource(new StringReader(xml)));
    }
    catch (SAXException | IOException | javax.xml.parsers.ParserConfigurationException e) {
      SQLException e2 = Database.error(31011, "XML parsing failed");
      e2.initCause(e);
      throw e2;
    }
  }

  /**
     Returns the character set a resource's XML content is served in: its CharacterSet if Java
     knows it, as XDBResource reads it, else UTF-8.
  */

  private static Charset charset(String name) {
    try {
      if (name != null && Charset.isSupported(name))
        return Charset.forName(name);
    }
    catch (IllegalArgumentException e) {
      // an illegal name: UTF-8
    }
    return StandardCharsets.UTF_8;
  }

  private static byte[] bytes(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return bytes;
  }
}
