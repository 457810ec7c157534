/*
 * Base for list entries; each subclass returns the int that marks its kind.
 */
package unnamed;

/**
 * An entry of a mixed list; the type tells the kinds apart.
 */
public abstract class BaseItem {
    public abstract int getItemType();
}
