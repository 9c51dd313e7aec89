/*
 * Part of the stand-in for Oracle Database with XML DB, which can't run here: evaluates the SQL
 * of a JCR query (the statement query, completed by JCRXPathQuery) over PATH_VIEW.
 */
package xdbstandin;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import xdbstandin.State.Link;
import xdbstandin.State.Resource;

/**
   The SQL of a JCR query, the one statement the stand-in parses rather than recognizes, since
   JCRXPathQuery generates its FROM and WHERE clauses and ORDER BY. The grammar is what the
   generation and the statement query give:
   <pre>
   select  := SELECT expr [alias] {, expr [alias]} FROM source {, source} [WHERE expr]
              [ORDER BY expr [ASC | DESC] {, expr [ASC | DESC]}]
   source  := path_view alias
            | XMLTABLE(XMLNAMESPACES('uri' AS "prefix" {, ...}), 'xquery' PASSING hierarchyNode
                       [COLUMNS "name" type[(n)] PATH 'path' {, ...}]) alias
   expr    := and {OR and}        and := compare {AND compare}
   compare := concat [(= | &lt;&gt; | != | &lt; | &lt;= | &gt; | &gt;=) concat]
   concat  := primary {|| primary}
   primary := 'string' | number | ? | (expr) | EXISTS (select) | alias.column
            | alias."column" | name | function(expr {, expr})
   </pre>
   The functions: RAWTOHEX, nvl, extractValue (of /Resource/@Container and /LINK/LinkType),
   equals_path, under_path (with and without a depth), regexp_like, regexp_replace, CONTAINS
   (with a {@link TextQuery}) and SCORE. hierarchyNode is the text of that statement, with pv
   the alias of any path_view: the row's node-hierarchy document ({@link XMLTable}).
   PATH_VIEW has a row per link below the root, a folder's links before those below them: path,
   res (its /Resource/@Container), link (its /LINK/LinkType: Hard or Symbolic), resid (NULL for
   a symbolic link). As in Oracle, '' is NULL, a NULL makes a comparison unknown, || skips NULLs,
   and ORDER BY puts NULLs last ascending and first descending. A condition of WHERE's AND chain
   is tested as soon as the sources it refers to are bound, so that an XMLTABLE is only
   evaluated for the PATH_VIEW rows that pass the conditions on them.
*/

final class QueryEvaluator {

  /**
     A token: a word, a "quoted identifier", a 'string', a number, ? or an operator.
  */

  private static final Pattern s_Token = Pattern.compile(
    "\\s*(?:([A-Za-z_][\\w$#]*)|\"([^\"]*)\"|'((?:[^']|'')*)'|(\\d+(?:\\.\\d+)?)"
    + "|(\\?|\\|\\||<>|!=|<=|>=|[(),.=<>]))");

  private static final char WORD = 'w', QUOTED = 'q', STRING = 's', NUMBER = 'n', SYMBOL = 'o';

  private static final String[] s_Reserved = { "FROM", "WHERE", "ORDER", "BY", "AND", "OR",
    "ASC", "DESC", "AS", "PASSING", "COLUMNS", "PATH", "EXISTS", "SELECT" };

  private final Call m_Call;

  private final State m_State;

  /**
     The XMLTABLE documents and functions of the statement.
  */

  private final XMLTable.Context m_Context;

  /**
     The rows of PATH_VIEW, made on first use.
  */

  private List<PathRow> m_PathView;

  private final List<Token> m_Tokens = new ArrayList<>();

  private int m_Index;

  /**
     The number of binds read.
  */

  private int m_Binds;

  /**
     The aliases the columns read refer to, since this was last made empty.
  */

  private Set<String> m_References = new HashSet<>();

  private QueryEvaluator(Call c, State s) {
    m_Call = c;
    m_State = s;
    m_Context = new XMLTable.Context(s, c.m_Database);
  }

  /**
     Runs the statement query: its rows to the call's rows.
  */

