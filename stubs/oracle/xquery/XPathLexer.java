/*
 * Part of the stand-in for Oracle's XQuery engine, which can't be had here: the tokenizer of
 * the XPath expressions that are turned into XQueryX.
 */
package oracle.xquery;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.query.InvalidQueryException;

/**
   Splits an XPath expression, in the part of XPath 2.0 that JCR queries use, into tokens.
   Names are not told from keywords here: the parser decides by position whether
   {@code and} or {@code element} is an operator, a kind test or a name.
*/

final class XPathLexer {

  /** The end of the expression. */
  static final int EOF = 0;

  /** A QName or NCName: {@code m_Prefix} (null for none) and {@code m_Value}. */
  static final int NAME = 1;

  /** {@code prefix:*}, the prefix in {@code m_Prefix}. */
  static final int PREFIX_WILDCARD = 2;

  /** {@code *:local}, the local name in {@code m_Value}. */
  static final int LOCAL_WILDCARD = 3;

  /** {@code *}: a wildcard. */
  static final int STAR = 4;

  /** A string literal; {@code m_Value} is its value, quotes undoubled. */
  static final int STRING = 5;

  /** An integer literal as written. */
  static final int INTEGER = 6;

  /** A decimal literal as written. */
  static final int DECIMAL = 7;

  /** A double literal as written. */
  static final int DOUBLE = 8;

  /** Punctuation or a comparison operator, in {@code m_Value}. */
  static final int SYMBOL = 9;

  /**
     One token, with where it lies in the expression.
  */

  static final class Token {
    final int m_Kind;
    final String m_Prefix;
    final String m_Value;
    final int m_Start;
    final int m_End;

    Token(int kind, String prefix, String value, int start, int end) {
      m_Kind = kind;
      m_Prefix = prefix;
      m_Value = value;
      m_Start = start;
      m_End = end;
    }

    boolean isSymbol(String symbol) {
      return m_Kind == SYMBOL && m_Value.equals(symbol);
    }

    /**
       Whether the token is an unprefixed name with the given spelling.
    */

    boolean isName(String name) {
      return m_Kind == NAME && m_Prefix == null && m_Value.equals(name);
    }
  }

  private final String m_Query;

  private final XQMesg m_Mesg;

  private int m_Position;

  XPathLexer(String query, XQMesg mesg) {
    m_Query = query;
    m_Mesg = mesg;
  }

  /**
     Returns all tokens of the expression, ending with an {@link #EOF} token.
  */

  List<Token> tokenize() throws InvalidQueryException {
    List<Token> tokens = new ArrayList<>();
    while (true) {
      skipSpace();
      if (m_Position >= m_Query.length()) {
        tokens.add(new Token(EOF, null, "", m_Position, m_Position));
        return tokens;
      }
      tokens.add(nextToken());
    }
  }

  private void skipSpace() {
    while (m_Position < m_Query.length()) {
      char c = m_Query.charAt(m_Position);
      if (c == ' ' || c == '\t' || c == '\n' || c == '\r')
        m_Position++;
      else
        return;
    }
  }

  private Token nextToken() throws InvalidQueryException {
    int start = m_Position;
    int c = m_Query.codePointAt(start);
    if (isNameStart(c))
      return name(start);
    if (c >= '0' && c <= '9')
      return number(start);
    if (c == '.' && start + 1 < m_Query.length() && isDigit(m_Query.charAt(start + 1)))
      return number(start);
    if (c == '\'' || c == '"')
      return string(start, (char) c);
    if (c == '*') {
      m_Position++;
      if (m_Query.startsWith(":", m_Position) && m_Position + 1 < m_Query.length() &&
          isNameStart(m_Query.codePointAt(m_Position + 1))) {
        m_Position++;
        String local = ncName();
        return new Token(LOCAL_WILDCARD, null, local, start, m_Position);
      }
      return new Token(STAR, null, "*", start, m_Position);
    }
    for (String symbol : SYMBOLS) {
      if (m_Query.startsWith(symbol, start)) {
        m_Position += symbol.length();
        return new Token(SYMBOL, null, symbol, start, m_Position);
      }
    }
    throw error(start, "unexpected character '" + new String(Character.toChars(c)) + "'");
  }

  /**
     Reads an NCName, a QName or a {@code prefix:*} wildcard. No space may surround the colon.
  */

