package util.iterable;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Provide an iterable map. It is a map implementation which define an order
 * on the keys. The iterators provided for this class make possible the
 * concurrent removal of nodes during the iteration.
 * The put method only put nodes in an absent key.
 */
public class IterableMap implements Iterable
{
    /**
     * Live iterators are told of each removal so they can step past the removed node. Weak keys
     * let abandoned iterators be collected.
     */
    private final WeakHashMap iterators = new WeakHashMap();
    /**
     * A doubly linked list in insertion order, with head the eldest and tail the newest. count
     * tracks its length.
     */
    Node head;
    private Node tail;
    private int count = 0;

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
            return true;
        if ((obj instanceof IterableMap) == false)
            return false;

        IterableMap other = (IterableMap)obj;

        // The comparison is order-sensitive: maps with the same entries in a different insertion
        // order are not equal.
        if (size() != other.size())
            return false;

        Iterator it = iterator();
        Iterator ot = other.iterator();

        while (it.hasNext() && ot.hasNext())
        {
            Object o1 = it.next();
            Object o2 = ot.next();

            if (o1 == null && o2 != null)
                return false;
            if (o1 != null && o1.equals(o2) == false)
                return false;
        }

        return it.hasNext() == false && ot.hasNext() == false;
    }

    /**
     * Descending iterator from the newest inserted to the eldest.
     * @return An iterator over this map
     */
    public Iterator descendingIterator()
    {
        DescendingIterator di = new DescendingIterator(tail, head);
        iterators.put(di, Boolean.FALSE);
        return di;
    }

    @Override
    public int hashCode()
    {
        // The sum of entry hashes, which equal maps share because they hold equal entries.
        int hc = 0;

        Iterator it = iterator();
        while (it.hasNext())
            hc += it.next().hashCode();

        return hc;
    }

    @Override
    public Iterator iterator()
    {
        AscendingIterator ai = new AscendingIterator(head, tail);
        iterators.put(ai, Boolean.FALSE);
        return ai;
    }

    /**
     * Retrieve the eldest node in the map.
     * @return The node inserted first
     */
    public Map.Entry eldest()
    {
        return head;
    }

    protected Node findNode(Object k)
    {
        Node entry = head;
        // This is a linear scan. Stored keys must be non-null because each one's equals is called.
        for (; entry != null && !entry.key.equals(k); entry = entry.next);
        return entry;
    }

    public HeadIterator headIterator()
    {
        HeadIterator hi = new HeadIterator();
        iterators.put(hi, Boolean.FALSE);
        return hi;
    }

    /**
     * Retrieve the newest node inserted in the map.
     * @return The node inserted the latest.
     */
    public Map.Entry newest()
    {
        return tail;
    }

    Node appendNode(Object k, Object v)
    {
        Node newNode = new Node(k, v);

        // New node
        ++count;

        // Link the entry with the tail node
        if (tail == null)
            head = tail = newNode;
        else
        {
            tail.next = newNode;
            newNode.previous = tail;
            tail = newNode;
        }

        return newNode;
    }

    public int size()
    {
        return count;
    }

    /**
     * An existing key keeps its value and the call returns that value. It returns null when the
     * pair was appended.
     */
    public Object putIfAbsent(Object k, Object v)
    {
        Node n = findNode(k);
        if (n != null)
            return n.value;

        appendNode(k, v);

        return null;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[");

        Iterator it = iterator();
        while (it.hasNext())
        {
            // Output looks like "[a=1, b=2]".
            sb.append(((Map.Entry)it.next()).toString());
            if (it.hasNext())
                sb.append(", ");
        }

        return sb.append("]").toString();
    }

    /**
     * 
     * @param k Key of the {@link Node} to delete.
     * @return the {@link Node}'s value or null if it has not been removed.
     */
    public Object remove(Object k)
    {
        Node entry = findNode(k);

        if (entry == null)
            return null;

        --count;

        // Warn the iterators concerned
        if (iterators.isEmpty() == false)
        {
            Iterator it = iterators.keySet().iterator();
            while (it.hasNext())
                ((RemovalListener)it.next()).onNodeRemoved(entry);
        }

        // Update the head, tail or middle of the chain
        if (entry.previous != null)
            entry.previous.next = entry.next;
        else
            head = entry.next;

        if (entry.next != null)
            entry.next.previous = entry.previous;
        else
            tail = entry.previous;

        entry.next = entry.previous = null;

        return entry.value;
    }

    abstract public static class RemovalListener
    {
        abstract void onNodeRemoved(Node n);
    }

    private static class DescendingIterator extends BoundedIterator
    {
        /**
         * Starts at tail and ends at head. A removed boundary retreats along next, the opposite
         * way to AscendingIterator.
         */
        DescendingIterator(Node n, Node b)
        {
            super(n, b);
        }

        @Override
        Node stepBoundary(Node boundary)
        {
            return boundary.next;
        }

        @Override
        Node stepCursor(Node node)
        {
            return node.previous;
        }
    }

    /**
     * Walks from the live head to the live tail. hasNext follows cursor.next, so nodes appended
     * during iteration are still visited.
     */
    public class HeadIterator extends RemovalListener implements Iterator
    {
        private Node cursor;

        /**
         * True before the first next(), so head is read only then. It becomes true again after the
         * cursor's node is removed with no predecessor.
         */
        private boolean started = true;

        HeadIterator()
        {
        }

        @Override
        void onNodeRemoved(Node n)
        {
            // The cursor backs up to the previous node, so the next call returns the removed
            // node's successor.
            if (n == cursor)
                started = ((cursor = cursor.previous) == null);
        }

        @Override
        public Map.Entry next()
        {
            if (started)
            {
                started = false;
                cursor = head;
            }
            else
                cursor = cursor != null ? cursor.next : null;

            return cursor;
        }

        @Override
        public boolean hasNext()
        {
            if (started)
                return head != null;

            return cursor == null || cursor.next == null ? false : true;
        }
    }

    /**
     * Define the boundaries of an iteration : the cursor and the end.
     */
    private static abstract class BoundedIterator extends RemovalListener implements Iterator
    {
        /**
         * end is inclusive: computeNext gives null once cursor reaches end, so end is the last
         * node returned.
         */
        Node end;
        Node cursor;

        BoundedIterator(Node n, Node b)
        {
            super();
            end = b;
            cursor = n;
        }

        private Node computeNext()
        {
            if (cursor == end || end == null)
                return null;

            return stepCursor(cursor);
        }

        abstract Node stepBoundary(Node node);

        abstract Node stepCursor(Node node);

        /**
         * When end is removed, it steps one node back towards the cursor. A removed cursor then
         * moves forward and is tested against the new end. For example, over A, B, C with cursor
         * B, removing C leaves end at B, while removing B instead moves the cursor to C.
         */
        @Override
        public void onNodeRemoved(Node n)
        {
            // If the removed node is at the end and is also at the cursor
            // both can't be put anymore at this position. They are locked then
            // unusable.
            if (end == n && n == cursor)
            {
                cursor = end = null;
            }
            else
            {
                // Step the boundary
                if (end == n)
                    end = stepBoundary(end);

                // Step the cursor
                if (cursor == n)
                    cursor = computeNext();
            }
        }

        @Override
        public Map.Entry next()
        {
            Node node = cursor;

            cursor = computeNext();

            return node;
        }

        @Override
        public boolean hasNext()
        {
            return cursor != null;
        }
    }

    static class AscendingIterator extends BoundedIterator
    {
        AscendingIterator(Node n, Node b)
        {
            super(n, b);
        }

        @Override
        Node stepBoundary(Node boundary)
        {
            return boundary.previous;
        }

        @Override
        Node stepCursor(Node node)
        {
            return node.next;
        }
    }

    /**
     * Key and value are final and setValue throws. equals and hashCode need both key and value to
     * be non-null.
     */
    static class Node implements Map.Entry
    {
        final Object key;
        final Object value;

        Node next;
        Node previous;

        Node(Object k, Object v)
        {
            key = k;
            value = v;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj == this)
                return true;
            if ((obj instanceof Node) == false)
                return false;

            Node other = (Node)obj;

            return key.equals(other.key) && value.equals(other.value) ? true : false;
        }

        @Override
        public Object getKey()
        {
            return key;
        }

        @Override
        public Object getValue()
        {
            return value;
        }

        @Override
        public int hashCode()
        {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public Object setValue(Object v)
        {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString()
        {
            return key + "=" + value;
        }
    }
}
