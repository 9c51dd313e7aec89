/*
 * Translates a JCR XPath statement into one SQL query over the repository path view, plus bind
 * values and sort keys. The constructor runs fixed stages, each filling fields the next one reads.
 * The path is normalized, parsed into an XQueryX DOM and rewritten in place. It is then split into
 * Step records classed as folder hierarchy (matched on resource paths) or node hierarchy
 * (evaluated by XMLTABLE over resource content), its type tests are made schema-aware, and it is
 * written out as SQL. If a stage proves the result empty, m_NoResults skips SQL generation and
 * executeQuery returns an iterator without a statement.
 */
package oracle.jcr.impl.xdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jcr.RepositoryException;
import javax.jcr.query.InvalidQueryException;

import oracle.jcr.impl.DOMUtilities;
import oracle.jcr.impl.ExceptionFactory;
import oracle.jcr.impl.Exporter;
import oracle.jcr.impl.OracleLogger;
import oracle.jcr.impl.OracleSessionImpl;
import oracle.jcr.impl.QName;
import oracle.jcr.impl.nodetype.NodeTypeData;
import oracle.jcr.impl.nodetype.PropertyDefinitionData;
import oracle.jcr.impl.query.OracleQueryImpl;
import oracle.xml.parser.schema.XSDComplexType;
import oracle.xml.parser.schema.XSDElement;
import oracle.xml.parser.schema.XSDNode;
import oracle.xml.parser.schema.XSDSimpleType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Instances are fully built by the constructor. Afterwards only executeQuery and the describe
 * methods read the fields, and none of them changes the fields.
 */
public class JCRXPathQuery
{
    /**
     * Creates an object for representing an parsed JCR xpath query.  Performs static analysis and writes the query to SQL.
     * @param oracleQueryImpl The javax.jcr.query.Query that needs to be parsed.
     * @throws InvalidQueryException If the query is found to be invalid by static analysis.
     * @throws RepositoryException Indicates a general repository exception occurred.
     */
    protected JCRXPathQuery(OracleQueryImpl oracleQueryImpl)
        throws InvalidQueryException, RepositoryException
    {
        // Every field is reset before the stages run, so a field left null marks a stage that did
        // not run. generateSQL is skipped once parsing or step analysis has proved the result
        // empty, which leaves m_SQL and m_BindVariables null.
        try {
            assert oracleQueryImpl != null;
            m_Query = oracleQueryImpl;
            m_XQXDOM = null;
            m_OrderSpecifiers = null;
            m_NoResults = false;
            m_NamespaceURIsByPrefix = null;
            m_UsesOJCRLocalName = false;
            m_Steps = null;
            m_PrimaryExpressionStepCount = -1;
            m_ContainsExpression = null;
            m_SchemaLocationsByTargetNamespace = null;
            m_SelectPlan = null;
            m_SQL = null;
            m_BindVariables = null;
            generateXQXDOM();
            analyzeQuery();
            if (m_NoResults) {
                s_Logger.finer(getSession(), "Static analysis determined query has no results");
            } else {
                generateSQL();
            }
        } catch (InvalidQueryException iqe) {
            // An InvalidQueryException that has a cause is rethrown unchanged. One without a
            // cause, as raised by the bare structural checks, is reworded to name the statement.
            // For statement 'x' and message 'schema-element is unsupported' the text becomes
            // 'Unsupported XPath expression: x (schema-element is unsupported)'.
            if (iqe.getCause() != null) {
                throw iqe;
            }
            String messageText = "Unsupported XPath expression: " + oracleQueryImpl.getStatement();
            if (iqe.getMessage() != null) {
                messageText = messageText + " (" + iqe.getMessage() + ")";
            }
            InvalidQueryException unsupported = ExceptionFactory.invalidQuery(messageText);
            // The old stack trace is copied over, so the reworded exception still points at the
            // check that rejected the query.
            unsupported.setStackTrace(iqe.getStackTrace());
            throw unsupported;
        } catch (Exception e) {
            // Any other failure is reported through otherwiseFailed, with the statement in the
            // message and the original exception as the cause.
            throw ExceptionFactory.otherwiseFailed("Unable to create query for " + oracleQueryImpl.getStatement(), e);
        }
    }

    /**
     * Fills m_XQXDOM and m_OrderSpecifiers. The order by suffix is cut off first because only the
     * path part can go to XQueryXParser. The path is then rewritten into a relative form starting
     * with '.', so the parser always sees a path rooted at the context item.
     */
    private void generateXQXDOM()
        throws InvalidQueryException, RepositoryException
    {
        try {
            assert getStatement() != null;

            s_Logger.finer(getSession(), "Generating XQueryX DOM");
            // The jcr and xdb namespaces are always registered, whatever the query references,
            // each keyed by the prefix the session maps it to. They end up in the XMLNAMESPACES
            // clause of the generated SQL.
            m_NamespaceURIsByPrefix = new HashMap();
            m_NamespaceURIsByPrefix.put(getSession().getNamespacePrefix("http://www.jcp.org/jcr/1.0"),
                                        "http://www.jcp.org/jcr/1.0");
            m_NamespaceURIsByPrefix.put(getSession().getNamespacePrefix("http://xmlns.oracle.com/xdb"),
                                        "http://xmlns.oracle.com/xdb");
            // Trimming first means leading or trailing spaces cannot defeat the prefix tests and
            // the equality checks against '/' below.
            String xpath = getStatement().trim();

            // Create list to hold OrderSpecifiers
            m_OrderSpecifiers = new ArrayList();

            // Strip any orderings from the end of the query
            String order = "";
            // Only the first ' order by ' splits the statement. For '//a order by @b descending'
            // the path becomes '//a' and order becomes '@b descending'.
            int orderIndex = xpath.indexOf(ORDER_BY);
            if (orderIndex != -1) {
                order = xpath.substring(orderIndex + ORDER_BY.length());
                xpath = xpath.substring(0, orderIndex);
            }
            // Canonical forms, traced for a session whose root name is 'jcr:root': '//a' becomes
            // './/a', '/jcr:root' becomes '.', '/jcr:root/a' becomes './a', 'a' becomes './a' and
            // '.' becomes './.', while '/other' is rejected.
            if (xpath.length() == 0) {
                // if the query stripped down to nothing, we know there can be no results
                m_NoResults = true;
            } else if (xpath.equals("/")) {
                // if the query stripped down to '/', we know there can be no results since we do not return the root node (there is no XQueryX
                // for '/' anyway)
                m_NoResults = true;
            } else if (xpath.startsWith("//")) {
                // canonicalize "//" to ".//"
                xpath = "." + xpath;
            } else if (xpath.startsWith("/")) {
                // canonicalize "/jcr:root" to "." but "/jcr:root/..." to "./..."
                String jcrroot = QName.QNAME_JCRROOT.getName(getSession());
                if (xpath.equals("/" + jcrroot)) {
                    xpath = ".";
                } else if (xpath.startsWith("/" + jcrroot + "/")) {
                    // Dropping jcrroot.length() + 1 characters removes the leading '/' and the
                    // root name but keeps the slash after it. For '/jcr:root/a/b' nine characters
                    // go, leaving '/a/b', so the result is './a/b'.
                    xpath = "." + xpath.substring(jcrroot.length() + 1);
                } else {
                    // reject other absolute paths
                    throw ExceptionFactory.invalidQuery("absolute paths must start with \"/" + jcrroot + "/\"");
                }
            } else if (!xpath.startsWith("./")) {
                // canonicalize "." to "./." and "foo" to "./foo"
                xpath = "./" + xpath;
            }
            s_Logger.finer(getSession(), "Normalized query: " + xpath);

            // Unless there can be no results, create a DOM of the XQueryX that the xpath parses to
            if (!m_NoResults) {
                // The parser only runs on a non-empty path that is not '/'. In those two cases
                // m_XQXDOM stays null, so each later stage checks m_NoResults before it touches
                // the DOM.
                m_XQXDOM = XQueryXParser.parse(xpath);
                s_Logger.finest(getSession(), "XQueryX: " + DOMUtilities.writeToString(m_XQXDOM));
            }

            // Now process the order specifiers
            StringTokenizer toks = new StringTokenizer(order, ",");
            // Order items are parsed even when m_NoResults is already set, so a malformed order by
            // still fails for a query with no results. Each comma-separated item is trimmed and
            // counts as ascending unless it ends with ' descending'.
            while (toks.hasMoreTokens()) {
                String orderSpecifier = toks.nextToken().trim();
                boolean ascending = true;
                if (orderSpecifier.endsWith(ORDER_ASCENDING)) {
                    orderSpecifier = orderSpecifier.substring(0, orderSpecifier.length() - ORDER_ASCENDING.length()).trim();
                } else if (orderSpecifier.endsWith(ORDER_DESCENDING)) {
                    ascending = false;
                    orderSpecifier = orderSpecifier.substring(0, orderSpecifier.length() - ORDER_DESCENDING.length()).trim();
                }
                QName qname;
                // The only accepted sort keys are a single attribute reference such as
                // '@jcr:created' and the score function with empty parentheses, spaces allowed
                // inside them. The attribute's namespace is registered so the XMLTABLE column PATH
                // in the SQL can resolve its prefix.
                if (orderSpecifier.startsWith("@") && orderSpecifier.indexOf(" ") == -1) {
                    qname = QName.valueOf(orderSpecifier.substring(1), getSession());
                    String uri = qname.getNamespaceURI();
                    if (uri.length() != 0) {
                        String prefix = getSession().getNamespacePrefix(uri);
                        m_NamespaceURIsByPrefix.put(prefix, uri);
                    }
                } else if (!orderSpecifier.matches(QName.QNAME_JCRSCORE.getName(getSession()) + "\\( *\\)")) {
                    throw ExceptionFactory.invalidQuery("illegal order by: " + order);
                } else {
                    qname = null;
                }
                OrderSpecifier os = new OrderSpecifier();
                os.qname = qname; // null if score() order specifier
                os.ascending = ascending;
                m_OrderSpecifiers.add(os);
            }

            // The description is built only when detailed logging is on, because
            // describeOrderSpecifiers resolves every key name through the session.
            if ((m_OrderSpecifiers.size() > 0) && s_Logger.isLoggable(java.util.logging.Level.FINEST)) {
                s_Logger.finer(getSession(), describeOrderSpecifiers());
            }
        } catch (Exception e) {
            // Every failure here, including the InvalidQueryExceptions raised above for bad roots
            // or order items, leaves through otherwiseFailed with the statement in its message.
            throw ExceptionFactory.otherwiseFailed("Unable to parse XPath expression: " + getStatement(), e);
        }
    }

    /**
     * The passes must run in this order. The preliminary pass rewrites function calls, text tests
     * and type tests before processSteps classifies steps. rewriteTypeTests needs m_Steps because
     * it points Step.stepExpr at the nodes it swaps in. determineColumnSpecifier reads the type
     * test of the last primary step.
     */
    private void analyzeQuery()
        throws InvalidQueryException, RepositoryException
    {

        performPreliminaryAnalysis();

        analyzeSteps();

        rewriteTypeTests();

        determineColumnSpecifier();
    }

    /**
     * Walks the whole XQueryX tree only when one was parsed. The namespace summary is still
     * logged, and then holds just the jcr, xdb and order-key prefixes.
     */
    private void performPreliminaryAnalysis()
        throws InvalidQueryException, RepositoryException
    {

        s_Logger.finer(getSession(), "Performing preliminary analysis");
        // Note the namespace URIs and check for and adjust or reject unsupported functions and axes
        if (!m_NoResults) {
            performPreliminaryAnalysis(m_XQXDOM.getDocumentElement());
        }

        // Report what namespaces are referenced
        if (s_Logger.isLoggable(java.util.logging.Level.FINER)) {
            s_Logger.finer(getSession(), describeReferencedNamespaces());
        }
    }

