/*
 * Part of the stand-in for Oracle's XQuery engine, which can't be had here: a recursive-descent
 * parser of the XPath 2.0 expressions JCR queries use, building their XQueryX.
 */
package oracle.xquery;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.query.InvalidQueryException;

/**
   Parses an XPath expression into an XQueryX module. The grammar is the part of XPath 2.0
   that JCR queries use: path expressions over the {@code child}, {@code descendant-or-self},
   {@code attribute} and {@code self} axes (abbreviated or named), with name tests,
   wildcards, the {@code element}, {@code schema-element}, {@code text} and {@code node}
   kind tests and predicates; within them {@code or}, {@code and}, the general comparisons,
   parentheses, literals, {@code .} and function calls. Anything else, such as arithmetic,
   unions, value and node comparisons, other axes or kind tests, sequences, variables and
   comments, is a syntax error. The XQueryX has the shape Oracle's converter gives:
   <ul>
   <li>the module always holds an empty {@code xqx:prolog};</li>
   <li>every path expression becomes an {@code xqx:pathExpr}, even a lone primary
   expression, which sits in {@code xqx:stepExpr/xqx:filterExpr};</li>
   <li>{@code //} becomes a {@code descendant-or-self::node()} step;</li>
   <li>the predicates of a step follow its node test or filter expression in one
   {@code xqx:predicates};</li>
   <li>a prefix is written in an {@code xqx:prefix} attribute and is not resolved.</li>
   </ul>
*/

final class XPathParser {

  private final String m_Query;

  private final XQMesg m_Mesg;

  private final List<XPathLexer.Token> m_Tokens;

  /**
     The index of the current token.
  */

  private int m_Index;

  XPathParser(String query, XQMesg mesg) throws InvalidQueryException {
    m_Query = query;
    m_Mesg = mesg;
    m_Tokens = new XPathLexer(query, mesg).tokenize();
  }

  /**
     Parses the whole query into {@code xqx:module}.
  */

  XQueryXElement parseModule() throws InvalidQueryException {
    XQueryXElement body = parseOr();
    if (current().m_Kind != XPathLexer.EOF)
      throw error("unexpected " + describe(current()));
    return new XQueryXElement("module")
      .add(new XQueryXElement("mainModule")
           .add(new XQueryXElement("prolog"))
           .add(new XQueryXElement("queryBody").add(body)));
  }

  // OrExpr ::= AndExpr ("or" AndExpr)*

  private XQueryXElement parseOr() throws InvalidQueryException {
    XQueryXElement left = parseAnd();
    while (current().isName("or")) {
      next();
      left = binary("orOp", left, parseAnd());
    }
    return left;
  }

  private XQueryXElement parseAnd() throws InvalidQueryException {
    XQueryXElement left = parseComparison();
    while (current().isName("and")) {
      next();
      left = binary("andOp", left, parseComparison());
    }
    return left;
  }

  /**
     ComparisonExpr: a general comparison, which doesn't associate, of two path expressions.
  */

  private XQueryXElement parseComparison() throws InvalidQueryException {
    XQueryXElement left = parsePath();
    String operator = comparisonOperator(current());
    if (operator == null)
      return left;
    next();
    XQueryXElement comparison = binary(operator, left, parsePath());
    if (comparisonOperator(current()) != null)
      throw error("a comparison can't be an operand of a comparison without parentheses");
    return comparison;
  }

  private static String comparisonOperator(XPathLexer.Token token) {
    if (token.m_Kind != XPathLexer.SYMBOL)
      return null;
    switch (token.m_Value) {
    case "=": return "equalOp";
    case "!=": return "notEqualOp";
    case "<": return "lessThanOp";
    case "<=": return "lessThanOrEqualOp";
    case ">": return "greaterThanOp";
    case ">=": return "greaterThanOrEqualOp";
    default: return null;
    }
  }

  /**
     PathExpr: always an {@code xqx:pathExpr}; a leading {@code /} gives {@code xqx:rootExpr}.
  */

  private XQueryXElement parsePath() throws InvalidQueryException {
    XQueryXElement path = new XQueryXElement("pathExpr");
    if (current().isSymbol("/")) {
      next();
      path.add(new XQueryXElement("rootExpr"));
      if (startsStep(current()))
        parseRelativePath(path);
    }
    else if (current().isSymbol("//")) {
      next();
      path.add(new XQueryXElement("rootExpr"));
      path.add(descendantOrSelfStep());
      parseRelativePath(path);
    }
    else
      parseRelativePath(path);
    return path;
  }

  private void parseRelativePath(XQueryXElement path) throws InvalidQueryException {
    path.add(parseStep());
    while (current().isSymbol("/") || current().isSymbol("//")) {
      if (current().isSymbol("//"))
        path.add(descendantOrSelfStep());
      next();
      path.add(parseStep());
    }
  }

