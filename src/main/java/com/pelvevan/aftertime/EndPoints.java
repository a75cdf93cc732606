package com.pelvevan.aftertime;

public class EndPoints {

    /**
     * The root of every script of the app's server, from the JVM system property
     * "aftertime.server".
     */
    public static final String SERVER = System.getProperty("aftertime.server", "https://backend.example/AfterTime/");

    private static final String ROOT_URL = SERVER + "api.php?apicall=";

    /**
     * Both endpoints share ROOT_URL and differ only in the apicall query value.
     */
    public static final String GET_PICS_URL = ROOT_URL + "getpics";
    public static final String UPLOAD_URL = ROOT_URL + "uploadpic";
}