  static void run(Call c, State s) throws SQLException {
    QueryEvaluator evaluator = new QueryEvaluator(c, s);
    evaluator.m_Tokens.addAll(tokens(c.m_SQL));
    Select select = evaluator.parseSelect();
    if (evaluator.m_Index != evaluator.m_Tokens.size())
      throw evaluator.syntaxError();
    c.rows().addAll(select.rows(null));
  }

  // -----------------------------------------------------------------------------------------------
  // PATH_VIEW

  /**
     A row of PATH_VIEW: a link, its path and the resource a hard link reaches.
  */

  static final class PathRow {

    final String m_Path;

    final Link m_Link;

    /**
       The resource; null for a symbolic link.
    */

    final Resource m_Resource;

    PathRow(String path, Link link, Resource resource) {
      m_Path = path;
      m_Link = link;
      m_Resource = resource;
    }
  }

  /**
     The value of the columns res and link of a PATH_VIEW row.
  */

  private static final class XMLColumn {

    final PathRow m_Row;

    final boolean m_Link;

    XMLColumn(PathRow row, boolean link) {
      m_Row = row;
      m_Link = link;
    }
  }

  private List<PathRow> pathView() {
    if (m_PathView == null) {
      m_PathView = new ArrayList<>();
      pathView(m_State.root(), "", m_PathView);
    }
    return m_PathView;
  }

  private void pathView(Resource folder, String prefix, List<PathRow> rows) {
    List<Resource> folders = new ArrayList<>();
    List<String> paths = new ArrayList<>();
    for (Map.Entry<String, Link> e : folder.m_Links.entrySet()) {
      Resource r = m_State.resource(e.getValue().m_ResID);
      String path = prefix + "/" + e.getKey();
      rows.add(new PathRow(path, e.getValue(), r));
      if (r != null && r.m_Container) {
        folders.add(r);
        paths.add(path);
      }
    }
    for (int i = 0; i < folders.size(); i++)
      pathView(folders.get(i), paths.get(i), rows);
  }

  // -----------------------------------------------------------------------------------------------
  // Evaluation

  /**
     An expression, evaluated in the scope of a row: a String, a BigDecimal, a Boolean (a
     condition), a byte[] (RAW), an XMLColumn, or null.
  */

  private interface Expr {

    Object eval(Scope scope) throws SQLException;
  }

  /**
     The rows bound to the aliases of a query, within those of the enclosing query, and the
     scores of its CONTAINS and values of its select list.
  */

  private static final class Scope {

    final Scope m_Outer;

    final Map<String, Object> m_Rows;

    /**
       The scores of CONTAINS by label.
    */

    final Map<String, BigDecimal> m_Scores = new HashMap<>();

    Map<String, Object> m_Selected = Collections.emptyMap();

    Scope(Scope outer, Map<String, Object> rows) {
      m_Outer = outer;
      m_Rows = new HashMap<>(rows);
    }

    Scope copy() {
      Scope copy = new Scope(m_Outer, m_Rows);
      copy.m_Scores.putAll(m_Scores);
      return copy;
    }

    Object row(String alias) throws SQLException {
      for (Scope s = this; s != null; s = s.m_Outer)
        if (s.m_Rows.containsKey(alias))
          return s.m_Rows.get(alias);
      throw Database.error(904, "\"" + alias.toUpperCase(Locale.ROOT) + "\": invalid identifier");
    }
  }

  /**
     A row source of FROM.
  */

  private interface Source {

    List<?> rows(Scope scope) throws SQLException;
  }

  /**
     A query: its select list, FROM, WHERE and ORDER BY.
  */

  private static final class Select {

    final List<Expr> m_Items = new ArrayList<>();

    final List<String> m_Names = new ArrayList<>();

    final List<String> m_Aliases = new ArrayList<>();

    final List<Source> m_Sources = new ArrayList<>();

    /**
       The conditions WHERE joins with AND, and for each the source after whose binding it is
       tested: the last it refers to.
    */

    final List<Expr> m_Where = new ArrayList<>();

    final List<Integer> m_WhereSources = new ArrayList<>();

    final List<Expr> m_Keys = new ArrayList<>();

    final List<Boolean> m_Descending = new ArrayList<>();

    /**
       Returns the rows of the select list, in order.
    */