    /**
     * Recursive pre-order pass over the XQueryX DOM. It records prefixes, rejects unsupported
     * axes, schema-element tests and document-level functions, and rewrites jcr:like,
     * jcr:contains, jcr:xmltext, jcr:xmlcharacters and element type tests in place. Each rewrite
     * happens before the children are listed, so the recursion then descends into the rewritten
     * subtree.
     */
    private void performPreliminaryAnalysis(Element element)
        throws InvalidQueryException, RepositoryException
    {

        assert element != null;

        // If there is an xqx:prefix attribute, note its URI
        String prefix = getAttribute(element, QName.QNAME_XQXPREFIX);
        // An absent prefix attribute reads as an empty string, so only real prefixes are looked
        // up. The map ends up holding each prefix the query uses, paired with the URI the session
        // maps it to.
        if (prefix.length() != 0) {
            String uri = getSession().getNamespaceURI(prefix);
            m_NamespaceURIsByPrefix.put(prefix, uri);
        }

        // Reject unsupported axes (self reported as OK since it is supported in textTest case)
        if (hasName(element, QName.QNAME_XQXXPATHAXIS)) {
            String xpathAxis = getText(element);
            // Allowed axes are attribute, child and descendant-or-self. Self is let through only
            // when its step also holds a text test, which is the shape the jcr:xmlcharacters
            // rewrite gives the enclosing step before this axis child is visited.
            if (!xpathAxis.equals(AXIS_ATTRIBUTE) && !xpathAxis.equals(AXIS_CHILD) && !xpathAxis.equals(AXIS_DESCENDANT_OR_SELF) &&
                !(xpathAxis.equals(AXIS_SELF) && hasElement(element.getParentNode(), QName.QNAME_XQXTEXTTEST))) {
                throw ExceptionFactory.invalidQuery(xpathAxis + " axis is unsupported");
            }
        }

        // Reject schema-element type tests
        if (hasName(element, QName.QNAME_XQXSCHEMAELEMENTTEST)) {
            throw ExceptionFactory.invalidQuery("schema-element is unsupported");
        }

        // For fn:base-uri(), fn:collection(), fn:doc(), fn:doc-available(), fn:document-uri(), fn:root()
        // or fn:static-base-uri() produce InvalidQueryException
        if (hasName(element, QName.QNAME_XQXFUNCTIONCALLEXPR)) {
            // The call's name is resolved through the session first. An unprefixed name with an
            // empty URI is treated like one in the fn namespace, so both 'doc()' and 'fn:doc()'
            // are rejected.
            Element functionNameElement = getElement(element, QName.QNAME_XQXFUNCTIONNAME);
            QName functionQName = getQName(functionNameElement);
            final String FN_NAMESPACE_URI = "http://www.w3.org/2005/xpath-functions";
            String functionURI = functionQName.getNamespaceURI();
            String functionLocalName = functionQName.getLocalPart();
            if ((functionURI.equals("") || functionURI.equals(FN_NAMESPACE_URI)) &&
                (functionLocalName.equals(QName.QNAME_FNBASEURI.getLocalPart()) ||
                 functionLocalName.equals(QName.QNAME_FNCOLLECTION.getLocalPart()) ||
                 functionLocalName.equals(QName.QNAME_FNDOC.getLocalPart()) ||
                 functionLocalName.equals(QName.QNAME_FNDOCAVAILABLE.getLocalPart()) ||
                 functionLocalName.equals(QName.QNAME_FNDOCUMENTURI.getLocalPart()) ||
                 functionLocalName.equals(QName.QNAME_FNROOT.getLocalPart()) ||
                 functionLocalName.equals(QName.QNAME_FNSTATICBASEURI.getLocalPart()))) {
                throw ExceptionFactory.invalidQuery("function " + functionQName.getName(getSession()) + " unsupported");
            }

            // Rewrite jcr:like($path, $pattern) to ora:matches($path, $regexp) with $regexp derived from $pattern,
            // validating $pattern as a string constant while we're at it.
            if (functionQName.equals(QName.QNAME_JCRLIKE)) {
                // Only the function name changes to ora:matches; the first argument stays as it
                // is. The second argument's string literal is replaced by its regular-expression
                // form, for example 'a%b_' becomes '^a.*b.$'.
                setQName(functionNameElement, QName.QNAME_ORAMATCHES);
                Element argumentsElement = getElement(element, QName.QNAME_XQXARGUMENTS);
                List argumentElements = getElements(argumentsElement);
                // getElements counts element children only, so whitespace text between the
                // arguments does not change the count of two.
                if (argumentElements.size() != 2) {
                    throw ExceptionFactory.invalidQuery("jcr:like requires 2 arguments");
                }
                Element patternArgumentElement = (Element) argumentElements.get(1);
                Element stringElement = null;
                // The pattern must be exactly the chain pathExpr, stepExpr, filterExpr,
                // stringConstantExpr, value, with no extra element children. Any mismatch from the
                // verify and get helpers is reported as a non-constant pattern.
                try {
                    verifyHasName(patternArgumentElement, QName.QNAME_XQXPATHEXPR);
                    verifyAllowedElements(patternArgumentElement, new QName[]{QName.QNAME_XQXSTEPEXPR});
                    Element stepExpressionElement = getElement(patternArgumentElement, QName.QNAME_XQXSTEPEXPR);
                    verifyAllowedElements(stepExpressionElement, new QName[]{QName.QNAME_XQXFILTEREXPR});
                    Element filterExpressionElement = getElement(stepExpressionElement, QName.QNAME_XQXFILTEREXPR);
                    verifyAllowedElements(filterExpressionElement, new QName[]{QName.QNAME_XQXSTRINGCONSTANTEXPR});
                    Element stringConstantExpressionElement = getElement(filterExpressionElement,
                                                                         QName.QNAME_XQXSTRINGCONSTANTEXPR);
                    verifyAllowedElements(stringConstantExpressionElement, new QName[]{QName.QNAME_XQXVALUE});
                    stringElement = getElement(stringConstantExpressionElement, QName.QNAME_XQXVALUE);
                } catch (InvalidQueryException iqe) {
                    throw ExceptionFactory.invalidQuery("jcr:like $pattern must be string constant");
                }
                String pattern = getText(stringElement);
                setText(stringElement, getRegexpPatternForJCRLikePattern(pattern));

                // Rewrite jcr:contains($path, $exp) to (ora:path($path) = (resource content paths)) and remember $exp
                // as an Oracle Text query
            } else if (functionQName.equals(QName.QNAME_JCRCONTAINS)) {
                // The expression is kept in one field and turned into a single full-text condition
                // with one bind variable in generateSQL, so a second jcr:contains is rejected
                // here.
                if (m_ContainsExpression != null) {
                    throw ExceptionFactory.invalidQuery("more than one jcr:contains unsupported");
                }
                Element argumentsElement = getElement(element, QName.QNAME_XQXARGUMENTS);
                List argumentElements = getElements(argumentsElement);
                if (argumentElements.size() != 2) {
                    throw ExceptionFactory.invalidQuery("jcr:contains requires 2 arguments");
                }
                Element relPathArgumentElement = (Element) argumentElements.get(0);
                // The first argument must itself be a path expression, because it is moved
                // unchanged into the ora:path call built below.
                verifyHasName(relPathArgumentElement, QName.QNAME_XQXPATHEXPR);
                Element expressionArgumentElement = (Element) argumentElements.get(1);
                String expression = null;
                try {
                    verifyHasName(expressionArgumentElement, QName.QNAME_XQXPATHEXPR);
                    verifyAllowedElements(expressionArgumentElement, new QName[]{QName.QNAME_XQXSTEPEXPR});
                    Element stepExpressionElement = getElement(expressionArgumentElement, QName.QNAME_XQXSTEPEXPR);
                    verifyAllowedElements(stepExpressionElement, new QName[]{QName.QNAME_XQXFILTEREXPR});
                    Element filterExpressionElement = getElement(stepExpressionElement, QName.QNAME_XQXFILTEREXPR);
                    verifyAllowedElements(filterExpressionElement, new QName[]{QName.QNAME_XQXSTRINGCONSTANTEXPR});
                    Element stringConstantExpressionElement = getElement(filterExpressionElement, QName.QNAME_XQXSTRINGCONSTANTEXPR);
                    verifyAllowedElements(stringConstantExpressionElement, new QName[]{QName.QNAME_XQXVALUE});
                    Element valueElement = getElement(stringConstantExpressionElement, QName.QNAME_XQXVALUE);
                    expression = getText(valueElement);
                } catch (InvalidQueryException iqe) {
                    throw ExceptionFactory.invalidQuery("jcr:contains $exp must be string constant");
                }
                // Converting now means a malformed full-text expression fails while the query is
                // constructed, not later when the SQL runs.
                m_ContainsExpression = getJCRContainsExpressionForOracleContainsQuery(expression);
                // The replacement compares ora:path of the original first argument with a two-item
                // sequence: this path and the same path with '/@jcr:data' appended. A general
                // comparison holds if either item is equal.
                String hierarchyNodeRelPath =
                    "/{http://www.jcp.org/jcr/1.0}resource[1]/{http://www.jcp.org/jcr/1.0}content[1]";
                // xqx:parenthesizedExpr
                Element parenthesizedExpressionElement = createElement(QName.QNAME_XQXPARENTHESIZEDEXPR);
                // xqx:equalOp
                Element equalOpElement = createElement(QName.QNAME_XQXEQUALOP);
                parenthesizedExpressionElement.appendChild(equalOpElement);
                // xqx:firstOperand
                Element firstOperandElement = createElement(QName.QNAME_XQXFIRSTOPERAND);
                equalOpElement.appendChild(firstOperandElement);
                // xqx:functionCallExpr
                Element functionCallExpressionElement = createElement(QName.QNAME_XQXFUNCTIONCALLEXPR);
                firstOperandElement.appendChild(functionCallExpressionElement);
                // xqx:functionName
                Element functionNameElement2 = createQNameElement(QName.QNAME_XQXFUNCTIONNAME, QName.QNAME_ORAPATH);
                functionCallExpressionElement.appendChild(functionNameElement2);
                // xqx:arguments
                Element argumentsElement2 = createElement(QName.QNAME_XQXARGUMENTS);
                // The original first argument node is appended next. appendChild detaches it from
                // the old argument list, so it is moved rather than copied.
                functionCallExpressionElement.appendChild(argumentsElement2);
                // relPathArgumentElement
                argumentsElement2.appendChild(relPathArgumentElement);
                // xqx:secondOperand
                Element secondOperandElement = createElement(QName.QNAME_XQXSECONDOPERAND);
                equalOpElement.appendChild(secondOperandElement);
                // xqx:sequenceExpr
                Element sequenceExpressionElement = createElement(QName.QNAME_XQXSEQUENCEEXPR);
                secondOperandElement.appendChild(sequenceExpressionElement);
                // xqx:stringConstantExpr
                Element stringConstantExpressionElement = createElement(QName.QNAME_XQXSTRINGCONSTANTEXPR);
                sequenceExpressionElement.appendChild(stringConstantExpressionElement);
                // Resource content path
                Element valueElement = createElement(QName.QNAME_XQXVALUE);
                setText(valueElement, hierarchyNodeRelPath);
                stringConstantExpressionElement.appendChild(valueElement);
                // Second xqx:stringConstantExpr
                hierarchyNodeRelPath = hierarchyNodeRelPath + "/@{http://www.jcp.org/jcr/1.0}data";
                stringConstantExpressionElement = createElement(QName.QNAME_XQXSTRINGCONSTANTEXPR);
                sequenceExpressionElement.appendChild(stringConstantExpressionElement);
                // Resource data path
                valueElement = createElement(QName.QNAME_XQXVALUE);
                setText(valueElement, hierarchyNodeRelPath);
                stringConstantExpressionElement.appendChild(valueElement);
                // Swap the rewritten subexpression in for the original
                element.getParentNode().replaceChild(parenthesizedExpressionElement, element);
                element = parenthesizedExpressionElement;  // recursion starts next at parenthesizedExpressionElement instead of original element

                // Note when ojcr:localname() is used so its function declaration gets added to the prolog
            } else if (functionQName.equals(QName.QNAME_OJCRLOCALNAME)) {
                // The flag makes generateSQL add a declaration of this function to the XQuery
                // prolog.
                m_UsesOJCRLocalName = true;
            }
        }

        // Rewrite a jcr:xmltext name test to xqx:textTest when coming off child or descendant-or-self::
        if (hasName(element, QName.QNAME_XQXSTEPEXPR) && hasElement(element, QName.QNAME_XQXNAMETEST)) {
            // A step without an explicit axis element is treated as a child step.
            String xpathAxis = hasElement(element, QName.QNAME_XQXXPATHAXIS) ?
                               getText(getElement(element, QName.QNAME_XQXXPATHAXIS)) :
                               AXIS_CHILD;
            Element nameTestElement = getElement(element, QName.QNAME_XQXNAMETEST);
            QName nameTest = getQName(nameTestElement);
            // Only child and descendant-or-self steps become text tests. A jcr:xmltext name test
            // on another axis is left as a name test for the later checks.
            if (nameTest.equals(QName.QNAME_JCRXMLTEXT) && (xpathAxis.equals(AXIS_CHILD) || xpathAxis.equals(AXIS_DESCENDANT_OR_SELF))) {
                Element textTestElement = createElement(QName.QNAME_XQXTEXTTEST);
                element.replaceChild(textTestElement, nameTestElement);
            }
        }

        // Rewrite a jcr:xmlcharacters name test to xqx:textTest on the self axis when coming off attribute::
        if (hasName(element, QName.QNAME_XQXSTEPEXPR) && hasElement(element, QName.QNAME_XQXNAMETEST)) {
            Element xpathAxisElement = null;
            if (hasElement(element, QName.QNAME_XQXXPATHAXIS)) {
                xpathAxisElement = getElement(element, QName.QNAME_XQXXPATHAXIS);
            }
            String xpathAxis = xpathAxisElement == null ? AXIS_CHILD : getText(xpathAxisElement);
            Element nameTestElement = getElement(element, QName.QNAME_XQXNAMETEST);
            QName nameTest = getQName(nameTestElement);
            // The attribute axis can only come from an explicit axis element, so xpathAxisElement
            // is present. The step is rewritten from '@jcr:xmlcharacters' into the equivalent of
            // 'self::text()', and that shape is what lets the self axis pass the axis check when
            // its child is visited.
            if (nameTest.equals(QName.QNAME_JCRXMLCHARACTERS) && xpathAxis.equals(AXIS_ATTRIBUTE)) {
                assert xpathAxisElement != null;
                setText(xpathAxisElement, AXIS_SELF);
                Element textTestElement = createElement(QName.QNAME_XQXTEXTTEST);
                element.replaceChild(textTestElement, nameTestElement);
            }
        }

        // Canonicalize element tests that have a type name
        if (hasName(element, QName.QNAME_XQXELEMENTTEST) && hasElement(element, QName.QNAME_XQXTYPENAME)) {
            // The element name is read only when it is a qname. With a star or no name at all,
            // qname stays null, and the nt:resource and ojcr:links cases below then treat the test
            // as unnamed.
            Element typeNameElement = getElement(element, QName.QNAME_XQXTYPENAME);
            QName typeName = getQName(typeNameElement);
            final String MIX_NAMESPACE_URI = "http://www.jcp.org/jcr/mix/1.0";
            String typeURI = typeName.getNamespaceURI();

            Element elementNameElement = null;
            QName qname = null;
            if (hasElement(element, QName.QNAME_XQXELEMENTNAME)) {
                elementNameElement = getElement(element, QName.QNAME_XQXELEMENTNAME);
                if (hasElement(elementNameElement, QName.QNAME_XQXQNAME)) {
                    Element qnameElement = getElement(elementNameElement, QName.QNAME_XQXQNAME);
                    qname = getQName(qnameElement);
                }
            }

            if (hasElement(element, QName.QNAME_XQXNILLABLE)) {
                throw ExceptionFactory.invalidQuery("nillable type test unsupported");
            }

            // The node type is looked up by the type name, and mixins are rejected before any
            // rewrite.
            NodeTypeData nodeTypeData =
                getSession().getOracleRepository().getNodeTypeManager().getNodeType(typeName);
            if (nodeTypeData.isMixin()) {
                throw ExceptionFactory.invalidQuery("type test against mixin type unsupported");
            }
            // Depends on every type in the mix namespace being a mixin. This is only checked when
            // assertions are enabled.
            assert !typeURI.equals(MIX_NAMESPACE_URI);

            if (typeName.equals(QName.QNAME_NTBASE)) {
                element.removeChild(typeNameElement);  // nt:base adds no constraint
            } else if (typeName.equals(QName.QNAME_NTHIERARCHYNODE) ||
                       typeName.equals(QName.QNAME_NTFILE) ||
                       typeName.equals(QName.QNAME_NTFOLDER) ||
                       typeName.equals(QName.QNAME_OJCRSYMBOLICLINK)) {
                // Left as is for step analysis

                // For nt:resource type tests, require the name jcr:content, else match a nonexistent name
            } else if (typeName.equals(QName.QNAME_NTRESOURCE)) {
                // The element name is rebuilt rather than edited because the existing one may hold
                // a star instead of a qname. For example element(*, nt:resource) and
                // element(jcr:content, nt:resource) both become element(jcr:content).
                if (qname == null || qname.equals(QName.QNAME_JCRCONTENT)) {
                    element.removeChild(typeNameElement);
                    if (elementNameElement != null) {  // remove it if found so we can canonicalize it
                        element.removeChild(elementNameElement);
                    }
                    elementNameElement = createElement(QName.QNAME_XQXELEMENTNAME);
                    Element qnameElement = createQNameElement(QName.QNAME_XQXQNAME, QName.QNAME_JCRCONTENT);
                    elementNameElement.appendChild(qnameElement);
                    element.appendChild(elementNameElement);
                } else {
                    // Here qname is non-null, so elementNameElement exists and holds a qname child
                    // for getElement to find. Only that name is overwritten.
                    element.removeChild(typeNameElement);
                    Element qnameElement = getElement(elementNameElement, QName.QNAME_XQXQNAME);
                    setQName(qnameElement, QName.QNAME_OJCRNOSUCHNODE);
                }

                // For ojcr:links type tests, require the name ojcr:links, else match a nonexistent name
            } else if (typeName.equals(QName.QNAME_OJCRLINKS)) {
                // Same scheme as nt:resource: an unnamed or correctly named test becomes
                // element(ojcr:links) without a type, and any other name is renamed to the
                // ojcr:noSuchNode name.
                if (qname == null || qname.equals(QName.QNAME_OJCRLINKS)) {
                    element.removeChild(typeNameElement);
                    if (elementNameElement != null) {
                        element.removeChild(elementNameElement);
                    }
                    elementNameElement = createElement(QName.QNAME_XQXELEMENTNAME);
                    Element qnameElement = createQNameElement(QName.QNAME_XQXQNAME, QName.QNAME_OJCRLINKS);
                    elementNameElement.appendChild(qnameElement);
                    element.appendChild(elementNameElement);
                } else {
                    element.removeChild(typeNameElement);
                    Element qnameElement = getElement(elementNameElement, QName.QNAME_XQXQNAME);
                    setQName(qnameElement, QName.QNAME_OJCRNOSUCHNODE);
                }

                // For other built-in node type tests produce InvalidQueryException
            } else if (typeURI.equals("http://www.jcp.org/jcr/nt/1.0") ||
                       typeURI.equals("http://xmlns.oracle.com/jcr/1.0")) {
                // The remaining types in the nt and ojcr namespaces, other than those handled
                // above, cannot be tested. Types in the XML Schema namespace or any other
                // namespace pass through unchanged.
                throw ExceptionFactory.invalidQuery("type test against " + typeName.getName(getSession()) + " unsupported");

                // For types in the XSD namespace, leave alone
            } else if (typeURI.equals("http://www.w3.org/2001/XMLSchema")) {
            }
        }

        // Recur
        List elements = getElements(element);
        // The child list is a snapshot taken after this element's rewrites. A child that replaces
        // itself in the DOM during its own call therefore does not disturb this iteration.
        for (Iterator iter = elements.iterator(); iter.hasNext(); ) {
            performPreliminaryAnalysis((Element) iter.next());
        }
    }

