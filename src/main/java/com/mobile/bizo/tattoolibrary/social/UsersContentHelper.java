package com.mobile.bizo.tattoolibrary.social;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.work.ListenableWorker;

import com.mobile.bizo.content.ContentHelper;

public class UsersContentHelper extends ContentHelper {
	private static final long serialVersionUID = 1L;

	public UsersContentHelper() {
		// The content id passed is 1, and the factory is passed in the same call.
		super(1, new UsersContentManagerFactory());
	}
	
	// The helper is passed to the worker inside its input data (see ContentHelper), which is why
	// the factory declares a serialVersionUID.
	@Override
	protected Class<? extends ListenableWorker> getWorkerClass() {
		return UsersContentDownloadingService.class;
	}

	public static final Parcelable.Creator<UsersContentHelper> CREATOR = new Parcelable.Creator<UsersContentHelper>() {
		@Override
		public UsersContentHelper createFromParcel(Parcel src) {
			return new UsersContentHelper(src);
		}

		@Override
		public UsersContentHelper[] newArray(int size) {
			return new UsersContentHelper[size];
		}
	};

	protected UsersContentHelper(Parcel src) {
		super(src);
	}
}
