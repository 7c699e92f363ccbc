package com.dalrolor.xst;

public class Config {

    /**
     * Not final, so readers see runtime reassignments; javac won't inline it.
     */
    public static String WX_APP_ID = "YOUR_WX_APP_ID";

    /**
     * The app's API base URL. The trailing slash lets endpoint paths be appended directly, as in
     * API_URL + "widget/list".
     */
    public static String API_URL = "https://api.app.example/api/v5/";

}
