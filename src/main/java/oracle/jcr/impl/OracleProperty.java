package oracle.jcr.impl;

import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

import javax.jcr.ItemVisitor;
import javax.jcr.Node;
import javax.jcr.Property;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.ValueFormatException;
import javax.jcr.lock.LockException;
import javax.jcr.nodetype.ConstraintViolationException;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.PropertyDefinition;
import javax.jcr.version.VersionException;

import oracle.jcr.impl.nodetype.OracleNodeType;
import oracle.jcr.impl.nodetype.OraclePropertyDefinition;

/**
 * This is an abstract base class for JCR property implementations.
 */
public abstract class OracleProperty extends OracleItem implements Property {

    /**
     * Creates a new <code>OracleProperty</code> instance.
     *
     * @param session The session to which this property belongs.
     * @param resourceUUID The UUID of this property's resource.
     */
    protected OracleProperty(OracleSessionImpl session,
                             String resourceUUID) {
        super(session, resourceUUID);
    }

    /**
     * @inheritDoc
     */
    public void setValue(Value value)
        throws ValueFormatException,
               VersionException,
               LockException,
               ConstraintViolationException,
               RepositoryException {
        // Every public setter checks validity before converting its argument, so a stale property
        // fails before any value is created.
        this.verifyValid();
        // UNDEFINED asks for no particular type; choosing the stored type is left to the parent's
        // setProperty.
        this.setValue(value, PropertyType.UNDEFINED);
    }

    /**
     * @inheritDoc
     */
    public void setValue(Value[] values)
        throws ValueFormatException,
               VersionException,
               LockException,
               ConstraintViolationException,
               RepositoryException {
        this.verifyValid();
        this.setValue(values, PropertyType.UNDEFINED);
    }

    /**
     * @inheritDoc
     */
    public void setValue(String value)
        throws ValueFormatException,
               VersionException,
               LockException,
               ConstraintViolationException,
               RepositoryException {
        this.verifyValid();
        // A null argument is passed on as a null Value rather than converted, so setProperty
        // receives it as is.
        Value v =
            value == null ?
            null :
            this.getOracleSession().getOracleValueFactory().createValue(value);
        this.setValue(v, PropertyType.UNDEFINED);
    }

    /**
     * @inheritDoc
     */
    public void setValue(String[] values)
        throws ValueFormatException,
               VersionException,
               LockException,
               ConstraintViolationException,
               RepositoryException {
        this.verifyValid();
        // A null array stays null and is passed on as such, while a zero-length array becomes a
        // zero-length Value array.
        Value[] vs = null;
        if (values != null) {
            OracleValueFactory vf =
                this.getOracleSession().getOracleValueFactory();
            vs = new Value[values.length];
            for (int i = 0; i < values.length; i++) {
                // Null entries are kept in their position as null Values rather than dropped, so
                // the array length never changes.
                vs[i] = values[i] == null ? null : vf.createValue(values[i]);
            }
        }
        this.setValue(vs, PropertyType.UNDEFINED);
    }

    /**
     * @inheritDoc
     */
    public void setValue(InputStream value)
        throws ValueFormatException,
               VersionException,
               LockException,
               ConstraintViolationException,
               RepositoryException {
        this.verifyValid();
        Value v =
            value == null ?
            null :
            this.getOracleSession().getOracleValueFactory().createValue(value);
        this.setValue(v, PropertyType.UNDEFINED);
    }

    /**
     * @inheritDoc
     */
    public void setValue(long value)
        throws ValueFormatException,
               VersionException,
               LockException,
               ConstraintViolationException,
               RepositoryException {
        this.verifyValid();
        // Primitive arguments cannot be null, so the long, double and boolean setters skip the
        // null check.
        Value v =
            this.getOracleSession().getOracleValueFactory().createValue(value);
        this.setValue(v, PropertyType.UNDEFINED);
    }

    /**
     * @inheritDoc
     */
    public void setValue(double value)
        throws ValueFormatException,
               VersionException,
               LockException,
               ConstraintViolationException,
               RepositoryException {
        this.verifyValid();
        Value v =
            this.getOracleSession().getOracleValueFactory().createValue(value);
        this.setValue(v, PropertyType.UNDEFINED);
    }

    /**
     * @inheritDoc
     */
    public void setValue(Calendar value)
        throws ValueFormatException,
               VersionException,
               LockException,
               ConstraintViolationException,
               RepositoryException {
        this.verifyValid();
        Value v =
            value == null ?
            null :
            this.getOracleSession().getOracleValueFactory().createValue(value);
        this.setValue(v, PropertyType.UNDEFINED);
    }

