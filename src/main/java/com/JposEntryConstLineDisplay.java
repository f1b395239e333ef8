package com;

/**
 * LineDisplay Jpos Entry Const Class
 */
public class JposEntryConstLineDisplay {
    //-----------------------------------------------------------------------
    //  Property Name Definition
    //-----------------------------------------------------------------------
    /**
     * Line Display Details  : String Type
     */
    private static final String DETAILS_PROP_NAME = "details";
    /**
     * Line Display Country  : String Type
     */
    private static final String COUNTRY_PROP_NAME = "Country";
    /**
     * Line Display Encoding  : String Type
     */
    private static final String ENCODING_PROP_NAME = "encoding";
    /**
     * Line Display Sleep   : String Type
     */
    private static final String SLEEP_PROP_NAME = "sleep";
    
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
     *  Line Display Details
     * @return Details property name
     */
    public static String getDetailsPropName() {
        // Key used to look up the details entry property; the value is the plain string, so any
        // change must match the configuration file.
        return DETAILS_PROP_NAME;
    }
    
    /**
     *  Line Display Country
     * @return Country property name
     */
    public static String getCountryPropName() {
        // This key alone starts with a capital letter; keep it as "Country", since the lookup must
        // use the same spelling as the configuration.
        return COUNTRY_PROP_NAME;
    }
    /**
     *  Line Display Encoding
     * @return Encoding property name
     */
    public static String getEncodingPropName() {
        return ENCODING_PROP_NAME;
    }
    /**
     *  Line Display Sleep
     * @return Sleep property name
     */
    public static String getSleepPropName() {
        return SLEEP_PROP_NAME;
    }
    
    /**
     *  physical device name
     * @return physical device name
     */
    public static String getPhysicaldevicenamePropName() {
        // This key is the same "physicalDeviceName" string that DeviceService.open reads, so the
        // two must stay in step.
        return PHYSICALDEVICENAME_PROP_NAME;
   }
   
    /**
     *  physical device description
     * @return physical device description
     */
    public static String getPhysicaldevicedescPropName() {
        // This key is the same "physicalDeviceDescription" string that DeviceService.open reads,
        // so the two must stay in step.
        return PHYSICALDEVICEDESC_PROP_NAME;
    }
    
    //-----------------------------------------------------------------------
    
    //-----------------------------------------------------------------------
    //  Property Value Definition
    //-----------------------------------------------------------------------
    private final static String DETAILS_DEFAULT_PROP_VALUE = "LineDisplay"; 
    /**
     * Every default here is held as a String, even the version and the sleep value, because entry
     * properties are read back and cast to String.
     */
    private final static String LOGICAL_NAME_DEFAULT_PROP_VALUE = "LineDisplay";
    /**
     * The factory and service defaults are fully qualified class names given as text; moving or
     * renaming those classes needs these strings changed to match.
     */
    private final static String SI_FACTORY_CLASS_DEFAULT_PROP_VALUE = "com.rallelia.Factory";
    private final static String SERVICE_CLASS_DEFAULT_PROP_VALUE = "com.rallelia.LdService";
    private final static String DEVICE_CATEGORY_DEFAULT_PROP_VALUE = "LineDisplay";
    /**
     * Version "1.14" goes with the 1014001 that DeviceService reports as its service version.
     */
    private final static String JPOS_VERSION_DEFAULT_PROP_VALUE ="1.14";
    private final static String VENDOR_NAME_DEFAULT_PROP_VALUE ="JavaPOS";
    private final static String VENDOR_URL_DEFAULT_PROP_VALUE ="http://www.unknown.com";
    private final static String PRODUCT_NAME_DEFAULT_PROP_VALUE = "Services for JavaPOS(TM) Standard";
    private final static String PRODUCT_URL_DEFAULT_PROP_VALUE ="http://www.unknown.com";
    private final static String PRODUCT_DESCRIPTION_DEFAULT_PROP_VALUE ="JavaPOS Product Description";
    /**
     * The country default must be written exactly as one of the entries in COUNTRY_PROPS, e.g.
     * "U.S.A" and not "USA".
     */
    private final static String COUNTRY_DEFAULT_PROP_VALUE = "U.S.A"; 
    /**
     * The encoding default must be one of the names in ENCODING_PROPS; it is also the first entry
     * there.
     */
    private final static String ENCODING_DEFAULT_PROP_VALUE = "cp437";
    private final static String SLEEP_DEFAULT_PROP_VALUE = "800";


    /** 
     *  Details  : Default Value
     *   @return  Details Default Value 
     */                    
    public static String getDetailsDefaultPropValue() {
        // The details, logical name and device category defaults share the same "LineDisplay" text
        // but are kept as separate constants.
        return DETAILS_DEFAULT_PROP_VALUE;
    } 
    
    /**
     *   Logical Name  : Default Value
     *  @return   Logical Name Default Value
     */
    public static String getLogicalNameDefaultPropValue() {
        return LOGICAL_NAME_DEFAULT_PROP_VALUE;
    }
    
