/*
 * Part of the stand-in for Oracle Database with XML DB, which can't run here: Oracle Text's
 * CONTAINS and SCORE over a resource's content, for the text queries JCR queries write.
 */
package xdbstandin;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
   An Oracle Text query as JCRXPathQuery writes one for jcr:contains: phrases in braces, such as
   {foo} or {foo bar}, joined by AND and OR (AND binding tighter), ~ for not, and parentheses.
   Words are runs of letters and digits, compared without letter case. A phrase scores
   min(100, 10 &times; the times it occurs); AND takes the lower score of its operands, OR the
   higher, ~ scores 100 where its operand scores 0 and 0 elsewhere. A document matches where the
   score is above 0.
*/

final class TextQuery {

  /**
     A word of the text.
  */

  private static final Pattern s_Word = Pattern.compile("[\\p{L}\\p{N}]+");

  /**
     A token of a query: a {phrase}, AND, OR, ~, ( or ).
  */

  private static final Pattern s_Token =
    Pattern.compile("\\s*(\\{[^}]*\\}|[Aa][Nn][Dd]\\b|[Oo][Rr]\\b|~|\\(|\\))");

  /**
     The query as a tree of operators: String[] words for a phrase, or Object[] {operator,
     operands...} with "AND", "OR" or "~".
  */

  private final Object m_Tree;

  private final List<String> m_Tokens = new ArrayList<>();

  private int m_Index;

  /**
     Parses a query; ORA-29902 (DRG-50901) if it is not one.
  */

  TextQuery(String query) throws SQLException {
    if (query == null)
      throw syntaxError(query);
    Matcher m = s_Token.matcher(query);
    int end = 0;
    while (m.find() && m.start() == end) {
      m_Tokens.add(m.group(1));
      end = m.end();
    }
    if (!query.substring(end).trim().isEmpty())
      throw syntaxError(query);
    m_Tree = parseOr(query);
    if (m_Index != m_Tokens.size())
      throw syntaxError(query);
  }

  /**
     Returns the score of a text, 0 to 100.
  */

  int score(String text) {
    List<String> words = words(text);
    return score(m_Tree, words);
  }

  private static int score(Object tree, List<String> words) {
    if (tree instanceof String[]) {
      String[] phrase = (String[]) tree;
      int count = 0;
      for (int i = 0; phrase.length > 0 && i + phrase.length <= words.size(); i++) {
        int j = 0;
        while (j < phrase.length && phrase[j].equals(words.get(i + j)))
          j++;
        if (j == phrase.length)
          count++;
      }
      // Oracle Text weighs a word's occurrences against how many documents hold it, so its scores
      // differ from these counts.
      return Math.min(100, 10 * count);
    }
    Object[] node = (Object[]) tree;
    switch ((String) node[0]) {
      case "~":
        return score(node[1], words) == 0 ? 100 : 0;
      case "AND":
        return Math.min(score(node[1], words), score(node[2], words));
      default:
        return Math.max(score(node[1], words), score(node[2], words));
    }
  }

  private Object parseOr(String query) throws SQLException {
    Object left = parseAnd(query);
    while (is("OR")) {
      m_Index++;
      left = new Object[] { "OR", left, parseAnd(query) };
    }
    return left;
  }

  private Object parseAnd(String query) throws SQLException {
    Object left = parseNot(query);
    while (is("AND")) {
      m_Index++;
      left = new Object[] { "AND", left, parseNot(query) };
    }
    return left;
  }

  private Object parseNot(String query) throws SQLException {
    if (m_Index == m_Tokens.size())
      throw syntaxError(query);
    String token = m_Tokens.get(m_Index++);
    if (token.equals("~"))
      return new Object[] { "~", parseNot(query) };
    if (token.equals("(")) {
      Object tree = parseOr(query);
      if (!is(")"))
        throw syntaxError(query);
      m_Index++;
      return tree;
    }
    if (!token.startsWith("{"))
      throw syntaxError(query);
    List<String> words = words(token);
    if (words.isEmpty())
      throw syntaxError(query);
    return words.toArray(new String[0]);
  }

  private boolean is(String token) {
    return m_Index < m_Tokens.size() && m_Tokens.get(m_Index).equalsIgnoreCase(token);
  }

  private static List<String> words(String text) {
    List<String> words = new ArrayList<>();
    Matcher m = s_Word.matcher(text == null ? "" : text);
    while (m.find())
      words.add(m.group().toLowerCase(Locale.ROOT));
    return words;
  }

  /**
   * This always names column 1, where Oracle Text names the column at which its parser stopped.
   */
  private static SQLException syntaxError(String query) {
    return Database.error(29902, "error in executing ODCIIndexStart() routine\n"
                          + "ORA-20000: Oracle Text error:\n"
                          + "DRG-50901: text query parser syntax error on line 1, column 1: "
                          + query);
  }
}