    List<Object[]> rows(Scope outer) throws SQLException {
      List<Scope> scopes = new ArrayList<>();
      join(0, new Scope(outer, Collections.emptyMap()), scopes, false);
      List<Object[][]> rows = new ArrayList<>();
      for (Scope scope : scopes) {
        Object[] row = new Object[m_Items.size()];
        scope.m_Selected = new HashMap<>();
        for (int i = 0; i < row.length; i++) {
          row[i] = m_Items.get(i).eval(scope);
          if (m_Names.get(i) != null)
            scope.m_Selected.put(m_Names.get(i), row[i]);
        }
        Object[] key = new Object[m_Keys.size()];
        for (int i = 0; i < key.length; i++)
          key[i] = m_Keys.get(i).eval(scope);
        rows.add(new Object[][] { row, key });
      }
      rows.sort((a, b) -> {
          for (int i = 0; i < m_Keys.size(); i++) {
            int c = compareForOrder(a[1][i], b[1][i]);
            if (c != 0)
              return m_Descending.get(i) ? -c : c;
          }
          return 0;
        });
      List<Object[]> ordered = new ArrayList<>();
      for (Object[][] row : rows)
        ordered.add(row[0]);
      return ordered;
    }

    boolean exists(Scope outer) throws SQLException {
      return join(0, new Scope(outer, Collections.emptyMap()), new ArrayList<>(), true);
    }

    /**
       Binds the rows of the sources from the i-th on, each source seeing the rows bound before
       it, testing each WHERE condition once its sources are bound, and keeps copies of the
       scopes where all hold; returns whether one was kept, if that is all that is asked.
    */

    private boolean join(int i, Scope scope, List<Scope> scopes, boolean any)
      throws SQLException {
      if (i == m_Sources.size()) {
        scopes.add(scope.copy());
        return any;
      }
      rows:
      for (Object row : m_Sources.get(i).rows(scope)) {
        scope.m_Rows.put(m_Aliases.get(i), row);
        for (int j = 0; j < m_Where.size(); j++)
          if (m_WhereSources.get(j) == i
              && !Boolean.TRUE.equals(condition(m_Where.get(j).eval(scope))))
            continue rows;
        if (join(i + 1, scope, scopes, any))
          return true;
      }
      scope.m_Rows.remove(m_Aliases.get(i));
      return false;
    }
  }

  private static Object condition(Object value) throws SQLException {
    if (value != null && !(value instanceof Boolean))
      throw Database.error(920, "invalid relational operator");
    return value;
  }

  /**
     Compares values as ORDER BY does: NULL after every value.
  */

  private static int compareForOrder(Object a, Object b) {
    if (a == null || b == null)
      return a == null ? (b == null ? 0 : 1) : -1;
    return compare(a, b);
  }

  /**
     Compares two numbers or two strings (as VARCHAR2, by their characters).
  */

  private static int compare(Object a, Object b) {
    // Only two numbers or two strings compare here. A string against a number throws an unchecked
    // IllegalArgumentException, whereas Oracle converts the string to a number implicitly and
    // raises ORA-01722 as an SQLException only if it cannot.
    if (a instanceof BigDecimal && b instanceof BigDecimal)
      return ((BigDecimal) a).compareTo((BigDecimal) b);
    if (a instanceof String && b instanceof String)
      return ((String) a).compareTo((String) b);
    throw new IllegalArgumentException("ORA-00932: inconsistent datatypes: "
                                       + a.getClass().getSimpleName() + " and "
                                       + b.getClass().getSimpleName());
  }

  // -----------------------------------------------------------------------------------------------
  // Parsing

