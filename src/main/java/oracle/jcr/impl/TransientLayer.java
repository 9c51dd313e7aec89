/*
 * Keeps a session's unsaved view of the repository: session-only namespace prefix mappings layered
 * over the repository registry, and a cache of resources indexed three ways, by UUID, by current
 * in-memory path and by persistent path. Lookups try the cache first and fall back to the
 * persistence manager, and every loaded resource passes through cache so each UUID has one shared
 * instance. Create, unlink and relink change resources only in memory and re-key the path maps,
 * and refresh discards cached state. Save walks the UUID map, schedules operations on a save
 * operation, completes it and keeps only resources outside the saved subtree. pushResourceCache
 * and popResourceCache swap the three resource maps as a stack and must be called in matching
 * pairs.
 */
package oracle.jcr.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;

import javax.jcr.ItemNotFoundException;
import javax.jcr.NamespaceException;
import javax.jcr.PathNotFoundException;
import javax.jcr.RepositoryException;

import oracle.jcr.spi.PersistenceManager;
import oracle.jcr.spi.Resource;
import oracle.jcr.spi.ResourceNodePath;
import oracle.jcr.spi.SaveOperation;

/**
 * The <i>TransientLayer</i> manages the transient resource cache and
 * the session-scoped namespace mappings of a session.
 * <p>
 * Link states: 1 = linked, 2 = linked for add, 3 = unlinked for remove.
 * Resource states: 1 = persistent, 2 = modified.
 */
public class TransientLayer {

    /**
     * One logger shared by every instance; messages are tagged with the session passed to each
     * call.
     */
    private static final OracleLogger s_Logger = OracleLogger.getLogger(TransientLayer.class);

    /**
     * Owning session, used for the repository namespace registry, the persistence manager and the
     * session id in toString.
     */
    private final OracleSessionImpl m_Session;

    /**
     * URI to prefix for session-only mappings; setNamespacePrefix keeps it the exact inverse of
     * the prefix-to-URI map, so each prefix has one URI and each URI one prefix.
     */
    private final HashMap m_NamespacePrefixesByURI;

    private final HashMap m_NamespaceURIsByPrefix;

    /**
     * Primary cache holding every cached resource, at most one per UUID; the path maps index
     * resources from it. Refresh, save and the push/pop pair replace this map object, so nothing
     * should keep a reference to an old one.
     */
    private HashMap m_ResourcesByUUID;

    /**
     * Keyed by current in-memory path; unlinked resources are taken out, and a changed resource
     * keeps its key when a clean resource with the same path is cached later.
     */
    private HashMap m_ResourcesByPath;

    /**
     * Map of resources by persistent path.
     */
    private HashMap m_ResourcesByPersistentPath;

    /**
     * Map of UUID holders by UUID. Holders of created resources get
     * their UUID updated on save.
     */
    private HashMap m_UUIDHoldersByUUID;

    /**
     * Each entry is an Object[3] of {by UUID, by path, by persistent path} saved by
     * pushResourceCache; the UUID holder map is not part of it.
     */
    private Stack m_ResourceCacheStack;

    /**
     * All maps start empty; the session must not be null.
     */
    protected TransientLayer(OracleSessionImpl session) {
        assert session != null;
        m_Session = session;
        m_NamespacePrefixesByURI = new HashMap();
        m_NamespaceURIsByPrefix = new HashMap();
        m_ResourcesByUUID = new HashMap();
        m_ResourcesByPath = new HashMap();
        m_ResourcesByPersistentPath = new HashMap();
        m_UUIDHoldersByUUID = new HashMap();
        m_ResourceCacheStack = new Stack();
    }

    /**
     * Maps prefix to uri for this session only. Prefixes starting with xml in any letter case, and
     * prefixes already in the persistent registry, are rejected before anything changes.
     */
    public void setNamespacePrefix(String prefix, String uri)
            throws NamespaceException, RepositoryException {

        assert prefix != null;
        assert uri != null;

        RepositoryNamespaceRegistry rnr =
                m_Session.getOracleRepository().getNamespaceRegistry();

        // Lower-casing first means XmlFoo and XMLfoo are rejected as well as xmlfoo.
        if (prefix.toLowerCase().startsWith("xml"))
            throw ExceptionFactory.namespace(
                    "Namespace prefixes may not start with 'XML'");
        if (rnr.isRegisteredNamespacePrefix(prefix))
            throw ExceptionFactory.namespace(
                    "Unable to re-map a prefix in the persistent namespace registry");

        // Drops any earlier mapping of this prefix and then any earlier mapping of this URI, in
        // both directions, before adding the new pair. Example: with a to u1 and b to u2, setting
        // a to u2 removes a/u1 and b/u2 and leaves only a/u2.
        m_NamespacePrefixesByURI.remove(m_NamespaceURIsByPrefix.remove(prefix));
        m_NamespaceURIsByPrefix.remove(m_NamespacePrefixesByURI.remove(uri));
        m_NamespaceURIsByPrefix.put(prefix, uri);
        m_NamespacePrefixesByURI.put(uri, prefix);

        s_Logger.fine(m_Session, "Mapped namespace prefix " + prefix + " to " + uri + " for session duration");
    }

