/*
 * Holds a cache state and an optional url and carries them across a Parcel. writeToParcel stores
 * the status name and then the url, and the Parcel constructor reads them back in that same order.
 */
package com.privito.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.design.internal.BottomNavigationPresenter;

public class CacheStatus implements Parcelable {
    public final Status status;
    public final String url;

    public enum Status {
        STREAMING, IS_LOADING, LOADED, ERROR
    }

    protected CacheStatus(Parcel in) {
        // valueOf throws IllegalArgumentException if the stored name matches no Status constant,
        // so the enum names and the write and read order must stay in step.
        status = Status.valueOf(in.readString());
        url = BottomNavigationPresenter.a(in);
    }

    public CacheStatus(Status status) {
        this(status, null);
    }

    public CacheStatus(Status status, String url) {
        this.status = status;
        this.url = url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(status.name());
        BottomNavigationPresenter.a(dest, url);
    }

    public static final Creator<CacheStatus> CREATOR = new CacheStatusCreator();

    static final class CacheStatusCreator implements Creator {

        @Override
        public Object createFromParcel(Parcel in) {
            return new CacheStatus(in);
        }

        @Override
        public Object[] newArray(int size) {
            return new CacheStatus[size];
        }
    }
}
