package com.teldevio.android.app.api;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.wundasmart.app.R;

/**
 * Checked exception that also travels between components as a Parcelable. Only errorCode and
 * errorMessage cross a parcel, so the cause and stack trace are lost.
 */
public class ApiException extends Exception implements Parcelable {
    /**
     * Default code for the no-argument and message-only constructors. localize() has no case for
     * 0x8000, so it falls back to toString().
     */
    public long errorCode = 0x8000L;
    public String errorMessage;

    public ApiException() {

    }

    public ApiException(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ApiException(long errorCode) {
        this.errorCode = errorCode;
        // Synthesized message, e.g. code 0x8101 gives "error code: 0x8101". getMessage() would
        // otherwise return null.
        this.errorMessage = "error code: 0x" + Long.toHexString(errorCode);
    }
    public ApiException(long errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * Maps known codes to localized strings. Without a context, or for an unmapped code or
     * message, it falls back to toString(). For codes 0x8002, 0x8007 and 0x8006 the text depends
     * on the exact errorMessage token, so a server token not listed here also reaches that
     * fallback.
     */
    public String localize(Context context) {
        if(context == null) {
            return toString();
        } else if(errorCode == 0x7001) {
            return context.getString(R.string.api_ERROR_SERVER_ERROR);
        } else if(errorCode == 0x7002) {
            return context.getString(R.string.api_ERROR_NOT_AVAILABLE_IN_DEMO_MODE);
        } else if(errorCode == 0x8001) {
            return context.getString(R.string.api_ERROR_CODE_NO_PRIVILEGES);
        }else if(errorCode == 0x8003) {
            return context.getString(R.string.api_ERROR_CODE_DEVICE_NOT_CONNECTED);
        }else if(errorCode == 0x8103) {
            return context.getString(R.string.api_ERROR_CODE_DEVICE_NOT_CONNECTED);
        }else if(errorCode == 0x8004) {
            return context.getString(R.string.api_ERROR_CODE_NOT_LOGGED_IN);
        }else if(errorCode == 0x8100) {
            return context.getString(R.string.api_ERROR_403_Service_Unavailable);
        } else if(errorCode == 0x8102) {
            return context.getString(R.string.api_ERROR_426_UpgradeRequired);
        } else if(errorCode == 0x8101) {
            return context.getString(R.string.api_ERROR_503_Service_Unavailable);
        } else if(errorCode == 0x800B) {
            return context.getString(R.string.api_ERROR_PARAM_IS_DISABLED);
        } else if(errorCode == 0x800C) {
            return context.getString(R.string.api_ERROR_PARAM_OUT_OFF_RANGE);
        } else if(errorCode == 0x8002 && errorMessage != null) {
            // A null message with code 0x8002, 0x8007 or 0x8006 skips these branches and
            // falls back to toString().
            if (errorMessage.equals("FLOOD_DETECTED_FROM_YOUR_IP_ADDRESS"))
                return context.getString(R.string.api_ERROR_MSG_FLOOD_DETECTED_FROM_YOUR_IP_ADDRESS);
            else if (errorMessage.equals("INVALID_TIMESTAMP"))
                return context.getString(R.string.api_ERROR_MSG_INVALID_TIMESTAMP);
            else if (errorMessage.equals("LOGIN_OR_PASSWORD_ERROR"))
                return context.getString(R.string.api_ERROR_MSG_LOGIN_OR_PASSWORD_ERROR);
            else if (errorMessage.equals("CLIENT_DISABLED"))
                return context.getString(R.string.api_ERROR_MSG_CLIENT_DISABLED);
        } else if(errorCode == 0x8007 && errorMessage != null) {
            if (errorMessage.equals("CLIENT_NOT_ACTIVE"))
                return context.getString(R.string.api_ERROR_MSG_CLIENT_NOT_ACTIVE);
        } else if(errorCode == 0x8006 && errorMessage != null) {
            if (errorMessage.equals("WRONG_PLATFORM"))
                return context.getString(R.string.api_ERROR_MSG_WRONG_PLATFORM);
            else if (errorMessage.equals("MAIL_FORMAT"))
                return context.getString(R.string.api_ERROR_MSG_MAIL_FORMAT);
            else if (errorMessage.equals("HASH_FORMAT"))
                return context.getString(R.string.api_ERROR_MSG_HASH_FORMAT);
            else if (errorMessage.equals("ACCOUNT_NOT_FOUND"))
                return context.getString(R.string.api_ERROR_MSG_ACCOUNT_NOT_FOUND);
            else if (errorMessage.equals("ALREADY_ACTIVATED"))
                return context.getString(R.string.api_ERROR_MSG_ALREADY_ACTIVATED);
            else if (errorMessage.equals("WRONG_HASH"))
                return context.getString(R.string.api_ERROR_MSG_WRONG_HASH);
            else if (errorMessage.equals("HASH_KEY_EXPIRED"))
                return context.getString(R.string.api_ERROR_MSG_HASH_KEY_EXPIRED);
            else if (errorMessage.equals("WAIT_5_MIN"))
                return context.getString(R.string.api_ERROR_MSG_WAIT_5_MIN);
            else if (errorMessage.equals("CLIENT_ACCOUNT_IS_LOCKED"))
                return context.getString(R.string.api_ERROR_MSG_CLIENT_ACCOUNT_IS_LOCKED);
            else if (errorMessage.equals("PASSWORD_TO_SIMPLE"))
                return context.getString(R.string.api_ERROR_MSG_PASSWORD_TO_SIMPLE);
            else if (errorMessage.equals("CLIENT_EXISTS"))
                return context.getString(R.string.api_ERROR_MSG_CLIENT_EXISTS);
            else if (errorMessage.equals("DEVICE_IS_PAIRED_WITH_THIS_CLIENT"))
                return context.getString(R.string.api_ERROR_MSG_DEVICE_IS_PAIRED_WITH_THIS_CLIENT);
            else if (errorMessage.equals("DEVICE_ALREADY_PAIRED"))
                return context.getString(R.string.api_ERROR_MSG_DEVICE_ALREADY_PAIRED );
            else if (errorMessage.equals("DEVICE_NOT_FOUND"))
                return context.getString(R.string.api_ERROR_MSG_DEVICE_NOT_FOUND );
            else if (errorMessage.equals("YOU_ARE_NOT_OWNER_OF_THIS_DEVICE"))
                return context.getString(R.string.api_ERROR_MSG_YOU_ARE_NOT_OWNER_OF_THIS_DEVICE);
            else if (errorMessage.equals("CLIENT_DOES_NOT_EXISTS"))
                return context.getString(R.string.api_ERROR_MSG_CLIENT_DOES_NOT_EXISTS );
            else if (errorMessage.equals("DEVICE_ID_DOES_NOT_EXIST"))
                return context.getString(R.string.api_ERROR_MSG_DEVICE_ID_DOES_NOT_EXIST );
            else if (errorMessage.equals("ARGUMENT_ERROR"))
                return context.getString(R.string.api_ERROR_MSG_ARGUMENT_ERROR );
            else if (errorMessage.equals("INCORRECT_CURRENT_PASSWORD"))
                return context.getString(R.string.api_ERROR_MSG_INCORRECT_CURRENT_PASSWORD);
            else if (errorMessage.equals("GACODE_NOT_FOUND"))
                return context.getString(R.string.api_ERROR_MSG_GACODE_NOT_FOUND);
            else if (errorMessage.equals("WRONG_GACODE"))
                return context.getString(R.string.api_ERROR_MSG_WRONG_GACODE);
            else if (errorMessage.equals("GACODE_OUT_OF_DATE"))
                return context.getString(R.string.api_ERROR_MSG_GACODE_OUT_OF_DATE);
            else if (errorMessage.equals("DEVICE_WRONG_TYPE"))
                return context.getString(R.string.api_ERROR_MSG_DEVICE_WRONG_TYPE);
        } else if(errorCode == 0x800E) {
            return context.getString(R.string.api_ERROR_CODE_WRONG_HASH);
        } else if(errorCode == 0x800F) {
            return context.getString(R.string.api_ERROR_CODE_WRONG_UID);
        }
        return toString();
    }

    @Override
    public String getMessage() {
        // Returns the raw field. It is null when the no-argument constructor was used or the
        // parcel carried a null string.
        return errorMessage;
    }

    @Override
    public String toString() {
        // Example: message "WRONG_HASH" with code 0x8006 gives "WRONG_HASH (0x8006)". A null
        // message prints as "null".
        return errorMessage + " (0x" + Long.toHexString(errorCode) + ")";
    }

    /////////////////////////////////////////////////////////////////////////
    // parcelable
    /////////////////////////////////////////////////////////////////////////

    public static final Creator<ApiException> CREATOR = new Creator<ApiException>() {
        @Override
        public ApiException createFromParcel(Parcel in) {
            return new ApiException(in);
        }

        @Override
        public ApiException[] newArray(int size) {
            return new ApiException[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match ApiException(Parcel): the long first, then the string.
        dest.writeLong(errorCode);
        dest.writeString(errorMessage);
    }

    protected ApiException(Parcel in) {
        this.errorCode = in.readLong();
        this.errorMessage = in.readString();
    }
}