  private Select parseSelect() throws SQLException {
    Select select = new Select();
    expect("SELECT");
    do {
      select.m_Items.add(parseExpr());
      String name = null;
      if (is(QUOTED) || is(WORD) && !reserved(current().m_Text))
        name = alias(next());
      else if (isWord("AS")) {
        next();
        name = alias(next());
      }
      select.m_Names.add(name);
    } while (skip(","));
    expect("FROM");
    do {
      if (isWord("XMLTABLE"))
        select.m_Sources.add(parseXMLTable());
      else {
        Token table = next();
        if (table.m_Kind != WORD || !table.m_Text.equalsIgnoreCase("path_view"))
          throw Database.error(942, "table or view does not exist: " + table.m_Text);
        select.m_Sources.add(scope -> pathView());
      }
      select.m_Aliases.add(alias(next()));
    } while (skip(","));
    if (isWord("WHERE")) {
      next();
      List<Set<String>> references = new ArrayList<>();
      do {
        m_References = new HashSet<>();
        select.m_Where.add(parseCompare());
        references.add(m_References);
      } while (isWord("AND") && next() != null);
      if (isWord("OR")) {
        // A AND B OR C: one condition, tested once all sources are bound
        next();
        Expr condition = or(and(new ArrayList<>(select.m_Where)), parseExpr());
        select.m_Where.clear();
        select.m_Where.add(condition);
        references.clear();
        references.add(null);
      }
      for (Set<String> aliases : references) {
        int source = 0;
        for (int i = 0; i < select.m_Aliases.size(); i++)
          if (aliases == null || aliases.contains(select.m_Aliases.get(i)))
            source = i;
        select.m_WhereSources.add(source);
      }
    }
    if (isWord("ORDER")) {
      next();
      expect("BY");
      do {
        // A number key is a constant here and leaves the order as it is. In Oracle, ORDER BY 1
        // sorts by the first item of the select list.
        select.m_Keys.add(parseExpr());
        boolean descending = isWord("DESC");
        if (descending || isWord("ASC"))
          next();
        select.m_Descending.add(descending);
      } while (skip(","));
    }
    return select;
  }

  /**
     XMLTABLE(XMLNAMESPACES(...), 'xquery' PASSING hierarchyNode [COLUMNS ...]), the alias
     not included.
  */

  private Source parseXMLTable() throws SQLException {
    expect("XMLTABLE");
    expect("(");
    Map<String, String> namespaces = new LinkedHashMap<>();
    expect("XMLNAMESPACES");
    expect("(");
    do {
      String uri = expectKind(STRING).m_Text;
      expect("AS");
      namespaces.put(expectKind(QUOTED).m_Text, uri);
    } while (skip(","));
    expect(")");
    expect(",");
    String xquery = expectKind(STRING).m_Text;
    expect("PASSING");
    String passed = parseHierarchyNode();
    List<String> names = new ArrayList<>();
    List<String> paths = new ArrayList<>();
    if (isWord("COLUMNS")) {
      next();
      do {
        names.add(expectKind(QUOTED).m_Text);
        // The declared type and length are read and ignored, so every XMLTABLE column value stays
        // a string. Oracle converts to the declared type, so there a NUMBER column compares as a
        // number.
        expectKind(WORD);
        if (skip("(")) {
          expectKind(NUMBER);
          expect(")");
        }
        expect("PATH");
        paths.add(expectKind(STRING).m_Text);
      } while (skip(","));
    }
    expect(")");
    XMLTable table = new XMLTable(m_Context, namespaces, xquery, names, paths);
    return scope -> {
      Object row = scope.row(passed);
      if (!(row instanceof PathRow))
        throw Database.error(932, "inconsistent datatypes: expected a PATH_VIEW row");
      return table.rows(m_Context.document((PathRow) row));
    };
  }

  /**
     Reads the text of the statement hierarchyNode, any alias in place of pv; returns the alias.
  */

  private String parseHierarchyNode() throws SQLException {
    String text = Catalogue.get().text("hierarchyNode");
    if (text == null)
      throw Database.error(900, "invalid SQL statement: no hierarchyNode");
    // The PASSING expression must match the text of hierarchyNode token for token, bar the alias.
    // Oracle accepts any expression of the right type there.
    List<Token> expected = tokens(text);
    String alias = null;
    for (int i = 0; i < expected.size(); i++) {
      Token e = expected.get(i);
      Token t = next();
      if (e.m_Kind == WORD && e.m_Text.equalsIgnoreCase("pv") && i + 1 < expected.size()
          && expected.get(i + 1).m_Text.equals(".") && t.m_Kind == WORD) {
        if (alias != null && !alias.equalsIgnoreCase(t.m_Text))
          throw syntaxError();
        alias = t.m_Text;
      }
      else if (e.m_Kind != t.m_Kind || (e.m_Kind == WORD ? !e.m_Text.equalsIgnoreCase(t.m_Text)
                                          : !e.m_Text.equals(t.m_Text)))
        throw syntaxError();
    }
    if (alias == null)
      throw syntaxError();
    return alias.toLowerCase(Locale.ROOT);
  }

