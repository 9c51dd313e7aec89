<?xml version="1.0" encoding="UTF-8"?>
<!--
  Renders an XQueryX fragment of a JCR XPath query as XPath text (XDBPersistenceManager.getXPathForXQueryX).
  The element is processed in its document, so that a step knows whether a step precedes it: a
  step is written "/" axis "::" test predicates, without the "/" when no step precedes it. Axes
  are written in full, binary operators parenthesised, string literals double-quoted (with '"'
  doubled and '&' as '&amp;'), and QNames with the prefix of their xqx:prefix attribute, which is
  read by namespace (JCRXPathQuery sets it without a DOM prefix). An element it does not know
  stops the transformation, so that nothing is rendered wrong.
-->
<xsl:stylesheet version="1.0"
                xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
                xmlns:xqx="http://www.w3.org/2005/XQueryX">

  <xsl:output method="text" encoding="UTF-8"/>

  <!-- A QName: the prefix, if any, then the local name. -->
  <xsl:template name="qname">
    <xsl:if test="@xqx:prefix">
      <xsl:value-of select="@xqx:prefix"/>
      <xsl:text>:</xsl:text>
    </xsl:if>
    <xsl:value-of select="normalize-space(.)"/>
  </xsl:template>

  <!-- Paths and steps -->

  <xsl:template match="xqx:pathExpr">
    <xsl:apply-templates select="*"/>
  </xsl:template>

  <xsl:template match="xqx:rootExpr">
    <xsl:text>/</xsl:text>
  </xsl:template>

  <xsl:template match="xqx:stepExpr">
    <xsl:if test="preceding-sibling::xqx:stepExpr">
      <xsl:text>/</xsl:text>
    </xsl:if>
    <xsl:apply-templates select="*"/>
  </xsl:template>

  <xsl:template match="xqx:xpathAxis">
    <xsl:value-of select="normalize-space(.)"/>
    <xsl:text>::</xsl:text>
  </xsl:template>

  <xsl:template match="xqx:nameTest | xqx:QName | xqx:typeName">
    <xsl:call-template name="qname"/>
  </xsl:template>

  <!-- *, p:* (NCName, star) and *:l (star, NCName) -->
  <xsl:template match="xqx:Wildcard">
    <xsl:if test="not(*)">
      <xsl:text>*</xsl:text>
    </xsl:if>
    <xsl:for-each select="*">
      <xsl:if test="position() != 1">
        <xsl:text>:</xsl:text>
      </xsl:if>
      <xsl:choose>
        <xsl:when test="self::xqx:star">*</xsl:when>
        <xsl:otherwise><xsl:value-of select="normalize-space(.)"/></xsl:otherwise>
      </xsl:choose>
    </xsl:for-each>
  </xsl:template>

  <xsl:template match="xqx:star">
    <xsl:text>*</xsl:text>
  </xsl:template>

  <xsl:template match="xqx:elementTest">
    <xsl:text>element(</xsl:text>
    <xsl:apply-templates select="xqx:elementName/*"/>
    <xsl:if test="xqx:typeName">
      <xsl:if test="not(xqx:elementName)">
        <xsl:text>*</xsl:text>
      </xsl:if>
      <xsl:text>, </xsl:text>
      <xsl:apply-templates select="xqx:typeName"/>
      <xsl:if test="xqx:nillable">?</xsl:if>
    </xsl:if>
    <xsl:text>)</xsl:text>
  </xsl:template>

  <xsl:template match="xqx:schemaElementTest">
    <xsl:text>schema-element(</xsl:text>
    <xsl:call-template name="qname"/>
    <xsl:text>)</xsl:text>
  </xsl:template>

  <xsl:template match="xqx:textTest">text()</xsl:template>

  <xsl:template match="xqx:anyKindTest">node()</xsl:template>

  <xsl:template match="xqx:filterExpr">
    <xsl:apply-templates select="*"/>
  </xsl:template>

  <xsl:template match="xqx:predicates">
    <xsl:for-each select="*">
      <xsl:text>[</xsl:text>
      <xsl:apply-templates select="."/>
      <xsl:text>]</xsl:text>
    </xsl:for-each>
  </xsl:template>

  <!-- Primary expressions -->

  <xsl:template match="xqx:contextItemExpr">.</xsl:template>

  <xsl:template match="xqx:stringConstantExpr">
    <xsl:text>"</xsl:text>
    <xsl:call-template name="escape">
      <xsl:with-param name="s" select="string(xqx:value)"/>
    </xsl:call-template>
    <xsl:text>"</xsl:text>
  </xsl:template>

  <!-- A string literal's content: '&' written as a character reference, '"' doubled. -->
  <xsl:template name="escape">
    <xsl:param name="s"/>
    <xsl:variable name="amp">
      <xsl:call-template name="replace">
        <xsl:with-param name="s" select="$s"/>
        <xsl:with-param name="from" select="'&amp;'"/>
        <xsl:with-param name="to" select="'&amp;amp;'"/>
      </xsl:call-template>
    </xsl:variable>
    <xsl:call-template name="replace">
      <xsl:with-param name="s" select="string($amp)"/>
      <xsl:with-param name="from" select="'&quot;'"/>
      <xsl:with-param name="to" select="'&quot;&quot;'"/>
    </xsl:call-template>
  </xsl:template>

  <xsl:template name="replace">
    <xsl:param name="s"/>
    <xsl:param name="from"/>
    <xsl:param name="to"/>
    <xsl:choose>
      <xsl:when test="contains($s, $from)">
        <xsl:value-of select="substring-before($s, $from)"/>
        <xsl:value-of select="$to"/>
        <xsl:call-template name="replace">
          <xsl:with-param name="s" select="substring-after($s, $from)"/>
          <xsl:with-param name="from" select="$from"/>
          <xsl:with-param name="to" select="$to"/>
        </xsl:call-template>
      </xsl:when>
      <xsl:otherwise>
        <xsl:value-of select="$s"/>
      </xsl:otherwise>
    </xsl:choose>
  </xsl:template>

  <xsl:template match="xqx:integerConstantExpr | xqx:decimalConstantExpr | xqx:doubleConstantExpr">
    <xsl:value-of select="normalize-space(xqx:value)"/>
  </xsl:template>

  <xsl:template match="xqx:functionCallExpr">
    <xsl:apply-templates select="xqx:functionName"/>
    <xsl:text>(</xsl:text>
    <xsl:for-each select="xqx:arguments/*">
      <xsl:if test="position() != 1">
        <xsl:text>, </xsl:text>
      </xsl:if>
      <xsl:apply-templates select="."/>
    </xsl:for-each>
    <xsl:text>)</xsl:text>
  </xsl:template>

  <xsl:template match="xqx:functionName">
    <xsl:call-template name="qname"/>
  </xsl:template>

  <xsl:template match="xqx:parenthesizedExpr">
    <xsl:text>(</xsl:text>
    <xsl:apply-templates select="*"/>
    <xsl:text>)</xsl:text>
  </xsl:template>

  <xsl:template match="xqx:sequenceExpr">
    <xsl:text>(</xsl:text>
    <xsl:for-each select="*">
      <xsl:if test="position() != 1">
        <xsl:text>, </xsl:text>
      </xsl:if>
      <xsl:apply-templates select="."/>
    </xsl:for-each>
    <xsl:text>)</xsl:text>
  </xsl:template>

  <!-- Operators: the general comparisons, and, or -->

  <xsl:template match="xqx:equalOp | xqx:notEqualOp | xqx:lessThanOp | xqx:lessThanOrEqualOp
                       | xqx:greaterThanOp | xqx:greaterThanOrEqualOp | xqx:andOp | xqx:orOp">
    <xsl:text>(</xsl:text>
    <xsl:apply-templates select="xqx:firstOperand/*"/>
    <xsl:choose>
      <xsl:when test="self::xqx:equalOp"> = </xsl:when>
      <xsl:when test="self::xqx:notEqualOp"> != </xsl:when>
      <xsl:when test="self::xqx:lessThanOp"> &lt; </xsl:when>
      <xsl:when test="self::xqx:lessThanOrEqualOp"> &lt;= </xsl:when>
      <xsl:when test="self::xqx:greaterThanOp"> &gt; </xsl:when>
      <xsl:when test="self::xqx:greaterThanOrEqualOp"> &gt;= </xsl:when>
      <xsl:when test="self::xqx:andOp"> and </xsl:when>
      <xsl:otherwise> or </xsl:otherwise>
    </xsl:choose>
    <xsl:apply-templates select="xqx:secondOperand/*"/>
    <xsl:text>)</xsl:text>
  </xsl:template>

  <!-- Anything else can't be rendered. -->
  <xsl:template match="*">
    <xsl:message terminate="yes">
      <xsl:text>XQXToXPath.xslt can't render </xsl:text>
      <xsl:value-of select="name()"/>
    </xsl:message>
  </xsl:template>

</xsl:stylesheet>