    /**
     * Builds URI to prefix from the registry, then overlays the session mappings with putAll, so a
     * session mapping replaces the registry prefix for the same URI. The result comes from HashMap
     * values and has no defined order.
     */
    public String[] getNamespacePrefixes()
            throws RepositoryException {

        RepositoryNamespaceRegistry rnr =
                m_Session.getOracleRepository().getNamespaceRegistry();
        HashMap prefixesByURI = new HashMap();
        String[] uris = rnr.getNamespaceURIs();
        for (int i = 0; i < uris.length; i++) {
            String uri = uris[i];
            String prefix = rnr.getNamespacePrefix(uri);
            prefixesByURI.put(uri, prefix);
        }
        prefixesByURI.putAll(m_NamespacePrefixesByURI);

        return (String[])prefixesByURI.values().toArray(new String[]{});
    }

    /**
     * A session mapping wins; otherwise the registry answers, and its handling of an unknown
     * prefix decides what the caller gets.
     */
    public String getNamespaceURI(String prefix)
            throws NamespaceException, RepositoryException {

        assert prefix != null;

        String uri = (String)m_NamespaceURIsByPrefix.get(prefix);
        if (uri == null) {
            RepositoryNamespaceRegistry rnr =
                    m_Session.getOracleRepository().getNamespaceRegistry();
            uri = rnr.getNamespaceURI(prefix);
        }

        return uri;
    }

    /**
     * A session mapping wins; otherwise the registry answers, and its handling of an unknown URI
     * decides the result.
     */
    public String getNamespacePrefix(String uri)
            throws NamespaceException, RepositoryException {

        assert uri != null;

        String prefix = (String)m_NamespacePrefixesByURI.get(uri);
        if (prefix == null) {
            RepositoryNamespaceRegistry rnr =
                    m_Session.getOracleRepository().getNamespaceRegistry();
            prefix = rnr.getNamespacePrefix(uri);
        }

        return prefix;
    }

    /**
     * On a cache hit the cached instance is returned as is. On a miss the resource is loaded, its
     * path is corrected for unsaved moves of an ancestor, and it is then cached.
     */
    public Resource getResourceByUUID(String uuid)
            throws ItemNotFoundException, RepositoryException {

        Resource resource;

        assert uuid != null;

        resource = (Resource)m_ResourcesByUUID.get(uuid);

        if (resource == null) {

            boolean isLoggableFiner = s_Logger.isLoggable(Level.FINER);
            if (isLoggableFiner)
                s_Logger.finer(m_Session, "Resource cache miss for UUID " + uuid);

            resource = m_Session.getPersistenceManager()
                    .getResourceByUUID(uuid);

            // if an unsaved move of an ancestor changed this path, fix it up
            Path path = resource.getPath();
            // Walks proper ancestor paths from the parent upward, stopping before the root (size
            // 0). The first one found in the persistent-path map with a LINKED state was moved in
            // memory, so the loaded path is rebased onto its current path. Example: loaded /a/b/c
            // where the resource persisted at /a/b now sits at /x/y gives subPath(2) = c and a new
            // path /x/y/c.
            for (int i = path.size()-1; i > 0; i--) {
                Resource ancestorResource =
                        (Resource)m_ResourcesByPersistentPath.get(path.subPath(0,i));
                if (ancestorResource != null &&
                        ancestorResource.getLinkState() == Resource.LINKSTATE_LINKED) {
                    path = Path.createAbsolutePath(
                            ancestorResource.getPath(), path.subPath(i));
                    resource.setPath(path);
                    break;
                }
            }

            // Passing the resource through cache also indexes it by its current and persistent
            // paths.
            return cache(resource);
        } else {
            if (s_Logger.isLoggable(Level.FINEST))
                s_Logger.finest(m_Session, "Resource cache hit for UUID " + uuid + " (" +
                        resource.getPath() + ")");

            return resource;
        }
    }

