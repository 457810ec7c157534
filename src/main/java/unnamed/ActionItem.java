/*
 * Immutable menu entry with an icon resource, a label and an int type, all set once in the
 * constructor and readable through the fields or the getters.
 */
package unnamed;

/** One entry of the chat action menu; type selects the action in ActionMenuAdapter. */
public class ActionItem {
    public final int iconResId;
    public final String name;
    public final int type;

    public ActionItem(int iconResId, String name, int type) {
        this.iconResId = iconResId;
        this.name = name;
        this.type = type;
    }

    public int getIconResId() {
        return this.iconResId;
    }

    public String getName() {
        return this.name;
    }

    public int getType() {
        return this.type;
    }
}