  private Expr parseExpr() throws SQLException {
    Expr left = parseAnd();
    while (isWord("OR")) {
      next();
      left = or(left, parseAnd());
    }
    return left;
  }

  private Expr parseAnd() throws SQLException {
    List<Expr> operands = new ArrayList<>();
    operands.add(parseCompare());
    while (isWord("AND")) {
      next();
      operands.add(parseCompare());
    }
    return operands.size() == 1 ? operands.get(0) : and(operands);
  }

  private static Expr or(Expr left, Expr right) {
    return scope -> {
      Object a = condition(left.eval(scope));
      if (Boolean.TRUE.equals(a))
        return true;
      Object b = condition(right.eval(scope));
      return Boolean.TRUE.equals(b) ? Boolean.TRUE : a == null || b == null ? null : false;
    };
  }

  private static Expr and(List<Expr> operands) {
    return scope -> {
      Object result = true;
      for (Expr operand : operands) {
        Object value = condition(operand.eval(scope));
        if (Boolean.FALSE.equals(value))
          return false;
        if (value == null)
          result = null;
      }
      return result;
    };
  }

  private Expr parseCompare() throws SQLException {
    Expr left = parseConcat();
    if (!is(SYMBOL) || !current().m_Text.matches("=|<>|!=|<|<=|>|>="))
      return left;
    String op = next().m_Text;
    Expr right = parseConcat();
    return scope -> {
      Object a = left.eval(scope);
      Object b = right.eval(scope);
      if (a == null || b == null)
        return null;
      int c = compare(a, b);
      switch (op) {
        case "=": return c == 0;
        case "<": return c < 0;
        case "<=": return c <= 0;
        case ">": return c > 0;
        case ">=": return c >= 0;
        default: return c != 0;
      }
    };
  }

  private Expr parseConcat() throws SQLException {
    Expr left = parsePrimary();
    while (skip("||")) {
      Expr l = left;
      Expr r = parsePrimary();
      left = scope -> {
        Object a = l.eval(scope);
        Object b = r.eval(scope);
        String s = (a == null ? "" : text(a)) + (b == null ? "" : text(b));
        return s.isEmpty() ? null : s;
      };
    }
    return left;
  }

  private Expr parsePrimary() throws SQLException {
    Token t = next();
    switch (t.m_Kind) {
      case STRING: {
        String value = t.m_Text.isEmpty() ? null : t.m_Text;
        return scope -> value;
      }
      case NUMBER: {
        BigDecimal value = new BigDecimal(t.m_Text);
        return scope -> value;
      }
      case SYMBOL:
        if (t.m_Text.equals("?")) {
          int index = ++m_Binds;
          return scope -> {
            String value = m_Call.string(index);
            return value == null || value.isEmpty() ? null : value;
          };
        }
        if (t.m_Text.equals("(")) {
          Expr expr = parseExpr();
          expect(")");
          return expr;
        }
        break;
      case WORD:
        if (t.m_Text.equalsIgnoreCase("EXISTS")) {
          expect("(");
          Select select = parseSelect();
          expect(")");
          return scope -> select.exists(scope);
        }
        if (skip("(")) {
          List<Expr> arguments = new ArrayList<>();
          if (!skip(")")) {
            do
              arguments.add(parseExpr());
            while (skip(","));
            expect(")");
          }
          return function(t.m_Text.toUpperCase(Locale.ROOT), arguments);
        }
        if (skip(".")) {
          Token column = next();
          if (column.m_Kind != WORD && column.m_Kind != QUOTED)
            throw syntaxError();
          m_References.add(t.m_Text.toLowerCase(Locale.ROOT));
          return column(t.m_Text.toLowerCase(Locale.ROOT), column);
        }
        String name = t.m_Text.toLowerCase(Locale.ROOT);
        return scope -> {
          if (!scope.m_Selected.containsKey(name))
            throw Database.error(904, "\"" + t.m_Text.toUpperCase(Locale.ROOT)
                                 + "\": invalid identifier");
          return scope.m_Selected.get(name);
        };
      default:
        break;
    }
    throw syntaxError();
  }

