/*
 * Holds one service order and makes it Parcelable so it can pass between Android components:
 * writeToParcel writes the nine strings, the protected constructor reads them back, and CREATOR is
 * the hook Android uses to rebuild instances and arrays.
 */
package com.pelnodor.franchise.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 订单
 */
public class ServiceOrderItem implements Parcelable {
    public String id;
    public String name;
    public String cover;
    public String vip_price;
    public String spec;
    public String state;
    public String cause;
    public String good_number;
    public String create_time;

    /**
     * Returns 0 because no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.cover);
        dest.writeString(this.name);
        dest.writeString(this.vip_price);
        dest.writeString(this.spec);
        dest.writeString(this.state);
        dest.writeString(this.good_number);
        dest.writeString(this.create_time);
        dest.writeString(this.cause);
    }

    public ServiceOrderItem() {
    }

    protected ServiceOrderItem(Parcel in) {
        this.id = in.readString();
        this.cover = in.readString();
        this.name = in.readString();
        this.vip_price = in.readString();
        this.spec = in.readString();
        this.state = in.readString();
        this.good_number = in.readString();
        this.create_time = in.readString();
        this.cause = in.readString();
    }

    public static final Creator<ServiceOrderItem> CREATOR = new Creator<ServiceOrderItem>() {
        @Override
        public ServiceOrderItem createFromParcel(Parcel source) {
            return new ServiceOrderItem(source);
        }

        @Override
        public ServiceOrderItem[] newArray(int size) {
            return new ServiceOrderItem[size];
        }
    };
}
