/*
 * Payout account record that Android can pass between components as a Parcelable. writeToParcel
 * writes its seven string fields, and the protected Parcel constructor, called by CREATOR, reads
 * them back. Nothing but the write and read order ties the values to the fields.
 */
package com.pelnodor.franchise.bean;

import android.os.Parcel;
import android.os.Parcelable;

public class AlipayAccount implements Parcelable{
    public String id;
    public String alipay_account;
    public String alipay_name;
    public String isdef;
    public String type;
    public String account_name;
    public String mobile;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Keep this sequence identical to the constructor's reads. Parcel data carries no field names,
     * so a mismatch silently shifts values into other fields.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(id);
        parcel.writeString(alipay_account);
        parcel.writeString(alipay_name);
        parcel.writeString(isdef);
        parcel.writeString(type);
        parcel.writeString(account_name);
        parcel.writeString(mobile);
    }

    public static final Parcelable.Creator<AlipayAccount> CREATOR = new Parcelable.Creator<AlipayAccount>(){
        @Override
        public AlipayAccount createFromParcel(Parcel parcel) {
            return new AlipayAccount(parcel);
        }

        @Override
        public AlipayAccount[] newArray(int i) {
            return new AlipayAccount[i];
        }
    };

    public AlipayAccount() {
    }

    /**
     * Mirrors the writeToParcel sequence field for field. Reordering either side moves values
     * between fields without any error.
     */
    protected AlipayAccount(Parcel parcel) {
        id = parcel.readString();
        alipay_account = parcel.readString();
        alipay_name = parcel.readString();
        isdef = parcel.readString();
        type = parcel.readString();
        account_name = parcel.readString();
        mobile = parcel.readString();
    }
}
