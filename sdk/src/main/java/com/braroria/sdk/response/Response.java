/*
 * Base for server replies, carrying error_code and error_message. DataCenter compares getError()
 * with Api.S_ERROR_SUCCESS, and a missing code reads 0.
 */
package com.braroria.sdk.response;

import com.braroria.sdk.gson.annotations.SerializedName;

public class Response {
    
    @SerializedName("error_code")
    private int errorCode;

    @SerializedName("error_message")
    private String errorMessage;

    public int getError() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
    
}
