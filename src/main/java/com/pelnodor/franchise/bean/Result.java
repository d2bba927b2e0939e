/*
 * Generic reply wrapper: error_code and error_message, plus a data payload of caller-chosen type
 * T.
 */
package com.pelnodor.franchise.bean;

import com.google.gson.annotations.SerializedName;

public class Result<T> {

    @SerializedName("error_code")
    public int errorCode;
    @SerializedName("error_message")
    public String errorMessage;
    @SerializedName("data")
    public T data;

}
