package oracle.jcr.impl;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.jcr.Item;
import javax.jcr.ItemNotFoundException;
import javax.jcr.ItemVisitor;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.RepositoryException;
import javax.jcr.Value;
import javax.jcr.lock.Lock;
import javax.jcr.nodetype.NodeDefinition;
import javax.jcr.nodetype.NodeType;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;

import oracle.jcr.impl.nodetype.OracleNodeDefinition;
import oracle.jcr.impl.nodetype.OracleNodeType;

/**
 * This is an abstract base class for JCR node implementations.
 * <p>
 * Subclasses resolve, set, add and remove their own kinds of items by
 * overriding the protected hooks; an override calls the hook of its
 * superclass first and only acts when that did not handle the request.
 */
public abstract class OracleNode extends OracleItem implements Node {

    /**
     * Creates a new <code>OracleNode</code> instance.
     *
     * @param session The session to which this node belongs.
     * @param resourceUUID The UUID of this node's resource.
     */
    protected OracleNode(OracleSessionImpl session,
                         String resourceUUID) {
        super(session, resourceUUID);
    }

    /**
     * @inheritDoc
     */
    public Node addNode(String relPath)
        throws RepositoryException {
        return this.addNode(relPath, null);
    }

    /**
     * @inheritDoc
     * <p>
     * A null node type name selects the default primary type.
     */
    public Node addNode(String relPath, String primaryNodeTypeName)
        throws RepositoryException {
        this.verifyValid();

        Path path = this.createRelativePath(relPath);
        int size = path.size();
        Path.Segment lastSegment =
            size == 0 ? null : path.subPath(size - 1).firstSegment();
        // The last segment must be a plain name. An empty path, a path ending in a non-name
        // segment, or one like "a/b[2]" with an explicit index is rejected before anything is
        // resolved.
        if (!(lastSegment instanceof Path.QNameSegment)
            || ((Path.QNameSegment) lastSegment).isExplicitIndex()) {
            throw ExceptionFactory.repository("Invalid path: " + relPath +
                                              " (last segment must be a " +
                                              "unindexed QName)");
        }
        // A one-segment path adds below this node. A longer one resolves the parent first, so a
        // missing intermediate node fails with PathNotFoundException.
        OracleNode parent =
            size == 1 ? this : this.getNode(path.subPath(0, size - 1));
        // A null type name stays null here; choosing the default primary type is left to
        // verifyCanAddChildNode.
        QName nodeTypeQName =
            primaryNodeTypeName == null ?
            null :
            QName.valueOf(primaryNodeTypeName, this.getOracleSession());

        // Check that the node can be added
        OracleNodeType parentNodeType =
            (OracleNodeType) parent.getPrimaryNodeType();
        // The parent's node type checks the add against the parent's definition and returns the
        // context that the subclass hook then acts on.
        UpdateContext context =
            parentNodeType.verifyCanAddChildNode(
                ((Path.QNameSegment) lastSegment).getQName(), nodeTypeQName,
                parent.getDefinition());

        OracleNode node = parent.addChildNode(context);
        // Null means no subclass hook took the context, which is reported as a constraint
        // violation.
        if (node == null) {
            throw ExceptionFactory.constraintViolation("Unable to add node " +
                                                       relPath);
        }
        return node;
    }

    /**
     * @inheritDoc
     */
    public void orderBefore(String srcChildRelPath, String destChildRelPath)
        throws RepositoryException {
        this.verifyValid();
        // Orderability is checked before either child is resolved, so a non-orderable node fails
        // the same way whatever paths are given.
        if (!this.getPrimaryNodeType().hasOrderableChildNodes()) {
            throw ExceptionFactory.unsupportedRepositoryOperation(
                "Child nodes of " + this.getPath() + " are not orderable");
        }
        // A null destination moves the source child to the end. A missing child on either side
        // fails with ItemNotFoundException.
        OracleNode dest =
            destChildRelPath == null ?
            null :
            this.getChildNode(destChildRelPath);
        this.reorderChildNode(this.getChildNode(srcChildRelPath), dest);
    }

    /**
     * @inheritDoc
     */
    public Property setProperty(String name, Value value)
        throws RepositoryException {
        return this.setProperty(name, value, PropertyType.UNDEFINED);
    }

