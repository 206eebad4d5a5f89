package il.co.evvelia.amnir.amnirdriver;

import java.io.Serializable;

public class ContainerInfo implements Serializable {
    /**
     * This field is not final, so Java serialization ignores it as a serialVersionUID.
     */
    private static long serialVersionUID = 1L;

    public String id;
    public String name;
    public int qty;
    public int loadQty = 0;
    public int remark = 0;
}
