/*
 * Keeps key–value pairs as a doubly linked list whose ends are first and last. findNode scans from
 * first, createNode appends after last, and put and remove use findNode to add or unlink one node.
 * Lookups take time linear in the number of entries. Order is that of first insertion, since put
 * never moves or replaces an existing node.
 */
package app.collections;

import java.util.Map;

/**
 * A map that keeps its entries in insertion order as a doubly linked list of nodes. put keeps
 * the value of a key that is already there.
 */
public class BaseCache<K, V> {
    private Node<K, V> first;
    private Node<K, V> last;

    /**
     * Walks forward from first and compares using the stored key's equals; returns null when the
     * list is empty or nothing matches.
     */
    protected Node<K, V> findNode(K key) {
        Node<K, V> node = first;
        while (node != null && !node.key.equals(key)) {
            node = node.next;
        }
        return node;
    }

    /**
     * Appends at the tail; on an empty list last is null, so the new node becomes first as well as
     * last.
     */
    protected Node<K, V> createNode(K key, V value) {
        Node<K, V> node = new Node<>(key, value);
        node.previous = last;
        if (last == null) {
            first = node;
        } else {
            last.next = node;
        }
        last = node;
        return node;
    }

    public V put(K key, V value) {
        Node<K, V> node = findNode(key);
        // An existing key keeps its old value, and that value is returned; a null return means a
        // new node was appended.
        if (node != null) {
            return node.value;
        }
        createNode(key, value);
        return null;
    }

    public V remove(K key) {
        Node<K, V> node = findNode(key);
        if (node == null) {
            return null;
        }
        // Each end is patched on its own side; unlinking the only node sets both first and last to
        // null, leaving the list empty.
        if (node.previous == null) {
            first = node.next;
        } else {
            node.previous.next = node.next;
        }
        if (node.next == null) {
            last = node.previous;
        } else {
            node.next.previous = node.previous;
        }
        return node.value;
    }

    /** A key and its value; previous is the node before it, next the one after. */
    static class Node<K, V> implements Map.Entry<K, V> {
        final K key;
        V value;
        Node<K, V> previous;
        Node<K, V> next;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            V old = this.value;
            this.value = value;
            return old;
        }
    }
}
