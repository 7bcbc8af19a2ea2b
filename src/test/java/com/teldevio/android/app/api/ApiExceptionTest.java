package com.teldevio.android.app.api;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.os.Parcel;

import com.wundasmart.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The error texts the screens show for what the cloud and the hub answer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ApiExceptionTest {

    @Test
    public void codesAndServerTokensGiveTheirTextOthersTheCodeItself() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(c.getString(R.string.api_ERROR_CODE_DEVICE_NOT_CONNECTED), new ApiException(0x8003L).localize(c));
        assertEquals(c.getString(R.string.api_ERROR_CODE_DEVICE_NOT_CONNECTED), new ApiException(0x8103L).localize(c));
        assertEquals(c.getString(R.string.api_ERROR_PARAM_OUT_OFF_RANGE), new ApiException(0x800CL, "status").localize(c));
        assertEquals(c.getString(R.string.api_ERROR_NOT_AVAILABLE_IN_DEMO_MODE), new ApiException(0x7002L).localize(c));
        assertEquals(c.getString(R.string.api_ERROR_MSG_LOGIN_OR_PASSWORD_ERROR), new ApiException(0x8002L, "LOGIN_OR_PASSWORD_ERROR").localize(c));
        assertEquals(c.getString(R.string.api_ERROR_MSG_CLIENT_NOT_ACTIVE), new ApiException(0x8007L, "CLIENT_NOT_ACTIVE").localize(c));
        assertEquals(c.getString(R.string.api_ERROR_MSG_WRONG_GACODE), new ApiException(0x8006L, "WRONG_GACODE").localize(c));
        assertEquals("NEW_TOKEN (0x8006)", new ApiException(0x8006L, "NEW_TOKEN").localize(c));
        assertEquals("null (0x8002)", new ApiException(0x8002L, null).localize(c));
        assertEquals("HTTP Status Code: 500 (0x7001)", new ApiException(0x7001L, "HTTP Status Code: 500").localize(null));
        assertEquals("error code: 0x7005 (0x7005)", new ApiException(0x7005L).localize(c));
        assertEquals("Unknow pair mode (0x8000)", new ApiException("Unknow pair mode").localize(c));
    }

    @Test
    public void parcelKeepsCodeAndMessage() {
        Parcel p = Parcel.obtain();
        new ApiException(0x8006L, "WRONG_HASH").writeToParcel(p, 0);
        p.setDataPosition(0);
        ApiException copy = ApiException.CREATOR.createFromParcel(p);
        assertEquals(0x8006L, copy.errorCode);
        assertEquals("WRONG_HASH (0x8006)", copy.toString());
    }
}
