package oracle.jcr;

import javax.jcr.Session;

/**
 * A framework-specific session-level view. Instances may be cast from instances
 * of type {@link javax.jcr.Session}.
 */
public interface OracleSession extends Session {
}
