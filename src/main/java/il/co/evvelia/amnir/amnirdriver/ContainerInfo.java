/*
 * Serializable record of a container's id, name and quantity, with loadQty and remark starting at
 * zero.
 */
package il.co.evvelia.amnir.amnirdriver;

import java.io.Serializable;

public class ContainerInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String id;
    public String name;
    public int qty;
    public int loadQty = 0;
    public int remark = 0;
}
