/*
 * Immutable name and value pair for one form field.
 */
package si.brirarel.razglednica.server;

import java.io.UnsupportedEncodingException;

public class KeyValuePair {
    private static final String TAG = "KeyValuePair";

    private String key;
    private String value;

    public KeyValuePair(String key, String value) {
        this.key = key;

        // A null value stays null. Other values are re-decoded as UTF-8 from their default-charset
        // bytes.
        if (value != null) {
            try {
                this.value = new String(value.getBytes(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                this.value = value;
            }
        }
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