    /**
     * @inheritDoc
     */
    public Property setProperty(String name, Value value, int type)
        throws RepositoryException {
        this.verifyValid();
        return this.setProperty(
            QName.valueOf(name, this.getOracleSession()), value, type);
    }

    /**
     * @inheritDoc
     */
    public Property setProperty(String name, Value[] values)
        throws RepositoryException {
        return this.setProperty(name, values, PropertyType.UNDEFINED);
    }

    /**
     * @inheritDoc
     */
    public Property setProperty(String name, Value[] values, int type)
        throws RepositoryException {
        this.verifyValid();
        return this.setProperty(
            QName.valueOf(name, this.getOracleSession()), values, type);
    }

    /**
     * @inheritDoc
     */
    public Property setProperty(String name, String[] values)
        throws RepositoryException {
        return this.setProperty(name, values, PropertyType.UNDEFINED);
    }

    /**
     * @inheritDoc
     */
    public Property setProperty(String name, String[] values, int type)
        throws RepositoryException {
        this.verifyValid();
        // A null array removes the property; null elements stay as null entries and are passed on
        // unchanged.
        Value[] vs = null;
        if (values != null) {
            OracleValueFactory vf =
                this.getOracleSession().getOracleValueFactory();
            vs = new Value[values.length];
            for (int i = 0; i < values.length; i++) {
                vs[i] = values[i] == null ? null : vf.createValue(values[i]);
            }
        }
        return this.setProperty(name, vs, type);
    }

    /**
     * @inheritDoc
     */
    public Property setProperty(String name, String value)
        throws RepositoryException {
        return this.setProperty(name, value, PropertyType.UNDEFINED);
    }

    /**
     * @inheritDoc
     */
    public Property setProperty(String name, String value, int type)
        throws RepositoryException {
        this.verifyValid();
        // A null string removes the property instead of storing an empty value.
        Value v =
            value == null ?
            null :
            this.getOracleSession().getOracleValueFactory().createValue(value);
        return this.setProperty(name, v, type);
    }

    /**
     * @inheritDoc
     */
    public Property setProperty(String name, InputStream value)
        throws RepositoryException {
        this.verifyValid();
        Value v =
            value == null ?
            null :
            this.getOracleSession().getOracleValueFactory().createValue(value);
        // Delegating without a type sets the stream value with PropertyType.UNDEFINED.
        return this.setProperty(name, v);
    }

    /**
     * @inheritDoc
     */
    public Property setProperty(String name, boolean value)
        throws RepositoryException {
        this.verifyValid();
        return this.setProperty(
            name,
            this.getOracleSession().getOracleValueFactory().createValue(value));
    }

    /**
     * @inheritDoc
     */
    public Property setProperty(String name, double value)
        throws RepositoryException {
        this.verifyValid();
        return this.setProperty(
            name,
            this.getOracleSession().getOracleValueFactory().createValue(value));
    }

    /**
     * @inheritDoc
     */
    public Property setProperty(String name, long value)
        throws RepositoryException {
        this.verifyValid();
        return this.setProperty(
            name,
            this.getOracleSession().getOracleValueFactory().createValue(value));
    }

    /**
     * @inheritDoc
     */
    public Property setProperty(String name, Calendar value)
        throws RepositoryException {
        this.verifyValid();
        Value v =
            value == null ?
            null :
            this.getOracleSession().getOracleValueFactory().createValue(value);
        return this.setProperty(name, v);
    }

    /**
     * @inheritDoc
     */
    public Property setProperty(String name, Node value)
        throws RepositoryException {
        this.verifyValid();
        // createValue reads the UUID of the given node. A node relying on getUUID of this class
        // throws there, so only referenceable nodes can be stored.
        Value v =
            value == null ?
            null :
            this.getOracleSession().getOracleValueFactory().createValue(value);
        return this.setProperty(name, v);
    }

    /**
     * @inheritDoc
     */
    public Node getNode(String relPath)
        throws RepositoryException {
        this.verifyValid();
        return this.getNode(this.createRelativePath(relPath));
    }

    /**
     * @inheritDoc
     */
    public NodeIterator getNodes(String namePattern)
        throws RepositoryException {
        this.verifyValid();
        // Every child is loaded and filtered in memory; the returned iterator is a snapshot of the
        // matches.
        List nodes = new ArrayList();
        for (NodeIterator iter = this.getNodes(); iter.hasNext();) {
            Node node = iter.nextNode();
            if (matches(node.getName(), namePattern)) {
                nodes.add(node);
            }
        }
        return new OracleNodeIterator(nodes);
    }

