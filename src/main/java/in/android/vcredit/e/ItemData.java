/*
 * Holds a title, an item list, a tag list and an active flag, each set and read back unchanged
 * through paired setters and getters.
 */
package in.android.vcredit.e;

import java.util.List;

public class ItemData {
    private String title;
    private List<String> items;
    private List<String> tags;
    private boolean active;

    // The timestamp is not stored
    public void setTimestamp(long timestamp) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The list reference itself is kept, so later changes the caller makes to that list show
     * through getItems.
     */
    public void setItems(List<String> items) {
        this.items = items;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public void setActive(boolean isActive) {
        this.active = isActive;
    }

    public String getTitle() {
        return title;
    }

    public List<String> getItems() {
        return items;
    }

    public List<String> getTags() {
        return tags;
    }

    public boolean isActive() {
        return active;
    }
}
