/*
 * Shipping address record that Android can pass between components as a Parcelable. writeToParcel
 * writes the ten string fields in a fixed order. CREATOR rebuilds an instance through the
 * protected Parcel constructor, which reads them back in that same order. Every field is a String,
 * including the default flag in state.
 */
package com.pelnodor.franchise.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AddressItem implements Parcelable{
    public String id;       //地址ID
    public String consignee;//收件人
    public String tel;      //电话
    public String address;  //地址
    public String area;     //地区
    public String state;    //0不是默认  1是默认
    public String province; //省
    public String city;     //城市
    public String district; //区域
    public String street;   //街道

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(consignee);
        parcel.writeString(tel);
        parcel.writeString(address);
        parcel.writeString(area);
        parcel.writeString(state);
        parcel.writeString(province);
        parcel.writeString(city);
        parcel.writeString(district);
        parcel.writeString(street);
    }

    /**
     * The Parcel machinery looks up this static field by the name CREATOR to rebuild single
     * instances and typed arrays.
     */
    public static final Parcelable.Creator<AddressItem> CREATOR = new Parcelable.Creator<AddressItem>(){
        @Override
        public com.pelnodor.franchise.bean.AddressItem createFromParcel(Parcel parcel) {
            return new AddressItem(parcel);
        }

        @Override
        public com.pelnodor.franchise.bean.AddressItem[] newArray(int i) {
            return new AddressItem[i];
        }
    };

    public AddressItem() {
    }

    /**
     * Reads the strings in exactly the order writeToParcel wrote them. Null fields come back as
     * null, since Parcel's writeString and readString carry nulls.
     */
    protected AddressItem(Parcel parcel) {
        id = parcel.readString();
        consignee = parcel.readString();
        tel = parcel.readString();
        address = parcel.readString();
        area = parcel.readString();
        state = parcel.readString();
        province = parcel.readString();
        city = parcel.readString();
        district = parcel.readString();
        street = parcel.readString();
    }
}
