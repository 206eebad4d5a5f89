package il.co.evvelia.aipmlib.lang;

import java.io.Serializable;

/**
 * Serializable pair of a parameter name and its value.
 */
public class NameAndValue implements Serializable {

    /**
     * Both fields are public and mutable, and neither is checked for null.
     */
    public NameAndValue(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String name;
    public String value;
}