    /**
     * @inheritDoc
     */
    public void setValue(boolean value)
        throws ValueFormatException,
               VersionException,
               LockException,
               ConstraintViolationException,
               RepositoryException {
        this.verifyValid();
        Value v =
            this.getOracleSession().getOracleValueFactory().createValue(value);
        this.setValue(v, PropertyType.UNDEFINED);
    }

    /**
     * @inheritDoc
     */
    public void setValue(Node value)
        throws ValueFormatException,
               VersionException,
               LockException,
               ConstraintViolationException,
               RepositoryException {
        this.verifyValid();
        Value v =
            value == null ?
            null :
            this.getOracleSession().getOracleValueFactory().createValue(value);
        this.setValue(v, PropertyType.UNDEFINED);
    }

    /**
     * @inheritDoc
     */
    public Value getValue()
        throws ValueFormatException,
               RepositoryException {
        this.verifyValid();
        // This base always throws. Every typed getter below reads through getValue, so each throws
        // the same ValueFormatException unless getValue is overridden.
        throw ExceptionFactory.valueFormat("Not singly valued");
    }

    /**
     * @inheritDoc
     */
    public Value[] getValues()
        throws ValueFormatException,
               RepositoryException {
        this.verifyValid();
        // Likewise always throws here; a multi-valued property needs an override to return its
        // values.
        throw ExceptionFactory.valueFormat("Not multiply valued");
    }

    /**
     * @inheritDoc
     */
    public String getString()
        throws ValueFormatException,
               RepositoryException {
        // No verifyValid of its own: getValue performs the check first.
        return this.getValue().getString();
    }

    /**
     * @inheritDoc
     */
    public InputStream getStream()
        throws ValueFormatException,
               RepositoryException {
        return this.getValue().getStream();
    }

    /**
     * @inheritDoc
     */
    public long getLong()
        throws ValueFormatException,
               RepositoryException {
        return this.getValue().getLong();
    }

    /**
     * @inheritDoc
     */
    public double getDouble()
        throws ValueFormatException,
               RepositoryException {
        return this.getValue().getDouble();
    }

    /**
     * @inheritDoc
     */
    public Calendar getDate()
        throws ValueFormatException,
               RepositoryException {
        return this.getValue().getDate();
    }

    /**
     * @inheritDoc
     */
    public boolean getBoolean()
        throws ValueFormatException,
               RepositoryException {
        return this.getValue().getBoolean();
    }

    /**
     * @inheritDoc
     */
    public Node getNode()
        throws ValueFormatException,
               RepositoryException {
        this.verifyValid();

        // The value must be an OracleValue, or the cast throws ClassCastException.
        OracleValue value = (OracleValue) this.getValue();
        // The value holds a UUID, and the node is looked up through the session by that UUID.
        String uuid = value.getReference();

        return this.getSession().getNodeByUUID(uuid);
    }

    /**
     * @inheritDoc
     */
    public long getLength()
        throws ValueFormatException,
               RepositoryException {
        this.verifyValid();
        // Same rule as getValue: the base always throws, so lengths need an override.
        throw ExceptionFactory.valueFormat("Not singly valued");
    }

