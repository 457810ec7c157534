/*
 * Immutable search-result contact holding an id, a display name, an int kind and an avatar URL,
 * all fixed in the constructor.
 */
package unnamed;

/**
 * A contact shown in search results. Type 1 is a department, any other type a person.
 */
public class ContactItem {
    private final String id;
    private final String name;
    /**
     * A value of 1 marks a department; this class never checks the value.
     */
    private final int type;
    private final String avatarUrl;

    public ContactItem(String id, String name, int type, String avatarUrl) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.avatarUrl = avatarUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
