/*
 * Wraps one value in a Node; the node reference is final, but its data field is public and can be
 * changed.
 */
package unnamed;

/**
 * A list entry that wraps one item; the item is kept in node.data.
 */
public class SelectableItem<T> {
    public final Node<T> node;

    public SelectableItem(T data) {
        node = new Node<T>(data);
    }

    public static class Node<T> {
        public T data;

        public Node(T data) {
            this.data = data;
        }
    }
}