  private Token name(int start) throws InvalidQueryException {
    String first = ncName();
    if (m_Query.startsWith(":", m_Position) && m_Position + 1 < m_Query.length()) {
      int next = m_Query.codePointAt(m_Position + 1);
      if (isNameStart(next)) {
        m_Position++;
        String local = ncName();
        return new Token(NAME, first, local, start, m_Position);
      }
      if (next == '*') {
        m_Position += 2;
        return new Token(PREFIX_WILDCARD, first, "*", start, m_Position);
      }
    }
    return new Token(NAME, null, first, start, m_Position);
  }

  private String ncName() {
    int start = m_Position;
    while (m_Position < m_Query.length()) {
      int c = m_Query.codePointAt(m_Position);
      if (m_Position == start ? !isNameStart(c) : !isNameChar(c))
        break;
      m_Position += Character.charCount(c);
    }
    return m_Query.substring(start, m_Position);
  }

  /**
     Reads an integer ({@code 12}), decimal ({@code 1.5}, {@code .5}, {@code 1.}) or double
     ({@code 1e3}, {@code 1.5E-2}) literal.
  */

  private Token number(int start) throws InvalidQueryException {
    int kind = INTEGER;
    digits();
    if (m_Query.startsWith(".", m_Position)) {
      kind = DECIMAL;
      m_Position++;
      digits();
    }
    if (m_Query.startsWith("e", m_Position) || m_Query.startsWith("E", m_Position)) {
      kind = DOUBLE;
      m_Position++;
      if (m_Query.startsWith("+", m_Position) || m_Query.startsWith("-", m_Position))
        m_Position++;
      int exponent = m_Position;
      digits();
      if (m_Position == exponent)
        throw error(start, "exponent without digits in numeric literal");
    }
    if (m_Position < m_Query.length() &&
        (isNameStart(m_Query.codePointAt(m_Position)) || m_Query.charAt(m_Position) == '.'))
      throw error(start, "numeric literal not followed by a delimiter");
    return new Token(kind, null, m_Query.substring(start, m_Position), start, m_Position);
  }

  private void digits() {
    while (m_Position < m_Query.length() && isDigit(m_Query.charAt(m_Position)))
      m_Position++;
  }

  /**
     Reads a string literal; a doubled quote stands for one.
  */

  private Token string(int start, char quote) throws InvalidQueryException {
    StringBuilder value = new StringBuilder();
    m_Position++;
    while (true) {
      if (m_Position >= m_Query.length())
        throw error(start, "unterminated string literal");
      char c = m_Query.charAt(m_Position++);
      if (c == quote) {
        if (m_Position < m_Query.length() && m_Query.charAt(m_Position) == quote) {
          value.append(quote);
          m_Position++;
        }
        else
          return new Token(STRING, null, value.toString(), start, m_Position);
      }
      else
        value.append(c);
    }
  }

  private InvalidQueryException error(int offset, String detail) {
    return new InvalidQueryException(m_Mesg.syntaxError(m_Query, offset, detail));
  }

  private static boolean isDigit(char c) {
    return c >= '0' && c <= '9';
  }

  /**
     Whether a character may start an NCName (XML 1.0 fifth edition, without the colon).
  */

  static boolean isNameStart(int c) {
    return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_' ||
      (c >= 0xC0 && c <= 0xD6) || (c >= 0xD8 && c <= 0xF6) || (c >= 0xF8 && c <= 0x2FF) ||
      (c >= 0x370 && c <= 0x37D) || (c >= 0x37F && c <= 0x1FFF) ||
      (c >= 0x200C && c <= 0x200D) || (c >= 0x2070 && c <= 0x218F) ||
      (c >= 0x2C00 && c <= 0x2FEF) || (c >= 0x3001 && c <= 0xD7FF) ||
      (c >= 0xF900 && c <= 0xFDCF) || (c >= 0xFDF0 && c <= 0xFFFD) ||
      (c >= 0x10000 && c <= 0xEFFFF);
  }

  /**
     Whether a character may continue an NCName.
  */

  static boolean isNameChar(int c) {
    return isNameStart(c) || c == '-' || c == '.' || (c >= '0' && c <= '9') || c == 0xB7 ||
      (c >= 0x300 && c <= 0x36F) || (c >= 0x203F && c <= 0x2040);
  }

  /**
     The symbols, longest first where one begins another.
  */

  private static final String[] SYMBOLS = {
    "//", "/", "::", ".", "!=", "<=", "<", ">=", ">", "=", "@", "(", ")", "[", "]", ",", "?"
  };
}
