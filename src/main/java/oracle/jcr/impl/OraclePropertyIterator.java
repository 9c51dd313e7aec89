package oracle.jcr.impl;

import java.util.Collection;

import javax.jcr.Property;
import javax.jcr.PropertyIterator;

/**
 * <code>OraclePropertyIterator</code> is an iterator over <code>Property</code>
 * objects.
 */
public class OraclePropertyIterator
    extends OracleRangeIterator
    implements PropertyIterator {
    
    /*
     * --------------------------- Constructors -------------------------
     */

    /**
     * Creates a new <code>OraclePropertyIterator</code> instance.
     * 
     * @param collection The collection over which to iterate.
     */
    protected OraclePropertyIterator(Collection collection) {
        super(collection);
    }
    
    /*
     * ------------------------- PropertyIterator Methods ----------------------- 
     */
    
    /**
     * @inheritDoc
     */
    public Property nextProperty() {
        // Each element must be a Property, or the cast throws ClassCastException.
        return (Property) this.next();
    }
}