    /**
     * Requires a module whose main module has an empty prolog and a query body made of one path
     * expression of step expressions. It builds m_Steps, then classes every step. A step in
     * neither hierarchy makes the result empty, and a step left in both is rejected as ambiguous,
     * even when the result is already known to be empty.
     */
    private void analyzeSteps()
        throws InvalidQueryException, RepositoryException
    {

        if (!m_NoResults) {
            // Verify general structure
            Element moduleElement = m_XQXDOM.getDocumentElement();
            verifyHasName(moduleElement, QName.QNAME_XQXMODULE);
            verifyAllowedElements(moduleElement, new QName[]{QName.QNAME_XQXMAINMODULE});
            Element mainModuleElement = getElement(moduleElement, QName.QNAME_XQXMAINMODULE);
            verifyAllowedElements(mainModuleElement, new QName[]{QName.QNAME_XQXPROLOG, QName.QNAME_XQXQUERYBODY});
            Element prologElement = getElement(mainModuleElement, QName.QNAME_XQXPROLOG);
            Element queryBodyElement = getElement(mainModuleElement, QName.QNAME_XQXQUERYBODY);
            // An empty allowed list means the prolog may contain no element children at all.
            verifyAllowedElements(prologElement, new QName[0]);
            verifyAllowedElements(queryBodyElement, new QName[]{QName.QNAME_XQXPATHEXPR});
            Element pathExpressionElement = getElement(queryBodyElement, QName.QNAME_XQXPATHEXPR);
            verifyAllowedElements(pathExpressionElement, new QName[]{QName.QNAME_XQXSTEPEXPR});

            List stepExpressionElements = getElements(pathExpressionElement, QName.QNAME_XQXSTEPEXPR);
            m_Steps = new ArrayList();
            // This count marks where the primary path ends in m_Steps. processSteps appends
            // predicate steps after the primary ones, so any index at or beyond it belongs to a
            // predicate.
            m_PrimaryExpressionStepCount = stepExpressionElements.size();
            // In the general case contextStep is never added to m_Steps. It only acts as the
            // previous step for the first real step: in the folder hierarchy and not in the node
            // hierarchy.
            Step contextStep;

            // Handle '.', the root
            if (m_PrimaryExpressionStepCount == 0) {

                // Create and tag our Step object
                contextStep = new Step();
                // With no step elements, a synthetic Step without stepExpr or axis stands for the
                // starting folder. It is the only primary step and lies only in the folder
                // hierarchy.
                contextStep.folderHierarchy = true;
                contextStep.nodeHierarchy = false;
                m_Steps.add(contextStep);

                // Treat the context item as the single primary expression step
                m_PrimaryExpressionStepCount = 1;

                // Handle '.[' or './...'
            } else {

                // Create and tag Step objects
                contextStep = new Step();
                // Because the seed step is off the node hierarchy, a first child step named
                // anything but jcr:content, or a leading '.', starts off the node hierarchy too.
                contextStep.folderHierarchy = true;
                contextStep.nodeHierarchy = false;
                processSteps(stepExpressionElements, contextStep, false);
            }

            // Walk Step objects starting at end, taking the preceding step out of the folder hierarchy where needed
            for (int i = m_Steps.size() - 1; i > 0; i--) {
                // Walks back from the last step to the second. When a step is off the folder
                // hierarchy and is a '.', a child name test other than jcr:content, or a child
                // type test of a non-hierarchy type, the step before it also leaves the folder
                // hierarchy. Walking backwards lets this cascade: in './a/b/c' with only c
                // prefixed, b and then a leave it.
                Step step = (Step) m_Steps.get(i);
                boolean contextItemCase
                    = hasElement(step.stepExpr, QName.QNAME_XQXFILTEREXPR) &&
                      hasElement(getElement(step.stepExpr, QName.QNAME_XQXFILTEREXPR), QName.QNAME_XQXCONTEXTITEMEXPR);
                boolean childNameTestCase =
                    (step.axis != null && step.axis.equals(AXIS_CHILD) && step.qname != null && !step.qname.equals(QName.QNAME_JCRCONTENT));
                boolean childTypeTestCase
                    = (step.axis != null && step.axis.equals(AXIS_CHILD) && step.typeQName != null &&
                       !step.typeQName.equals(QName.QNAME_NTBASE) && !step.typeQName.equals(QName.QNAME_NTHIERARCHYNODE) &&
                       !step.typeQName.equals(QName.QNAME_NTFOLDER) && !step.typeQName.equals(QName.QNAME_NTFILE) &&
                       !step.typeQName.equals(QName.QNAME_OJCRSYMBOLICLINK));
                if (!step.folderHierarchy && (contextItemCase || childNameTestCase || childTypeTestCase)) {
                    Step previousStep = (Step) m_Steps.get(i - 1);
                    previousStep.folderHierarchy = false;
                }
            }

            // Walk Step objects, noting no results for any step in neither hierarchy
            Step unclassifiedDontKnowStep = null;  // folderHierarchy && nodeHierarchy
            for (int i = 0; i < m_Steps.size(); i++) {
                Step step = (Step) m_Steps.get(i);
                if (!step.folderHierarchy && !step.nodeHierarchy) {  // no results on either hierarchy
                    m_NoResults = true;

                    // Remember first step that could be in either hierarchy
                } else if (step.folderHierarchy && step.nodeHierarchy && unclassifiedDontKnowStep == null) {
                    unclassifiedDontKnowStep = step;
                }
            }

            // Report what steps were found
            if (s_Logger.isLoggable(java.util.logging.Level.FINER)) {
                s_Logger.finer(getSession(), describeSteps());
            }

            // Throw descriptive InvalidQueryException for unclassified step
            if (unclassifiedDontKnowStep != null) {
                String path = null;
                if (unclassifiedDontKnowStep.axis == null) {
                    assert unclassifiedDontKnowStep.qname == null;
                    assert unclassifiedDontKnowStep.typeQName == null;
                    path = "/.";
                } else if (unclassifiedDontKnowStep.axis.equals(AXIS_CHILD)) {
                    XDBPersistenceManager persistenceManager =
                        (XDBPersistenceManager) getSession().getPersistenceManager();
                    path = persistenceManager.getXPathForXQueryX(unclassifiedDontKnowStep.stepExpr);
                    // '/child::' has eight characters, so '/child::a' is shown as '/a'.
                    if (path.startsWith("/child::")) {
                        path = "/" + path.substring(8);  // "/child::" is unnecessary
                    }
                } else if (unclassifiedDontKnowStep.axis.equals(AXIS_DESCENDANT_OR_SELF)) {
                    assert unclassifiedDontKnowStep.qname == null;
                    assert unclassifiedDontKnowStep.typeQName == null;
                    path = "//.";
                } else {
                    assert false; // ATTRIBUTE and SELF are never ambiguous
                }
                throw ExceptionFactory.invalidQuery("could not determine whether " + path +
                                                    " matches a folder path or a resource's data");
            }
        }
    }

