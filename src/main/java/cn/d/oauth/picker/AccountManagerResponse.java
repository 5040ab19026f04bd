package cn.d.oauth.picker;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import cn.d.oauth.IAccountManagerResponse;

/**
 * Carries a caller's IAccountManagerResponse inside an Intent, so that the screen it starts can
 * answer the caller. Failures to reach the caller are ignored.
 */
public class AccountManagerResponse implements Parcelable {
    private final IAccountManagerResponse mResponse;

    public AccountManagerResponse(IAccountManagerResponse response) {
        mResponse = response;
    }

    public void onResult(Bundle result) {
        try {
            mResponse.onResult(result);
        } catch (RemoteException e) {
            // the caller has gone
        }
    }

    public void onError(int errorCode, String errorMessage) {
        try {
            mResponse.onError(errorCode, errorMessage);
        } catch (RemoteException e) {
            // the caller has gone
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(mResponse.asBinder());
    }

    public static final Creator<AccountManagerResponse> CREATOR = new Creator<AccountManagerResponse>() {
        @Override
        public AccountManagerResponse createFromParcel(Parcel source) {
            return new AccountManagerResponse(IAccountManagerResponse.Stub.asInterface(source.readStrongBinder()));
        }

        @Override
        public AccountManagerResponse[] newArray(int size) {
            return new AccountManagerResponse[size];
        }
    };
}