    /**
     * Resolves a path relative to an item. If resource is null, the
     * path is treated as absolute.
     */
    protected Resource getResourceByRelativePath(Resource resource, Path path)
            throws PathNotFoundException, RepositoryException {

        // The path must name only nodes, and exactly one of these holds: a starting resource is
        // given, or the path is absolute.
        assert path != null;
        assert path.size() == path.resourceSubPath().size(); // no properties
        assert (resource != null) ^ path.isAbsolute();

        boolean isLoggableFiner = s_Logger.isLoggable(Level.FINER);
        if (isLoggableFiner)
            if (resource == null)
                s_Logger.finer(m_Session, "Get resource by absolute path " + path);
            else
                s_Logger.finer(m_Session, "Get resource by path " + path +
                        " relative to " + resource.getPath() + " (" + resource.getUUID() + ")");

        Path targetPath;
        int resourcePathSize;
        if (resource == null) {
            targetPath = path;
            resourcePathSize = 0;
        } else {
            targetPath = Path.createAbsolutePath(resource.getPath(), path);
            resourcePathSize = resource.getPath().size();
        }
        // A root starting resource is treated like no resource, so a relative lookup from the root
        // takes the same route as an absolute one.
        Resource intermediateResource = resourcePathSize == 0 ? null : resource;
        int pathSize = path.size();
        int targetPathSize = targetPath.size();

        // optimize common case where resource is absolute root
        if (intermediateResource == null && targetPathSize == 0) {
            // Target is the root itself: only the path map is checked, and a miss falls through to
            // loading by absolute path.
            intermediateResource = (Resource)m_ResourcesByPath.get(targetPath);
        } else {
            // search for intermediateResource
            for (int i = 0; i < pathSize; i++) {
                // Tests every prefix of the target below the starting resource, shallowest first,
                // and keeps the deepest cached one. Example: start /a with path b/c tests /a/b and
                // then /a/b/c. A prefix missing from the path map but present in the
                // persistent-path map was removed or moved away in memory, so the target cannot
                // exist.
                Path testPath = targetPath.subPath(0, resourcePathSize+i+1);
                Resource testResource =
                    (Resource)m_ResourcesByPath.get(testPath);
                if (testResource == null) {
                    if (m_ResourcesByPersistentPath.containsKey(testPath)) {
                        // the resource at testPath was removed or moved away
                        throw ExceptionFactory.pathNotFound();
                    }
                } else {
                    assert testResource.getLinkState() != Resource.LINKSTATE_UNLINKED;
                    intermediateResource = testResource;
                }
            }
        }

        // resolve intermediateResource via path to target resource
        Resource targetResource;
        // Three outcomes: nothing cached, so the full target is loaded; a cached ancestor shorter
        // than the target, so only the remainder is resolved in storage; or the target itself was
        // cached and is returned.
        if (intermediateResource == null) {
            if (s_Logger.isLoggable(Level.FINEST))
                s_Logger.finest(m_Session, "Resource cache miss for target path " +
                        targetPath);
            targetResource = m_Session.getPersistenceManager()
                    .getResourceByAbsolutePath(targetPath);
            targetResource = cache(targetResource);
        } else
            if (intermediateResource.getPath().size() < targetPathSize) {
                // A resource never saved has nothing stored below it, so there is no remainder to
                // resolve in storage.
                if (intermediateResource.getPersistentPath() == null) {
                    // intermediateResource is not yet persisted
                    throw ExceptionFactory.pathNotFound();
                }
                // Example: intermediate /a/b and target /a/b/c/d give a remaining path c/d.
                Path remainingPath =
                        targetPath.subPath(intermediateResource.getPath().size());
                if (isLoggableFiner)
                    s_Logger.finer(m_Session, "Resource cache hit for intermediate path " +
                            intermediateResource.getPath() + " (" + intermediateResource.getUUID() +
                            "); resolving remaining path " + remainingPath);
                targetResource = m_Session.getPersistenceManager()
                        .getResourceByRelativePath(intermediateResource, remainingPath);
                targetResource = cache(targetResource);
            } else {
                if (s_Logger.isLoggable(Level.FINEST)) {
                    s_Logger.finest(m_Session, "Resource cache hit for target path " +
                            targetPath + " (" + intermediateResource.getUUID() + ")");
                }
                targetResource = intermediateResource;
            }

        return targetResource;
    }

    protected ResourceIterator getChildResources(Resource resource)
            throws RepositoryException {

        assert resource != null;

        ResourceIterator persistentResources;
        // A LINKED resource without a persistent path was created in this session, so storage has
        // no children for it and an empty iterator stands in.
        if (resource.getLinkState() == Resource.LINKSTATE_LINKED &&
                resource.getPersistentPath() == null) {
            // resource was created but not persisted
            persistentResources =
                new OracleResourceIterator(m_Session, Collections.EMPTY_LIST);
        } else {
            persistentResources =
                m_Session.getPersistenceManager()
                .getChildResources(resource);
        }

        // first, collect unsaved children linked for add
        String resourceUUID = resource.getUUID();
        // Collects every cached LINKED resource whose current parent is this resource, whether
        // newly created or moved in, keyed by the QName of its last path segment; a later match
        // with the same name replaces an earlier one.
        HashMap addSet = new HashMap();
        for (Iterator iter = m_ResourcesByUUID.values().iterator();
                iter.hasNext();) {
            Resource test = (Resource)iter.next();
            if (test.getLinkState() == Resource.LINKSTATE_LINKED &&
                    test.getParentUUID().equals(resourceUUID)) {
                // found test which has resource as parent; use QName of
                // test's last segment as key
                QName testBindingQName = test.getPath().lastSegmentQName();
                addSet.put(testBindingQName, test);
            }
        }

        // next, add actual children
        ArrayList childUUIDs = new ArrayList();
        for (;persistentResources.hasNext();) {

            Resource candidate = persistentResources.nextResource();
            String candidateUUID = candidate.getUUID();
            QName candidateBindingQName = candidate.getPath().lastSegmentQName();
            boolean isChild = true;

            // A persistent child whose name matches an in-memory linked child is replaced by that
            // child, which keeps the persistent child's place in the order. Otherwise the cached
            // instance is used when one exists.
            Resource test = (Resource)addSet.remove(candidateBindingQName);
            if (test != null) {
                // use test
                candidate = test;
            } else {
                // search cache
                test = (Resource)m_ResourcesByUUID.get(candidateUUID);
                if (test == null) {
                    candidate = cache(candidate);
                } else {
                    candidate = test;

                    // A cached LINKED or UNLINKED instance whose persistent parent is this
                    // resource was moved or removed in memory, so it is left out here; if it still
                    // sits under this parent under a new name, the add set supplies it.
                    byte testLinkState = test.getLinkState();
                    if ((testLinkState == Resource.LINKSTATE_LINKED ||
                            testLinkState == Resource.LINKSTATE_UNLINKED) &&
                            test.getPersistentParentUUID().equals(resourceUUID)) {
                        // resource is no longer the parent
                        isChild = false;
                    }
                }
            }

            if (isChild)
                childUUIDs.add(candidate.getUUID());
        }

        // finally, add unsaved children not matched by a persistent child
        for (Iterator addSetIterator = addSet.values().iterator();
                addSetIterator.hasNext();) {
            Resource candidate = (Resource)addSetIterator.next();
            String candidateUUID = candidate.getUUID();
            childUUIDs.add(candidateUUID);
        }

        // The iterator is built from UUIDs, so each child is looked up again when it is iterated.
        return new OracleResourceIterator(m_Session, childUUIDs);
    }

