package com;

/**
 * @description : JposEntry Const Class
 */
public class JposEntryConstCashDrawer {
    
    //-----------------------------------------------------------------------
    //  Property Name Definition
    //-----------------------------------------------------------------------
    /**
     *  Cash Drawer Details  : String Type
     */
    private static final String DETAILS_PROP_NAME = "details";
    
    /**
     *  Cash Drawer Open Pin  : String Type
     */
    private static final String OPEN_PIN_PROP_NAME = "drawerOpenPin";

    /**
     *  Cash Drawer Open State  : String Type
     */
    private static final String OPEN_STATE_PROP_NAME = "drawerOpenState";

    /**
     *  Cash Drawer Pulse On Time  : String Type
     */
    private static final String PULSE_ON_TIME_PROP_NAME = "pulseOnTime";

    /**
     *  Cash Drawer Pulse Off Time  : String Type
     */
    private static final String PULSE_OFF_TIME_PROP_NAME = "pulseOffTime";
    
    
    /**
     *   physical device name  : String Type
     */
    private static final String PHYSICALDEVICENAME_PROP_NAME = "physicalDeviceName";
    
    /**
     *   physical device Description  : String Type
     */
    private static final String PHYSICALDEVICEDESC_PROP_NAME = "physicalDeviceDescription";
    //-----------------------------------------------------------------------  
    
    //-----------------------------------------------------------------------
    //  Return Property Name
    //-----------------------------------------------------------------------

    /**
     *  Cash Drawer Details
     * @return drawer details
     */
    public static String getDetailsPropName() {
        // The key names are private, and these getters are the only way other classes reach them.
        return DETAILS_PROP_NAME;
    }

    /**
     *  Cash Drawer Open Pin
     * @return drawer Open Pin
     */
    public static String getOpenPinPropName() {
        return OPEN_PIN_PROP_NAME;
    }

    /**
     *  Cash Drawer Open State
     * @return drawer Open State
     */
    public static String getOpenStatePropName() {
        return OPEN_STATE_PROP_NAME;
    }

    /**
     *  Cash Drawer Pulse On Time
     * @return drawer Pulse On Time
     */
    public static String getPulseOnTimePropName() {
        return PULSE_ON_TIME_PROP_NAME;
    }

    /**
     *  Cash Drawer Pulse Off Time
     * @return drawer Pulse Off Time
     */
    public static String getPulseOffTimePropName() {
        return PULSE_OFF_TIME_PROP_NAME;
    }
    
    /**
     *  physical device name
     * @return physical device name
     */
    public static String getPhysicaldevicenamePropName() {
        return PHYSICALDEVICENAME_PROP_NAME;
   }
   
    /**
     *  physical device description
     * @return physical device description
     */
    public static String getPhysicaldevicedescPropName() {
        return PHYSICALDEVICEDESC_PROP_NAME;
    }
    //-----------------------------------------------------------------------

    //-----------------------------------------------------------------------
    //  Property Value Definition
    //-----------------------------------------------------------------------
    private final static String DETAILS_DEFAULT_PROP_VALUE =  "CashDrawer"; 
    /**
     * This has the same text as the details and category defaults but is its own constant, so
     * editing one does not change the others.
     */
    private final static String LOGICAL_NAME_DEFAULT_PROP_VALUE = "CashDrawer" ;
    /**
     * This is a fully qualified class name held as plain text. The compiler does not check it, so
     * renaming or moving that class leaves this string stale.
     */
    private final static String SI_FACTORY_CLASS_DEFAULT_PROP_VALUE = "com.rallelia.Factory"; 
    /**
     * Like the factory name, this class name is plain text and is not checked when the class is
     * renamed.
     */
    private final static String SERVICE_CLASS_DEFAULT_PROP_VALUE = "com.rallelia.CrService"; 
    private final static String DEVICE_CATEGORY_DEFAULT_PROP_VALUE = "CashDrawer";
    /**
     * The version is held as text, so comparing it with another version string is a text
     * comparison, not a numeric one.
     */
    private final static String JPOS_VERSION_DEFAULT_PROP_VALUE = "1.14" ;     
    private final static String VENDOR_NAME_DEFAULT_PROP_VALUE = "JavaPOS" ; 
    private final static String VENDOR_URL_DEFAULT_PROP_VALUE = "http://www.unknown.com" ; 
    private final static String PRODUCT_NAME_DEFAULT_PROP_VALUE = "Services for JavaPOS(TM) Standard" ; 
    private final static String PRODUCT_URL_DEFAULT_PROP_VALUE = "http://www.unknown.com" ; 
    private final static String PRODUCT_DESCRIPTION_DEFAULT_PROP_VALUE = "JavaPOS Product Description" ; 
    /**
     * This must match an entry of OPEN_PIN_PROPS exactly, including case.
     */
    private final static String OPEN_PIN_DEFAULT_PROP_VALUE =   "PIN2" ; 
    /**
     * This must match an entry of OPEN_STATE_PROPS exactly, including case; it is the first of the
     * two.
     */
    private final static String OPEN_STATE_DEFAULT_PROP_VALUE =   "Low" ; 
    /**
     * The pulse time is kept as a decimal string, not a number, so any reader has to parse it.
     */
    private final static String PULSE_ON_TIME_DEFAULT_PROP_VALUE =   "100" ; 
    /**
     * This is a separate constant from the pulse on time, so the two can change independently even
     * though both start at "100".
     */
    private final static String PULSE_OFF_TIME_DEFAULT_PROP_VALUE =   "100" ; 