    /**
     * @inheritDoc
     */
    public Property getProperty(String relPath)
        throws RepositoryException {
        this.verifyValid();
        return this.getProperty(this.createRelativePath(relPath));
    }

    /**
     * @inheritDoc
     * <p>
     * The returned iterator is open, so that subclasses can add their own
     * properties to it.
     */
    public PropertyIterator getProperties()
        throws RepositoryException {
        this.verifyValid();
        List properties = new ArrayList();
        // jcr:primaryType comes first, so every node lists at least one property.
        properties.add(createPrimaryTypeProperty(this));
        return new OraclePropertyIterator(properties);
    }

    /**
     * @inheritDoc
     */
    public PropertyIterator getProperties(String namePattern)
        throws RepositoryException {
        this.verifyValid();
        List properties = new ArrayList();
        // getProperties is called virtually, so properties added by subclass overrides are
        // filtered too.
        for (PropertyIterator iter = this.getProperties(); iter.hasNext();) {
            Property property = iter.nextProperty();
            if (matches(property.getName(), namePattern)) {
                properties.add(property);
            }
        }
        return new OraclePropertyIterator(properties);
    }

    /**
     * @inheritDoc
     */
    public Item getPrimaryItem()
        throws RepositoryException {
        this.verifyValid();
        String name = this.getPrimaryNodeType().getPrimaryItemName();
        // A node type without a primary item name is reported as ItemNotFoundException rather than
        // null.
        if (name == null) {
            throw ExceptionFactory.itemNotFound("Node " + this.getPath() +
                                                " has no primary item");
        }
        try {
            return this.getItem(this.createRelativePath(name));
        } catch (PathNotFoundException e) {
            throw ExceptionFactory.itemNotFound(name, e);
        }
    }