    public Resource getParentResource(Resource resource)
            throws RepositoryException {

        assert resource != null;

        // The root has no parent, so a path of size 0 fails with ItemNotFoundException.
        Path path = resource.getPath();
        int pathSize = path.size();
        if (pathSize == 0) {
            throw ExceptionFactory.itemNotFound();
        }

        Resource parentResource = null;
        // Looks for an anchor on the nearest ancestor path first: a resource cached at that
        // current path, or a removed resource whose persistent path matches. A resource that only
        // moved away from that path is skipped and the search goes on upward.
        search: for (int i = pathSize-1; i > 0; i--) {
            Path testPath = path.subPath(0,i);
            Resource testResource =
                    (Resource)m_ResourcesByPath.get(testPath);
            if (testResource != null) {
                assert testResource.getPath().equals(testPath);
            } else {
                testResource =
                        (Resource)m_ResourcesByPersistentPath.get(testPath);
                if (testResource != null) {
                    assert testResource.getPersistentPath().equals(testPath);
                    if (testResource.getLinkState() == Resource.LINKSTATE_UNLINKED) {
                        // the resource at testPath is removed; resolve
                        // the parent relative to it
                        assert testResource.getParentUUID() == null;
                    } else {
                        // the resource at testPath is moved away, so
                        // continue searching
                        assert testResource.getLinkState() == Resource.LINKSTATE_LINKED;
                        testResource = null;
                    }
                }
            }
            if (testResource != null) {
                // The remainder excludes the last segment, so resolving it from the anchor yields
                // the parent. Example: path /a/b/c (size 3) with an anchor at /a (i = 1) gives
                // remainder b, that is /a/b; an anchor at /a/b gives an empty remainder and the
                // anchor itself.
                Path remainingPath = path.subPath(i, pathSize-1);
                parentResource =
                        getResourceByRelativePath(testResource, remainingPath);
                break search;
            }
        }
        // With no anchor on any ancestor, the parent path is resolved absolutely.
        if (parentResource == null)
            parentResource = getResourceByRelativePath(null, path.subPath(0, pathSize-1));

        return parentResource;
    }

    protected Resource createResource(byte type, Resource parentResource,
            QName bindingQName)
            throws RepositoryException {

        assert parentResource != null;
        assert parentResource.getType() == Resource.TYPE_FOLDER;
        assert bindingQName != null;

        // Names of hierarchy nodes must have an empty namespace URI; only the local part is passed
        // on.
        if (bindingQName.getNamespaceURI().length() != 0)
            throw ExceptionFactory.constraintViolation("Invalid name: " +
                    bindingQName.getName(m_Session) +
                    " (hierarchy node names cannot be namespace qualified)");

        String bindingName = bindingQName.getLocalPart();

        Path path = Path.createAbsolutePath(
                parentResource.getPath(), bindingQName, 1);
        // This check consults only the in-memory path map, so a name held by a cached linked
        // resource is refused with ItemExistsException.
        Resource resource = (Resource)m_ResourcesByPath.get(path);
        if (resource != null) {
            // resource should not be unlinked for remove
            assert resource.getLinkState() != Resource.LINKSTATE_UNLINKED;
            throw ExceptionFactory.itemExists(path.toString());
        }

        // Caching the new resource indexes it by UUID and current path; it has no persistent path
        // yet, so it stays out of the persistent-path map.
        resource = cache(parentResource.createResource(type, bindingName));

        return resource;
    }

    protected void unlinkResource(Resource resource)
            throws RepositoryException {

        assert resource != null;

        Path path = resource.getPath();

        // The resource is marked unlinked before its current path key is dropped, freeing that
        // path for new or moved resources.
        resource.unlinkResource();

        m_ResourcesByPath.remove(path);

        // A persisted resource keeps its UUID and persistent-path entries, so save can schedule
        // its removal and lookups through its old path fail. A never-saved resource and every
        // never-saved cached resource whose path begins with its path are dropped from the UUID
        // and path maps, since storage holds nothing of them.
        if (resource.getPersistentPath() == null) {
            // resource was created but not persisted; drop it and its
            // unpersisted descendants from the cache
            int pathSize = path.size();
            for (Iterator iter = m_ResourcesByUUID.values().iterator();
                    iter.hasNext();) {
                Resource testResource = (Resource)iter.next();
                Path testPath = testResource.getPath();
                if (testResource.getPersistentPath() == null &&
                        testResource.getPath().startsWith(path)) {
                    iter.remove();
                    m_ResourcesByPath.remove(testResource.getPath());
                }
            }
        }
    }

