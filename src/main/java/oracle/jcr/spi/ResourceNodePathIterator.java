/*
 * A range iterator over ResourceNodePath items with a typed next and a close.
 */
package oracle.jcr.spi;

import javax.jcr.RangeIterator;

public abstract interface ResourceNodePathIterator extends RangeIterator
{

    public abstract ResourceNodePath nextResourceNodePath();

    public abstract void close();
}