  /**
     A column of a row: path, res, link or resid of PATH_VIEW, or an XMLTABLE column.
  */

  private Expr column(String alias, Token column) {
    return scope -> {
      Object row = scope.row(alias);
      if (row instanceof PathRow) {
        PathRow p = (PathRow) row;
        switch (column.m_Kind == QUOTED ? column.m_Text : column.m_Text.toLowerCase(Locale.ROOT)) {
          case "path": return p.m_Path;
          case "res": return new XMLColumn(p, false);
          case "link": return new XMLColumn(p, true);
          case "resid": return p.m_Resource == null ? null : raw(p.m_Resource.m_ID);
          default: break;
        }
      }
      else {
        @SuppressWarnings("unchecked")
        Map<String, String> columns = (Map<String, String>) row;
        String name = column.m_Kind == QUOTED ? column.m_Text
          : column.m_Text.toUpperCase(Locale.ROOT);
        if (columns.containsKey(name))
          return columns.get(name);
      }
      throw Database.error(904, "\"" + alias.toUpperCase(Locale.ROOT) + "\".\""
                           + column.m_Text + "\": invalid identifier");
    };
  }

  /**
     A function call.
  */

  private Expr function(String name, List<Expr> args) throws SQLException {
    int count = args.size();
    switch (name + "/" + count) {
      case "RAWTOHEX/1":
        return scope -> {
          Object raw = args.get(0).eval(scope);
          return raw == null ? null : hex((byte[]) raw);
        };
      case "NVL/2":
        return scope -> {
          Object value = args.get(0).eval(scope);
          return value != null ? value : args.get(1).eval(scope);
        };
      case "EXTRACTVALUE/2":
        return scope -> extractValue(xml(args.get(0), scope), text(args.get(1).eval(scope)));
      case "EQUALS_PATH/2":
        return scope -> {
          String path = text(args.get(1).eval(scope));
          return number(path != null && xml(args.get(0), scope).m_Row.m_Path.equals(path));
        };
      case "UNDER_PATH/2":
      case "UNDER_PATH/3":
        return scope -> {
          PathRow row = xml(args.get(0), scope).m_Row;
          Object depth = count == 3 ? args.get(1).eval(scope) : null;
          String path = text(args.get(count - 1).eval(scope));
          return number(path != null
                        && underPath(row.m_Path, path,
                                     depth == null ? -1 : ((BigDecimal) depth).intValue()));
        };
      case "REGEXP_LIKE/2":
        return scope -> {
          String source = text(args.get(0).eval(scope));
          String pattern = text(args.get(1).eval(scope));
          return source == null || pattern == null ? null
            : Pattern.compile(javaRegex(pattern)).matcher(source).find();
        };
      case "REGEXP_REPLACE/3":
        return scope -> {
          String source = text(args.get(0).eval(scope));
          String pattern = text(args.get(1).eval(scope));
          if (source == null || pattern == null)
            return source;
          String result = Pattern.compile(javaRegex(pattern)).matcher(source)
            .replaceAll(javaReplacement(text(args.get(2).eval(scope))));
          return result.isEmpty() ? null : result;
        };
      case "CONTAINS/2":
      case "CONTAINS/3":
        return scope -> {
          PathRow row = xml(args.get(0), scope).m_Row;
          TextQuery query = new TextQuery(text(args.get(1).eval(scope)));
          BigDecimal score = BigDecimal.valueOf(query.score(text(row)));
          if (count == 3)
            scope.m_Scores.put(text(args.get(2).eval(scope)), score);
          return score;
        };
      case "SCORE/1":
        return scope -> {
          String label = text(args.get(0).eval(scope));
          for (Scope s = scope; s != null; s = s.m_Outer)
            if (s.m_Scores.containsKey(label))
              return s.m_Scores.get(label);
          throw Database.error(29908, "missing primary invocation for ancillary operator");
        };
      default:
        throw Database.error(904, "\"" + name + "\": invalid identifier");
    }
  }