    protected void relinkResource(Resource srcResource,
            Resource destResource, QName destBindingQName)
            throws RepositoryException {

        assert srcResource != null;
        assert destResource != null;
        assert destBindingQName != null;

        // Same rule as createResource: the destination name must have an empty namespace URI.
        if (destBindingQName.getNamespaceURI().length() != 0)
            throw ExceptionFactory.constraintViolation("Invalid name: " +
                    destBindingQName.getName(m_Session) +
                    " (hierarchy node names cannot be namespace qualified)");

        Path srcPath = srcResource.getPath();
        Path destPath = Path.createAbsolutePath(
                destResource.getPath(), destBindingQName, 1);

        // ensure that destPath is unused
        Resource testResource =
                (Resource)m_ResourcesByPath.get(destPath);
        // As in createResource, only the in-memory path map is checked for a clash at the
        // destination.
        if (testResource != null) {
            // testResource should not be unlinked for remove
            assert testResource.getLinkState() != Resource.LINKSTATE_UNLINKED;
            throw ExceptionFactory.itemExists(destPath.toString());
        }

        // change path of relinked resource (but only in memory)
        srcResource.relinkResource(destResource.getUUID(),
                destBindingQName.getLocalPart());
        assert srcResource.getPath().equals(destPath);
        // The moved resource is re-keyed from its old path to the new one; its persistent path is
        // left unchanged, which is how save and the lookups recognise a move.
        m_ResourcesByPath.remove(srcPath);
        m_ResourcesByPath.put(destPath, srcResource);

        // patch remaining paths
        for (Iterator iter = m_ResourcesByUUID.values().iterator();
                iter.hasNext();) {
            // Rewrites every cached resource whose path starts with the old path. Example: moving
            // /a/b to /x/c turns /a/b/d into /x/c/d and swaps its path-map key. Descendants loaded
            // later get the same rebasing in getResourceByUUID.
            testResource = (Resource)iter.next();
            Path testPath = testResource.getPath();
            if (testPath.startsWith(srcPath)) {
                // patch paths; note need to re-map cache
                m_ResourcesByPath.remove(testPath);
                testPath = Path.createAbsolutePath(
                        destPath, testPath.subPath(srcPath.size()));
                testResource.setPath(testPath);
                m_ResourcesByPath.put(testPath, testResource);
            }
        }
    }

