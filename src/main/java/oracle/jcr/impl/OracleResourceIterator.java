package oracle.jcr.impl;

import java.util.Collection;

import javax.jcr.RepositoryException;

import oracle.jcr.spi.Resource;

/**
 * Iterates a collection that may hold Resource objects or resource UUID strings; next() hands back
 * a Resource either way, so callers never see the raw UUID.
 */
public class OracleResourceIterator extends OracleRangeIterator implements ResourceIterator {
    
    private final OracleSessionImpl m_Session;
    
    public OracleResourceIterator(OracleSessionImpl session, Collection collection) {
        super(collection);
        assert session != null;
        m_Session = session;
    }

    /**
     * {@inheritDoc}
     */
    public Object next() {
        Object next = super.next();
        // The collection may hold resource UUIDs instead of resources; those
        // are resolved through the session's transient layer on access.
        
        if (next instanceof String)
        {
            final String uuid = (String)next;
            try
            {
                next = m_Session.getTransientLayer().getResourceByUUID(uuid);
            }
            catch (RepositoryException e)
            {
                // A resource listed in the range could not be found, so the
                // range is inconsistent internally.
                throw new RuntimeException(e);
            }
        }
        return next;
    }
    
    /**
     * Return the next <code>Resource</code> in the <code>ResourceIterator</code>
     * @return the next resource in the iteration
     */
    public Resource nextResource() {
        // Any element that is neither a Resource nor a UUID string fails this cast with
        // ClassCastException.
        return (Resource) next();
    }

}
