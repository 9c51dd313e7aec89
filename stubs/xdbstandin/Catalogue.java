/*
 * Part of the stand-in for Oracle Database with XML DB, which can't run here: it knows the SQL the
 * project sends by the project's own SQLStatements.xml, and names each prepared statement by it.
 */
package xdbstandin;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
   The statements of SQLStatements.xml, plus the DBA calls the stand-in accepts. A prepared SQL
   text is the statement whose text it is, whitespace runs and letter case aside; a #n#
   placeholder matches any text, which is handed to the statement's handler.
*/

final class Catalogue {

  /**
     Where the project keeps its statements.
  */

  static final String SQLSTATEMENTS_PATH = "oracle/jcr/impl/admin/resource/SQLStatements.xml";

  /**
     The DBA calls the stand-in accepts beside the project's statements, by name.
  */

  private static final String[][] s_DBACalls = {
    { "registerSchema", "BEGIN DBMS_XMLSCHEMA.registerSchema(?, ?); END;" }
  };

  /**
     The catalogue, loaded on first use.
  */

  private static Catalogue s_Catalogue;

  /**
     The names of the statements without placeholders, by their normalized text.
  */

  private final Map<String, String> m_Names = new HashMap<>();

  /**
     The text of each statement, by name.
  */

  private final Map<String, String> m_Texts = new HashMap<>();

  /**
     The statements with placeholders: names and patterns.
  */

  private final List<String> m_PatternNames = new ArrayList<>();

  private final List<Pattern> m_Patterns = new ArrayList<>();

  /**
     For each pattern, the placeholder number of each group.
  */

  private final List<List<Integer>> m_Placeholders = new ArrayList<>();

  /**
     A named statement with the text its placeholders matched.
  */

  static final class Match {

    final String m_Name;

    final List<String> m_Args;

    Match(String name, List<String> args) {
      m_Name = name;
      m_Args = args;
    }
  }

  static synchronized Catalogue get() throws SQLException {
    if (s_Catalogue == null) {
      Catalogue catalogue = new Catalogue();
      try (InputStream in = Catalogue.class.getClassLoader()
             .getResourceAsStream(SQLSTATEMENTS_PATH)) {
        if (in == null)
          throw new SQLException("The database stand-in can't find " + SQLSTATEMENTS_PATH);
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(in).getDocumentElement();
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling())
          if (n instanceof Element && n.getNodeName().equals("statement"))
            catalogue.add(((Element) n).getAttribute("name"), n.getTextContent());
      }
      catch (SQLException e) {
        throw e;
      }
      catch (Exception e) {
        throw new SQLException("The database stand-in can't read " + SQLSTATEMENTS_PATH, e);
      }
      for (String[] call : s_DBACalls)
        catalogue.add(call[0], call[1]);
      s_Catalogue = catalogue;
    }
    return s_Catalogue;
  }

  private void add(String name, String text) {
    m_Texts.put(name, text);
    String sql = normalize(text);
    if (!sql.matches("(?s).*#\\d+#.*")) {
      m_Names.putIfAbsent(sql.toLowerCase(Locale.ROOT), name);
      return;
    }
    StringBuilder regex = new StringBuilder();
    List<Integer> placeholders = new ArrayList<>();
    Matcher m = Pattern.compile("#(\\d+)#").matcher(sql);
    int end = 0;
    while (m.find()) {
      regex.append(Pattern.quote(sql.substring(end, m.start()))).append("(.*)");
      placeholders.add(Integer.valueOf(m.group(1)));
      end = m.end();
    }
    regex.append(Pattern.quote(sql.substring(end)));
    m_PatternNames.add(name);
    m_Placeholders.add(placeholders);
    m_Patterns.add(Pattern.compile(regex.toString(),
                                   Pattern.DOTALL | Pattern.CASE_INSENSITIVE));
  }

  /**
     Names a prepared SQL text; fails with ORA-00900 when it is none of the statements.
  */

  Match match(String text) throws SQLException {
    String sql = normalize(text);
    String name = m_Names.get(sql.toLowerCase(Locale.ROOT));
    if (name != null)
      return new Match(name, Collections.emptyList());
    for (int i = 0; i < m_Patterns.size(); i++) {
      Matcher m = m_Patterns.get(i).matcher(sql);
      if (m.matches()) {
        List<Integer> placeholders = m_Placeholders.get(i);
        List<String> args = new ArrayList<>(
          Collections.nCopies(Collections.max(placeholders) + 1, (String) null));
        for (int g = 1; g <= m.groupCount(); g++)
          args.set(placeholders.get(g - 1), m.group(g));
        return new Match(m_PatternNames.get(i), args);
      }
    }
    throw Database.error(900, "invalid SQL statement");
  }

  /**
     Returns the text of a statement, null if there is none of that name.
  */

  String text(String name) {
    return m_Texts.get(name);
  }

  private static String normalize(String sql) {
    return sql.trim().replaceAll("\\s+", " ");
  }
}