    /**
     * Appends one Step per step element to m_Steps and recurses into supported predicates with
     * inPredicate set. Flags pass forward from previousStep: once off the folder hierarchy, every
     * later step stays off it. A jcr:content name or a hierarchy type test takes every earlier
     * step off the node hierarchy. Shapes the SQL builder cannot express throw.
     */
    private void processSteps(List stepExpressionElements, Step contextStep, boolean inPredicate)
        throws InvalidQueryException, RepositoryException
    {

        assert contextStep.folderHierarchy;
        // Within a predicate the context must be the last primary step. This holds because
        // predicates are analyzed only on the final primary step and only when not already inside
        // a predicate.
        assert !inPredicate || contextStep == (Step) m_Steps.get(m_PrimaryExpressionStepCount - 1);
        Step previousStep = contextStep;
        for (int i = 0; i < stepExpressionElements.size(); i++) {
            Element stepExpressionElement = (Element) stepExpressionElements.get(i);

            // Create and tag our Step object
            Step step = new Step();
            step.stepExpr = stepExpressionElement;
            step.folderHierarchy = true;
            step.nodeHierarchy = true;

            // Once off folder hierarchy, always off
            if (!previousStep.folderHierarchy) {
                step.folderHierarchy = false;
            }

            // Handle context item expressions, and other filter expressions only within predicates and off the
            // folder hierarchy
            if (hasElement(stepExpressionElement, QName.QNAME_XQXFILTEREXPR)) {
                // A filter step may carry only its filter and predicates. Any other element child
                // fails verifyAllowedElements.
                Element filterExpressionElement = getElement(stepExpressionElement, QName.QNAME_XQXFILTEREXPR);
                verifyAllowedElements(stepExpressionElement, new
                                      QName[]{QName.QNAME_XQXFILTEREXPR, QName.QNAME_XQXPREDICATES});
                if (hasElement(filterExpressionElement, QName.QNAME_XQXCONTEXTITEMEXPR)) {
                    Element contextItemExpressionElement =
                        getElement(filterExpressionElement, QName.QNAME_XQXCONTEXTITEMEXPR);
                    verifyAllowedElements(filterExpressionElement, new QName[]{QName.QNAME_XQXCONTEXTITEMEXPR});
                    verifyAllowedElements(contextItemExpressionElement, new QName[0]);
                    // A '.' step keeps the folder flag it inherited and also takes on the node
                    // flag of the step before it.
                    if (!previousStep.nodeHierarchy) {
                        step.nodeHierarchy = false;
                    }
                } else {
                    // A filter that is not '.', such as a function call, can leave the folder
                    // hierarchy here only when an nt:file or ojcr:symbolicLink type test appears
                    // on some earlier step. Its function calls are checked first.
                    if (step.folderHierarchy) {
                        // Check to see if a prior step tests for a file or symbolic link
                        boolean resourceOrSymbolicLinkFound = false;
                        for (int j = m_Steps.size() - 1; j >= 0; j--) {
                            Step ofPriorSteps = (Step) m_Steps.get(j);
                            if (ofPriorSteps.typeQName != null && (ofPriorSteps.typeQName.equals(QName.QNAME_NTFILE) ||
                                                                   ofPriorSteps.typeQName.equals(QName.QNAME_OJCRSYMBOLICLINK))) {
                                resourceOrSymbolicLinkFound = true;
                                break;
                            }
                        }

                        // Below a file or symbolic link, the filter expression is not in the folder hierarchy
                        if (resourceOrSymbolicLinkFound) {
                            verifyNoDisallowedFunctionCalls(filterExpressionElement);
                            step.folderHierarchy = false;
                        }
                    }
                    // Any other filter is rejected with a bare InvalidQueryException, which the
                    // constructor rewords as an unsupported expression.
                    if (!inPredicate || step.folderHierarchy) {
                        throw ExceptionFactory.invalidQuery();
                    }
                }

                // Handle axis steps
            } else {

                // getElement throws when the axis element is missing or repeated, so every step
                // that is not a filter must be an axis step with one axis.
                Element xpathAxisElement = getElement(stepExpressionElement, QName.QNAME_XQXXPATHAXIS);
                verifyAllowedElements(xpathAxisElement, new QName[0]);
                String axis = getText(xpathAxisElement);
                assert axis.equals(AXIS_CHILD) ||
                       axis.equals(AXIS_DESCENDANT_OR_SELF) ||
                       axis.equals(AXIS_ATTRIBUTE);
                // Attribute steps are legal only inside predicates, so './a[@b]' passes but
                // './a/@b' is rejected. They are always off the folder hierarchy.
                if (axis.equals(AXIS_ATTRIBUTE) && !inPredicate) {
                    throw ExceptionFactory.invalidQuery("attribute axis is unsupported in primary expression");
                }
                step.axis = axis;
                if (step.axis.equals(AXIS_ATTRIBUTE)) {
                    step.folderHierarchy = false;
                }

                // A child below a file or symbolic link is not in the folder hierarchy
                if (step.axis.equals(AXIS_CHILD) && step.folderHierarchy) {
                    for (int j = m_Steps.size() - 1; j >= 0; j--) {
                        Step ofPriorSteps = (Step) m_Steps.get(j);
                        if (ofPriorSteps.typeQName != null &&
                            (ofPriorSteps.typeQName.equals(QName.QNAME_NTFILE) ||
                             ofPriorSteps.typeQName.equals(QName.QNAME_OJCRSYMBOLICLINK))) {
                            step.folderHierarchy = false;
                            break;
                        }
                    }
                }

                // Handle name tests
                if (hasElement(stepExpressionElement, QName.QNAME_XQXNAMETEST)) {
                    Element nameTestElement = getElement(stepExpressionElement, QName.QNAME_XQXNAMETEST);
                    verifyAllowedElements(nameTestElement, new QName[0]);
                    // Escaped JCR names are unescaped before comparing. A name with any namespace
                    // leaves the folder hierarchy, because folder conditions in generateSQL use
                    // local names only.
                    QName qname = Exporter.unescapeJCRName(getQName(nameTestElement));
                    if (qname.getNamespaceURI().length() != 0) {
                        step.folderHierarchy = false;
                    }
                    // Once a step is off the node hierarchy, a further child name test stays off
                    // it unless it names jcr:content, the one child name that can start node
                    // content again.
                    if (!previousStep.nodeHierarchy &&
                        step.axis.equals(AXIS_CHILD) && !qname.equals(QName.QNAME_JCRCONTENT)) {
                        step.nodeHierarchy = false;
                    }
                    // Naming jcr:content takes every step already in m_Steps off the node
                    // hierarchy, including primary steps when this is a predicate step. The node
                    // path therefore starts no earlier than here.
                    if (qname.equals(QName.QNAME_JCRCONTENT)) {
                        for (int j = 0; j < m_Steps.size(); j++) {
                            Step ofPriorSteps = (Step) m_Steps.get(j);
                            ofPriorSteps.nodeHierarchy = false;
                        }
                    }
                    step.qname = qname;

                    // 'non-abbreviated syntax unsupported' if folder hierarchy and descendant-or-self::
                    if (step.folderHierarchy && step.axis.equals(AXIS_DESCENDANT_OR_SELF)) {
                        // The '//' abbreviation produces an unnamed descendant-or-self step
                        // followed by a child step. A named test still in the folder hierarchy on
                        // this axis must come from an explicit 'descendant-or-self::' form.
                        throw ExceptionFactory.invalidQuery("non-abbreviated syntax unsupported");
                    }
                } else if (hasElement(stepExpressionElement, QName.QNAME_XQXELEMENTTEST)) {
                    Element elementTest = getElement(stepExpressionElement, QName.QNAME_XQXELEMENTTEST);
                    verifyAllowedElements(elementTest, new QName[]{QName.QNAME_XQXELEMENTNAME, QName.QNAME_XQXTYPENAME});
                    if (hasElement(elementTest, QName.QNAME_XQXELEMENTNAME)) {
                        Element elementName = getElement(elementTest, QName.QNAME_XQXELEMENTNAME);
                        verifyAllowedElements(elementName, new QName[]{QName.QNAME_XQXQNAME, QName.QNAME_XQXSTAR});
                        if (hasElement(elementName, QName.QNAME_XQXQNAME)) {
                            Element qnameElement = getElement(elementName, QName.QNAME_XQXQNAME);
                            verifyAllowedElements(qnameElement, new QName[0]);
                            QName qname = Exporter.unescapeJCRName(getQName(qnameElement));
                            if (qname.getNamespaceURI().length() != 0) {
                                step.folderHierarchy = false;
                            }
                            if (!previousStep.nodeHierarchy &&
                                step.axis.equals(AXIS_CHILD) && !qname.equals(QName.QNAME_JCRCONTENT)) {
                                step.nodeHierarchy = false;
                            }
                            if (qname.equals(QName.QNAME_JCRCONTENT)) {
                                for (int j = 0; j < m_Steps.size(); j++) {
                                    Step ofPriorSteps = (Step) m_Steps.get(j);
                                    ofPriorSteps.nodeHierarchy = false;
                                }
                            }
                            step.qname = qname;
                        } else if (hasElement(elementName, QName.QNAME_XQXSTAR)) {
                            Element starElement = getElement(elementName, QName.QNAME_XQXSTAR);
                            verifyAllowedElements(starElement, new QName[0]);
                        }
                    }
                    if (hasElement(elementTest, QName.QNAME_XQXTYPENAME)) {
                        Element typeNameElement = getElement(elementTest, QName.QNAME_XQXTYPENAME);
                        verifyAllowedElements(typeNameElement, new QName[0]);
                        QName typeName = getQName(typeNameElement);
                        // A hierarchy type test (nt:hierarchyNode, nt:folder, nt:file or
                        // ojcr:symbolicLink) ties this step and every earlier one to the folder
                        // hierarchy by clearing their node flags. Any other type except nt:base
                        // leaves the folder hierarchy.
                        if (typeName.equals(QName.QNAME_NTHIERARCHYNODE) ||
                            typeName.equals(QName.QNAME_NTFOLDER) ||
                            typeName.equals(QName.QNAME_NTFILE) ||
                            typeName.equals(QName.QNAME_OJCRSYMBOLICLINK)) {
                            step.nodeHierarchy = false;
                            for (int j = 0; j < m_Steps.size(); j++) {
                                Step ofPriorSteps = (Step) m_Steps.get(j);
                                ofPriorSteps.nodeHierarchy = false;
                            }
                        } else if (!typeName.equals(QName.QNAME_NTBASE)) {
                            step.folderHierarchy = false;
                        }
                        step.typeQName = typeName;
                    }

                    // 'non-abbreviated syntax unsupported' if folder hierarchy and descendant-or-self::
                    if (step.folderHierarchy && step.axis.equals(AXIS_DESCENDANT_OR_SELF)) {
                        throw ExceptionFactory.invalidQuery("non-abbreviated syntax unsupported");
                    }

                    // Handle wildcard steps
                } else if (hasElement(stepExpressionElement, QName.QNAME_XQXWILDCARD)) {
                    // A wildcard element with two or more child nodes leaves the folder hierarchy.
                    // One with no child or a single child stays in it and is treated as a bare
                    // '*'.
                    Element wildcardElement = getElement(stepExpressionElement, QName.QNAME_XQXWILDCARD);
                    Node wildcardChild = wildcardElement.getFirstChild();
                    if (wildcardChild != null && wildcardChild.getNextSibling() != null) {
                        step.folderHierarchy = false;
                    }

                    // 'non-abbreviated syntax unsupported' if folder hierarchy and descendant-or-self::
                    if (step.folderHierarchy && step.axis.equals(AXIS_DESCENDANT_OR_SELF)) {
                        throw ExceptionFactory.invalidQuery("non-abbreviated syntax unsupported");
                    }

                    // Allow anyKindTest
                } else if (hasElement(stepExpressionElement, QName.QNAME_XQXANYKINDTEST)) {
                    // An any-kind test, as produced by the '//' abbreviation, keeps the flags it
                    // inherited.
                    Element anyKindTestElement = getElement(stepExpressionElement, QName.QNAME_XQXANYKINDTEST);
                    verifyAllowedElements(anyKindTestElement, new QName[0]);

                } else {
                    // Any other test, such as the text tests made by the preliminary pass, is
                    // allowed only off the folder hierarchy.
                    if (step.folderHierarchy) {
                        throw ExceptionFactory.invalidQuery();
                    }
                }
            }

            // Append the step
            m_Steps.add(step);
            // The step is already in m_Steps before its predicates are analyzed. Predicate steps
            // therefore follow it, and a jcr:content predicate step also clears this step's node
            // flag.
            previousStep = step;

            // Handle predicates of folder hierarchy steps
            if (hasElement(stepExpressionElement, QName.QNAME_XQXPREDICATES)) {
                Element predicatesElement = getElement(stepExpressionElement, QName.QNAME_XQXPREDICATES);
                List predicateElements = getElements(predicatesElement);
                for (int j = 0; j < predicateElements.size(); j++) {
                    Element predicateElement = (Element) predicateElements.get(j);

                    // Predicates of steps off the folder hierarchy are not analyzed. They stay in
                    // the DOM inside the step expression and are serialized with it.
                    if (step.folderHierarchy) {

                        // Enforce no nested predicate
                        if (inPredicate) {
                            throw ExceptionFactory.invalidQuery("predicate within predicate unsupported");
                        }

                        // Enforce a single predicate
                        if (j != 0) {
                            throw ExceptionFactory.invalidQuery("more than one predicate unsupported");
                        }

                        // Handle comparisons, analyzing whichever operand is a path in the node hierarchy
                        if (!hasName(predicateElement, QName.QNAME_XQXPATHEXPR)) {
                            // A non-path predicate is accepted only as a binary comparison on the
                            // final primary step. Each operand is tried as a relative path, and
                            // the first one whose first step lands only in the node hierarchy
                            // wins. In './a[@x = "v"]' the attribute operand qualifies, being off
                            // the folder hierarchy and still in the node hierarchy.
                            if (hasElement(predicateElement, QName.QNAME_XQXFIRSTOPERAND)) {
                                if (i != stepExpressionElements.size() - 1) {
                                    throw ExceptionFactory.invalidQuery("predicate on non-final step unsupported");
                                }
                                assert i == m_PrimaryExpressionStepCount - 1;
                                Element[] operandElements = new Element[]{
                                    getElement(predicateElement, QName.QNAME_XQXFIRSTOPERAND),
                                    getElement(predicateElement, QName.QNAME_XQXSECONDOPERAND)
                                };
                                boolean ok = false;
                                for (int k = 0; k < operandElements.length; k++) {
                                    try {
                                        verifyAllowedElements(operandElements[k], new QName[]{QName.QNAME_XQXPATHEXPR});
                                        Element pathExpressionElement = getElement(operandElements[k], QName.QNAME_XQXPATHEXPR);
                                        verifyAllowedElements(pathExpressionElement, new QName[]{QName.QNAME_XQXSTEPEXPR});
                                        List predicateStepExpressionElements = getElements(pathExpressionElement, QName.QNAME_XQXSTEPEXPR);
                                        if (predicateStepExpressionElements.size() > 0) {
                                            processSteps(predicateStepExpressionElements, step, true);
                                            // Index m_PrimaryExpressionStepCount is the first Step
                                            // the recursive call appended. Its stepExpr is pointed
                                            // at the whole comparison, so the node path covers the
                                            // comparison and not just one operand.
                                            Step predicateStep = (Step) m_Steps.get(m_PrimaryExpressionStepCount);
                                            if (!predicateStep.folderHierarchy && predicateStep.nodeHierarchy) {
                                                predicateStep.stepExpr = predicateElement;
                                                ok = true;
                                            }
                                        }
                                    } catch (InvalidQueryException ex) {
                                        assert !ok;
                                    }
                                    if (ok) {
                                        break;
                                    }
                                    // A failed operand's steps, including those appended before an
                                    // exception, are dropped by cutting m_Steps back to the
                                    // primary steps before the other operand is tried.
                                    m_Steps = m_Steps.subList(0, m_PrimaryExpressionStepCount);
                                }
                                if (!ok) {
                                    throw ExceptionFactory.invalidQuery("unsupported predicate");
                                }
                                // Moves on to the next predicate, which the single-predicate check
                                // rejects while the step is still in the folder hierarchy.
                                continue;
                            }

                            // Other non-path predicates on folder steps, including function calls
                            // and parenthesized expressions, end here.
                            throw ExceptionFactory.invalidQuery("unsupported predicate");

                            // Handle integer literals and other path predicates
                        } else {
                            // Determine the integer literal, if any
                            int integerLiteral = -1;
                            // Probes for the exact shape of an integer constant such as '[2]'. Any
                            // structural mismatch leaves -1, which marks an ordinary path
                            // predicate.
                            try {
                                verifyAllowedElements(predicateElement, new QName[]{QName.QNAME_XQXSTEPEXPR});
                                Element predicateStepExpressionElement =
                                    getElement(predicateElement, QName.QNAME_XQXSTEPEXPR);
                                verifyAllowedElements(predicateStepExpressionElement, new
                                                      QName[]{QName.QNAME_XQXFILTEREXPR});
                                Element filterExpressionElement =
                                    getElement(predicateStepExpressionElement, QName.QNAME_XQXFILTEREXPR);
                                verifyAllowedElements(filterExpressionElement, new
                                                      QName[]{QName.QNAME_XQXINTEGERCONSTANTEXPR});
                                Element integerConstantExpressionElement =
                                    getElement(filterExpressionElement,
                                               QName.QNAME_XQXINTEGERCONSTANTEXPR);
                                verifyAllowedElements(integerConstantExpressionElement, new
                                                      QName[]{QName.QNAME_XQXVALUE});
                                Element valueElement =
                                    getElement(integerConstantExpressionElement, QName.QNAME_XQXVALUE);
                                integerLiteral = Integer.parseInt(getText(valueElement));
                            } catch (InvalidQueryException ex) {
                                integerLiteral = -1;
                            }

                            // 0: not in the folder hierarchy
                            if (integerLiteral == 0) {
                                // For example 'a[0]' leaves the folder hierarchy and 'a[1]' is
                                // unchanged. 'a[2]' also leaves it, while '*[2]' is rejected
                                // because it has no name test.
                                step.folderHierarchy = false;

                                // 1: leave step as is
                            } else if (integerLiteral == 1) {

                                // Greater than 1: only supported on name test steps, which then leave the folder hierarchy
                            } else if (integerLiteral > 1) {
                                if (hasElement(stepExpressionElement, QName.QNAME_XQXNAMETEST)) {
                                    step.folderHierarchy = false;
                                } else {
                                    throw ExceptionFactory.invalidQuery("predicate on wildcard step unsupported");
                                }

                                // Otherwise analyze the predicate's steps
                            } else {
                                // Only the final step may have such a predicate
                                if (i != stepExpressionElements.size() - 1) {
                                    throw ExceptionFactory.invalidQuery("predicate on non-final step unsupported");
                                }

                                // For example './a[b]' analyzes 'b' as a predicate step whose
                                // context is step 'a'.
                                verifyAllowedElements(predicateElement,
                                                      new QName[]{QName.QNAME_XQXSTEPEXPR});
                                List predicateStepExpressionElements =
                                    getElements(predicateElement, QName.QNAME_XQXSTEPEXPR);
                                processSteps(predicateStepExpressionElements, step, true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unprefixed function names are first placed in the fn namespace, so 'name()' is caught as
     * fn:name. Applied to filter expressions that sit below an nt:file or ojcr:symbolicLink step,
     * and recursing into every element beneath them.
     */
    private void verifyNoDisallowedFunctionCalls(Element element)
        throws InvalidQueryException, RepositoryException
    {

        // Don't allow function calls on a potential nt:hierarchyNode other than ora:matches(), the instance-of-only
        // function and those in the fn, jcr and ojcr namespaces, excluding the fn name functions
        if (hasName(element, QName.QNAME_XQXFUNCTIONCALLEXPR)) {
            Element functionNameElement = getElement(element, QName.QNAME_XQXFUNCTIONNAME);
            QName functionQName = getQName(functionNameElement);
            if (functionQName.getNamespaceURI().length() == 0) {
                functionQName = new QName("http://www.w3.org/2005/xpath-functions", functionQName.getLocalPart());
            }
            if ((!functionQName.equals(QName.QNAME_ORAMATCHES) &&
                 !functionQName.equals(QName.QNAME_ORAXQINSTANCEOFONLY) &&
                 !functionQName.getNamespaceURI().equals("http://www.w3.org/2005/xpath-functions") &&
                 !functionQName.getNamespaceURI().equals("http://www.jcp.org/jcr/1.0") &&
                 !functionQName.getNamespaceURI().equals("http://xmlns.oracle.com/jcr/1.0")) ||
                functionQName.equals(QName.QNAME_FNNODENAME) ||
                functionQName.equals(QName.QNAME_FNNAME) ||
                functionQName.equals(QName.QNAME_FNLOCALNAME) ||
                functionQName.equals(QName.QNAME_FNNAMESPACEURI)) {
                throw ExceptionFactory.invalidQuery("function " + functionQName.getName(getSession()) +
                                                    " unsupported on a potential nt:hierarchyNode");
            }
        }

        // Recur
        List elements = getElements(element);
        for (Iterator iter = elements.iterator(); iter.hasNext(); ) {
            verifyNoDisallowedFunctionCalls((Element) iter.next());
        }
    }

    /**
     * Passes the single-valued properties with a non-null name from the last primary step's type
     * to m_Query as its property columns. Nothing is set when that step has no type test. Nothing
     * is set either when step analysis was skipped, because m_PrimaryExpressionStepCount then
     * stays at -1.
     */
    private void determineColumnSpecifier()
        throws RepositoryException
    {

        // If the final primary expression step has a type test, use that node type's single-valued properties
        // as the query's property columns
        s_Logger.finer(getSession(), "Determining column specifier");
        if (m_PrimaryExpressionStepCount > 0) {
            Step lastStep = (Step) m_Steps.get(m_PrimaryExpressionStepCount - 1);
            if (lastStep.typeQName != null) {
                NodeTypeData nodeTypeData =
                    getSession().getOracleRepository().getNodeTypeManager().getNodeType(lastStep.typeQName);
                PropertyDefinitionData[] propertyDefinitions =
                    (PropertyDefinitionData[]) nodeTypeData.getPropertyDefinitions();
                List propertyQNames = new ArrayList();
                for (int i = 0; i < propertyDefinitions.length; i++) {
                    PropertyDefinitionData propertyDefinition = propertyDefinitions[i];
                    QName propertyQName = propertyDefinition.getQName();
                    if (propertyQName != null && !propertyDefinition.isMultiple()) {
                        propertyQNames.add(propertyQName);
                    }
                }
                m_Query.setPropertyColumns((QName[]) propertyQNames.toArray(new QName[0]));
            }
        }
    }

    /**
     * The schema map is created even when there is nothing to rewrite, so later readers never find
     * it null.
     */
    private void rewriteTypeTests()
        throws InvalidQueryException, RepositoryException
    {

        // Rewrite type tests against schema-based node types and @jcr:primaryType tests
        s_Logger.finer(getSession(), "Rewriting type tests");
        // Cleared on each call, so the map holds exactly the schemas this query's type tests need.
        m_SchemaLocationsByTargetNamespace = new HashMap();
        if (!m_NoResults) {
            rewriteTypeTests(m_XQXDOM.getDocumentElement());
        }

        // Report what schemas need to be imported
        if ((m_SchemaLocationsByTargetNamespace.size() > 0) && s_Logger.isLoggable(java.util.logging.Level.FINER)) {
            s_Logger.finer(getSession(), describeImportedSchemas());
        }
    }

    private void rewriteTypeTests(Element element)
        throws InvalidQueryException, RepositoryException
    {

        assert element != null;

        // Rewrite element tests whose type is backed by an XML schema node
        if (hasName(element, QName.QNAME_XQXELEMENTTEST) && hasElement(element, QName.QNAME_XQXTYPENAME)) {
            Element typeElement = getElement(element, QName.QNAME_XQXTYPENAME);
            QName typeQName = getQName(typeElement);
            NodeTypeData nodeTypeData =
                getSession().getOracleRepository().getNodeTypeManager().getNodeType(typeQName);
            XSDNode xsdNode = nodeTypeData.getXSDNode();
            if (xsdNode != null) {
                if (xsdNode instanceof XSDSimpleType || xsdNode instanceof XSDComplexType) {
                    String schemaLocation = nodeTypeData.getSchemaLocation();
                    String schemaTypeName = xsdNode.getName();
                    String schemaTypeURI = xsdNode.getTargetNS();
                    // The type name is replaced by the schema component's own name and target
                    // namespace, so the test refers to the schema type rather than the JCR node
                    // type name.
                    setQName(typeElement, new QName(schemaTypeURI, schemaTypeName));
                    // Reject different schema locations for the same target namespace
                    String oldSchemaLocation = (String) m_SchemaLocationsByTargetNamespace.get(schemaTypeURI);
                    // A target namespace may map to only one location because one import is
                    // emitted per namespace. Repeating the same namespace and location is allowed.
                    if ((oldSchemaLocation != null) && !oldSchemaLocation.equals(schemaLocation)) {
                        throw ExceptionFactory.invalidQuery("query cannot test types with different schema locations but " +
                                                            "same target namespace");
                    }
                    m_SchemaLocationsByTargetNamespace.put(schemaTypeURI, schemaLocation);
                } else if (xsdNode instanceof XSDElement) {
                    String schemaLocation = nodeTypeData.getSchemaLocation();
                    String elementDeclarationName = xsdNode.getName();
                    String elementDeclarationNamespace = xsdNode.getTargetNS();
                    QName elementDeclarationQName = new QName(elementDeclarationNamespace, elementDeclarationName);
                    // Replace with an element test restricted by a schema-element test
                    Element pathExpressionElement = createElement(QName.QNAME_XQXPATHEXPR);
                    Element stepExpressionElement = createElement(QName.QNAME_XQXSTEPEXPR);
                    pathExpressionElement.appendChild(stepExpressionElement);
                    Element elementTestElement = createElement(QName.QNAME_XQXELEMENTTEST);
                    stepExpressionElement.appendChild(elementTestElement);
                    Element elementNameElement = createElement(QName.QNAME_XQXELEMENTNAME);
                    elementTestElement.appendChild(elementNameElement);
                    Element newQNameElement = null;
                    if (hasElement(element, QName.QNAME_XQXELEMENTNAME)) {
                        Element oldElementNameElement = getElement(element, QName.QNAME_XQXELEMENTNAME);
                        if (hasElement(oldElementNameElement, QName.QNAME_XQXQNAME)) {
                            // The existing qname node is moved into the new element name, so a
                            // named test keeps its name. With a star or no name, the declaration's
                            // own name is used.
                            newQNameElement = getElement(oldElementNameElement, QName.QNAME_XQXQNAME);
                        }
                    }
                    if (newQNameElement == null) {
                        newQNameElement = createQNameElement(QName.QNAME_XQXQNAME, elementDeclarationQName);
                    }
                    elementNameElement.appendChild(newQNameElement);
                    Element predicatesElement = createElement(QName.QNAME_XQXPREDICATES);
                    stepExpressionElement.appendChild(predicatesElement);
                    Element restrictionPathExpressionElement = createElement(QName.QNAME_XQXPATHEXPR);
                    predicatesElement.appendChild(restrictionPathExpressionElement);
                    Element restrictionStepExpressionElement = createElement(QName.QNAME_XQXSTEPEXPR);
                    restrictionPathExpressionElement.appendChild(restrictionStepExpressionElement);
                    Element restrictionXPathAxisElement = createElement(QName.QNAME_XQXXPATHAXIS);
                    restrictionStepExpressionElement.appendChild(restrictionXPathAxisElement);
                    setText(restrictionXPathAxisElement, AXIS_SELF);
                    Element restrictionSchemaElementTest =
                        createQNameElement(QName.QNAME_XQXSCHEMAELEMENTTEST, elementDeclarationQName);
                    restrictionStepExpressionElement.appendChild(restrictionSchemaElementTest);
                    element.getParentNode().replaceChild(pathExpressionElement, element);
                    // The recursion continues from the new path expression. Its inner element test
                    // has no type name, so it is not rewritten a second time.
                    element = pathExpressionElement;
                    // Reject different schema locations for the same target namespace
                    String oldSchemaLocation = (String) m_SchemaLocationsByTargetNamespace.get(elementDeclarationNamespace);
                    if ((oldSchemaLocation != null) && !oldSchemaLocation.equals(schemaLocation)) {
                        throw ExceptionFactory.invalidQuery("query cannot test types with different schema locations but " +
                                                            "same target namespace");
                    }
                    m_SchemaLocationsByTargetNamespace.put(elementDeclarationNamespace, schemaLocation);
                } else {
                    assert false;
                }
            }

            // Rewrite @jcr:primaryType tests
        } else if (hasName(element, QName.QNAME_XQXNAMETEST) && getQName(element).equals(QName.QNAME_JCRPRIMARYTYPE) &&
                   hasElement(element.getParentNode(), QName.QNAME_XQXXPATHAXIS) &&
                   getText(getElement(element.getParentNode(), QName.QNAME_XQXXPATHAXIS)).equals(AXIS_ATTRIBUTE)) {
            // The enclosing step, path, operand or predicates element, and operator are found by
            // walking up four parents. Three shapes follow: an operand of 'and' or 'or', a plain
            // predicate, and an equality comparison to a string literal.
            boolean okey = false;
            Element stepExpressionElement = (Element) element.getParentNode();
            Element pathExpressionElement = stepExpressionElement == null ? (Element) null :
                                            (Element) stepExpressionElement.getParentNode();
            Element predicateElement = pathExpressionElement == null ? (Element) null :
                                       (Element) pathExpressionElement.getParentNode();
            Element operatorElement = predicateElement == null ? (Element) null :
                                      (Element) predicateElement.getParentNode();
            if (operatorElement != null &&
                (hasName(operatorElement, QName.QNAME_XQXANDOP) || hasName(operatorElement, QName.QNAME_XQXOROP)) &&
                (hasName(predicateElement, QName.QNAME_XQXFIRSTOPERAND) ||
                 hasName(predicateElement, QName.QNAME_XQXSECONDOPERAND)) &&
                hasName(pathExpressionElement, QName.QNAME_XQXPATHEXPR) &&
                hasName(stepExpressionElement, QName.QNAME_XQXSTEPEXPR)) {
                List stepExpressionElements = getElements(pathExpressionElement, QName.QNAME_XQXSTEPEXPR);
                // The attribute step must be the last step of its path and carry no predicates, so
                // '[a/@jcr:primaryType]' qualifies.
                okey = stepExpressionElements.get(stepExpressionElements.size() - 1) == stepExpressionElement;
                okey = okey && !hasElement(stepExpressionElement, QName.QNAME_XQXPREDICATES);
                if (!okey) {
                    throw ExceptionFactory.invalidQuery("@jcr:primaryType within 'and' or 'or' must not have predicates or " +
                                                        "subsequent steps");
                }
                // Replace the name test with fn:true()
                Element filterExpressionElement = createElement(QName.QNAME_XQXFILTEREXPR);
                Element functionCallExpressionElement = createElement(QName.QNAME_XQXFUNCTIONCALLEXPR);
                filterExpressionElement.appendChild(functionCallExpressionElement);
                Element functionNameElement = createQNameElement(QName.QNAME_XQXFUNCTIONNAME, QName.QNAME_FNTRUE);
                functionCallExpressionElement.appendChild(functionNameElement);
                // Remove the attribute axis
                stepExpressionElement.removeChild(getElement(stepExpressionElement, QName.QNAME_XQXXPATHAXIS));
                stepExpressionElement.replaceChild(filterExpressionElement, element);
            } else if (predicateElement != null && hasName(predicateElement, QName.QNAME_XQXPREDICATES) &&
                       hasName(pathExpressionElement, QName.QNAME_XQXPATHEXPR) &&
                       hasName(stepExpressionElement, QName.QNAME_XQXSTEPEXPR)) {
                // '[@jcr:primaryType]' and similar predicates get the same fn:true() replacement
                // as the 'and'/'or' case.
                List stepExpressionElements = getElements(pathExpressionElement, QName.QNAME_XQXSTEPEXPR);
                okey = stepExpressionElements.get(stepExpressionElements.size() - 1) == stepExpressionElement;
                okey = okey && !hasElement(stepExpressionElement, QName.QNAME_XQXPREDICATES);
                if (!okey) {
                    throw ExceptionFactory.invalidQuery("@jcr:primaryType name test must not have predicates or subsequent " +
                                                        "steps");
                }
                // Replace the name test with fn:true()
                Element filterExpressionElement = createElement(QName.QNAME_XQXFILTEREXPR);
                Element functionCallExpressionElement = createElement(QName.QNAME_XQXFUNCTIONCALLEXPR);
                filterExpressionElement.appendChild(functionCallExpressionElement);
                Element functionNameElement = createQNameElement(QName.QNAME_XQXFUNCTIONNAME, QName.QNAME_FNTRUE);
                functionCallExpressionElement.appendChild(functionNameElement);
                // Remove the attribute axis
                stepExpressionElement.removeChild(getElement(stepExpressionElement, QName.QNAME_XQXXPATHAXIS));
                stepExpressionElement.replaceChild(filterExpressionElement, element);
            } else {

                // Otherwise require a general comparison equality to a string literal as the final step
                Element otherOperandElement;
                // Only an equality operator qualifies here. The attribute path must end with the
                // attribute step and have no predicates on it.
                List stepExpressionElements = null;
                if (operatorElement != null && hasName(operatorElement, QName.QNAME_XQXEQUALOP) &&
                    (hasName(predicateElement, QName.QNAME_XQXFIRSTOPERAND) ||
                     hasName(predicateElement, QName.QNAME_XQXSECONDOPERAND)) &&
                    hasName(pathExpressionElement, QName.QNAME_XQXPATHEXPR) &&
                    hasName(stepExpressionElement, QName.QNAME_XQXSTEPEXPR)) {
                    stepExpressionElements = getElements(pathExpressionElement, QName.QNAME_XQXSTEPEXPR);
                    okey = stepExpressionElements.get(stepExpressionElements.size() - 1) == stepExpressionElement;
                    okey = okey && !hasElement(stepExpressionElement, QName.QNAME_XQXPREDICATES);
                }
                Element valueElement = null;
                String typeUriAndOrLocalPart = null;
                if (okey) {
                    // The other operand is whichever of the two does not hold the attribute path.
                    // In '@jcr:primaryType = "nt:file"' it is the string literal.
                    otherOperandElement =
                        !hasName(predicateElement, QName.QNAME_XQXFIRSTOPERAND) ?
                        getElement(operatorElement, QName.QNAME_XQXFIRSTOPERAND) :
                        getElement(operatorElement, QName.QNAME_XQXSECONDOPERAND);

                    // Any structural mismatch while extracting the literal, such as a comparison
                    // with another path, becomes the single error message below.
                    try {
                        Element otherPathExpressionElement = getElement(otherOperandElement, QName.QNAME_XQXPATHEXPR);
                        Element otherStepExpressionElement = getElement(otherPathExpressionElement, QName.QNAME_XQXSTEPEXPR);
                        Element otherFilterExpressionElement = getElement(otherStepExpressionElement, QName.QNAME_XQXFILTEREXPR);
                        Element stringConstantExpressionElement =
                            getElement(otherFilterExpressionElement, QName.QNAME_XQXSTRINGCONSTANTEXPR);
                        valueElement = getElement(stringConstantExpressionElement, QName.QNAME_XQXVALUE);
                        typeUriAndOrLocalPart = getText(valueElement);
                    } catch (InvalidQueryException iqe) {
                        okey = false;
                    }
                }
                if (!okey) {
                    throw ExceptionFactory.invalidQuery("@jcr:primaryType only supports comparison to string literal through " +
                                                        "general comparison equality operator");
                }
                // The literal is parsed as a JCR name using the session's mappings, so a literal
                // with any prefix the session knows resolves to the same type.
                QName typeQName = QName.valueOf(typeUriAndOrLocalPart, getSession());
                NodeTypeData nodeTypeData =
                    getSession().getOracleRepository().getNodeTypeManager().getNodeType(typeQName);
                XSDNode xsdNode = nodeTypeData.getXSDNode();

                // For nt:base, replace the attribute step with the string literal nt:base
                if (xsdNode == null && typeQName.equals(QName.QNAME_NTBASE)) {
                    // For '@jcr:primaryType = "nt:base"' the attribute step becomes the literal
                    // 'nt:base' under the session prefix, so the comparison is between that string
                    // and itself.
                    Element filterExpressionElement = createElement(QName.QNAME_XQXFILTEREXPR);
                    Element stringConstantExpressionElement = createElement(QName.QNAME_XQXSTRINGCONSTANTEXPR);
                    filterExpressionElement.appendChild(stringConstantExpressionElement);
                    Element ntBaseValueElement = createElement(QName.QNAME_XQXVALUE);
                    setText(ntBaseValueElement, QName.QNAME_NTBASE.getName(getSession()));
                    stringConstantExpressionElement.appendChild(ntBaseValueElement);
                    // Remove the attribute axis
                    stepExpressionElement.removeChild(getElement(stepExpressionElement, QName.QNAME_XQXXPATHAXIS));
                    stepExpressionElement.replaceChild(filterExpressionElement, element);

                    // For the built-in hierarchy and resource types, normalize the literal to its nt: or ojcr: name
                } else if (xsdNode == null && (typeQName.equals(QName.QNAME_NTFILE)
                                               || typeQName.equals(QName.QNAME_NTFOLDER)
                                               || typeQName.equals(QName.QNAME_OJCRSYMBOLICLINK)
                                               || typeQName.equals(QName.QNAME_NTRESOURCE)
                                               || typeQName.equals(QName.QNAME_OJCRLINKS))) {
                    // These five types keep the comparison and only rewrite the literal to the
                    // fixed 'nt:' or 'ojcr:' prefix. A literal written with a remapped prefix for
                    // nt:file therefore becomes 'nt:file'.
                    if (typeQName.getNamespaceURI().equals("http://www.jcp.org/jcr/nt/1.0")) {
                        setText(valueElement, "nt:" + typeQName.getLocalPart());
                    } else if (typeQName.getNamespaceURI().equals("http://xmlns.oracle.com/jcr/1.0")) {
                        setText(valueElement, "ojcr:" + typeQName.getLocalPart());
                    } else {
                        assert false;
                    }

                    // For schema element declarations, replace the comparison with fn:not(fn:empty(...)) over a
                    // schema-element test
                } else if (xsdNode != null && xsdNode instanceof XSDElement) {
                    // The whole comparison becomes fn:not(fn:empty(P)). P is the attribute path's
                    // earlier steps, moved over, followed by
                    // '.[self::element(E)][self::schema-element(E)]' for declaration E. The
                    // attribute step itself is dropped.
                    String schemaLocation = nodeTypeData.getSchemaLocation();
                    String elementDeclarationName = xsdNode.getName();
                    String elementDeclarationNamespace = xsdNode.getTargetNS();
                    QName elementDeclarationQName = new QName(elementDeclarationNamespace, elementDeclarationName);
                    Element functionCallExpressionElement = createElement(QName.QNAME_XQXFUNCTIONCALLEXPR);
                    Element functionNameElement = createQNameElement(QName.QNAME_XQXFUNCTIONNAME, QName.QNAME_FNNOT);
                    functionCallExpressionElement.appendChild(functionNameElement);
                    Element argumentsElement = createElement(QName.QNAME_XQXARGUMENTS);
                    functionCallExpressionElement.appendChild(argumentsElement);
                    Element childFunctionCallExpressionElement = createElement(QName.QNAME_XQXFUNCTIONCALLEXPR);
                    argumentsElement.appendChild(childFunctionCallExpressionElement);
                    Element childFunctionNameElement = createQNameElement(QName.QNAME_XQXFUNCTIONNAME, QName.QNAME_FNEMPTY);
                    childFunctionCallExpressionElement.appendChild(childFunctionNameElement);
                    Element childArgumentsElement = createElement(QName.QNAME_XQXARGUMENTS);
                    childFunctionCallExpressionElement.appendChild(childArgumentsElement);
                    Element schemaTypePathExpressionElement = createElement(QName.QNAME_XQXPATHEXPR);
                    childArgumentsElement.appendChild(schemaTypePathExpressionElement);
                    for (int i = 0; i < stepExpressionElements.size() - 1; i++) {
                        schemaTypePathExpressionElement.appendChild((Element) stepExpressionElements.get(i));
                    }
                    Element contextItemStepExpressionElement = createElement(QName.QNAME_XQXSTEPEXPR);
                    schemaTypePathExpressionElement.appendChild(contextItemStepExpressionElement);
                    Element contextItemFilterExpressionElement = createElement(QName.QNAME_XQXFILTEREXPR);
                    contextItemStepExpressionElement.appendChild(contextItemFilterExpressionElement);
                    Element contextItemExpressionElement = createElement(QName.QNAME_XQXCONTEXTITEMEXPR);
                    contextItemFilterExpressionElement.appendChild(contextItemExpressionElement);
                    Element predicatesElement = createElement(QName.QNAME_XQXPREDICATES);
                    contextItemStepExpressionElement.appendChild(predicatesElement);
                    Element restrictionPathExpressionElement = createElement(QName.QNAME_XQXPATHEXPR);
                    predicatesElement.appendChild(restrictionPathExpressionElement);
                    Element restrictionStepExpressionElement = createElement(QName.QNAME_XQXSTEPEXPR);
                    restrictionPathExpressionElement.appendChild(restrictionStepExpressionElement);
                    Element restrictionXPathAxisElement = createElement(QName.QNAME_XQXXPATHAXIS);
                    restrictionStepExpressionElement.appendChild(restrictionXPathAxisElement);
                    setText(restrictionXPathAxisElement, AXIS_SELF);
                    Element restrictionElementTestElement = createElement(QName.QNAME_XQXELEMENTTEST);
                    restrictionStepExpressionElement.appendChild(restrictionElementTestElement);
                    Element elementNameElement = createElement(QName.QNAME_XQXELEMENTNAME);
                    restrictionElementTestElement.appendChild(elementNameElement);
                    Element qnameElement = createQNameElement(QName.QNAME_XQXQNAME, elementDeclarationQName);
                    elementNameElement.appendChild(qnameElement);
                    Element restrictionPathExpressionElement2 = createElement(QName.QNAME_XQXPATHEXPR);
                    predicatesElement.appendChild(restrictionPathExpressionElement2);
                    Element restrictionStepExpressionElement2 = createElement(QName.QNAME_XQXSTEPEXPR);
                    restrictionPathExpressionElement2.appendChild(restrictionStepExpressionElement2);
                    Element restrictionXPathAxisElement2 = createElement(QName.QNAME_XQXXPATHAXIS);
                    restrictionStepExpressionElement2.appendChild(restrictionXPathAxisElement2);
                    setText(restrictionXPathAxisElement2, AXIS_SELF);
                    Element restrictionSchemaElementTest2 =
                        createQNameElement(QName.QNAME_XQXSCHEMAELEMENTTEST, elementDeclarationQName);
                    restrictionStepExpressionElement2.appendChild(restrictionSchemaElementTest2);
                    // Swap the rewritten subexpression in for the original and update the step referring to it
                    operatorElement.getParentNode().replaceChild(functionCallExpressionElement, operatorElement);
                    // A Step built from a predicate comparison points at the operator element. It
                    // is redirected to the replacement so its stepExpr stays inside the tree.
                    for (Iterator iter = m_Steps.iterator(); iter.hasNext(); ) {
                        Step ofPriorSteps = (Step) iter.next();
                        if (ofPriorSteps.stepExpr == operatorElement) {
                            ofPriorSteps.stepExpr = functionCallExpressionElement;
                            break;
                        }
                    }
                    // Reject different schema locations for the same target namespace
                    String oldSchemaLocation =
                        (String) m_SchemaLocationsByTargetNamespace.get(elementDeclarationNamespace);
                    if ((oldSchemaLocation != null) && !oldSchemaLocation.equals(schemaLocation)) {
                        throw ExceptionFactory.invalidQuery("query cannot test types with different schema locations but " +
                                                            "same target namespace");
                    }
                    m_SchemaLocationsByTargetNamespace.put(elementDeclarationNamespace, schemaLocation);

                    // For XML Schema built-in types and schema simple or complex types, replace the comparison with
                    // an instance-of-only test
                } else if ((xsdNode == null &&
                            typeQName.getNamespaceURI().equals("http://www.w3.org/2001/XMLSchema")) ||
                           (xsdNode != null && xsdNode instanceof XSDSimpleType) ||
                           (xsdNode != null && xsdNode instanceof XSDComplexType)) {
                    // Built-in XML Schema types have no component, so name and namespace come from
                    // the literal and there is no schema location. Schema types take them from the
                    // component.
                    String schemaLocation, schemaTypeName, schemaTypeURI;
                    if (xsdNode == null) {
                        schemaLocation = null;
                        schemaTypeName = typeQName.getLocalPart();
                        schemaTypeURI = typeQName.getNamespaceURI();
                    } else {
                        schemaLocation = nodeTypeData.getSchemaLocation();
                        schemaTypeName = xsdNode.getName();
                        schemaTypeURI = xsdNode.getTargetNS();
                    }
                    QName schemaTypeQName = new QName(schemaTypeURI, schemaTypeName);
                    Element functionCallExpressionElement = createElement(QName.QNAME_XQXFUNCTIONCALLEXPR);
                    Element functionNameElement =
                        createQNameElement(QName.QNAME_XQXFUNCTIONNAME, QName.QNAME_ORAXQINSTANCEOFONLY);
                    functionCallExpressionElement.appendChild(functionNameElement);
                    Element argumentsElement = createElement(QName.QNAME_XQXARGUMENTS);
                    functionCallExpressionElement.appendChild(argumentsElement);
                    Element schemaTypePathExpressionElement = createElement(QName.QNAME_XQXPATHEXPR);
                    argumentsElement.appendChild(schemaTypePathExpressionElement);
                    for (int i = 0; i < stepExpressionElements.size() - 1; i++) {
                        schemaTypePathExpressionElement.appendChild((Element) stepExpressionElements.get(i));
                    }
                    Element contextItemStepExpressionElement = createElement(QName.QNAME_XQXSTEPEXPR);
                    schemaTypePathExpressionElement.appendChild(contextItemStepExpressionElement);
                    Element contextItemFilterExpressionElement = createElement(QName.QNAME_XQXFILTEREXPR);
                    contextItemStepExpressionElement.appendChild(contextItemFilterExpressionElement);
                    Element contextItemExpressionElement = createElement(QName.QNAME_XQXCONTEXTITEMEXPR);
                    contextItemFilterExpressionElement.appendChild(contextItemExpressionElement);
                    Element restrictionStringConstantExpressionElement =
                        createElement(QName.QNAME_XQXSTRINGCONSTANTEXPR);
                    argumentsElement.appendChild(restrictionStringConstantExpressionElement);
                    Element restrictionValueElement = createElement(QName.QNAME_XQXVALUE);
                    setText(restrictionValueElement, schemaTypeQName.getName(getSession()));
                    restrictionStringConstantExpressionElement.appendChild(restrictionValueElement);
                    // Swap the rewritten subexpression in for the original and update the step referring to it
                    operatorElement.getParentNode().replaceChild(functionCallExpressionElement, operatorElement);
                    for (Iterator iter = m_Steps.iterator(); iter.hasNext(); ) {
                        Step ofPriorSteps = (Step) iter.next();
                        if (ofPriorSteps.stepExpr == operatorElement) {
                            ofPriorSteps.stepExpr = functionCallExpressionElement;
                            break;
                        }
                    }
                    // Built-in types need no import, only their namespace in XMLNAMESPACES. Schema
                    // types record their location, with the same single-location rule as the
                    // element test rewrite.
                    if (xsdNode == null) {
                        m_NamespaceURIsByPrefix
                            .put(getSession().getNamespacePrefix("http://www.w3.org/2001/XMLSchema"),
                                 "http://www.w3.org/2001/XMLSchema");
                    } else {
                        assert schemaLocation != null;
                        // Reject different schema locations for the same target namespace
                        String oldSchemaLocation = (String) m_SchemaLocationsByTargetNamespace.get(schemaTypeURI);
                        if ((oldSchemaLocation != null) && !oldSchemaLocation.equals(schemaLocation)) {
                            throw ExceptionFactory.invalidQuery("query cannot test types with different schema locations but " +
                                                                "same target namespace");
                        }
                        m_SchemaLocationsByTargetNamespace.put(schemaTypeURI, schemaLocation);
                    }

                    // Produce InvalidQueryException
                } else {
                    // Types without a schema component that match none of the cases above, such as
                    // other nt: types, are rejected.
                    if (xsdNode == null) {
                        throw ExceptionFactory.invalidQuery("@jcr:primaryType comparison to " +
                                                            typeQName.getName(getSession()) +
                                                            " unsupported");
                    }
                    assert false;
                }
            }
        }


        // Recur
        List elements = getElements(element);
        // Children are listed only after this element's rewrite, so a replacement subtree is
        // walked instead of the node it replaced.
        for (Iterator iter = elements.iterator(); iter.hasNext(); ) {
            rewriteTypeTests((Element) iter.next());
        }
    }

    
    /**
     * Splits m_Steps into up to four parts. These are the primary folder steps before the first
     * node step (pefh) and that node step (penh), plus, only if there is no penh, the predicate
     * folder steps (pfh) and predicate node step (pnh). Folder parts become path conditions on
     * alias pv, or an EXISTS subquery on alias pvp tied to pv.path. Node parts become XQuery paths
     * evaluated by XMLTABLE.
     */
    private void generateSQL()
        throws RepositoryException
    {

        // Determine which steps correspond to primary expression node hierarchy, folder hierarchy, and *optional*
        // predicate node hierarchy, folder hierarchy (nhStepIndex == m_PrimaryExpressionStepCount if non-existent)
        XDBPersistenceManager persistenceManager =
            (XDBPersistenceManager) getSession().getPersistenceManager();
        // nhStepIndex stays at m_PrimaryExpressionStepCount when no primary step is in the node
        // hierarchy. For primary steps a (folder only), jcr:content and b (both node only) it is
        // 1, pefhSteps is [a] and penhStep is jcr:content.
        int nhStepIndex = m_PrimaryExpressionStepCount;
        for (int i = 0; i < m_PrimaryExpressionStepCount; i++) {
            Step step = (Step) m_Steps.get(i);
            if (step.nodeHierarchy) {
                nhStepIndex = i;
                break;
            }
        }
        Step penhStep = nhStepIndex == m_PrimaryExpressionStepCount ? null : (Step) m_Steps.get(nhStepIndex);
        List pefhSteps = m_Steps.subList(0, nhStepIndex);
        Step pnhStep = null;
        List pfhSteps = Collections.EMPTY_LIST;
        // Predicate parts are split out only when the primary path has no node step. A predicate
        // under a node step stays inside that node step's serialized path.
        if (penhStep == null) {
            int nhStepIndex2 = m_Steps.size();
            for (int i = m_PrimaryExpressionStepCount; i < m_Steps.size(); i++) {
                Step step = (Step) m_Steps.get(i);
                if (step.nodeHierarchy) {
                    nhStepIndex2 = i;
                    break;
                }
            }
            pnhStep = nhStepIndex2 == m_Steps.size() ? null : (Step) m_Steps.get(nhStepIndex2);
            pfhSteps = m_Steps.subList(m_PrimaryExpressionStepCount, nhStepIndex2);
        }

        // Normalize pefhSteps and pfhSteps to equivalent set of simplest steps
        List normalizedPFHSteps = normalizeFolderHierarchySteps(pfhSteps, pnhStep);
        // An empty predicate part is turned into null, as a lone '//.' already is, so null here
        // means no EXISTS subquery.
        if (normalizedPFHSteps != null && normalizedPFHSteps.size() == 0) {
            normalizedPFHSteps = null;
        }
        // The node step that directly follows the primary folder steps is passed in so that a
        // descendant-or-self axis it starts with carries over to the folder path. Folder steps [a]
        // then become [a, //.], which getFolderPathCondition turns into an equals_path or
        // under_path test on '/a'.
        Step nhStepAfterPEFHSteps = penhStep == null && normalizedPFHSteps == null ? pnhStep : penhStep;
        List normalizedPEFHSteps = normalizeFolderHierarchySteps(pefhSteps, nhStepAfterPEFHSteps);

        // Construct and save SELECT plan for logging
        StringBuffer planSB = new StringBuffer();
        String pefhLog = normalizedPEFHSteps == null ? null : getFolderPath(normalizedPEFHSteps, false);
        String penhLog = penhStep == null ? null : getNodePath(penhStep);
        String pfhLog = normalizedPFHSteps == null ? null : getFolderPath(normalizedPFHSteps, false);
        String pnhLog = pnhStep == null ? null : getNodePath(pnhStep);
        if (pefhLog != null) {
            planSB.append(" FH=" + pefhLog);
        }
        if (penhLog != null) {
            planSB.append(" NH=" + penhLog);
        }
        if (pfhLog != null || pnhLog != null) {
            assert penhLog == null;
            planSB.append(" [");
            if (pfhLog != null) {
                planSB.append(" FH=." + pfhLog);
            }
            if (pnhLog != null) {
                planSB.append(" NH=" + pnhLog);
            }
            planSB.append(" ]");
        }
        m_SelectPlan = planSB.toString().trim();
        s_Logger.finer("SELECT plan: " + m_SelectPlan);

        // Duplicate m_NamespaceURIsByPrefix so prefixes declared by schema imports can be pruned from XMLNAMESPACES
        HashMap namespaceURIsByPrefix = new HashMap(m_NamespaceURIsByPrefix);

        // Schema imports
        StringBuffer xqueryPrologSB = new StringBuffer();
        // Each recorded namespace becomes an import schema declaration in the XQuery prolog, and
        // the empty namespace is imported as the default element namespace. Its prefix is then
        // removed from the XMLNAMESPACES copy.
        for (Iterator iter = m_SchemaLocationsByTargetNamespace.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            String uri = (String) entry.getKey();
            String schemaLocation = (String) entry.getValue();
            if (uri.length() == 0) {
                xqueryPrologSB.append("import schema default element namespace \"\" at " + "\"" + schemaLocation + "\";");
            } else {
                String prefix = getSession().getNamespacePrefix(uri);
                xqueryPrologSB.append("import schema namespace " + prefix + "=\"" + uri + "\" at " +
                                      "\"" + schemaLocation + "\";");
                namespaceURIsByPrefix.remove(prefix);
            }
        }
        String xqueryProlog = xqueryPrologSB.toString();

        // If ojcr:localname() was used, use function definition to read @ojcr:localname
        if (m_UsesOJCRLocalName) {
            String localNameQName = QName.QNAME_OJCRLOCALNAME.getName(getSession());
            xqueryProlog = xqueryProlog +
                           "declare function " + localNameQName + "($arg as node()) as xs:string " +
                           "{ " +
                           "  if (empty($arg/@" + localNameQName + ")) then " +
                           "    local-name($arg) " +
                           "  else " +
                           "    string($arg/@" + localNameQName + ") " +
                           "};";
        }

        // Construct XMLNAMESPACES clause
        StringBuffer xmlNamespacesAttributesSB = new StringBuffer();
        // Each entry becomes ", 'uri' AS \"prefix\"". The substring below drops the separator in
        // front of the first entry.
        for (Iterator iter = namespaceURIsByPrefix.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            xmlNamespacesAttributesSB.append(", '" + entry.getValue() + "' AS \"" + entry.getKey() + "\"");
        }
        String xmlNamespacesAttributes = xmlNamespacesAttributesSB.toString();
        // The trailing comma lets the XQuery string literal follow directly inside the XMLTABLE
        // call.
        String xmlNamespaces = "XMLNAMESPACES(" + xmlNamespacesAttributes.substring(2) + "),";

        // Generate XMLTABLE columns and ORDER BY suffix for the order specifiers
        String osXMLTableColumns = null;
        String osOrderByColumns = null;
        if (m_OrderSpecifiers.size() > 0) {
            StringBuffer osXMLTableColumnsSB = new StringBuffer();
            StringBuffer osOrderByColumnsSB = new StringBuffer();
            // Attribute keys get an XMLTABLE column named os<i>, where i is the key's position in
            // the order by list, read as VARCHAR2(255), and score keys sort on pvscore. For '@a
            // descending, jcr:score()' this gives one column "os0" with PATH '@a' and ORDER BY
            // 'xt."os0" DESC, pvscore ASC'.
            for (int i = 0; i < m_OrderSpecifiers.size(); i++) {
                OrderSpecifier os = (OrderSpecifier) m_OrderSpecifiers.get(i);
                if (os.qname != null) {
                    osXMLTableColumnsSB
                        .append(", \"os" + i + "\" VARCHAR2(255) PATH '@" + os.qname.getName(getSession()) + "'");
                }
                if (i > 0) {
                    osOrderByColumnsSB.append(", ");
                }
                if (os.qname == null) {
                    osOrderByColumnsSB.append("pvscore ");
                } else {
                    osOrderByColumnsSB.append("xt.\"os" + i + "\" ");
                }
                osOrderByColumnsSB.append(os.ascending ? "ASC" : "DESC");
            }
            osXMLTableColumns = osXMLTableColumnsSB.toString();
            osOrderByColumns = osOrderByColumnsSB.toString();
        }

        // Collect bind variables as the SQL is constructed
        m_BindVariables = new ArrayList();

        // Construct XMLTABLE clause for the node hierarchy and order specifier columns
        StringBuffer fromClausesSB = new StringBuffer();
        // XMLTABLE is joined for a primary node step, for sort columns, or for a predicate node
        // step that has no predicate folder part. Without a primary node step, the row path is
        // '.[pnh]' in the last case and '/jcr:resource' otherwise. The np column is the literal
        // 'NONE' unless there is a primary node step.
        if (penhStep != null || osXMLTableColumns != null
            || (normalizedPFHSteps == null && pnhStep != null)) {
            // Form the XQuery path for XMLTABLE()
            String penh = penhLog;
            String pnh = pnhLog;
            String penhPath;
            if (penhStep == null) {
                if (normalizedPFHSteps == null && pnhStep != null) {
                    penhPath = "." + "[" + pnh + "]";
                } else {
                    penhPath = "/" + QName.QNAME_JCRRESOURCE.getName(getSession());
                }
            } else {
                penhPath = penh;
            }
            // Write XMLTABLE clause, doubling single quotes within the SQL string literal
            String orapathName = QName.QNAME_ORAPATH.getName(getSession());
            String hierarchyNodeFunctionName = persistenceManager.getSQLStatement("hierarchyNode", null);
            // The prolog and path are embedded in a SQL string literal, so each single quote is
            // doubled: [@a='v'] is written as [@a=''v''].
            fromClausesSB.append(", XMLTABLE(" + xmlNamespaces + "'" + (xqueryProlog + penhPath).replace("'", "''") +
                                 "'" + " PASSING " +
                                 hierarchyNodeFunctionName + " " + "COLUMNS " + "\"np\" VARCHAR2(4000) PATH " +
                                 (penh == null ? "'NONE'" : "'" + orapathName + "(.)" + "'") +
                                 (osXMLTableColumns == null ? "" : osXMLTableColumns) + ")" + " xt");
        }

        // WHERE clause for the primary expression folder hierarchy
        if (normalizedPEFHSteps != null) {
            // The primary folder condition binds its paths against alias pv. An empty folder part
            // yields a test for the root resource.
            String pefhCondition
                = normalizedPEFHSteps == null ? null : getFolderPathCondition(normalizedPEFHSteps, "pv", null);

            fromClausesSB.append(" WHERE " + pefhCondition);

            // Find the last primary expression folder hierarchy step with an axis
            Step lastPEFHStep = null;
            // Steps without an axis are skipped to find the last real folder step, whose type test
            // decides the kind of resource.
            for (int i = pefhSteps.size() - 1; i >= 0; i--) {
                Step step = (Step) pefhSteps.get(i);
                if (step.axis != null) {
                    lastPEFHStep = step;
                    break;
                }
                assert step.qname == null;
                assert step.typeQName == null;
            }

            // Restrict by resource kind for folder, file and symbolic link type tests
            if (lastPEFHStep != null && lastPEFHStep.typeQName != null) {
                // Folders are containers that are not symbolic links, files are non-containers
                // that are not symbolic links, and symbolic links are identified by their link
                // type. nvl turns a missing link type into a space, so resources without a link
                // row pass the '<>' test.
                if (lastPEFHStep.typeQName.equals(QName.QNAME_NTFOLDER)) {
                    fromClausesSB.append(
                                     " AND (extractvalue(pv.res, '/Resource/@Container') = 'true') AND " +
                                     "(nvl(extractvalue(pv.link, '/LINK/LinkType'), ' ') <> 'Symbolic')");

                } else if (lastPEFHStep.typeQName.equals(QName.QNAME_NTFILE)) {
                    fromClausesSB.append(
                                     " AND (extractvalue(pv.res, '/Resource/@Container') = 'false') AND " +
                                     "(nvl(extractvalue(pv.link, '/LINK/LinkType'), ' ') <> 'Symbolic')");

                } else if (lastPEFHStep.typeQName.equals(QName.QNAME_OJCRSYMBOLICLINK)) {
                    fromClausesSB.append(
                                     " AND (extractvalue(pv.link, '/LINK/LinkType') = 'Symbolic')");
                }
            }
        }

        // EXISTS subquery for the predicate folder hierarchy
        if (normalizedPFHSteps != null) {
            // The EXISTS clause opens the WHERE clause when there is no primary folder condition
            // and is joined with AND otherwise. The full-text condition further down follows the
            // same rule.
            if (normalizedPEFHSteps == null) {
                fromClausesSB.append(" WHERE");
            } else {
                fromClausesSB.append(" AND");
            }

            fromClausesSB.append(" EXISTS (" + "SELECT 1 " + "FROM " + "path_view pvp");

            // Join the predicate node hierarchy through XMLTABLE()
            if (pnhStep != null) {
                String pnh = pnhLog;
                // The resource expression from the main query is reused, with its 'pv.' references
                // pointed at the subquery alias pvp.
                String hierarchyNodeFunctionStub
                    = persistenceManager.getSQLStatement("hierarchyNode", null).replaceAll("pv.", "pvp.");

                fromClausesSB.append(", " + "XMLTABLE(" + xmlNamespaces + "'" +
                                     (xqueryProlog + "." + "[" + pnh + "]").replace("'", "''") + "'" + " PASSING " +
                                     hierarchyNodeFunctionStub + ") " + "xtp");
            }

            // Folder path condition relative to the primary expression path
            String pfhCondition
                = normalizedPFHSteps == null ? null : getFolderPathCondition(normalizedPFHSteps, "pvp", "pv.path");

            // The folder path is relative to the outer row. For predicate steps [b] this gives
            // equals_path(pvp.res, pv.path || ?) = 1 with '/b' bound.
            fromClausesSB.append(" WHERE " + pfhCondition);

            // pfhSteps is not empty here, because an empty predicate part was turned into null
            // above.
            Step lastPFHStep = (Step) pfhSteps.get(pfhSteps.size() - 1);

            // Restrict by resource kind for folder, file and symbolic link type tests
            if (lastPFHStep.typeQName != null) {
                if (lastPFHStep.typeQName.equals(QName.QNAME_NTFOLDER)) {
                    fromClausesSB.append(
                                     " AND (extractvalue(pvp.res, '/Resource/@Container') = 'true') AND " +
                                     "(nvl(extractvalue(pvp.link, '/LINK/LinkType'), ' ') <> 'Symbolic')");
                } else if (lastPFHStep.typeQName.equals(QName.QNAME_NTFILE)) {
                    fromClausesSB.append(
                                     " AND (extractvalue(pvp.res, '/Resource/@Container') = 'false') AND " +
                                     "(nvl(extractvalue(pvp.link, '/LINK/LinkType'), ' ') <> 'Symbolic')");
                } else if (lastPFHStep.typeQName.equals(QName.QNAME_OJCRSYMBOLICLINK)) {
                    fromClausesSB.append(
                                     " AND (extractvalue(pvp.link, '/LINK/LinkType') = 'Symbolic')");
                }
            }

            // Full text condition on the predicate's resources
            if (m_ContainsExpression != null) {
                // Inside the subquery the full-text test has no score label, so no score is
                // available for the outer row.
                fromClausesSB.append(" AND (CONTAINS(pvp.res, ?) > 0)");
                m_BindVariables.add(m_ContainsExpression);
            }

            fromClausesSB.append(")");
        }

        // Otherwise the full text condition applies to path_view pv
        if (m_ContainsExpression != null && normalizedPFHSteps == null) {
            if (normalizedPEFHSteps == null) {
                fromClausesSB.append(" WHERE");
            } else {
                fromClausesSB.append(" AND");
            }
            // Label 100 ties this test to SCORE(100), which the select list uses as the score
            // column.
            fromClausesSB.append(" (CONTAINS(pv.res, ?, 100) > 0)");
            m_BindVariables.add(m_ContainsExpression);
        }

        // ORDER BY for the order specifiers
        if (osOrderByColumns != null) {
            fromClausesSB.append(" ORDER BY " + osOrderByColumns);
        }

        // Piece together whole thing
        String pathColumnCompile = penhStep == null ? "''" : "xt.\"np\"";
        // SCORE(100) is selected only when the full-text test is on pv. When it sits inside the
        // EXISTS subquery, or there is none, an empty string literal takes its place.
        String scoreColumnCompile = m_ContainsExpression != null && normalizedPFHSteps == null ? "SCORE(100)" : "''";
        // The query template receives the node path column, the score expression and all text
        // built above, which starts with the XMLTABLE join when there is one.
        m_SQL = persistenceManager.getSQLStatement("query",
                                               new String[]{pathColumnCompile, scoreColumnCompile, fromClausesSB.toString()});

        if (s_Logger.isLoggable(java.util.logging.Level.FINEST)) {
            s_Logger.finest(getSession(), describeSQL());
        }
    }

    /**
     * Reduces folder steps to child steps and single descendant-or-self steps. Context steps are
     * dropped and runs of descendant-or-self collapse, so [., //., //., a] becomes [//., a]. A
     * descendant-or-self step is appended when the next node step begins with that axis. A result
     * of just '//.' is returned as null.
     */
    private List normalizeFolderHierarchySteps(List fhSteps, Step nhStepAfterFH)
    {

        assert fhSteps != null;
        Step previousStep = null;
        List normalizedFHSteps = new ArrayList();
        for (int i = 0; i < fhSteps.size(); i++) {
            Step step = (Step) fhSteps.get(i);
            if (step.axis == null) {
                assert step.qname == null;
                assert step.typeQName == null;
            } else if (step.axis.equals(AXIS_DESCENDANT_OR_SELF)) {
                assert step.qname == null;
                assert step.typeQName == null;
                if (previousStep == null || previousStep.axis == null || !previousStep.axis.equals(AXIS_DESCENDANT_OR_SELF)) {
                    normalizedFHSteps.add(step);
                    previousStep = step;
                }
            } else if (step.axis.equals(AXIS_CHILD)) {
                normalizedFHSteps.add(step);
                previousStep = step;
            } else {
                assert false; // FH steps can't be attribute or self axis
            }
        }
        if (nhStepAfterFH != null && nhStepAfterFH.axis != null && nhStepAfterFH.axis.equals(AXIS_DESCENDANT_OR_SELF) &&
            (previousStep == null || previousStep.axis == null || !previousStep.axis.equals(AXIS_DESCENDANT_OR_SELF))) {
            Step step = new Step();
            step.axis = AXIS_DESCENDANT_OR_SELF;
            normalizedFHSteps.add(step);
        }
        if (normalizedFHSteps.size() == 1 && ((Step) normalizedFHSteps.get(0)).axis.equals(AXIS_DESCENDANT_OR_SELF)) {
            normalizedFHSteps = null;
        }
        return normalizedFHSteps;
    }

    /**
     * Turns normalized folder steps into one SQL condition on viewAlias, trying forms from most to
     * least specific and ending with regexp_like on the path. Each form appends its bind values in
     * placeholder order. A non-null precedingPathFunction is a SQL expression concatenated in
     * front of every bound path.
     */
    private String getFolderPathCondition(List fhSteps, String viewAlias, String precedingPathFunction)
    {

        assert fhSteps != null;
        assert viewAlias != null;
        String clause = null;

        // Normalize null precedingPathFunction to ''
        if (precedingPathFunction == null) {
            precedingPathFunction = "";
        } else {
            precedingPathFunction = precedingPathFunction + " || ";
        }

        // With no steps and no precedingPathFunction, match the root
        if (precedingPathFunction.length() != 0 || fhSteps.size() != 0) {
            // See if all steps are named child steps
            boolean isMatching = true;
            StringBuffer pathSB = new StringBuffer();
            for (int i = 0; i < fhSteps.size(); i++) {
                Step step = (Step) fhSteps.get(i);
                if (!step.axis.equals(AXIS_CHILD) || step.qname == null) {
                    isMatching = false;
                    break;
                }
                pathSB.append("/" + step.qname.getLocalPart());
            }

            // If so, match the exact path
            if (isMatching) {
                // Every step is a named child. For [a, b] this binds '/a/b' for an exact match.
                clause = "(equals_path(" + viewAlias + ".res, " + precedingPathFunction + "?) = 1)";
                m_BindVariables.add(pathSB.toString());

                // See if all but the last step are named child steps and the last is a child wildcard
            } else {
                boolean isUnderPath1 = true;
                StringBuffer pathSB1 = new StringBuffer();
                for (int i = 0; i < fhSteps.size() - 1; i++) {
                    Step step = (Step) fhSteps.get(i);
                    if (!step.axis.equals(AXIS_CHILD) || step.qname == null) {
                        isUnderPath1 = false;
                        break;
                    }
                    pathSB1.append("/" + step.qname.getLocalPart());
                }
                if (isUnderPath1) {
                    Step step = (Step) fhSteps.get(fhSteps.size() - 1);
                    if (!step.axis.equals(AXIS_CHILD) || step.qname != null) {
                        isUnderPath1 = false;
                    }
                }
                if (isUnderPath1) {
                    // Named children end in '*'. [a, *] binds '/a' with depth 1, and [*] with no
                    // preceding path binds '/', which selects direct children of the root.
                    clause = "(under_path(" + viewAlias + ".res, 1, " + precedingPathFunction + "?) = 1)";
                    String underPath = (precedingPathFunction.length() == 0 && pathSB1.length() == 0) ? "/" : pathSB1.toString();
                    m_BindVariables.add(underPath);

                    // See if all but the last step are named child steps and the last is descendant-or-self
                } else {
                    boolean isMatchOrDescendant = true;
                    StringBuffer pathSB2 = new StringBuffer();
                    for (int i = 0; i < fhSteps.size() - 1; i++) {
                        Step step = (Step) fhSteps.get(i);
                        if (!step.axis.equals(AXIS_CHILD) || step.qname == null) {
                            isMatchOrDescendant = false;
                            break;
                        }
                        pathSB2.append("/" + step.qname.getLocalPart());
                    }
                    if (isMatchOrDescendant) {
                        Step step = (Step) fhSteps.get(fhSteps.size() - 1);
                        if (step.axis.equals(AXIS_DESCENDANT_OR_SELF)) {
                            assert step.qname == null;
                            assert step.typeQName == null;
                        } else {
                            isMatchOrDescendant = false;
                        }
                    }
                    if (isMatchOrDescendant) {
                        // Named children end in '//.'. [a, //.] binds '/a' twice, once for the
                        // folder itself and once for what lies under it.
                        clause = "(equals_path(" + viewAlias + ".res, " + precedingPathFunction + "?) = 1 " +
                                 "OR under_path(" + viewAlias + ".res, " + precedingPathFunction + "?) = 1)";
                        String pathBinding = (precedingPathFunction.length() == 0 && pathSB2.length() == 0) ? "/" : pathSB2.toString();
                        m_BindVariables.add(pathBinding);
                        m_BindVariables.add(pathBinding);

                        // See if all but the last two steps are named child steps, followed by descendant-or-self
                        // and a child wildcard
                    } else {
                        boolean isUnderPathOrDescendant = fhSteps.size() >= 2;
                        StringBuffer pathSB3 = new StringBuffer();
                        if (isUnderPathOrDescendant) {
                            for (int i = 0; i < fhSteps.size() - 2; i++) {
                                Step step = (Step) fhSteps.get(i);
                                if (!step.axis.equals(AXIS_CHILD) || step.qname == null) {
                                    isUnderPathOrDescendant = false;
                                    break;
                                }
                                pathSB3.append("/" + step.qname.getLocalPart());
                            }
                        }
                        if (isUnderPathOrDescendant) {
                            Step step = (Step) fhSteps.get(fhSteps.size() - 2);
                            if (step.axis.equals(AXIS_DESCENDANT_OR_SELF)) {
                                assert step.qname == null;
                                assert step.typeQName == null;
                            } else {
                                isUnderPathOrDescendant = false;
                            }
                        }
                        if (isUnderPathOrDescendant) {
                            Step step = (Step) fhSteps.get(fhSteps.size() - 1);
                            if (!step.axis.equals(AXIS_CHILD) || step.qname != null) {
                                isUnderPathOrDescendant = false;
                            }
                        }
                        if (isUnderPathOrDescendant) {
                            // Named children, then '//.', then '*'. [a, //., *] binds '/a' without
                            // a depth limit.
                            clause = "(under_path(" + viewAlias + ".res, " + precedingPathFunction + "?) = 1)";
                            String pathBinding
                                = (precedingPathFunction.length() == 0 && pathSB3.length() == 0) ? "/" : pathSB3.toString();
                            m_BindVariables.add(pathBinding);

                            // Otherwise resort to a regular expression over the path
                        } else {
                            // Escape regular expression characters in the preceding path
                            String trimmedPrecedingPathFunction = precedingPathFunction;
                            // Dropping the last four characters removes the ' || ' added above, so
                            // regexp_replace escapes only the preceding path expression.
                            if (trimmedPrecedingPathFunction.length() > 0) {
                                trimmedPrecedingPathFunction =
                                    "regexp_replace(" + precedingPathFunction.substring(0, precedingPathFunction.length() - 4) +
                                    ", '([]\\*+?|^$.[(){}])', '\\\\\\1') || ";
                            }
                            // Anchored at both ends around the bound pattern. [*, b] binds
                            // '/[^/]+/b', built by getFolderPath.
                            clause = "regexp_like(" + viewAlias + ".path, '^' || " + trimmedPrecedingPathFunction + " ? || '$')";
                            m_BindVariables.add(getFolderPath(fhSteps, true));
                        }
                    }
                }
            }
        } else {
            // With no steps and no preceding path, only the root resource matches.
            clause = "(equals_path(" + viewAlias + ".res, '/') = 1)";
        }

        return clause;
    }

    private String getFolderPath(List fhSteps, boolean inEscapedRegexFormat)
    {

        assert fhSteps != null;
        String slash;
        String slashStar;
        String slashSlashDot;
        if (inEscapedRegexFormat) {
            slash = "/";
            slashStar = "[^/]+";
            slashSlashDot = "(/[^/]+)*";
        } else {
            slash = "/";
            slashStar = "*";
            slashSlashDot = "//.";
        }

        // Construct
        StringBuffer pathSB = new StringBuffer();
        for (int i = 0; i < fhSteps.size(); i++) {
            Step step = (Step) fhSteps.get(i);
            if (step.axis == null) {
                assert step.qname == null;
                assert step.typeQName == null;
            } else if (step.axis.equals(AXIS_CHILD)) {
                if (step.qname == null) {
                    pathSB.append(slash + slashStar);
                } else {
                    String qname = step.qname.getLocalPart();
                    if (inEscapedRegexFormat) {
                        qname = escapeNameForRegexpLike(qname);
                    }
                    pathSB.append(slash + qname);
                }
            } else if (step.axis.equals(AXIS_DESCENDANT_OR_SELF)) {
                assert step.qname == null;
                assert step.typeQName == null;
                pathSB.append(slashSlashDot);
            } else {
                assert false;
            }
        }
        if (pathSB.length() == 0) {
            pathSB.append(slash);
        }

        return pathSB.toString();
    }

    /**
     * Serializes the step's element and every following sibling through the persistence manager,
     * then prefixes '/jcr:resource' with the session prefix. A slash is inserted when the
     * serialization lacks one, so 'jcr:content/b' becomes '/jcr:resource/jcr:content/b'.
     */
    private String getNodePath(Step nhStep)
        throws RepositoryException
    {

        assert nhStep != null;
        XDBPersistenceManager persistenceManager =
            (XDBPersistenceManager) getSession().getPersistenceManager();
        Element stepExpressionElement = nhStep.stepExpr;
        StringBuffer nodePathSB = new StringBuffer();
        while (stepExpressionElement != null) {
            nodePathSB.append(persistenceManager.getXPathForXQueryX(stepExpressionElement));
            stepExpressionElement =
                stepExpressionElement.getNextSibling() == null ? null : (Element) stepExpressionElement.getNextSibling();
        }
        String nodePath = nodePathSB.toString();
        if (nodePath.startsWith("/")) {
            nodePath = "/" + QName.QNAME_JCRRESOURCE.getName(getSession()) + nodePath;
        } else {
            nodePath = "/" + QName.QNAME_JCRRESOURCE.getName(getSession()) + "/" + nodePath;
        }
        return nodePath;
    }

    /**
     * Each call prepares and runs a new statement. If executing fails, the result set and
     * statement are closed before the error goes on. On success both are handed to the iterator
     * and not closed here.
     */
    protected XDBResourceNodePathIterator executeQuery()
        throws RepositoryException
    {

        try {
            XDBResourceNodePathIterator iterator;
            if (m_NoResults) {
                // No statement or result set when there are no results
                iterator = new XDBResourceNodePathIterator(m_Query, null, null);
            } else {
                assert m_SQL != null;
                assert m_BindVariables != null;
                XDBPersistenceManager persistenceManager =
                    (XDBPersistenceManager) getSession().getPersistenceManager();
                Connection connection = persistenceManager.getConnection();
                PreparedStatement preparedStatement = connection.prepareStatement(m_SQL);
                // JDBC parameters count from 1, so list entry i binds parameter i + 1, in the
                // order the placeholders were written.
                for (int i = 0; i < m_BindVariables.size(); i++) {
                    String bindVar = (String) m_BindVariables.get(i);
                    preparedStatement.setString(i + 1, bindVar);
                }
                ResultSet resultSet = null;
                try {
                    resultSet = preparedStatement.executeQuery();
                } catch (Exception e) {
                    XDBPersistenceManager.close(resultSet);
                    XDBPersistenceManager.close(preparedStatement);
                    // The rethrown exception is wrapped by the outer catch, like any other
                    // failure.
                    throw e;
                }
                iterator = new XDBResourceNodePathIterator(m_Query, preparedStatement, resultSet);
            }
            return iterator;
        } catch (Exception e) {
            throw ExceptionFactory.otherwiseFailed("Unable to execute query: " + getStatement(), e);
        }
    }

    /**
     * Builds a report from the state left by construction: showXQX adds the rewritten DOM and
     * showSQL the SQL with its binds. For an empty query only the statement is shown, because
     * later fields such as m_Steps may be unset.
     */
    public String getDescription(boolean showXQX, boolean showSQL)
        throws RepositoryException
    {

        // Create string showing how query is parsed and evaluated
        StringBuffer sb = new StringBuffer();
        sb.append("Statement: " + m_Query.getStatement());
        if (m_NoResults) {
            sb.append(NL + "Static analysis determined query has no results");
        } else {
            if (showXQX) {
                sb.append(NL + "XQueryX representation:");
                sb.append(DOMUtilities.writeToString(m_XQXDOM));
            }
            if (m_OrderSpecifiers.size() > 0) {
                sb.append(NL + describeOrderSpecifiers());
            }
            sb.append(NL + describeReferencedNamespaces());
            sb.append(NL + describeSteps());
            if (m_SchemaLocationsByTargetNamespace.size() > 0) {
                sb.append(NL + describeImportedSchemas());
            }
            sb.append(NL + "SELECT plan: " + m_SelectPlan);
            if (showSQL) {
                sb.append(NL + describeSQL());
            }
        }

        return sb.toString();
    }

    /**
     * Lists keys in order by order, showing the score function for entries without a qname.
     */
    private String describeOrderSpecifiers()
        throws RepositoryException
    {

        StringBuffer sb = new StringBuffer();
        if (m_OrderSpecifiers.size() > 0) {
            sb.append("Order specifiers:");
            for (Iterator iter = m_OrderSpecifiers.iterator(); iter.hasNext(); ) {
                OrderSpecifier os = (OrderSpecifier) iter.next();
                sb.append(NL + "  ");
                if (os.qname == null) {
                    sb.append(QName.QNAME_JCRSCORE.getName(getSession()) + "()");
                } else {
                    sb.append("@" + os.qname.getName(getSession()));
                }
                sb.append(os.ascending ? " ascending" : " descending");
            }
        }

        return sb.toString();
    }

    /**
     * Lists every prefix and URI that will appear in XMLNAMESPACES, before any schema import
     * removes its prefix.
     */
    private String describeReferencedNamespaces()
    {

        StringBuffer sb = new StringBuffer();
        sb.append("Referenced namespaces:");
        for (Iterator iter = m_NamespaceURIsByPrefix.entrySet().iterator(); iter.hasNext(); ) {
            Map.Entry entry = (Map.Entry) iter.next();
            sb.append(NL + "  xmlns:" + entry.getKey() + "=\"" + entry.getValue() + "\"");
        }
        return sb.toString();
    }

    /**
     * Marks each Step FH or !FH and NH or !NH, prefixing 'predicate' for indexes at or beyond
     * m_PrimaryExpressionStepCount. The first line for step 0 may read '  step 0:  FH !NH
     * axis=child'. Axis-less steps show as ContextItemExpr in the folder hierarchy and FilterExpr
     * outside it.
     */
    private String describeSteps()
    {

        StringBuffer sb = new StringBuffer("Analyzed " + m_Steps.size() + " steps:");
        for (int i = 0; i < m_Steps.size(); i++) {
            Step step = (Step) m_Steps.get(i);
            sb.append(NL + "  " + (i >= m_PrimaryExpressionStepCount ? "predicate " : "") + "step " + i +
                      (": " + (step.folderHierarchy ? " FH " : "!FH ") + (step.nodeHierarchy ? " NH " : "!NH ")));
            if (step.axis == null) {
                if (step.folderHierarchy) {
                    assert step.qname == null && step.typeQName == null;
                    sb.append("ContextItemExpr");
                } else {
                    sb.append("FilterExpr");
                }
            } else {
                sb.append(" axis=" + step.axis);
            }
            if (step.qname != null) {
                sb.append(" name=" + step.qname);
            }
            if (step.typeQName != null) {
                sb.append(" type=" + step.typeQName);
            }
        }
        return sb.toString();
    }

    /**
     * Mirrors the import declarations generateSQL writes into the XQuery prolog.
     */
    private String describeImportedSchemas()
        throws RepositoryException
    {

        StringBuffer sb = new StringBuffer();
        if (!m_SchemaLocationsByTargetNamespace.isEmpty()) {
            sb.append("Imported schemas:");
            for (Iterator iter = m_SchemaLocationsByTargetNamespace.entrySet().iterator(); iter.hasNext(); ) {
                Map.Entry entry = (Map.Entry) iter.next();
                String uri = (String) entry.getKey();
                String schemaLocation = (String) entry.getValue();
                if (uri.length() == 0) {
                    sb.append(NL + "  default element namespace \"\" at \"" + schemaLocation + "\"");
                } else {
                    String prefix = getSession().getNamespacePrefix(uri);
                    sb.append(NL + "  namespace " + prefix + "=\"" + uri + "\" at \"" + schemaLocation +
                              "\"");
                }
            }
        }
        return sb.toString();
    }

    /**
     * Bind values are numbered ':1', ':2' and so on, matching the parameter positions executeQuery
     * uses.
     */
    private String describeSQL()
    {

        StringBuffer sb = new StringBuffer();
        sb.append("SQL: " + m_SQL);
        for (int i = 0; i < m_BindVariables.size(); i++) {
            String bindVar = (String) m_BindVariables.get(i);
            sb.append(NL + "  :" + (i + 1) + "=" + bindVar);
        }
        return sb.toString();
    }
  

    private OracleSessionImpl getSession()
    {

        return m_Query.getSession();
    }

    private String getStatement()
    {

        return m_Query.getStatement();
    }


    /**
     * Backslash-escapes each regular-expression metacharacter so a folder name matches literally
     * inside regexp_like. 'a.b' becomes 'a\.b'.
     */
    private static String escapeNameForRegexpLike(String name)
    {

        // Escape regular expression metacharacters in the name
        assert name != null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            if (ch == '\\' || ch == '*' || ch == '+' || ch == '?' || ch == '|' || ch == '^' ||
                ch == '$' || ch == '.' || ch == '[' || ch == ']' || ch == '(' || ch == ')' ||
                ch == '{' || ch == '}') {
                sb.append('\\');
            }
            sb.append(ch);
        }
        return sb.toString();
    }

    /**
     * Works one character at a time with one character of lookahead, and the result is anchored
     * with '^' and '$'. 'a\_b%' becomes '^a_b.*$'. A backslash with nothing after it is escaped
     * like any other metacharacter.
     */
    private static String getRegexpPatternForJCRLikePattern(String jcrLikePattern)
        throws InvalidQueryException
    {

        // Convert JCR like pattern to a regular expression: '%' to '.*', '_' to '.', escaped '_', '%' and '\'
        // kept literal, and other regular expression metacharacters escaped
        assert jcrLikePattern != null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < jcrLikePattern.length(); i++) {
            char ch = jcrLikePattern.charAt(i);
            char next = i + 1 == jcrLikePattern.length() ? 0 : jcrLikePattern.charAt(i + 1);
            if (ch == '\\' && next == '_') {
                sb.append('_');
                i++;
            } else if (ch == '\\' && next == '%') {
                sb.append("%");
                i++;
            } else if (ch == '\\' && next == '\\') {
                sb.append("\\\\");
                i++;
            } else if (ch == '_') {
                sb.append('.');
            } else if (ch == '%') {
                sb.append(".*");
            } else if (ch == '*' || ch == '+' || ch == '?' || ch == '|' || ch == '^' || ch == '$' ||
                       ch == '.' || ch == '[' || ch == ']' || ch == '(' || ch == ')' || ch == '{' ||
                       ch == '}' || ch == '\\') {
                sb.append('\\');
                sb.append(ch);
            } else {
                sb.append(ch);
            }
        }
        return "^" + sb.toString() + "$";
    }

    /**
     * Splits the expression into terms: whitespace separates them, double quotes group a phrase
     * and a backslash takes the next character literally. Each term is wrapped in braces, adjacent
     * terms are joined by AND, a case-insensitive OR becomes OR, and a leading '-' becomes
     * '~{term}'. 'a "b c" OR -d' yields '{a} AND {b c} OR ~{d}'. Empty input yields an empty
     * string.
     */
    public static String getJCRContainsExpressionForOracleContainsQuery(String jcrContainsExpression)
        throws InvalidQueryException
    {

        assert jcrContainsExpression != null;

        // Split the expression into terms
        List tokens = new ArrayList();
        StringBuffer sb = new StringBuffer();

        final int BETWEEN_TERMS = 0;
        final int UNQUOTED = 1;
        final int UNQUOTED_ESCAPED = 2;
        final int QUOTED = 3;
        final int QUOTED_ESCAPED = 4;
        final int AFTER_QUOTED = 5;
        final int FAILED = 6;
        int state = BETWEEN_TERMS;
        for (int i = 0; i < jcrContainsExpression.length(); i++) {
            char ch = jcrContainsExpression.charAt(i);

            if (state == UNQUOTED_ESCAPED) {
                sb.append(ch);
                state = UNQUOTED;

            } else if (state == QUOTED_ESCAPED) {
                sb.append(ch);
                state = QUOTED;

            } else if (Character.isWhitespace(ch)) {
                // Whitespace inside quotes is kept, so a quoted phrase becomes a single term.
                if (state == QUOTED) {
                    sb.append(ch);

                } else {
                    if (sb.length() > 0) {
                        tokens.add(sb.toString());
                        sb = new StringBuffer();
                    }
                    state = BETWEEN_TERMS;
                }

            } else if (state == AFTER_QUOTED) {
                // After a closing quote only whitespace may follow, so '"a"b' fails.
                state = FAILED;
                break;

            } else if (ch == '\\') {
                if (state == QUOTED) {
                    state = QUOTED_ESCAPED;
                } else {
                    state = UNQUOTED_ESCAPED;
                }

            } else if (ch == '"') {
                if (state == BETWEEN_TERMS) {
                    state = QUOTED;

                } else if (state == QUOTED) {
                    state = AFTER_QUOTED;

                } else {
                    state = FAILED;
                    break;
                }

            } else {
                sb.append(ch);
            }
        }
        // An unclosed quote, a trailing backslash, or a quote directly after an escaped character
        // in an unquoted term ends in a state not accepted here.
        if (state != BETWEEN_TERMS && state != UNQUOTED && state != AFTER_QUOTED) {
            throw ExceptionFactory.invalidQuery("invalid jcr:contains() expression: " + jcrContainsExpression);
        }


        // Add the last term
        if (sb.length() > 0) {
            // Flushes a term still being built at the end of input.
            tokens.add(sb.toString());
        }

        // And emit a valid Oracle Text query
        sb = new StringBuffer();
        // suppressAnd is true at the start and right after OR, so no AND goes before the first
        // term or after an OR.
        boolean suppressAnd = true;
        for (Iterator iter = tokens.iterator(); iter.hasNext(); ) {
            String token = (String) iter.next();
            if (token.equalsIgnoreCase("OR")) {
                sb.append(" OR ");
                suppressAnd = true;
                continue;
            } else if (!suppressAnd) {
                sb.append(" AND ");
            }
            if (token.startsWith("-")) {
                sb.append("~{" + token.substring(1) + "}");
            } else {
                sb.append("{" + token + "}");
            }
            suppressAnd = false;
        }

        return sb.toString();
    }


    /**
     * Compares a DOM node's namespace and local name with a QName, treating a null namespace as
     * empty. getLocalName is null for nodes created without namespace support, so this depends on
     * a namespace-aware DOM.
     */
    private boolean hasName(Node node, QName qname)
    {

        assert node != null;
        assert qname != null;
        String uri = node.getNamespaceURI();
        if (uri == null) {
            uri = "";
        }
        return uri.equals(qname.getNamespaceURI()) && node.getLocalName().equals(qname.getLocalPart());
    }

    /**
     * Throws without a message. Callers either catch it to substitute a specific message or let it
     * reach the constructor's generic wording.
     */
    private void verifyHasName(Node node, QName qname)
        throws InvalidQueryException
    {

        assert node != null;
        assert qname != null;
        if (!hasName(node, qname)) {
            throw ExceptionFactory.invalidQuery();
        }
    }

    /**
     * Returns matching element children in document order. Text and other node kinds are skipped,
     * and grandchildren are never examined.
     */
    private List getElements(Node node, QName qname)
    {

        assert node != null;
        assert qname != null;

        List elements = new ArrayList();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && hasName(child, qname)) {
                elements.add(child);
            }
        }
        return elements;
    }

    private List getElements(Node node)
    {

        assert node != null;

        List elements = new ArrayList();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                elements.add(child);
            }
        }
        return elements;
    }

    private boolean hasElement(Node node, QName qname)
    {

        assert node != null;
        assert qname != null;
        return getElements(node, qname).size() > 0;
    }

    /**
     * Exactly one matching child is required, and both zero and several throw. Most structural
     * checks in this class rely on this to reject unexpected XQueryX shapes.
     */
    private Element getElement(Node node, QName qname)
        throws InvalidQueryException
    {

        assert node != null;
        assert qname != null;
        List elements = getElements(node, qname);
        if (elements.size() != 1) {
            throw ExceptionFactory.invalidQuery();
        }
        return (Element) elements.get(0);
    }

    /**
     * Rejects any element child whose name is not listed, so an empty array forbids all element
     * children. It does not check that a listed child exists; getElement enforces that.
     */
    private void verifyAllowedElements(Node node, QName[] allowedQNames)
        throws InvalidQueryException
    {

        assert node != null;
        assert allowedQNames != null;
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                boolean allowed = false;
                for (int i = 0; i < allowedQNames.length; i++) {
                    if (hasName(child, allowedQNames[i])) {
                        allowed = true;
                        break;
                    }
                }
                if (!allowed) {
                    throw ExceptionFactory.invalidQuery();
                }
            }
        }
    }

