/*
 * A serializable finder row with a chosen flag, an id and a description. The id is trimmed both
 * when set and when read, so an untrimmed id passed to the constructor still comes back trimmed.
 */
package il.co.evvelia.aipmlib;

import java.io.Serializable;

public class FinderData implements Serializable {
    Boolean choose;
    String id;
    String description;

    public FinderData(Boolean choose, String id, String description) {
        this.choose = choose;
        this.id = id;
        this.description = description;
    }

    public Boolean getChoose() {
        return this.choose;
    }

    public void setChoose(Boolean choose) {
        this.choose = choose;
    }

    public String getId() {
        return this.id.trim();
    }

    public void setId(String id) {
        this.id = id.trim();
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String value) {
        this.description = value;
    }
}