  private static boolean startsStep(XPathLexer.Token token) {
    switch (token.m_Kind) {
    case XPathLexer.NAME:
    case XPathLexer.STAR:
    case XPathLexer.PREFIX_WILDCARD:
    case XPathLexer.LOCAL_WILDCARD:
    case XPathLexer.STRING:
    case XPathLexer.INTEGER:
    case XPathLexer.DECIMAL:
    case XPathLexer.DOUBLE:
      return true;
    case XPathLexer.SYMBOL:
      return token.isSymbol("@") || token.isSymbol(".") || token.isSymbol("(");
    default:
      return false;
    }
  }

  private static XQueryXElement descendantOrSelfStep() {
    return new XQueryXElement("stepExpr")
      .add(new XQueryXElement("xpathAxis", "descendant-or-self"))
      .add(new XQueryXElement("anyKindTest"));
  }

  /**
     StepExpr: an axis step ({@code xqx:xpathAxis} and a node test) or a filter expression
     ({@code xqx:filterExpr}), then its {@code xqx:predicates} if any.
  */

  private XQueryXElement parseStep() throws InvalidQueryException {
    XQueryXElement step = new XQueryXElement("stepExpr");
    XPathLexer.Token token = current();
    if (token.isSymbol("@")) {
      next();
      step.add(new XQueryXElement("xpathAxis", "attribute"));
      step.add(parseNodeTest());
    }
    else if (token.m_Kind == XPathLexer.NAME && peek(1).isSymbol("::")) {
      if (token.m_Prefix != null || !AXES.contains(token.m_Value))
        throw error("unsupported axis " + describe(token));
      next();
      next();
      step.add(new XQueryXElement("xpathAxis", token.m_Value));
      step.add(parseNodeTest());
    }
    else if (isKindTest(token)) {
      step.add(new XQueryXElement("xpathAxis", "child"));
      step.add(parseKindTest());
    }
    else if (isNameTest(token)) {
      step.add(new XQueryXElement("xpathAxis", "child"));
      step.add(parseNameTest());
    }
    else
      step.add(new XQueryXElement("filterExpr").add(parsePrimary()));
    if (current().isSymbol("[")) {
      XQueryXElement predicates = new XQueryXElement("predicates");
      while (current().isSymbol("[")) {
        next();
        predicates.add(parseOr());
        expect("]");
      }
      step.add(predicates);
    }
    return step;
  }

  private XQueryXElement parseNodeTest() throws InvalidQueryException {
    if (isKindTest(current()))
      return parseKindTest();
    if (isNameTest(current()))
      return parseNameTest();
    throw error("expected a node test, found " + describe(current()));
  }

  /**
     Whether the token starts a kind test: an unprefixed kind test name before {@code (}.
  */

  private boolean isKindTest(XPathLexer.Token token) {
    return token.m_Kind == XPathLexer.NAME && token.m_Prefix == null &&
      KIND_TESTS.contains(token.m_Value) && peek(1).isSymbol("(");
  }

  /**
     Whether the token is a name test: a name not followed by {@code (}, or a wildcard.
  */

  private boolean isNameTest(XPathLexer.Token token) {
    switch (token.m_Kind) {
    case XPathLexer.NAME:
      return !peek(1).isSymbol("(");
    case XPathLexer.STAR:
    case XPathLexer.PREFIX_WILDCARD:
    case XPathLexer.LOCAL_WILDCARD:
      return true;
    default:
      return false;
    }
  }

  private XQueryXElement parseNameTest() throws InvalidQueryException {
    XPathLexer.Token token = next();
    switch (token.m_Kind) {
    case XPathLexer.NAME:
      return XQueryXElement.name("nameTest", token.m_Prefix, token.m_Value);
    case XPathLexer.STAR:
      return new XQueryXElement("Wildcard");
    case XPathLexer.PREFIX_WILDCARD:
      return new XQueryXElement("Wildcard")
        .add(new XQueryXElement("NCName", token.m_Prefix))
        .add(new XQueryXElement("star"));
    default:
      return new XQueryXElement("Wildcard")
        .add(new XQueryXElement("star"))
        .add(new XQueryXElement("NCName", token.m_Value));
    }
  }

  /**
     KindTest: {@code element(...)}, {@code schema-element(n)}, {@code text()} and
     {@code node()}.
  */

  private XQueryXElement parseKindTest() throws InvalidQueryException {
    String kind = next().m_Value;
    expect("(");
    XQueryXElement test;
    switch (kind) {
    case "element":
      test = parseElementTest();
      break;
    case "schema-element":
      test = qName("schemaElementTest");
      break;
    case "text":
      test = new XQueryXElement("textTest");
      break;
    default: // node
      test = new XQueryXElement("anyKindTest");
      break;
    }
    expect(")");
    return test;
  }

  /**
     The arguments of {@code element(...)}: an optional name or {@code *}, then an optional
     type name, which may end with {@code ?}.
  */

  private XQueryXElement parseElementTest() throws InvalidQueryException {
    XQueryXElement test = new XQueryXElement("elementTest");
    if (current().isSymbol(")"))
      return test;
    XQueryXElement name = new XQueryXElement("elementName");
    if (current().m_Kind == XPathLexer.STAR) {
      next();
      name.add(new XQueryXElement("star"));
    }
    else
      name.add(qName("QName"));
    test.add(name);
    if (current().isSymbol(",")) {
      next();
      test.add(qName("typeName"));
      if (current().isSymbol("?")) {
        next();
        test.add(new XQueryXElement("nillable"));
      }
    }
    return test;
  }

