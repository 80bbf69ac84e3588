package com.brareto.directcaptain.Models;

/**
 * The fields every API reply carries. Written in Java so that Kotlin reads them both as properties
 * (isValue, msg) and through the getters (isValue(), getMsg()).
 */
public class BaseResponse {
    private boolean value;
    private String msg;
    private String user_status;
    private Integer code;

    public boolean isValue() {
        return value;
    }

    public String getMsg() {
        return msg;
    }

    public String getUser_status() {
        return user_status;
    }

    public Integer getCode() {
        return code;
    }
}
