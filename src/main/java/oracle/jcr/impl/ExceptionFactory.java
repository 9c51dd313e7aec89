/*
 * Builds the repository's checked exception types through static methods, so code never calls
 * their constructors directly. Each exception kind has four overloads: no arguments, a message, a
 * message with a cause, and a cause alone. Every overload that takes a cause first checks whether
 * that cause is unchecked and, if so, throws it as it is instead of wrapping it. Otherwise it
 * returns a new instance for the caller to throw. otherwiseFailed sits above these and reuses an
 * existing repository exception before it falls back to the generic wrapping path.
 */
package oracle.jcr.impl;

import javax.jcr.RepositoryException;

import oracle.jcr.impl.exception.AccessDeniedException;
import oracle.jcr.impl.exception.ConstraintViolationException;
import oracle.jcr.impl.exception.InvalidItemStateException;
import oracle.jcr.impl.exception.InvalidQueryException;
import oracle.jcr.impl.exception.InvalidSerializedDataException;
import oracle.jcr.impl.exception.ItemExistsException;
import oracle.jcr.impl.exception.ItemNotFoundException;
import oracle.jcr.impl.exception.LockException;
import oracle.jcr.impl.exception.LoginException;
import oracle.jcr.impl.exception.MergeException;
import oracle.jcr.impl.exception.NamespaceException;
import oracle.jcr.impl.exception.NoSuchNodeTypeException;
import oracle.jcr.impl.exception.NoSuchWorkspaceException;
import oracle.jcr.impl.exception.PathNotFoundException;
import oracle.jcr.impl.exception.ReferentialIntegrityException;
import oracle.jcr.impl.exception.UnsupportedRepositoryOperationException;
import oracle.jcr.impl.exception.ValueFormatException;
import oracle.jcr.impl.exception.VersionException;

/**
 * A factory class that is used to acquire exception instances.
 */
public class ExceptionFactory {
	/**
	 * The constructor is private and every member is static, so no instance is ever created and
	 * the class holds no state.
	 */
	private ExceptionFactory() {
	}

	/**
	 * Turns an arbitrary failure into something a repository method can throw. If t is already a
	 * javax.jcr.RepositoryException or a subclass, that same object comes back. Anything else goes
	 * through repository(msg, t). Examples: an IOException returns a new wrapper with msg and the
	 * IOException as cause; an IllegalStateException is thrown from inside repository() and
	 * nothing is returned; a null t fails instanceof and becomes a wrapper with a null cause.
	 */
	public static RepositoryException otherwiseFailed(String msg, Throwable t)
			throws RuntimeException {
		RepositoryException e;
		// In this branch msg is ignored, so the original exception keeps its own message and stack
		// trace. It is not wrapped a second time.
		if (t instanceof RepositoryException) {
			e = (RepositoryException) t;
		} else {
			// This assignment compiles only because the package's own RepositoryException is a
			// subtype of javax.jcr.RepositoryException, so the wrapper can be returned through the
			// wider type.
			e = ExceptionFactory.repository(msg, t);
		}
		return e;
	}

	/**
	 * This is the generic fallback kind, used when no more specific exception below fits.
	 */
	public static oracle.jcr.impl.exception.RepositoryException repository() {
		return new oracle.jcr.impl.exception.RepositoryException();
	}

	public static oracle.jcr.impl.exception.RepositoryException repository(String msg) {
		return new oracle.jcr.impl.exception.RepositoryException(msg);
	}

	public static oracle.jcr.impl.exception.RepositoryException repository(String msg, Throwable t)
			throws RuntimeException {
		// The check must come before construction. Otherwise an unchecked cause would be hidden
		// inside a checked wrapper and reach different catch blocks. When it fires, the method
		// never returns.
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new oracle.jcr.impl.exception.RepositoryException(msg, t);
	}

