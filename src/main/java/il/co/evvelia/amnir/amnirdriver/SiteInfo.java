package il.co.evvelia.amnir.amnirdriver;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Filled with site details for show and edit
 * NOTE:
 * this objects are serialized to start. If any significant change in member added - serialization
 * MUST BE VERIFIED as working good!
 * */
public class SiteInfo implements Serializable {

	/**
	 * This class is passed around in serialized form, so changing fields may break objects that
	 * were serialized earlier.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Left non-final on purpose, because the id is assigned after construction.
	 */
	public int id;  // not final   
	public String name;
	public double lat;
	public double lng;

	public String address;
	public boolean isFirst;
	public boolean isLast;
	public boolean isDriverAssistant = false;

	public boolean scanNeeded;
	public boolean scanDone = false;
	public boolean signNeeded;
	public boolean signDone = false;
	public boolean pictureNeeded;
	public boolean pictureDone = false;
	
	public boolean bagsNeeded;
	public boolean containersNeeded;
	public boolean pictureBeforeStartNeeded;
	public boolean pictureBeforeStartDone = false;

    public boolean noBarcode = false;
    public boolean cantScanBarcode = false;


    public String quantityType;
	public int quantityMinValue;
	public int quantityMaxValue;
	public String quantityBefore = "";
	public String quantityAfter = "";

	public boolean skipped;
	public boolean visited;
	public String driverRemark = "";
	public String contactName = "";
	public String contactPhone = "";
	public String sourceAndPoint = "";
	public int status;
	
	public double lastVisitLat = 0;
	public double lastVisitLng = 0;
	public int lastVisitAccuracy = 0;

	/**
	 * Starts as an empty array rather than null, so code can iterate over it without a null check.
	 */
	public int[] skipReasonsRequiringSignature = new int[0];
	public boolean noLocationRep = false;
	public boolean isTamir = false;
	public boolean isTamirNoSend = false;
	public boolean isQuantityAfter = false;


	public String barcode = "";
	public boolean noPicNeededForRmk = false;
	
	public ContainerInfo[] containers = null;
	public String containersRemark = "";

	/**
	 * Stays null until images are added; code that reads it must handle null.
	 */
	public ArrayList<byte[]> lastImages = null;


	
}