    //-----------------------------------------------------------------------  
    //  Return Property Default Value
    //----------------------------------------------------------------------- 

    /**
     *  Details Default Value
     * @return Details Default Value
     */
    public static String getDetailsDefaultPropValue() {
        return DETAILS_DEFAULT_PROP_VALUE; 
    }

    /**
     *  Logical Name Default Value
     * @return Logical Name Default Value
     */
    public static String getLogicalNameDefaultPropValue() {
        return LOGICAL_NAME_DEFAULT_PROP_VALUE;
    }

    /**
     *  SI Factory Class Default Value
     * @return SI Factory Class Default Value
     */
    public static String getSiFactoryClassDefaultPropValue() {
        return SI_FACTORY_CLASS_DEFAULT_PROP_VALUE;
    }

    /**
     *  Service Class Default Value
     * @return Service Class Default Value
     */
    public static String getServiceClassDefaultPropValue() {
        return SERVICE_CLASS_DEFAULT_PROP_VALUE;
    }

    /**
     *  Device Category Default Value
     * @return Device Category Default Value
     */
    public static String getDeviceCategoryDefaultPropValue() {
        return DEVICE_CATEGORY_DEFAULT_PROP_VALUE;
    }

    /**
     *  Jpos Version Default Value
     * @return Jpos Version Default Value
     */
    public static String getJposVersionDefaultPropValue() {
        return JPOS_VERSION_DEFAULT_PROP_VALUE;
    }

    /**
     *  Vendor Name Default Value
     * @return Vendor Name Default Value
     */
    public static String getVendorNameDefaultPropValue() {
        return VENDOR_NAME_DEFAULT_PROP_VALUE;
    }
  
    /**
     *  Vendor URL Default Value
     * @return Vendor URL Default Value
     */
    public static String getVendorUrlDefaultPropValue() {
        return VENDOR_URL_DEFAULT_PROP_VALUE;
    }

    /**
     *  Product Name Default Value
     * @return Product Name Default Value
     */
    public static String getProductNameDefaultPropValue() {
        return PRODUCT_NAME_DEFAULT_PROP_VALUE;
    }

    /**
     *  Product URL Default Value
     * @return Product URL Default Value
     */
    public static String getProductUrlDefaultPropValue() {
        return PRODUCT_URL_DEFAULT_PROP_VALUE;
    }

    /**
     *  Product Description Default Value
     * @return Product Description Default Value
     */
    public static String getProductDescriptionDefaultPropValue() {
        return PRODUCT_DESCRIPTION_DEFAULT_PROP_VALUE;
    }

    /**
     *  Open Pin Default Value
     * @return Open Pin Default Value
     */
    public static String getOpenPinDefaultPropValue() {
        return OPEN_PIN_DEFAULT_PROP_VALUE;
    }

    /**
     *  Open state Default Value
     * @return Open state Default Value
     */
    public static String getOpenStateDefaultPropValue() {
        return OPEN_STATE_DEFAULT_PROP_VALUE;
    }

    /**
     *  Pulse on time Default Value
     * @return Pulse on time Default Value
     */
    public static String getPulseOnTimeDefaultPropValue() {
        return PULSE_ON_TIME_DEFAULT_PROP_VALUE;
    }

    /**
     *  Pulse off time Default Value
     * @return Pulse off time Default Value
     */
    public static String getPulseOffTimeDefaultPropValue() {
        return PULSE_OFF_TIME_DEFAULT_PROP_VALUE;
    }

    //--------------------------------------------------------------------------------------
    //  Property Select Constant Definition
    //--------------------------------------------------------------------------------------
    private static final String[] OPEN_STATE_PROPS = {
        "Low",
        "High"
    };

    /**
     *  Open State Property
     * @return Open State Property
     */
   public static String[] getOpenStateProps() {
        // This returns the array itself, not a copy, so every caller shares one instance. Callers
        // must not write into it, or the list changes for all later callers.
        return OPEN_STATE_PROPS;
    }

   /**
    * The pin default, OPEN_PIN_DEFAULT_PROP_VALUE, is the first entry here. Keep the default
    * spelled as one of these entries when either side is edited.
    */
   private static final String[] OPEN_PIN_PROPS = {
        "PIN2",
        "PIN5"
    };

    /**
     *  Open Pin Property
     * @return Open Pin Property
     */
    public static String[] getOpenPinProps() {
        // This is the same shared array on every call, so callers must treat it as read-only.
        return OPEN_PIN_PROPS;
    }
   
    /**
     *   physical Device name  : String Type
     */
    private final static String PHYSICALDEVICENAME_DEFAULT_PROP_VALUE = "CashDrawer"; 
    
    /**
     *  physical Device Description  : String Type
     */
    private final static String PHYSICALDEVICEDESCRIPTION_DEFAULT_PROP_VALUE = "JavaPOS CashDrawer"; 
    
    
    /**
     *   physical Device name  	: Default Value
     *   @return  physical Device name  	: Default Value
     */
    public static String getPhysicaldevicenameDefaultPropValue() {
        // This has the same text as the details and logical name defaults but is kept separately.
        return PHYSICALDEVICENAME_DEFAULT_PROP_VALUE;       
    }

   
    /**
     *  physical Device Description  		: Default Value
     * @return physical Device Description 	: Default Value
     */
   public static String getPhysicaldevicedescriptionDefaultPropValue() {
        return PHYSICALDEVICEDESCRIPTION_DEFAULT_PROP_VALUE;
   }
    
}