    /**
     *  SI Factory Class  : Default Value
     *   @return  SI Factory Class Default Value
     */
    public static String getSiFactoryClassDefaultPropValue() {
        return SI_FACTORY_CLASS_DEFAULT_PROP_VALUE;
    }   

    /**
     *   Service Class  : Default Value
     *  @return  Service Class Default Value
     */
    public static String getServiceClassDefaultPropValue() {
        return SERVICE_CLASS_DEFAULT_PROP_VALUE;
    }   
  
    /**
     *   Device Category  : Default Value
     *   @return  Device Category Default Value
     */
    public static String getDeviceCategoryDefaultPropValue() {
        // Device category is the JavaPOS category name of this service and must match the kind of
        // service the service class implements.
        return DEVICE_CATEGORY_DEFAULT_PROP_VALUE;
    }   

    /**
     *  Jpos Version   : Default Value
     *  @return Jpos Version Default Value
     */
    public static String getJposVersionDefaultPropValue() {
        return JPOS_VERSION_DEFAULT_PROP_VALUE;
    }
    
    /**
     *   Vendor Name     : Default Value 
     *   @return   Vendor Name Default Value
     */
    public static String getVendorNameDefaultPropValue() {
        return VENDOR_NAME_DEFAULT_PROP_VALUE;
    }

    /**
     *  Vendor URL :  Default Value
     *   @return Vendor URL Default Value
     */
    public static String getVendorUrlDefaultPropValue() {
        return VENDOR_URL_DEFAULT_PROP_VALUE;
    }

    /**
     *  Product Name :  Default Value
     *   @return Product Name Default Value
     */
    public static String getProductNameDefaultPropValue() {
        return PRODUCT_NAME_DEFAULT_PROP_VALUE;
    }

    /**
     *  Product URL :  Default Value
     *   @return Product URL Default Value
     */
    public static String getProductUrlDefaultPropValue() {
        return PRODUCT_URL_DEFAULT_PROP_VALUE;
    }

    /**
     *  Product Description : Default Value
     *  @return  Product Description Default Value
     */
    public static String getProductDescriptionDefaultPropValue() {
        return PRODUCT_DESCRIPTION_DEFAULT_PROP_VALUE;
    }
    
    /**
     * Line Display Country : Default Value
     * @return Line Display Country Default Value
     */
    public static String getCountryDefaultPropValue() {
        return COUNTRY_DEFAULT_PROP_VALUE ;
    }
    
    /**
     *  Line Display Encoding  : Default Value
     * @return Line Display Encoding Default Value
     */
    public static String getEncodingDefaultPropValue() {
        return ENCODING_DEFAULT_PROP_VALUE;
    }
    
    /**
     * Line Display Sleep  : Default Value
     * @return Line Display Sleep Default Value
     */
    public static String getSleepDefaultPropValue() {
        return SLEEP_DEFAULT_PROP_VALUE;
    }

    //-----------------------------------------------------------------------
    
    //--------------------------------------------------------------------------------------
    //  Property Select Constant Definition
    //--------------------------------------------------------------------------------------
    private static final String[] COUNTRY_PROPS = {"U.S.A", "France", "Germany", "U.K.","Denmark I", "Sweden", "Italy", "Spain",
                                                                          "Japan", "Norway", "Denmark II", "Slavonic", "Russia",}; 
    
    /**
     *  Select Country Property
     * @return  Line Display Country Property
     */
    public static String[] getCountryProps() {
        // Returns the shared array itself, so callers must not write to it, or every later caller
        // sees the change. The first entry equals the country default. The trailing comma in the
        // list adds no extra element.
        return COUNTRY_PROPS;
    }
    
    /**
     * The first entry equals the encoding default. The names use the lowercase form Java accepts
     * as charset aliases.
     */
    private static final String[] ENCODING_PROPS = {
            "cp437", "cp737", "cp775", "cp850", "cp852", "cp855", "cp857",
            "cp858", "cp860", "cp862", "cp863", "cp864", "cp865", "cp866",
            "cp874", "cp932", "cp936", "cp949", "cp950", "cp1250", "cp1251",
            "cp1252", "cp1253", "cp1254", "cp1255", "cp1256", "cp1257",
            "cp1258", "iso-8859-7", "iso-8859-8", "utf-8"
    };
    
    /**
     *  Select Encoding Property
     * @return  Line Display Encoding Property
     */
    public static String[] getEncodingProps() {
        // Returns the shared array itself, so callers must not write to it.
        return ENCODING_PROPS;
    }
    
    /**
     *   physical Device name  : String Type
     */
    private final static String PHYSICALDEVICENAME_DEFAULT_PROP_VALUE = "LineDisplay"; 
    
    /**
     *  physical Device Description  : String Type
     */
    private final static String PHYSICALDEVICEDESCRIPTION_DEFAULT_PROP_VALUE = "JavaPOS LineDisplay"; 
    
    
    /**
     *   physical Device name  	: Default Value
     *   @return  physical Device name  	: Default Value
     */
    public static String getPhysicaldevicenameDefaultPropValue() {
        // The default name "LineDisplay" differs from the default description "JavaPOS
        // LineDisplay"; the two are separate values.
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
