package com.dalrolor.xst;

public class Config {

    /**
     * Not final, so readers see runtime reassignments; javac won't inline it.
     */
    public static String WX_APP_ID = "YOUR_WX_APP_ID";

}
