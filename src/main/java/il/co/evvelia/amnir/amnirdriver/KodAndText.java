/*
 * Serializable pair of an integer code and its text, both set by the constructor.
 */
package il.co.evvelia.amnir.amnirdriver;

import java.io.Serializable;

public class KodAndText implements Serializable {

    public KodAndText(int kod, String text) {
        this.kod = kod;
        this.text = text;
    }

    public int kod;
    public String text;
}