	/**
	 * This overload follows the same rethrow rule but passes only the cause. Any message then
	 * comes from that exception's own constructor.
	 */
	public static oracle.jcr.impl.exception.RepositoryException repository(Throwable t)
			throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new oracle.jcr.impl.exception.RepositoryException(t);
	}

	/**
	 * The four accessDenied overloads follow the same pattern as the repository group above. The
	 * no-argument and message-only forms never throw, because they have no cause to check.
	 */
	public static AccessDeniedException accessDenied() {
		return new AccessDeniedException();
	}

	public static AccessDeniedException accessDenied(String msg) {
		return new AccessDeniedException(msg);
	}

	/**
	 * The throws RuntimeException clause has no effect on callers, since the exception is
	 * unchecked. It records that an unchecked cause is thrown here instead of being returned.
	 */
	public static AccessDeniedException accessDenied(String msg, Throwable t)
			throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new AccessDeniedException(msg, t);
	}

	public static AccessDeniedException accessDenied(Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new AccessDeniedException(t);
	}

	/**
	 * The constraintViolation overloads repeat the same four-way shape. Only the concrete type of
	 * the returned exception differs.
	 */
	public static ConstraintViolationException constraintViolation() {
		return new ConstraintViolationException();
	}

	public static ConstraintViolationException constraintViolation(String msg) {
		return new ConstraintViolationException(msg);
	}

	/**
	 * A cause such as NullPointerException is thrown straight back out. A checked cause ends up as
	 * the cause of the new exception, together with msg.
	 */
	public static ConstraintViolationException constraintViolation(String msg, Throwable t)
			throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new ConstraintViolationException(msg, t);
	}

	public static ConstraintViolationException constraintViolation(Throwable t)
			throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new ConstraintViolationException(t);
	}

	/**
	 * The invalidItemState overloads follow the same shape. The no-argument form gives an
	 * exception with neither message nor cause.
	 */
	public static InvalidItemStateException invalidItemState() {
		return new InvalidItemStateException();
	}

	public static InvalidItemStateException invalidItemState(String msg) {
		return new InvalidItemStateException(msg);
	}

	/**
	 * The cause is checked before construction. A null t is not a RuntimeException, so it reaches
	 * the constructor as a null cause.
	 */
	public static InvalidItemStateException invalidItemState(String msg, Throwable t)
			throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new InvalidItemStateException(msg, t);
	}

	public static InvalidItemStateException invalidItemState(Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new InvalidItemStateException(t);
	}

	/**
	 * The invalidQuery overloads follow the same construction pattern. Their callers get the
	 * query-specific type back.
	 */
	public static InvalidQueryException invalidQuery() {
		return new InvalidQueryException();
	}

	public static InvalidQueryException invalidQuery(String msg) {
		return new InvalidQueryException(msg);
	}

	/**
	 * An unchecked parse or runtime failure passed as t escapes unchanged. Only checked causes are
	 * wrapped.
	 */
	public static InvalidQueryException invalidQuery(String msg, Throwable t)
			throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new InvalidQueryException(msg, t);
	}

	public static InvalidQueryException invalidQuery(Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new InvalidQueryException(t);
	}

	/**
	 * The invalidSerializedData overloads follow the same four-overload pattern.
	 */
	public static InvalidSerializedDataException invalidSerializedData() {
		return new InvalidSerializedDataException();
	}

	public static InvalidSerializedDataException invalidSerializedData(String msg) {
		return new InvalidSerializedDataException(msg);
	}

	/**
	 * The message and cause are kept together only when the cause is checked. An unchecked cause
	 * is rethrown and msg is lost.
	 */
	public static InvalidSerializedDataException invalidSerializedData(String msg, Throwable t)
			throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new InvalidSerializedDataException(msg, t);
	}

	public static InvalidSerializedDataException invalidSerializedData(Throwable t)
			throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new InvalidSerializedDataException(t);
	}

	/**
	 * The itemExists overloads follow the same pattern, with the same rethrow rule in the two
	 * forms that take a cause.
	 */
	public static ItemExistsException itemExists() {
		return new ItemExistsException();
	}

	public static ItemExistsException itemExists(String msg) {
		return new ItemExistsException(msg);
	}

	/**
	 * The rethrow happens before any allocation, so no ItemExistsException is ever created for an
	 * unchecked cause.
	 */
	public static ItemExistsException itemExists(String msg, Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new ItemExistsException(msg, t);
	}

	public static ItemExistsException itemExists(Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new ItemExistsException(t);
	}

	/**
	 * The itemNotFound overloads follow the same factory shape.
	 */
	public static ItemNotFoundException itemNotFound() {
		return new ItemNotFoundException();
	}

	public static ItemNotFoundException itemNotFound(String msg) {
		return new ItemNotFoundException(msg);
	}

	/**
	 * This uses the same unchecked-cause guard as the other message-and-cause overloads.
	 */
	public static ItemNotFoundException itemNotFound(String msg, Throwable t)
			throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new ItemNotFoundException(msg, t);
	}

	public static ItemNotFoundException itemNotFound(Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new ItemNotFoundException(t);
	}

	/**
	 * The lock overloads produce the lock-specific exception type.
	 */
	public static LockException lock() {
		return new LockException();
	}

	public static LockException lock(String msg) {
		return new LockException(msg);
	}

	/**
	 * An unchecked cause propagates directly from this call rather than from the caller's later
	 * throw statement.
	 */
	public static LockException lock(String msg, Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new LockException(msg, t);
	}

	public static LockException lock(Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new LockException(t);
	}

	/**
	 * The login overloads follow the same four-way construction.
	 */
	public static LoginException login() {
		return new LoginException();
	}

	public static LoginException login(String msg) {
		return new LoginException(msg);
	}

	/**
	 * A checked failure passed as t is attached as the cause. An unchecked one is thrown
	 * immediately.
	 */
	public static LoginException login(String msg, Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new LoginException(msg, t);
	}

	public static LoginException login(Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new LoginException(t);
	}

	/**
	 * The merge overloads follow the same shape.
	 */
	public static MergeException merge() {
		return new MergeException();
	}

	public static MergeException merge(String msg) {
		return new MergeException(msg);
	}

	/**
	 * This shares the guard rule, so a caller that writes throw around this call may instead see
	 * the unchecked cause thrown from here.
	 */
	public static MergeException merge(String msg, Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new MergeException(msg, t);
	}

	public static MergeException merge(Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new MergeException(t);
	}

	/**
	 * The namespace overloads follow the same pattern.
	 */
	public static NamespaceException namespace() {
		return new NamespaceException();
	}

	public static NamespaceException namespace(String msg) {
		return new NamespaceException(msg);
	}

	/**
	 * This uses the same check-then-wrap order as every other overload that takes a cause.
	 */
	public static NamespaceException namespace(String msg, Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new NamespaceException(msg, t);
	}

	public static NamespaceException namespace(Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new NamespaceException(t);
	}

	/**
	 * The noSuchNodeType overloads follow the same pattern.
	 */
	public static NoSuchNodeTypeException noSuchNodeType() {
		return new NoSuchNodeTypeException();
	}

	public static NoSuchNodeTypeException noSuchNodeType(String msg) {
		return new NoSuchNodeTypeException(msg);
	}

	/**
	 * The result is returned, not thrown, unless t is unchecked.
	 */
	public static NoSuchNodeTypeException noSuchNodeType(String msg, Throwable t)
			throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new NoSuchNodeTypeException(msg, t);
	}

	public static NoSuchNodeTypeException noSuchNodeType(Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new NoSuchNodeTypeException(t);
	}

	/**
	 * The noSuchWorkspace overloads follow the same pattern.
	 */
	public static NoSuchWorkspaceException noSuchWorkspace() {
		return new NoSuchWorkspaceException();
	}

	public static NoSuchWorkspaceException noSuchWorkspace(String msg) {
		return new NoSuchWorkspaceException(msg);
	}

	/**
	 * This uses the same guard and then wraps the message and the checked cause.
	 */
	public static NoSuchWorkspaceException noSuchWorkspace(String msg, Throwable t)
			throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new NoSuchWorkspaceException(msg, t);
	}

	public static NoSuchWorkspaceException noSuchWorkspace(Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new NoSuchWorkspaceException(t);
	}

	/**
	 * The pathNotFound overloads follow the same pattern.
	 */
	public static PathNotFoundException pathNotFound() {
		return new PathNotFoundException();
	}

	public static PathNotFoundException pathNotFound(String msg) {
		return new PathNotFoundException(msg);
	}

	/**
	 * An unchecked cause escapes as it is, and a checked or null cause is wrapped with msg.
	 */
	public static PathNotFoundException pathNotFound(String msg, Throwable t)
			throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new PathNotFoundException(msg, t);
	}

	public static PathNotFoundException pathNotFound(Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new PathNotFoundException(t);
	}

	/**
	 * The referentialIntegrity overloads follow the same pattern.
	 */
	public static ReferentialIntegrityException referentialIntegrity() {
		return new ReferentialIntegrityException();
	}

	public static ReferentialIntegrityException referentialIntegrity(String msg) {
		return new ReferentialIntegrityException(msg);
	}

	/**
	 * This applies the same unchecked rethrow before building the exception.
	 */
	public static ReferentialIntegrityException referentialIntegrity(String msg, Throwable t)
			throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new ReferentialIntegrityException(msg, t);
	}

	public static ReferentialIntegrityException referentialIntegrity(Throwable t)
			throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new ReferentialIntegrityException(t);
	}

	/**
	 * The unsupportedRepositoryOperation overloads follow the same shape and return the most
	 * specific type declared.
	 */
	public static UnsupportedRepositoryOperationException unsupportedRepositoryOperation() {
		return new UnsupportedRepositoryOperationException();
	}

	public static UnsupportedRepositoryOperationException unsupportedRepositoryOperation(String msg) {
		return new UnsupportedRepositoryOperationException(msg);
	}

	/**
	 * Unchecked causes are thrown rather than wrapped, as in every other message-and-cause
	 * overload.
	 */
	public static UnsupportedRepositoryOperationException unsupportedRepositoryOperation(String msg,
			Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new UnsupportedRepositoryOperationException(msg, t);
	}

	public static UnsupportedRepositoryOperationException unsupportedRepositoryOperation(Throwable t)
			throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new UnsupportedRepositoryOperationException(t);
	}

	/**
	 * The valueFormat overloads follow the same pattern.
	 */
	public static ValueFormatException valueFormat() {
		return new ValueFormatException();
	}

	public static ValueFormatException valueFormat(String msg) {
		return new ValueFormatException(msg);
	}

	/**
	 * A RuntimeException from value conversion passed as t propagates unchanged instead of
	 * becoming a ValueFormatException.
	 */
	public static ValueFormatException valueFormat(String msg, Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new ValueFormatException(msg, t);
	}

	public static ValueFormatException valueFormat(Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new ValueFormatException(t);
	}

	/**
	 * The version overloads are the last group and follow the same four-way pattern.
	 */
	public static VersionException version() {
		return new VersionException();
	}

	public static VersionException version(String msg) {
		return new VersionException(msg);
	}

	/**
	 * This uses the same guard, and wraps only when the cause is checked or null.
	 */
	public static VersionException version(String msg, Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new VersionException(msg, t);
	}

	/**
	 * When the cause is unchecked it is thrown here, so the new exception is built only from a
	 * checked or null cause.
	 */
	public static VersionException version(Throwable t) throws RuntimeException {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}

		return new VersionException(t);
	}
}
