package oracle.jcr.impl.nodetype;

import java.util.List;

import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.version.OnParentVersionAction;

import oracle.jcr.impl.QName;

/**
 ** Internal class to represent a child node definition.
 **
 ** @see oracle.jcr.impl.nodetype.RepositoryNodeTypeManager
 **/

public class NodeDefinitionData
	implements	NodeDefinition
{
	/* The declaring node type */
	private final NodeTypeData  m_NodeTypeData;

	/** QName */
	private final QName  m_QName;

	/** XSD */
	private List m_XSDNodes;

	/** Values */
	private boolean  m_AutoCreate;
	private boolean  m_Mandatory;
	private int  m_OnParentVersion;
	private boolean  m_Protected;
	/**
	 * Starts as an empty array. Required primary types are filled in only by the parser's second
	 * pass.
	 */
	private NodeTypeData[]  m_RequiredPrimaryTypeDatas;
	/**
	 * Null means there is no default primary type. The parser sets it only in its second pass.
	 */
	private NodeTypeData  m_DefaultPrimaryTypeData;
	private boolean  m_AllowSameNameSiblings;

	/**
	 ** Constructor.
	 **
	 ** @param nodeTypeData the node type that declares this node definition
	 ** @param qname QName of this node definition, or null if any name allowed
	 **/
	public NodeDefinitionData (NodeTypeData nodeTypeData, QName qname)
	{
		assert nodeTypeData != null;

		m_NodeTypeData = nodeTypeData;

		// Null stands for any name. getName() and toString() show it as *.
		m_QName = qname;

		m_XSDNodes = null;

		m_AutoCreate = false;
		m_Mandatory = false;
		// Defaults that apply until the parser sets each value from the input.
		m_OnParentVersion = OnParentVersionAction.IGNORE;
		m_Protected = false;
		m_RequiredPrimaryTypeDatas = new NodeTypeData[0];
		m_DefaultPrimaryTypeData = null;
		m_AllowSameNameSiblings = false;
	}

	// --------------------------------------------------------------------------------------
	// Accessing implementation data
	// --------------------------------------------------------------------------------------

	/**
	 ** Returns the qname of this node definition, which may be null if any name
	 ** is allowed.
	 **/
	public QName getQName ()
	{
		return m_QName;
	}

	/**
	 ** Sets the list of XSD nodes that represent this node type definition
	 **/
	public void setXSDNodes (List nodes)
	{
		m_XSDNodes = nodes;
	}

	/**
	 ** Returns the list of XSD nodes that represent this node type definition
	 **/
	public List getXSDNodes ()
	{
		return m_XSDNodes;
	}

	/**
	 ** Sets whether this node definition is to be auto-created.
	 **/
	public void setAutoCreate (boolean  autoCreate)
	{
		m_AutoCreate = autoCreate;
	}

	/**
	 ** Sets whether the node is mandatory in its parent node.
	 **/
	public void setMandatory (boolean  mandatory)
	{
		m_Mandatory = mandatory;
	}

	/**
	 ** Sets the onParentVersion attribute.
	 **/
	public void setOnParentVersion (int  onParentVersion)
	{
		m_OnParentVersion = onParentVersion;
	}

	/**
	 ** Sets whether this node definition is to be protected.
	 **/
	public void setProtected (boolean  protect)
	{
		m_Protected = protect;
	}

	/**
	 ** Sets the required primary type node type datas.
	 **
	 ** @param primaryTypeDatas the primary type node type datas
	 **/
	public void setRequiredPrimaryTypeDatas (NodeTypeData[]  primaryTypeDatas)
	{
		// Callers must not pass null. equivalent() reads the length of this array without a null
		// check.
		assert primaryTypeDatas != null;
		m_RequiredPrimaryTypeDatas = primaryTypeDatas;
	}

	/**
	 ** Sets the default primary type node type data.
	 **
	 ** @param primaryTypeData the default primary node type data
	 **/
	public void setDefaultPrimaryTypeData (NodeTypeData  primaryTypeData)
	{
		m_DefaultPrimaryTypeData = primaryTypeData;
	}

	/**
	 ** Sets the allow same name siblings attribute.
	 **/
	public void setAllowSameNameSiblings (boolean  allowSameNameSiblings)
	{
		m_AllowSameNameSiblings = allowSameNameSiblings;
	}

	// --------------------------------------------------------------------------------------
	// NodeDefinition interface method implementations
	// --------------------------------------------------------------------------------------

	public NodeType getDeclaringNodeType ()
	{
		return m_NodeTypeData;
	}

	public String getName ()
	{
		// A null QName is reported as the * wildcard.
		return m_QName == null
			? "*"
			: m_QName.getNameUnchecked(m_NodeTypeData.getRepository());
	}

	public boolean isAutoCreated ()
	{
		return m_AutoCreate;
	}

	public boolean isMandatory ()
	{
		return m_Mandatory;
	}

	public int getOnParentVersion ()
	{
		return m_OnParentVersion;
	}

	public boolean isProtected ()
	{
		return m_Protected;
	}

	public NodeType[] getRequiredPrimaryTypes ()
	{
		// This returns the internal array itself, so changes by the caller change this definition.
		return m_RequiredPrimaryTypeDatas;
	}

	public NodeType getDefaultPrimaryType ()
	{
		return m_DefaultPrimaryTypeData;
	}

	public boolean allowsSameNameSiblings ()
	{
		return m_AllowSameNameSiblings;
	}

	// --------------------------------------------------------------------------------------
	// Overriding methods
	// --------------------------------------------------------------------------------------

	/**
	 ** Returns whether this has the same values as the given NodeDefinition.
	 **
	 ** @param nodeDefinition The second node definition
	 ** @return true if this has the same values as the given NodeDefinition
	 ** @see java.lang.Object#equals(java.lang.Object)
	 **/
	public boolean equivalent (NodeDefinitionData nodeDefinition)
	{
		// Compares values, unlike equals(), which is not overridden and stays identity-based. XSD
		// nodes are not compared.
		assert nodeDefinition != null;

		// The first case is true only when both QNames are null.
		boolean  b = (m_QName == null && m_QName == nodeDefinition.m_QName)
			|| (m_QName != null && m_QName.equals(nodeDefinition.m_QName));

		b = b
			&& m_AutoCreate == nodeDefinition.m_AutoCreate
			&& m_Mandatory == nodeDefinition.m_Mandatory
			&& m_OnParentVersion == nodeDefinition.m_OnParentVersion
			&& m_Protected == nodeDefinition.m_Protected
			&& m_AllowSameNameSiblings == nodeDefinition.m_AllowSameNameSiblings;

		if (b) {
			NodeTypeData[]  rpntd1 = m_RequiredPrimaryTypeDatas;
			NodeTypeData[]  rpntd2 = nodeDefinition.m_RequiredPrimaryTypeDatas;
			int  size1 = rpntd1.length;
			int  size2 = rpntd2.length;
			b = size1 == size2;
			if (b) {
				// Order matters: required types [A, B] and [B, A] are not equivalent.
				for (int  i = 0; i < size1; i++) {
					b = (rpntd1[i] == null && rpntd2[i] == null)
						|| (rpntd1[i] != null && rpntd1[i].equals(rpntd2[i]));
					if (!b) {
						break;
					}
				}
			}
		}

		if (b) {
			NodeTypeData  dpntd1 = m_DefaultPrimaryTypeData;
			NodeTypeData  dpntd2 = nodeDefinition.m_DefaultPrimaryTypeData;
			b = (dpntd1 == null && dpntd2 == null)
				|| (dpntd1 != null && dpntd1.equals(dpntd2));
		}

		return b;
	}

	/**
	 ** Returns a String representation of this NodeDefinitionData.
	 **
	 ** @see java.lang.Object#toString()
	 **/
	public String toString ()
	{
		// This relies on the declaring node type having a QName.
		return "NodeDefinition-"+m_NodeTypeData.getQName().toString()+"/"
			+ (m_QName == null ? "*" : m_QName.toString());
	}

}
