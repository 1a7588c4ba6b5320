/*
 * Radio station record, Serializable so it can travel as an intent extra and a fragment argument.
 */
package radio.core.model;

import java.io.Serializable;

public class Station implements Serializable {
    private static final long serialVersionUID = 1L;
    public String name;
    public String slogan;
    public String imageUrl;
    public String streamUrl;
}