    /**
     * Returns true if a cached resource has been added below the given
     * collection, or a persisted child of it has been removed or moved
     * away, without being saved yet.
     */
    protected boolean folderMembersChanged(Resource resource) {
        assert resource != null;
        assert resource.getType() == Resource.TYPE_FOLDER;

        boolean found = false;

        // check every cached resource for a changed direct child
        Path testPath = resource.getPath();
        // The loop variable reuses the parameter; the folder's own path is captured here first.
        int testPathSize = testPath.size();
        for (Iterator iter = m_ResourcesByUUID.values().iterator();
                iter.hasNext();) {
            resource = (Resource)iter.next();
            Path path = resource.getPath();
            Path persistentPath = resource.getPersistentPath();
            byte linkState = resource.getLinkState();
            // A LINKED resource one segment deeper whose path starts with the folder's path is a
            // child that was added or moved in.
            if (linkState == Resource.LINKSTATE_LINKED &&
                    path.size() == testPathSize+1 &&
                    path.subPath(0, testPathSize).equals(testPath)) {
                // child linked for add
                found = true;
                break;
            }
            // A removed or moved resource whose persistent path is one segment below the folder
            // left it, or was renamed inside it; a created resource has no persistent path and
            // does not match here.
            if ((linkState == Resource.LINKSTATE_UNLINKED ||
                    linkState == Resource.LINKSTATE_LINKED) &&
                    persistentPath != null &&
                    persistentPath.size() == testPathSize+1 &&
                    persistentPath.subPath(0, testPathSize).equals(testPath)) {
                // persisted child removed or moved away
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Returns a node from the transient space.
     *
     * @throws ItemNotFoundException if the resource or the node at
     * <code>nodePath</code> cannot be resolved
     */
    public OracleNode getNode(ResourceNodePath resourceNodePath)
            throws ItemNotFoundException, RepositoryException {

        assert resourceNodePath != null;

        // Either a UUID or a resource is used; the resource is first swapped for the cached
        // instance of its UUID, so the node is built on the session's own copy.
        String uuid = resourceNodePath.getResourceUUID();
        Resource resource = resourceNodePath.getResource();
        Path nodePath = resourceNodePath.getNodePath();

        try {

            // get a valid, cached resource
            if (resource == null)
                resource = getResourceByUUID(uuid);
            else
                resource = cache(resource);

            // build a node from the resource
            OracleNode resourceNode =
                    OracleItem.createHierarchyNode(resource);

            // get a relative node from the resource
            return resourceNode.getNode(nodePath);
        } catch (RepositoryException e) {
            // Not-found errors are rewrapped naming the UUID when the resource could not be
            // loaded, or the full target path otherwise; other repository errors pass through
            // unchanged.
            if (e instanceof ItemNotFoundException ||
                    e instanceof PathNotFoundException) {
                String message = resource == null ?
                        "UUID " + uuid :
                        Path.createAbsolutePath(resource.getPath(), nodePath).toString();
                throw ExceptionFactory.itemNotFound("Unable to resolve " +
                        message, e);
            } else
                throw e;
        }
    }

    /**
     * Returns the instance already cached for the UUID when there is one, so callers must use the
     * returned value instead of their argument. Otherwise registers the resource under its UUID
     * and, where allowed, its current and persistent paths.
     */
    private Resource cache(Resource resource) {

        assert resource != null;

        String uuid = resource.getUUID();
        Resource cachedResource = (Resource)m_ResourcesByUUID.get(uuid);
        if (cachedResource == null) {
            m_ResourcesByUUID.put(uuid, resource);

            // Only unchanged resources or freshly created ones (dirty, linked, never saved) may
            // enter the cache here.
            assert resource.getResourceState()
                    == Resource.RESOURCESTATE_CLEAN && resource.getLinkState()
                    == Resource.LINKSTATE_CLEAN || resource.getResourceState()
                    == Resource.RESOURCESTATE_DIRTY && resource.getLinkState()
                    == Resource.LINKSTATE_LINKED && resource.getPersistentPath() == null;
            Path path = resource.getPath();

            /*
             * Add to cache by path unless a changed resource already
             * holds the path.
             */
            cachedResource = (Resource)m_ResourcesByPath.get(path);
            // A path held by a changed resource is not taken over. Example: if X was moved to /a/b
            // and Y, still stored at /a/b, is loaded, Y is cached by UUID only and /a/b keeps
            // pointing at X.
            if (cachedResource == null || cachedResource.getResourceState()
                    == Resource.RESOURCESTATE_CLEAN && cachedResource.getLinkState()
                    == Resource.LINKSTATE_CLEAN)
                m_ResourcesByPath.put(path, resource);

            path = resource.getPersistentPath();
            if (path != null) {

                /*
                 * Add to cache by persistent path unless a changed resource
                 * already holds the persistent path.
                 */
                cachedResource =
                        (Resource)m_ResourcesByPersistentPath.get(path);
                // The same rule protects persistent paths, for example one still held by a removed
                // or moved resource.
                if (cachedResource == null || cachedResource.getResourceState()
                        == Resource.RESOURCESTATE_CLEAN && cachedResource.getLinkState()
                        == Resource.LINKSTATE_CLEAN)
                    m_ResourcesByPersistentPath.put(path, resource);
            }
        } else
            resource = cachedResource;

        return resource;
    }

    protected void refresh(Resource resource, boolean keepChanges) {

        // With no resource and no kept changes, every cached resource is disposed and all four
        // maps are cleared.
        if (resource == null && !keepChanges) {
            for (Iterator iter = m_ResourcesByUUID.values().iterator();
                    iter.hasNext();)
                ((Resource)iter.next()).dispose();
            m_ResourcesByUUID.clear();
            m_ResourcesByPath.clear();
            m_ResourcesByPersistentPath.clear();
            m_UUIDHoldersByUUID.clear();
        } else {
            // Otherwise a resource is kept when it lies outside the refreshed subtree, or when
            // changes are kept and it has any. All others are disposed, so they are loaded again
            // on next access.
            Path refreshPath = resource == null ? null : resource.getPath();

            // allocate new maps sized from the current resource count
            Iterator iter = m_ResourcesByUUID.values().iterator();
            // The old holder map is kept aside so holders of kept resources carry over and holders
            // of discarded ones are dropped.
            HashMap uuidHoldersByUUID = m_UUIDHoldersByUUID;
            // Sized at four thirds of the count to stay under HashMap's default 0.75 load factor;
            // for example 300 resources give 400.
            int sizeEstimate = m_ResourcesByUUID.size()*4/3;
            // The UUID map is replaced, not cleared, because the iterator above still walks the
            // old map while the new one is filled.
            m_ResourcesByUUID = new HashMap(sizeEstimate);
            m_ResourcesByPath.clear();
            m_ResourcesByPersistentPath.clear();
            m_UUIDHoldersByUUID = new HashMap(sizeEstimate);

            // refresh resources
            while (iter.hasNext()) {

                resource = (Resource)iter.next();
                if (refreshPath != null &&
                        !resource.getPath().startsWith(refreshPath) ||
                        keepChanges &&
                        (resource.getResourceState() != Resource.RESOURCESTATE_CLEAN ||
                        resource.getLinkState() != Resource.LINKSTATE_CLEAN)) {
                    /*
                     * Keep and add to maps the resource, after also adding
                     * the UUID holder, if found.
                     */
                    String uuid = resource.getUUID();
                    m_ResourcesByUUID.put(uuid, resource);
                    OracleItem.UUIDHolder holder =
                            (OracleItem.UUIDHolder)uuidHoldersByUUID.get(uuid);
                    if (holder != null)
                        m_UUIDHoldersByUUID.put(uuid, holder);
                    // Removed resources stay out of the path map, matching unlinkResource.
                    if (resource.getLinkState() != Resource.LINKSTATE_UNLINKED) {
                        Path path = resource.getPath();
                        m_ResourcesByPath.put(path, resource);
                    }
                    Path persistentPath = resource.getPersistentPath();
                    if (persistentPath != null) {
                        m_ResourcesByPersistentPath.put(
                                persistentPath, resource);
                    }
                } else {
                    /*
                     * Discard resource, which will be recreated when
                     * it is later re-retrieved.
                     */
                    resource.dispose();
                }
            }
        }
    }

    /**
     * Saves a subtree of changes, or all changes, if resource is null.
     */
    protected void save(Resource resource) throws RepositoryException {

        s_Logger.fine(m_Session, "Save");

        // A created, moved or removed resource cannot be the root of a partial save; one of its
        // ancestors must be saved instead.
        if (resource != null)
            if (resource.getLinkState() == Resource.LINKSTATE_LINKED)
                if (resource.getPersistentPath() == null)
                    throw ExceptionFactory.constraintViolation(
                            "Must save ancestor of newly-created resource");
                else
                    throw ExceptionFactory.constraintViolation(
                            "Must save ancestor of moved resource");
            else if (resource.getLinkState() == Resource.LINKSTATE_UNLINKED) {
                throw ExceptionFactory.constraintViolation(
                        "Must save ancestor of removed resource");
            }

        PersistenceManager persistenceManager =
                m_Session.getPersistenceManager();
        SaveOperation saveOperation =
                persistenceManager.createSaveOperation();

        try {

            /*
             * Allocate collections of saved resources and maps of
             * unsaved resources, sized to avoid resizes.
             */
            Path savePath = resource == null ? null : resource.getPath();
            // Resources outside the subtree are collected into new maps that become the cache only
            // after the save completes, so a failed save leaves the current maps untouched.
            ArrayList savedResources = new ArrayList();
            HashMap uuidHoldersToUpdateByResource = new HashMap();
            int sizeEstimate = m_ResourcesByUUID.size()*4/3;
            HashMap unsavedResourcesByUUID = new HashMap(sizeEstimate);
            HashMap unsavedResourcesByPath = new HashMap(sizeEstimate);
            HashMap unsavedResourcesByPersistentPath = new HashMap(sizeEstimate);
            HashMap unsavedUUIDHoldersByUUID = new HashMap(sizeEstimate);

            /*
             * Save all resources in requested subtree, if specified.
             */
            for (Iterator iter = m_ResourcesByUUID.values().iterator(); iter.hasNext();) {

                /*
                 * Get details of resource.
                 */
                resource = (Resource)iter.next();
                byte resourceState = resource.getResourceState();
                byte linkState = resource.getLinkState();
                Path path = resource.getPath();
                Path persistentPath = resource.getPersistentPath();

                /*
                 * Keep resources outside the requested subtree unsaved,
                 * or throw an exception for a move across it.
                 */
                if (savePath != null &&
                        !path.startsWith(savePath)) {
                    // A resource now outside the subtree but once stored inside it was moved out,
                    // and saving only one end of that move is refused.
                    if (persistentPath != null &&
                            linkState == Resource.LINKSTATE_LINKED &&
                            persistentPath.startsWith(savePath)) {
                        throw ExceptionFactory.constraintViolation(
                                "For moved resource, must save common " +
                                "ancestor of both old path and new path");
                    }
                    String uuid = resource.getUUID();
                    unsavedResourcesByUUID.put(uuid, resource);
                    if (linkState != Resource.LINKSTATE_UNLINKED) {
                        unsavedResourcesByPath.put(path, resource);
                    }
                    if (persistentPath != null) {
                        unsavedResourcesByPersistentPath.put(
                                persistentPath, resource);
                    }
                    OracleItem.UUIDHolder holder =
                            (OracleItem.UUIDHolder)m_UUIDHoldersByUUID.get(uuid);
                    if (holder != null)
                        unsavedUUIDHoldersByUUID.put(uuid, holder);
                    continue;
                }

                /*
                 * Schedule save operation.
                 */
                boolean handled =
                        resourceState == Resource.RESOURCESTATE_CLEAN && linkState == Resource.LINKSTATE_CLEAN; // unchanged resources need no operation
                // A LINKED resource without a persistent path is a creation; its UUID holder is
                // fetched, or made, so it can be updated once the save completes.
                if (persistentPath == null) {
                    if (linkState == Resource.LINKSTATE_LINKED) {
                        s_Logger.finer(m_Session, "Save: create resource " + path);
                        saveOperation.createResource(resource);
                        uuidHoldersToUpdateByResource.put(resource,
                                getUUIDHolder(resource.getUUID()));
                        handled = true;
                    }
                } else
                    if (resourceState == Resource.RESOURCESTATE_DIRTY) {
                        s_Logger.finer(m_Session, "Save: update resource " + path);
                        saveOperation.updateResource(resource);
                        handled = true;
                    }
                // A LINKED resource with a persistent path is a move and may be scheduled in
                // addition to an update. Its old location must also lie in the saved subtree.
                if (persistentPath != null &&
                        linkState == Resource.LINKSTATE_LINKED) {
                    if (savePath != null &&
                            !persistentPath.startsWith(savePath)) {
                        throw ExceptionFactory.constraintViolation(
                                "For moved resource, must save common " +
                                "ancestor of both old path and new path");
                    }
                    s_Logger.finer(m_Session, "Save: relink resource " + persistentPath +
                            " to " + path);
                    saveOperation.relinkResource(resource);
                    handled = true;
                }
                if (persistentPath != null &&
                        linkState == Resource.LINKSTATE_UNLINKED) {
                    s_Logger.finer(m_Session, "Save: unlink resource " + path);
                    saveOperation.unlinkResource(resource);
                    handled = true;
                }

                // Every resource in the subtree must fall under at least one case: unchanged,
                // created, updated, moved or removed.
                assert handled;

                // Unchanged resources in the subtree are listed too, so all of them are disposed
                // and dropped from the cache after the save.
                savedResources.add(resource);
            }

            /*
             * Execute save operation then update UUID holders and dispose of
             * saved resources.
             */
            s_Logger.fine(m_Session, "Save: completing");
            saveOperation.completeSave();
            s_Logger.fine(m_Session, "Save: completed");
            // Clearing the reference marks success, so the finally block does not cancel a
            // completed save.
            saveOperation = null;

            for (Iterator holderEntryIterator =
                    uuidHoldersToUpdateByResource.entrySet().iterator();
                    holderEntryIterator.hasNext();) {
                Map.Entry entry = (Map.Entry)holderEntryIterator.next();
                resource = (Resource)entry.getKey();
                OracleItem.UUIDHolder holder = (OracleItem.UUIDHolder)entry.getValue();
                // Each holder is given the resource's UUID as it stands after completeSave.
                holder.setUUID(resource.getUUID());
            }

            for (Iterator savedIterator = savedResources.iterator();
                    savedIterator.hasNext();) {
                resource = (Resource)savedIterator.next();
                resource.dispose();
            }

            /*
             * Replace maps of resources with maps of unsaved resources.
             */
            m_ResourcesByUUID = unsavedResourcesByUUID;
            m_ResourcesByPath = unsavedResourcesByPath;
            m_ResourcesByPersistentPath =
                    unsavedResourcesByPersistentPath;
            m_UUIDHoldersByUUID = unsavedUUIDHoldersByUUID;
        } finally {
            // Any exception before completeSave, including the constraint violations raised inside
            // the loop, leaves the operation set, so it is cancelled here and the cache maps stay
            // as they were.
            if (saveOperation != null) {
                s_Logger.fine(m_Session, "Save: cancelling");
                saveOperation.cancelSave();
                s_Logger.fine(m_Session, "Save: cancelled");
            }
        }
    }

    /**
     * True when any cached resource differs from storage in content or link state; after a push
     * only the pushed maps are checked.
     */
    protected boolean hasPendingChanges() {

        boolean found = false;

        for (Iterator iter = m_ResourcesByUUID.values().iterator();
                iter.hasNext();) {
            Resource resource = (Resource)iter.next();
            if (resource.getResourceState() != Resource.RESOURCESTATE_CLEAN ||
                    resource.getLinkState() != Resource.LINKSTATE_CLEAN) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Saves the current three resource maps on the stack and installs fresh empty maps when given
     * null, or else the Object[3] previously returned by popResourceCache. Namespace mappings and
     * UUID holders are not swapped.
     */
    protected void pushResourceCache(Object resourceCache) {
        HashMap resourcesByUUID;
        HashMap resourcesByPath;
        HashMap resourcesByPersistentPath;
        if (resourceCache == null) {
            resourcesByUUID = new HashMap();
            resourcesByPath = new HashMap();
            resourcesByPersistentPath = new HashMap();
        } else {
            Object[] caches = (Object[])resourceCache;
            resourcesByUUID = (HashMap)caches[0];
            resourcesByPath = (HashMap)caches[1];
            resourcesByPersistentPath = (HashMap)caches[2];
        }
        m_ResourceCacheStack.push(
                new Object[]{
                    m_ResourcesByUUID, m_ResourcesByPath,
                    m_ResourcesByPersistentPath});
        m_ResourcesByUUID = resourcesByUUID;
        m_ResourcesByPath = resourcesByPath;
        m_ResourcesByPersistentPath = resourcesByPersistentPath;
    }

    /**
     * Hands back the current maps in the same Object[3] form pushResourceCache accepts, and
     * restores the maps saved by the last push; without a matching push, Stack.pop throws
     * EmptyStackException.
     */
    protected Object popResourceCache() {
        Object[] currentResourceCache =
                new Object[]{
                    m_ResourcesByUUID, m_ResourcesByPath,
                    m_ResourcesByPersistentPath};
        Object[] previousResourceCache =
                (Object[])m_ResourceCacheStack.pop();
        m_ResourcesByUUID = (HashMap)previousResourceCache[0];
        m_ResourcesByPath = (HashMap)previousResourceCache[1];
        m_ResourcesByPersistentPath = (HashMap)previousResourceCache[2];
        return currentResourceCache;
    }

    /**
     * Gives one shared holder per UUID, created on first request, so every caller asking for the
     * same UUID sees the same holder and its later updates.
     */
    protected OracleItem.UUIDHolder getUUIDHolder(String uuid) {

        assert uuid != null;

        OracleItem.UUIDHolder holder = (OracleItem.UUIDHolder)m_UUIDHoldersByUUID.get(uuid);
        if (holder == null) {
            holder = new OracleItem.UUIDHolder(uuid);
            m_UUIDHoldersByUUID.put(uuid, holder);
        }

        return holder;
    }

    public String toString() {
        // Identifies the layer by its session's id for logging.
        return "TransientLayer-" + m_Session.getSessionID();
    }
}