    /**
     * Returns the trimmed value of the node's text child, or an empty string when there is none. A
     * second text child after a non-empty one throws.
     */
    private String getText(Node node)
        throws InvalidQueryException
    {

        assert node != null;
        String text = "";
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Text) {
                if (text.length() != 0) {
                    throw ExceptionFactory.invalidQuery();
                }
                text = child.getNodeValue().trim();
            }
        }
        return text;
    }

    /**
     * Used to overwrite axis names, qname text and string literals. The new text node is created
     * by the element's own document.
     */
    private void setText(Node node, String text)
    {

        assert node != null;
        assert text != null;
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Text) {
                node.removeChild(child);
            }
        }
        node.appendChild(node.getOwnerDocument().createTextNode(text));
    }

    /**
     * Reads the attribute by namespace and local name. Under DOM rules a missing attribute reads
     * as an empty string, which callers take to mean no prefix.
     */
    private String getAttribute(Element element, QName qname)
    {

        assert element != null;
        assert qname != null;
        String uri = qname.getNamespaceURI();
        if (uri == null) {
            uri = "";
        }
        return element.getAttributeNS(uri, qname.getLocalPart());
    }

    /**
     * The element text is the local part. The prefix attribute, empty when absent, is resolved
     * through the session's namespace mappings.
     */
    private QName getQName(Element element)
        throws RepositoryException
    {

        assert element != null;
        String localName = getText(element);
        String prefix = getAttribute(element, QName.QNAME_XQXPREFIX);
        String uri = getSession().getNamespaceURI(prefix);
        return new QName(uri, localName);
    }

    /**
     * Inverse of getQName. The prefix attribute is removed when the session prefix for the URI is
     * empty, so the name reads as unprefixed.
     */
    private void setQName(Element element, QName qname)
        throws RepositoryException
    {

        assert element != null;
        assert qname != null;
        String uri = qname.getNamespaceURI();
        String prefix = getSession().getNamespacePrefix(uri);
        setText(element, qname.getLocalPart());
        if (prefix.length() == 0) {
            element.removeAttributeNS(QName.QNAME_XQXPREFIX.getNamespaceURI(),
                                      QName.QNAME_XQXPREFIX.getLocalPart());
        } else {
            element.setAttributeNS(QName.QNAME_XQXPREFIX.getNamespaceURI(),
                                   QName.QNAME_XQXPREFIX.getLocalPart(),
                                   prefix);
        }
    }

    /**
     * Elements come from m_XQXDOM with a namespace, so they can be inserted anywhere in the query
     * tree and are matched by hasName.
     */
    private Element createElement(QName qname)
    {

        assert qname != null;
        assert m_XQXDOM != null;
        return m_XQXDOM.createElementNS(qname.getNamespaceURI(), qname.getLocalPart());
    }

    /**
     * createQNameElement(QNAME_XQXFUNCTIONNAME, QNAME_FNTRUE) yields a function name element with
     * text 'true' and the session's prefix for the fn namespace.
     */
    private Element createQNameElement(QName qnameElementName, QName qnameElementText)
        throws RepositoryException
    {

        assert qnameElementName != null;
        assert qnameElementText != null;
        Element element = createElement(qnameElementName);
        setQName(element, qnameElementText);
        return element;
    }


    /**
     * Axis names as they appear in the text of XQueryX axis elements and are compared by the
     * analysis passes.
     */
    private static final String AXIS_ATTRIBUTE = "attribute";

    private static final String AXIS_CHILD = "child";

    private static final String AXIS_DESCENDANT_OR_SELF = "descendant-or-self";

    private static final String AXIS_SELF = "self";


    private static final String ORDER_BY = " order by ";

    /**
     * Checked against each trimmed order item. The leading space means the direction word must
     * follow a key after a space.
     */
    private static final String ORDER_ASCENDING = " ascending";

    private static final String ORDER_DESCENDING = " descending";

    /**
     * One sort key from the order by clause. qname is the attribute to sort on, or null for the
     * score function.
     */
    private class OrderSpecifier
    {
        private QName qname = null;
        private boolean ascending = true;
    }


    private static final String NL = System.getProperty("line.separator");

    private static final OracleLogger s_Logger = OracleLogger.getLogger(JCRXPathQuery.class);

    /**
     * Supplies the statement and the session, and receives the property columns from
     * determineColumnSpecifier.
     */
    private final OracleQueryImpl m_Query;

    /**
     * XQueryX of the normalized path, rewritten in place by the analysis passes. It is null when
     * the path was found empty before parsing.
     */
    private Document m_XQXDOM;

    private List m_OrderSpecifiers;

    /**
     * Set for an empty or '/' path, or when a step lies in neither hierarchy. SQL generation is
     * then skipped.
     */
    private boolean m_NoResults;

    /**
     * Prefix to URI for every namespace the query references, seeded with jcr and xdb. Copied into
     * the XMLNAMESPACES clause.
     */
    private HashMap m_NamespaceURIsByPrefix;

    private boolean m_UsesOJCRLocalName;

    /**
     * Primary path steps at indexes below m_PrimaryExpressionStepCount, followed by the steps of
     * the analyzed predicate, if any.
     */
    private List m_Steps;

    /**
     * Stays -1 until analyzeSteps runs.
     */
    private int m_PrimaryExpressionStepCount;

    /**
     * Full-text query converted from the jcr:contains argument, or null when there is none. It is
     * bound as a SQL parameter.
     */
    private String m_ContainsExpression;

    /**
     * Target namespace to schema location for each schema component used by type tests. Each entry
     * becomes an import in the XQuery prolog.
     */
    private HashMap m_SchemaLocationsByTargetNamespace;

    /**
     * Readable summary of how the query splits into folder and node parts, kept for logging and
     * getDescription.
     */
    private String m_SelectPlan;

    /**
     * Final SQL text from the persistence manager's query template. It is null when the query has
     * no results.
     */
    private String m_SQL;

    /**
     * Parameter values in the order their placeholders appear in m_SQL.
     */
    private List m_BindVariables;

    /**
     * Analysis record for one location step, with stepExpr pointing at the DOM node serialized for
     * node paths. The two flags say whether the step may match in the folder hierarchy and in the
     * node hierarchy.
     */
    private class Step
    {
        // General
        private Element stepExpr = null;
        /**
         * Both flags start true and are only ever cleared. A step still in both after analysis is
         * rejected, and one in neither makes the result empty.
         */
        private boolean folderHierarchy = true;
        private boolean nodeHierarchy = true;
        // Axis, null for filter expressions and the context step
        private String axis = null;
        // Name and type tests
        private QName qname = null;
        private QName typeQName = null;
    }
}
