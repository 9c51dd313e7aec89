package oracle.jcr.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.jcr.RangeIterator;

/**
 * <code>OracleRangeIterator</code> is an iterator over unspecified items.
 * <p>
 * <code>OracleRangeIterator</code> accepts components from Java collections
 * and/or <code>RangeIterator</code>s. The components are exposed iteratively, meaning
 * that the first component is exposed entirely prior to moving to the second, 
 * et cetera. No sorting of components is performed.
 */
public class OracleRangeIterator
    implements RangeIterator {
    
    /*
     * ------------------------- Fields --------------------------------
     */
    
    /**
     * An <code>ArrayList</code> containing the iterators of collections and 
     * <code>OracleRangeIterator</code> objects over which we are iterating, or
     * <code>null</code> if this instance is closed.
     */
    private ArrayList m_Components = new ArrayList();

    /**
     * The zero-based index of the component of {@link m_Components} over which 
     * we are currently iterating.
     */
    private int m_ComponentIndex = -1;

    /**
     * The size of this iterator, or -1 if unknown.
     */
    private long m_Size = 0;
    
    /**
     * The position of this iterator (zero-based).
     */
    private long m_Position = 0;
    
    /*
     * ------------------------- Constructors -------------------------
     */
    
    /**
     * Creates a new <code>OracleRangeIterator</code> instance.
     */
    protected OracleRangeIterator() {
        // Starts empty with index -1 and size 0. The first hasNext moves the index onto component
        // 0.
        super();
    }
    
    /**
     * Creates a new <code>OracleRangeIterator</code> instance containing the 
     * contents of <code>collection</code>.
     * 
     * @param collection The single collection over which to iterate.
     */
    protected OracleRangeIterator(Collection collection) {
        // add runs here before any hasNext, so it cannot hit the closed check.
        this();
        this.add(collection);
    }
    
    /**
     * Creates a new <code>OracleRangeIterator</code> instance containing the
     * contents of <code>iterator</code>.
     * 
     * @param iterator The single <code>RangeIterator</code> over which
     *                 to iterate.
     */
    protected OracleRangeIterator(RangeIterator iterator) {
        this();
        this.add(iterator);
    }
    
    /*
     * ------------------ Implementations of Iterator Methods ------------------
     */

    /**
     * @inheritDoc
     */
    public final boolean hasNext() {
        boolean b = false;
        if (m_Components != null) {
            // hasNext is not a pure query. It steps past exhausted components, closing those that
            // are OracleRangeIterators. It stops on the first component that still has an element.
            while (m_ComponentIndex < m_Components.size()) {
                if (m_ComponentIndex >= 0) {
                    Iterator component =
                        (Iterator) m_Components.get(m_ComponentIndex);
                    if (component.hasNext()) {
                        b = true;
                        break;
                    }
                    // If we reached here, we have reached the end of this
                    // iteration
                    else if (component instanceof OracleRangeIterator) {
                        // We close the iteration on behalf of the Iterator to
                        // ensure that it frees its resources
                        ((OracleRangeIterator) component).close();
                    }
                }
                
                // Move to the next component if necessary
                m_ComponentIndex++;
            }
            
            // If we have reached here and there are no more elements, close
            // this iterator in order to ensure that all sub-iterators are
            // properly closed
            if (!b) {
                // Exhausting every component closes this iterator. From then on hasNext returns
                // false and add throws IllegalStateException.
                this.close();
            }
        }
        
        return b;
    }

    /**
     * @inheritDoc
     */
    public Object next()
        throws NoSuchElementException {
        if (!this.hasNext()) {
            throw new NoSuchElementException();
        }
        
        // hasNext has just left m_ComponentIndex on a component with an element, so this get is in
        // range.
        Object next =
            ((Iterator) m_Components.get(m_ComponentIndex)).next();

        // Position counts elements returned so far. The following hasNext call closes any
        // sub-iterator emptied by this element, without waiting for the caller.
        m_Position++;
        
        // If we reached the end of the iteration on the most recent component,
        // ensure that we close the enclosed iterators
        this.hasNext();
        
        return next;
    }

    /**
     * @throws UnsupportedOperationException
     */
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    /*
     * ------------------ Implementations of RangeIterator Methods --------------
     */
    
    /**
     * @inheritDoc
     */
    public final void skip(long skipNum) {
        // Skipping past the end throws NoSuchElementException from next, with position already
        // advanced. For example, skip(3) with 2 elements left moves position by 2, then throws.
        if (skipNum < 0) {
            throw new IllegalArgumentException("skipNum must be non-negative");
        }
        
        for (long i = 0; i < skipNum; i++) {
            this.next();
        }
    }

    /**
     * @inheritDoc
     */
    public final long getSize() {
        // The sum of the sizes seen by add, or -1 once any added iterator reported -1.
        return m_Size;
    }

    /**
     * @inheritDoc
     */
    public final long getPosition() {
        return m_Position;
    }

    /*
     * ------------------------- Protected Methods ------------------------
     */
    
    /**
     * Adds <code>collection</code> to the <code>Iterator</code>s to which 
     * we are iterating.
     * 
     * @param collection The <code>Collection</code> whose contents are to be
     *                   added to this <code>OracleRangeIterator</code>; must
     *                   not be <code>null</code>.
     * @precondition This <code>OracleRangeIterator</code> is open.
     */
    protected final void add(Collection collection) {
        assert collection != null;
        
        this.verifyNotClosed();
        
        // Empty collections are not added at all, so they never count as components.
        if (collection.size() > 0) {
            // An unknown size stays unknown
            if (m_Size != -1) {
                m_Size += collection.size();
            }
            // The collection's iterator is taken now. Changing the collection afterwards makes
            // that iterator fail with ConcurrentModificationException, as java.util iterators do.
            m_Components.add(collection.iterator());
        }
    }
    
    /**
     * Adds <code>iterator</code> to the <code>Iterator</code>s to which we are
     * iterating.
     * 
     * @param iterator The {@link RangeIterator} to add to this 
     *                 <code>RangeIterator</code>.
     * @precondition This <code>OracleRangeIterator</code> is open.
     */
    protected final void add(RangeIterator iterator) {
        assert iterator != null;
        
        this.verifyNotClosed();

        // Calling hasNext on the argument may advance or close it when it is an
        // OracleRangeIterator. An empty one is closed here and not kept.
        if (!iterator.hasNext()) {
            // If iterator is an OracleRangeIterator, close it in order to free 
            // its resources
            if (iterator instanceof OracleRangeIterator) {
                ((OracleRangeIterator) iterator).close();
            }
        }
        else {
            long size = iterator.getSize();
            // Unknown size is sticky. 3 + 4 gives 7, but -1 combined with anything gives -1.
            m_Size = (size == -1 || m_Size == -1) ? -1 : (m_Size + size);
            m_Components.add(iterator);
        }
    }
    
    /*
     * ------------------------- Other Public Methods -----------------------
     */
    
    /**
     * Closes this <code>OracleRangeIterator</code>. Calls after the first
     * have no effect.
     */
    public final void close() {
        // Close every remaining enclosed OracleRangeIterator in order to free
        // its resources
        if (m_Components != null) {
            // Only components from the current index onward are visited. Earlier ones were already
            // passed by hasNext, which closed the exhausted OracleRangeIterators among them.
            while (m_ComponentIndex < m_Components.size()) {
                if (m_ComponentIndex >= 0) {
                    Object component = m_Components.get(m_ComponentIndex);
                    if (component instanceof OracleRangeIterator) {
                        ((OracleRangeIterator) component).close();
                    }
                }
                m_ComponentIndex++;
            }
            
            // Nulling the list marks this iterator closed. The null check above makes later calls
            // do nothing, so dispose runs exactly once.
            m_Components = null;
            this.dispose();
        }
    }
    
    /**
     * Called once when this <code>OracleRangeIterator</code> is closed.
     */
    public void dispose() {}
    
    /*
     * ------------------------- Private Methods -------------------------
     */

    private final void verifyNotClosed()
        throws IllegalStateException {
        // A null component list is the only closed marker.
        if (m_Components == null) {
            throw new IllegalStateException("Iterator closed");
        }
    }
}