  private static XMLColumn xml(Expr expr, Scope scope) throws SQLException {
    Object value = expr.eval(scope);
    if (!(value instanceof XMLColumn))
      throw Database.error(932, "inconsistent datatypes: expected a resource or link");
    return (XMLColumn) value;
  }

  /**
     extractValue of the XPaths of res and link the statement uses.
  */

  private static String extractValue(XMLColumn xml, String path) throws SQLException {
    PathRow row = xml.m_Row;
    if (xml.m_Link && "/LINK/LinkType".equals(path))
      return row.m_Resource == null ? "Symbolic" : "Hard";
    if (!xml.m_Link && "/Resource/@Container".equals(path))
      return String.valueOf(row.m_Resource != null && row.m_Resource.m_Container);
    throw new SQLFeatureNotSupportedException("The database stand-in does not extract " + path
                                              + " from " + (xml.m_Link ? "link" : "res"));
  }

  /**
     Whether a path is below another, at most depth levels (any if depth is negative).
  */

  private static boolean underPath(String path, String under, int depth) {
    String prefix = under.endsWith("/") ? under : under + "/";
    if (!path.startsWith(prefix) || path.length() == prefix.length())
      return false;
    return depth < 0 || path.substring(prefix.length()).split("/").length <= depth;
  }

  /**
     Returns the text CONTAINS searches in a row: the text of XML content, or the content bytes
     in the resource's character set; none for a folder or a symbolic link.
  */

  private static String text(PathRow row) {
    Resource r = row.m_Resource;
    if (r == null || r.m_Container)
      return "";
    Document xml = XMLTable.xmlContent(r);
    if (xml == null)
      return new String(XMLTable.content(r), XMLTable.charset(r.m_CharacterSet));
    StringBuilder sb = new StringBuilder();
    text(xml, sb);
    return sb.toString();
  }

