package oracle.jcr;

import java.io.Serializable;

import javax.naming.Referenceable;

/**
 * Represents the configuration of an {@link OracleRepository}.
 */
public interface OracleRepositoryConfiguration extends Serializable,
		Referenceable
{
	/**
	 * Returns the repository descriptor keys.
	 * 
	 * @return the repository descriptor keys.
	 */
	String[] getDescriptorKeys();

	/**
	 * Returns the repository descriptor value for the given key.
	 * 
	 * @param key the repository descriptor key.
	 * @return the repository descriptor value for the given key.
	 */
	String getDescriptor(String key);
}
