/*
 * Extends BaseCache with a HashMap from key to node, so findNode and contains use a hash lookup
 * and getPreviousEntry reads a node's previous link directly.
 */
package app.collections;

import java.util.HashMap;
import java.util.Map;

public class IndexedCache<K, V> extends BaseCache<K, V> {
    private HashMap<K, Node<K, V>> nodes;

    public IndexedCache() {
        this.nodes = new HashMap<>();
    }

    @Override
    public V put(K key, V value) {
        Node<K, V> existingNode = this.findNode(key);
        if (existingNode != null) {
            // An existing key keeps its stored value; the new value is dropped and the stored one
            // is returned.
            return existingNode.value;
        } else {
            this.nodes.put(key, this.createNode(key, value));
            return null;
        }
    }

    @Override
    public V remove(K key) {
        V value = super.remove(key);
        // The key leaves the index only after super.remove, so any findNode lookup made during the
        // base removal still finds the node.
        this.nodes.remove(key);
        return value;
    }

    public Map.Entry<K, V> getPreviousEntry(K key) {
        Map.Entry<K, V> previous = null;
        // null when the key is absent; null also for the first entry.
        if (this.contains(key)) {
            previous = this.nodes.get(key).previous;
        }

        return previous;
    }

    @Override
    protected Node<K, V> findNode(K key) {
        return this.nodes.get(key);
    }

    public boolean contains(K key) {
        return this.nodes.containsKey(key);
    }
}
