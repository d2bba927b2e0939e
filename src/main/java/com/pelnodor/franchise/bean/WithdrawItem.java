/*
 * Holds one withdrawal record and makes it Parcelable: writeToParcel writes the nine string
 * fields, the protected Parcel constructor reads them back, and CREATOR lets Android rebuild
 * single objects and arrays.
 */
package com.pelnodor.franchise.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 提现参数
 */
public class WithdrawItem implements Parcelable {
    public String partner_trade_no;
    public String account;
    public String type;
    public String amount;
    public String service_charge; // 手续费
    public String status;
    public String remark; // 备注
    public String create_time; // 生成日期
    public String paid_amount; // 实际支付金额

    /**
     * Returns 0 since the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.partner_trade_no);
        dest.writeString(this.account);
        dest.writeString(this.type);
        dest.writeString(this.amount);
        dest.writeString(this.service_charge);
        dest.writeString(this.status);
        dest.writeString(this.remark);
        dest.writeString(this.create_time);
        dest.writeString(this.paid_amount);
    }

    public WithdrawItem() {
    }

    /**
     * Reads in the exact order written; a null string round-trips as null.
     */
    protected WithdrawItem(Parcel in) {
        this.partner_trade_no = in.readString();
        this.account = in.readString();
        this.type = in.readString();
        this.amount = in.readString();
        this.service_charge = in.readString();
        this.status = in.readString();
        this.remark = in.readString();
        this.create_time = in.readString();
        this.paid_amount = in.readString();
    }

    /**
     * Must be a public static field named CREATOR; Android finds it by reflection when
     * unparcelling.
     */
    public static final Creator<WithdrawItem> CREATOR = new Creator<WithdrawItem>() {
        @Override
        public WithdrawItem createFromParcel(Parcel source) {
            return new WithdrawItem(source);
        }

        @Override
        public WithdrawItem[] newArray(int size) {
            return new WithdrawItem[size];
        }
    };
}
