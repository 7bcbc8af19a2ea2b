package util.iterable;

import java.util.HashMap;
import java.util.Map;

/**
 * Provide an iterable hash map. It is an hash map implementation which
 * define an order on the keys. The iterators provided for this class
 * make possible the concurrent removal of nodes during the iteration.
 * The put method only put nodes in an absent key.
 */
public class HashIterableMap extends IterableMap
{
    /**
     * Maps each key to its node for constant-time lookup. It must hold exactly the nodes in the
     * linked list.
     */
    private final HashMap nodeIndex = new HashMap();

    public boolean contains(Object key)
    {
        return nodeIndex.containsKey(key);
    }

    @Override
    protected Node findNode(Object key)
    {
        return (Node)nodeIndex.get(key);
    }

    @Override
    public Object putIfAbsent(Object k, Object v)
    {
        Node n = findNode(k);
        if (n != null)
            return n.value;

        Node newNode = appendNode(k, v);
        nodeIndex.put(k, newNode);

        return null;
    }

    @Override
    public Object remove(Object key)
    {
        // super.remove finds the node through this index, so the key is dropped from the index
        // only afterwards.
        Object ret = super.remove(key);
        nodeIndex.remove(key);
        return ret;
    }

    public Map.Entry getEntry(Object key)
    {
        if (contains(key))
            return (Node)nodeIndex.get(key);
        else
            return null;
    }
}