  /**
     Reads a QName into an element of the given name.
  */

  private XQueryXElement qName(String localName) throws InvalidQueryException {
    XPathLexer.Token token = current();
    if (token.m_Kind != XPathLexer.NAME)
      throw error("expected a name, found " + describe(token));
    next();
    return XQueryXElement.name(localName, token.m_Prefix, token.m_Value);
  }

  /**
     PrimaryExpr: a literal, {@code .}, a parenthesized expression or a function call.
  */

  private XQueryXElement parsePrimary() throws InvalidQueryException {
    XPathLexer.Token token = current();
    switch (token.m_Kind) {
    case XPathLexer.STRING:
      next();
      return new XQueryXElement("stringConstantExpr")
        .add(new XQueryXElement("value", token.m_Value));
    case XPathLexer.INTEGER:
      next();
      return new XQueryXElement("integerConstantExpr")
        .add(new XQueryXElement("value", token.m_Value));
    case XPathLexer.DECIMAL:
      next();
      return new XQueryXElement("decimalConstantExpr")
        .add(new XQueryXElement("value", token.m_Value));
    case XPathLexer.DOUBLE:
      next();
      return new XQueryXElement("doubleConstantExpr")
        .add(new XQueryXElement("value", token.m_Value));
    case XPathLexer.NAME:
      if (peek(1).isSymbol("("))
        return parseFunctionCall();
      break;
    case XPathLexer.SYMBOL:
      if (token.isSymbol(".")) {
        next();
        return new XQueryXElement("contextItemExpr");
      }
      if (token.isSymbol("(")) {
        next();
        XQueryXElement parenthesized = new XQueryXElement("parenthesizedExpr");
        if (!current().isSymbol(")"))
          parenthesized.add(parseOr());
        expect(")");
        return parenthesized;
      }
      break;
    default:
      break;
    }
    throw error("expected an expression, found " + describe(token));
  }

  private XQueryXElement parseFunctionCall() throws InvalidQueryException {
    XPathLexer.Token name = current();
    if (name.m_Prefix == null && RESERVED_FUNCTION_NAMES.contains(name.m_Value))
      throw error("'" + name.m_Value + "(' is not supported");
    next();
    next();
    XQueryXElement call = new XQueryXElement("functionCallExpr")
      .add(XQueryXElement.name("functionName", name.m_Prefix, name.m_Value));
    if (!current().isSymbol(")")) {
      XQueryXElement arguments = new XQueryXElement("arguments");
      arguments.add(parseOr());
      while (current().isSymbol(",")) {
        next();
        arguments.add(parseOr());
      }
      call.add(arguments);
    }
    expect(")");
    return call;
  }

  private static XQueryXElement binary(String operator, XQueryXElement first,
                                       XQueryXElement second) {
    return new XQueryXElement(operator)
      .add(new XQueryXElement("firstOperand").add(first))
      .add(new XQueryXElement("secondOperand").add(second));
  }

  private XPathLexer.Token current() {
    return m_Tokens.get(m_Index);
  }

  /**
     Returns the token the given distance after the current one (the end token past the end).
  */

  private XPathLexer.Token peek(int distance) {
    return m_Tokens.get(Math.min(m_Index + distance, m_Tokens.size() - 1));
  }

  /**
     Returns the current token and moves past it.
  */

  private XPathLexer.Token next() {
    XPathLexer.Token token = current();
    if (m_Index < m_Tokens.size() - 1)
      m_Index++;
    return token;
  }

  private void expect(String symbol) throws InvalidQueryException {
    if (!current().isSymbol(symbol))
      throw error("expected '" + symbol + "', found " + describe(current()));
    next();
  }

  private String describe(XPathLexer.Token token) {
    if (token.m_Kind == XPathLexer.EOF)
      return "end of query";
    return "'" + m_Query.substring(token.m_Start, token.m_End) + "'";
  }

  private InvalidQueryException error(String detail) {
    return new InvalidQueryException(m_Mesg.syntaxError(m_Query, current().m_Start, detail));
  }

  /**
     The axes that may be named before {@code ::}, the ones JCR queries use.
  */

  private static final Set<String> AXES = new HashSet<>(Arrays.asList(
    "child", "descendant-or-self", "attribute", "self"));

  /**
     The kind test names.
  */

  private static final Set<String> KIND_TESTS = new HashSet<>(Arrays.asList(
    "element", "schema-element", "text", "node"));

  /**
     Names that can't be unprefixed function names, beside the kind tests: the other kind
     tests of XPath 2.0, which aren't understood here, and the other reserved names.
  */

  private static final Set<String> RESERVED_FUNCTION_NAMES = new HashSet<>(Arrays.asList(
    "attribute", "comment", "document-node", "processing-instruction", "schema-attribute",
    "if", "typeswitch", "item", "empty-sequence"));
}
