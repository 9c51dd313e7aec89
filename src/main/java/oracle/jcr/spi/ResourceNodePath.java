/*
 * Pairs a resource, given both as UUID and as object, with a node path inside it and a score.
 */
package oracle.jcr.spi;

import oracle.jcr.impl.Path;

public abstract interface ResourceNodePath
{

    public abstract String getResourceUUID();

    public abstract Resource getResource();

    public abstract Path getNodePath();

    public abstract Double getScore();
}