    /**
     * @inheritDoc
     * <p>
     * Nodes are not referenceable unless a subclass says otherwise.
     */
    public String getUUID()
        throws RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.unsupportedRepositoryOperation(
            "Node " + this.getPath() + " is not referenceable");
    }

    /**
     * @inheritDoc
     */
    public int getIndex()
        throws RepositoryException {
        this.verifyValid();
        // This class has no same-name siblings, so the index here is always 1.
        return 1;
    }

    /**
     * @inheritDoc
     * <p>
     * The returned iterator is open, so that subclasses can add their own
     * references to it.
     */
    public PropertyIterator getReferences()
        throws RepositoryException {
        this.verifyValid();
        return new OraclePropertyIterator(new ArrayList());
    }

    /**
     * @inheritDoc
     */
    public boolean hasNode(String relPath)
        throws RepositoryException {
        try {
            this.getNode(relPath);
            // Only PathNotFoundException means absent; any other failure, including one from
            // verifyValid, propagates.
            return true;
        } catch (PathNotFoundException e) {
            return false;
        }
    }

    /**
     * @inheritDoc
     */
    public boolean hasProperty(String relPath)
        throws RepositoryException {
        try {
            this.getProperty(relPath);
            return true;
        } catch (PathNotFoundException e) {
            return false;
        }
    }

    /**
     * @inheritDoc
     */
    public boolean hasProperties()
        throws RepositoryException {
        // True for any node whose getProperties keeps the jcr:primaryType entry added by this
        // class.
        return this.getProperties().hasNext();
    }

    /**
     * @inheritDoc
     * <p>
     * Mixin node types are not supported.
     */
    public NodeType[] getMixinNodeTypes()
        throws RepositoryException {
        this.verifyValid();
        return new NodeType[0];
    }

    /**
     * @inheritDoc
     */
    public boolean isNodeType(String nodeTypeName)
        throws RepositoryException {
        this.verifyValid();
        return this.getPrimaryNodeType().isNodeType(nodeTypeName);
    }

    /**
     * Mixin node types are not supported.
     */
    public void addMixin(String mixinName)
        throws RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    /**
     * Mixin node types are not supported.
     */
    public void removeMixin(String mixinName)
        throws RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    /**
     * Mixin node types are not supported.
     */
    public boolean canAddMixin(String mixinName)
        throws RepositoryException {
        this.verifyValid();
        return false;
    }

    /**
     * @inheritDoc
     * <p>
     * The root node has no definition and returns null.
     */
    public NodeDefinition getDefinition()
        throws RepositoryException {
        this.verifyValid();

        // Find the corresponding OracleNodeDefinition of the parent's node
        // type
        Node parent;
        // Only the root has no parent, which is how its null definition is detected.
        try {
            parent = this.getParent();
        } catch (ItemNotFoundException e) {
            return null;
        }
        OracleNodeType parentNodeType =
            (OracleNodeType) parent.getPrimaryNodeType();
        OracleNodeDefinition nodeDefinition =
            parentNodeType.getNodeDefinition(this);
        // A child that the parent's type has no definition for is treated as a constraint
        // violation.
        if (nodeDefinition == null) {
            throw ExceptionFactory.constraintViolation("Node " +
                                                       this.getName() +
                                                       " has no " +
                                                       "corresponding " +
                                                       "definition");
        }

        return nodeDefinition;
    }

    /**
     * Versioning is not supported.
     */
    public Version checkin()
        throws RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    /**
     * Versioning is not supported.
     */
    public void checkout()
        throws RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    /**
     * Versioning is not supported.
     */
    public void doneMerge(Version version)
        throws RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    /**
     * Versioning is not supported.
     */
    public void cancelMerge(Version version)
        throws RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    /**
     * @inheritDoc
     * <p>
     * The repository has a single workspace, so a node corresponds only to
     * itself and there is nothing to update.
     */
    public void update(String srcWorkspaceName)
        throws RepositoryException {
        this.verifyValid();
        // Any name other than this session's workspace throws NoSuchWorkspaceException; the same
        // name leaves the node untouched.
        this.verifyWorkspace(srcWorkspaceName);
    }

    /**
     * Versioning is not supported.
     */
    public NodeIterator merge(String srcWorkspace, boolean bestEffort)
        throws RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    /**
     * @inheritDoc
     * <p>
     * The repository has a single workspace, so a node corresponds only to
     * itself.
     */
    public String getCorrespondingNodePath(String workspaceName)
        throws RepositoryException {
        this.verifyValid();
        this.verifyWorkspace(workspaceName);
        return this.getPath();
    }

    /**
     * Versioning is not supported, so a node is always checked out.
     */
    public boolean isCheckedOut()
        throws RepositoryException {
        this.verifyValid();
        return true;
    }

    /**
     * Versioning is not supported.
     */
    public void restore(String versionName, boolean removeExisting)
        throws RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    /**
     * Versioning is not supported.
     */
    public void restore(Version version, boolean removeExisting)
        throws RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    /**
     * Versioning is not supported.
     */
    public void restore(Version version, String relPath,
                        boolean removeExisting)
        throws RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    /**
     * Versioning is not supported.
     */
    public void restoreByLabel(String versionLabel, boolean removeExisting)
        throws RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    /**
     * Versioning is not supported.
     */
    public VersionHistory getVersionHistory()
        throws RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    /**
     * Versioning is not supported.
     */
    public Version getBaseVersion()
        throws RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    /**
     * Locking is not supported.
     */
    public Lock lock(boolean isDeep, boolean isSessionScoped)
        throws RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    /**
     * Locking is not supported.
     */
    public Lock getLock()
        throws RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    /**
     * Locking is not supported.
     */
    public void unlock()
        throws RepositoryException {
        this.verifyValid();
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    /**
     * Locking is not supported, so no node holds a lock.
     */
    public boolean holdsLock()
        throws RepositoryException {
        this.verifyValid();
        return false;
    }

    /**
     * Locking is not supported, so no node is locked.
     */
    public boolean isLocked()
        throws RepositoryException {
        this.verifyValid();
        return false;
    }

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
    public void remove()
        throws RepositoryException {
        this.verifyValid();

        // Check that this node can be removed
        OracleNode parent;
        // The root has no parent and cannot be removed.
        try {
            parent = (OracleNode) this.getParent();
        } catch (ItemNotFoundException e) {
            throw ExceptionFactory.constraintViolation("Unable to remove " +
                                                       "the root node");
        }
        // The parent's definition is null when the parent is the root; it is passed on as is.
        NodeDefinition parentDefinition = parent.getDefinition();
        OracleNodeType parentNodeType =
            (OracleNodeType) parent.getPrimaryNodeType();
        // The node type check runs before the subclass hook, so a forbidden removal never reaches
        // removeChildNode.
        UpdateContext context =
            parentNodeType.verifyCanRemoveChildNode(this.getQName(),
                                                    parentDefinition);

        // False means no subclass hook handled the removal.
        if (!parent.removeChildNode(this, context)) {
            throw ExceptionFactory.constraintViolation("Unable to remove " +
                                                       "node " +
                                                       this.getName());
        }
    }

    /*
     * ------------------------- Protected Methods -------------------------
     */

    /**
     * Sets a single-valued property, or removes it when the value is null.
     *
     * @return the property, or null if it was removed.
     */
    protected Property setProperty(QName name, Value value, int type)
        throws RepositoryException {
        if (value == null) {
            this.removeProperty(name);
            return null;
        }
        // The multiple flag lets the node type tell a single value from a one-element multi-valued
        // property.
        return this.setProperty(name, new Value[] { value }, false, type);
    }

    /**
     * Sets a multi-valued property, or removes it when the values are null.
     *
     * @return the property, or null if it was removed.
     */
    protected Property setProperty(QName name, Value[] values, int type)
        throws RepositoryException {
        if (values == null) {
            this.removeProperty(name);
            return null;
        }
        // An empty array is still set, as a multi-valued property with no values.
        return this.setProperty(name, values, true, type);
    }

    /**
     * Resolves a descendant item of this node. This handles the items every
     * node has; subclasses resolve their own.
     *
     * @param relPath A relative path whose first segment is a QName segment.
     * @param propertyOnly Whether only a property is wanted.
     * @return the item, or null if this node has no such item.
     */
    protected OracleItem getDescendantItem(Path relPath,
                                           boolean propertyOnly)
        throws RepositoryException {
        // The cast relies on the caller passing a path whose first segment is a name segment.
        Path.QNameSegment segment = (Path.QNameSegment) relPath.firstSegment();
        OracleItem item = null;
        // Only jcr:primaryType with index 1 is handled here; "jcr:primaryType[2]" falls through to
        // null. The remaining segments are resolved by the property itself.
        if (segment.getQName().equals(QName.QNAME_JCRPRIMARYTYPE)
            && segment.getIndex() == 1) {
            item = createPrimaryTypeProperty(this)
                .resolveItem(relPath.subPath(1), propertyOnly);
        }
        return item;
    }

    /**
     * Sets a property that the node type allows.
     *
     * @return the property, or null if this node does not handle it.
     */
    protected OracleProperty setProperty(OracleProperty.UpdateContext context)
        throws RepositoryException {
        // This class handles no properties itself, so without an override the caller reports a
        // constraint violation.
        return null;
    }

    /**
     * Removes a property that the node type allows to be removed.
     *
     * @return whether this node handled the removal.
     */
    protected boolean removeProperty(OracleProperty property,
                                     OracleProperty.UpdateContext context)
        throws RepositoryException {
        return false;
    }

    /**
     * Adds a child node that the node type allows.
     *
     * @return the node, or null if this node does not handle it.
     */
    protected OracleNode addChildNode(UpdateContext context)
        throws RepositoryException {
        // Returning null makes addNode report a constraint violation unless an override handles
        // the context.
        return null;
    }

    /**
     * Removes a child node that the node type allows to be removed.
     *
     * @return whether this node handled the removal.
     */
    protected boolean removeChildNode(OracleNode node, UpdateContext context)
        throws RepositoryException {
        return false;
    }

    /**
     * Moves this node below another node under a new name.
     *
     * @return whether this node handled the move.
     */
    protected boolean relink(OracleNode destNode, QName destBindingName)
        throws RepositoryException {
        return false;
    }

    /**
     * Moves a child node before another child node, or to the end when
     * <code>dest</code> is null.
     */
    protected void reorderChildNode(OracleNode src, OracleNode dest)
        throws RepositoryException {
        // Reordering fails with UnsupportedRepositoryOperationException unless a subclass
        // overrides this.
        throw ExceptionFactory.unsupportedRepositoryOperation();
    }

    /**
     * Returns whether this node has siblings of the same name.
     */
    protected boolean hasSameNameSiblings()
        throws RepositoryException {
        return false;
    }

    /*
     * ------------------------- Private Methods --------------------------
     */

    private Property setProperty(QName name, Value[] values, boolean multiple,
                                 int type)
        throws RepositoryException {
        // The node type validates name, values, arity and type first; the resulting context is
        // what the subclass hook acts on.
        OracleNodeType nodeType = (OracleNodeType) this.getPrimaryNodeType();
        OracleProperty.UpdateContext context =
            nodeType.verifyCanSetProperty(name, values, multiple, type);
        OracleProperty property = this.setProperty(context);
        // Null means no hook in the class chain set the property.
        if (property == null) {
            throw ExceptionFactory.constraintViolation(
                "Unable to set property " + name.getName(this.getOracleSession()));
        }
        return property;
    }

    private void removeProperty(QName name)
        throws RepositoryException {
        OracleProperty property;
        try {
            // Properties are looked up at index 1. An absent property makes removal a no-op, so
            // setting null on a missing property does not fail.
            property = this.getProperty(
                Path.createRelativePath(name, 1, this.getOracleSession()));
        } catch (PathNotFoundException e) {
            return;
        }
        property.remove();
    }

    private OracleNode getChildNode(String relPath)
        throws RepositoryException {
        try {
            return this.getNode(this.createRelativePath(relPath));
        } catch (PathNotFoundException e) {
            throw ExceptionFactory.itemNotFound(relPath, e);
        }
    }

    private void verifyWorkspace(String workspaceName)
        throws RepositoryException {
        // The comparison is made on this session's name, so a null workspace name throws
        // NoSuchWorkspaceException rather than NullPointerException.
        if (!this.getSession().getWorkspace().getName().equals(workspaceName)) {
            throw ExceptionFactory.noSuchWorkspace(workspaceName);
        }
    }

    private Path createRelativePath(String relPath) {
        return Path.createRelativePath(relPath, this.getOracleSession());
    }

    /**
     * Returns whether a name matches a JCR name pattern: names and
     * <code>*</code> wildcards, alternatives separated by <code>|</code>.
     */
    private static boolean matches(String name, String namePattern) {
        // Each alternative is tried on its own, and the whole name must match it, because
        // String.matches anchors at both ends. A null pattern throws NullPointerException.
        String[] patterns = namePattern.split("\\|");
        for (int i = 0; i < patterns.length; i++) {
            StringBuffer regex = new StringBuffer();
            // The limit of -1 keeps trailing empty parts, so "jcr:*" splits into "jcr:" and "" and
            // still ends in a wildcard. Whitespace around each alternative is trimmed, so "a | b"
            // works.
            String[] parts = patterns[i].trim().split("\\*", -1);
            for (int j = 0; j < parts.length; j++) {
                if (j > 0) {
                    regex.append(".*");
                }
                // Quoting makes every other character literal, so a dot or bracket in a pattern is
                // not a regex operator. For "jcr:*|nt:file", "jcr:content" matches the first
                // alternative and "nt:file" the second.
                regex.append(Pattern.quote(parts[j]));
            }
            if (name.matches(regex.toString())) {
                return true;
            }
        }
        return false;
    }

    /*
     * --------------------------- Helper Classes -------------------------
     */

    /**
     * Context object to be used when enforcing changes of OracleNodeType.
     */
    public static class UpdateContext {

        /**
         * All three fields stay null until set, so a getter returns null for anything the
         * verifying node type did not fill in.
         */
        private QName m_QName = null;
        private NodeType m_NodeType = null;
        private NodeDefinition m_NodeDefinition = null;

        /**
         * Sets the <code>QName</code> of the node being removed or added.
         *
         * @param qname A <code>QName</code>.
         */
        public void setQName(QName qname) {
            m_QName = qname;
        }

        /**
         * Gets the <code>QName</code> of the node being removed or added.
         */
        public QName getQName() {
            return m_QName;
        }

        /**
         * Sets the primary node type of the node being added.
         *
         * @param nodeType A <code>NodeType</code>.
         */
        public void setNodeType(NodeType nodeType) {
            m_NodeType = nodeType;
        }

        /**
         * Gets the primary node type of the node being added.
         */
        public NodeType getNodeType() {
            return m_NodeType;
        }

        /**
         * Sets the definition of the node being removed or added.
         *
         * @param nodeDefinition A <code>NodeDefinition</code>.
         */
        public void setNodeDefinition(NodeDefinition nodeDefinition) {
            m_NodeDefinition = nodeDefinition;
        }

        /**
         * Gets the definition of the node being removed or added.
         */
        public NodeDefinition getNodeDefinition() {
            return m_NodeDefinition;
        }
    }
}
