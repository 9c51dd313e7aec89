package oracle.jcr.impl;

import javax.jcr.RangeIterator;

import oracle.jcr.spi.Resource;

/**
 * An iterator over resources.
 */
public interface ResourceIterator extends RangeIterator {

    /**
     * Return the next <code>Resource</code> in the <code>ResourceIterator</code>
     * @return the next resource in the iteration
     */
    public Resource nextResource();
}