    /**
     * @inheritDoc
     */
    public long[] getLengths()
        throws ValueFormatException,
               RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.valueFormat("Not multiply valued");
    }

    /**
     * @inheritDoc
     */
    public PropertyDefinition getDefinition()
        throws RepositoryException {
        this.verifyValid();

        // Find the corresponding OraclePropertyDefinition of the parent's node
        // type
        OracleNodeType parentNodeType =
            (OracleNodeType) this.getParent().getPrimaryNodeType();
        // The definition is looked up only on the parent's primary node type, matched against this
        // property.
        OraclePropertyDefinition propertyDefinition =
            parentNodeType.getPropertyDefinition(this);
        // A property with no matching definition is reported as a constraint violation rather than
        // returning null.
        if (propertyDefinition == null) {
            throw ExceptionFactory.constraintViolation("Property " +
                                                       this.getName() +
                                                       " has no " +
                                                       "corresponding " +
                                                       "definition");
        }

        return propertyDefinition;
    }

    /**
     * @inheritDoc
     */
    public abstract int getType()
        throws RepositoryException;

    /**
     * @inheritDoc
     */
    public void accept(ItemVisitor visitor)
        throws RepositoryException {
        visitor.visit(this);
    }

    /**
     * @inheritDoc
     */
    public final void remove()
        throws VersionException,
               LockException,
               ConstraintViolationException,
               RepositoryException {
        this.verifyValid();

        // Check that this property can be removed
        OracleNode parent = (OracleNode) this.getParent();
        // Both the parent's definition and its primary type are read before anything is removed.
        // If verifyCanRemoveProperty throws, the property is left untouched.
        NodeDefinition parentDefinition = parent.getDefinition();
        OracleNodeType parentNodeType =
            (OracleNodeType) parent.getPrimaryNodeType();
        UpdateContext context =
            parentNodeType.verifyCanRemoveProperty(this.getQName(),
                                                   parentDefinition);

        // The context built by the check is handed to the removal so both use the same decision. A
        // false return surfaces as a ConstraintViolationException.
        if (!parent.removeProperty(this, context)) {
            throw ExceptionFactory.constraintViolation("Unable to remove " +
                                                       "property " +
                                                       this.getName());
        }
    }

    /**
     * Returns whether this property has multiple values.
     *
     * @throws RepositoryException
     */
    public abstract Boolean isMultiple()
        throws RepositoryException;

    /*
     * ------------------------- Private Methods --------------------------
     */

    private void setValue(Value value, int type)
        throws RepositoryException {
        // Writes go through the parent node's setProperty under this property's QName, so they
        // follow the same rules as setting the property on the node directly.
        OracleNode node = (OracleNode) this.getParent();
        node.setProperty(this.getQName(), value, type);
    }

    private void setValue(Value[] values, int type)
        throws RepositoryException {
        OracleNode node = (OracleNode) this.getParent();
        node.setProperty(this.getQName(), values, type);
    }

    /*
     * --------------------------- Helper Classes -------------------------
     */

    /**
     * Context object to be used when enforcing changes of OracleNodeType.
     */
    public static class UpdateContext {

        /**
         * Plain holder with no validation; every field starts null or false until set.
         */
        private QName m_QName = null;
        private List m_Values = null;
        private boolean m_Multiple = false;
        private PropertyDefinition m_PropertyDefinition = null;
        private String m_XMLSchemaLexicalValue = null;

        /**
         * Sets the <code>QName</code> of the property being removed or added.
         *
         * @param qname A <code>QName</code>.
         */
        public void setQName(QName qname) {
            m_QName = qname;
        }

        /**
         * Gets the <code>QName</code> of the property being removed or added.
         *
         * @return A <code>QName</code>.
         */
        public QName getQName() {
            return m_QName;
        }

        /**
         * Sets the value or values of this property in a <code>List</code>.
         *
         * @param values A <code>List</code> of values.
         */
        public void setValues(List values) {
            // The list is stored by reference, not copied, so later changes by the caller show
            // through getValues.
            m_Values = values;
        }

        /**
         * Returns the value or values of this property in a <code>List</code>.
         *
         * @return A <code>List</code> of values.
         */
        public List getValues() {
            return m_Values;
        }

        /**
         * Sets whether the property being added may have more than one
         * value.
         *
         * @param multiple <code>true</code> if it may have more than one
         *                 value; <code>false</code> otherwise.
         */
        public void setMultiple(boolean multiple) {
            m_Multiple = multiple;
        }

        /**
         * Returns whether the property being added may have more than one
         * value.
         *
         * @return <code>true</code> if it may have more than one
         *         value; <code>false</code> otherwise.
         */
        public boolean isMultiple() {
            return m_Multiple;
        }

        /**
         * Sets the definition of the property being removed or added.
         *
         * @param propertyDefinition A <code>PropertyDefinition</code>.
         */
        public void setPropertyDefinition(PropertyDefinition propertyDefinition) {
            m_PropertyDefinition = propertyDefinition;
        }

        /**
         * Gets the definition of the property being removed or added.
         *
         * @return A <code>PropertyDefinition</code>.
         */
        public PropertyDefinition getPropertyDefinition() {
            return m_PropertyDefinition;
        }

        /**
         * Sets the XML Schema lexical representation of the property being
         * removed or added.
         *
         * @param value A lexical representation.
         */
        public void setXMLSchemaLexicalValue(String value) {
            m_XMLSchemaLexicalValue = value;
        }

        /**
         * Gets the XML Schema lexical representation of the property being
         * removed or added.
         *
         * @return A lexical representation.
         */
        public String getXMLSchemaLexicalValue() {
            return m_XMLSchemaLexicalValue;
        }
    }
}
