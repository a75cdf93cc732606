package com.pelvevan.aftertime;

public class EndPoints {

    private static final String ROOT_URL = "https://app-backend.example/AfterTime/api.php?apicall=";

    /**
     * Both endpoints share ROOT_URL and differ only in the apicall query value.
     */
    public static final String GET_PICS_URL = ROOT_URL + "getpics";
    public static final String UPLOAD_URL = ROOT_URL + "uploadpic";
}