  private static void text(Node node, StringBuilder sb) {
    if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE)
      sb.append(node.getNodeValue()).append(' ');
    for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
      text(n, sb);
  }

  /**
     Turns a POSIX regular expression, as Oracle reads one, into a Java one: in a bracket
     expression, a ] first and \ and [ are literal.
  */

  private static String javaRegex(String posix) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < posix.length(); i++) {
      char c = posix.charAt(i);
      if (c == '\\' && i + 1 < posix.length()) {
        sb.append(c).append(posix.charAt(++i));
      }
      else if (c == '[') {
        sb.append('[');
        if (i + 1 < posix.length() && posix.charAt(i + 1) == '^')
          sb.append(posix.charAt(++i));
        if (i + 1 < posix.length() && posix.charAt(i + 1) == ']') {
          sb.append("\\]");
          i++;
        }
        // Inside a bracket expression, [ is copied as a literal, so a POSIX class such as
        // [[:digit:]] does not work as it does in Oracle, which supports those classes.
        for (i++; i < posix.length() && posix.charAt(i) != ']'; i++) {
          char b = posix.charAt(i);
          sb.append(b == '\\' || b == '[' || b == '&' ? "\\" + b : String.valueOf(b));
        }
        sb.append(']');
      }
      else
        sb.append(c);
    }
    return sb.toString();
  }

  /**
     Turns an Oracle replacement string (\n a group, \\ a backslash) into a Java one.
  */

  private static String javaReplacement(String replacement) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; replacement != null && i < replacement.length(); i++) {
      char c = replacement.charAt(i);
      char next = i + 1 < replacement.length() ? replacement.charAt(i + 1) : 0;
      if (c == '\\' && Character.isDigit(next)) {
        sb.append('$').append(next);
        i++;
      }
      else if (c == '\\' && next == '\\') {
        sb.append("\\\\");
        i++;
      }
      else
        sb.append(c == '\\' || c == '$' ? "\\" + c : String.valueOf(c));
    }
    return sb.toString();
  }

  private static String text(Object value) {
    if (value == null || value instanceof String)
      return (String) value;
    if (value instanceof BigDecimal)
      return ((BigDecimal) value).toPlainString();
    if (value instanceof byte[])
      return hex((byte[]) value);
    throw new IllegalArgumentException("ORA-00932: inconsistent datatypes");
  }

  private static BigDecimal number(boolean b) {
    return b ? BigDecimal.ONE : BigDecimal.ZERO;
  }

  private static byte[] raw(String hex) {
    byte[] bytes = new byte[hex.length() / 2];
    for (int i = 0; i < bytes.length; i++)
      bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return bytes;
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    for (byte b : bytes)
      sb.append(String.format("%02X", b & 0xFF));
    return sb.toString();
  }

  // -----------------------------------------------------------------------------------------------
  // Tokens

  private static final class Token {

    final char m_Kind;

    final String m_Text;

    Token(char kind, String text) {
      m_Kind = kind;
      m_Text = text;
    }
  }

  /**
     Splits SQL text into tokens; ORA-00911 at a character that starts none.
  */

  private static List<Token> tokens(String sql) throws SQLException {
    List<Token> tokens = new ArrayList<>();
    Matcher m = s_Token.matcher(sql);
    int end = 0;
    while (end < sql.length() && !sql.substring(end).trim().isEmpty()) {
      if (!m.find(end) || m.start() != end)
        throw Database.error(911, "invalid character at " + end);
      if (m.group(1) != null)
        tokens.add(new Token(WORD, m.group(1)));
      else if (m.group(2) != null)
        tokens.add(new Token(QUOTED, m.group(2)));
      else if (m.group(3) != null)
        tokens.add(new Token(STRING, m.group(3).replace("''", "'")));
      else if (m.group(4) != null)
        tokens.add(new Token(NUMBER, m.group(4)));
      else
        tokens.add(new Token(SYMBOL, m.group(5)));
      end = m.end();
    }
    return tokens;
  }

  private Token current() {
    return m_Index < m_Tokens.size() ? m_Tokens.get(m_Index) : new Token(SYMBOL, "");
  }

  private Token next() throws SQLException {
    if (m_Index == m_Tokens.size())
      throw syntaxError();
    return m_Tokens.get(m_Index++);
  }

  private boolean is(char kind) {
    return current().m_Kind == kind && m_Index < m_Tokens.size();
  }

  private boolean isWord(String word) {
    return is(WORD) && current().m_Text.equalsIgnoreCase(word);
  }

  /**
     Skips a symbol if it is the current token.
  */

  private boolean skip(String symbol) {
    if (is(SYMBOL) && current().m_Text.equals(symbol)) {
      m_Index++;
      return true;
    }
    return false;
  }

  private void expect(String text) throws SQLException {
    Token t = next();
    if (t.m_Kind == STRING || t.m_Kind == QUOTED || !t.m_Text.equalsIgnoreCase(text))
      throw syntaxError();
  }

  private Token expectKind(char kind) throws SQLException {
    Token t = next();
    if (t.m_Kind != kind)
      throw syntaxError();
    return t;
  }

  private String alias(Token t) throws SQLException {
    if (t.m_Kind == QUOTED)
      return t.m_Text;
    if (t.m_Kind != WORD || reserved(t.m_Text))
      throw syntaxError();
    return t.m_Text.toLowerCase(Locale.ROOT);
  }

  private static boolean reserved(String word) {
    for (String r : s_Reserved)
      if (r.equalsIgnoreCase(word))
        return true;
    return false;
  }

  /**
   * Every parse failure gives ORA-00933 here. Oracle reports other codes for some of them, such as
   * ORA-00936 for a missing expression and ORA-00923 for a missing FROM.
   */
  private SQLException syntaxError() {
    return Database.error(933, "SQL command not properly ended at token " + m_Index + ": "
                          + (m_Index < m_Tokens.size() ? current().m_Text : "end"));
  }
}
