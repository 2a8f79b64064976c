// Stand-in for the AR library's licence (access-control) check; it grants nothing: no key is made and no verification passes.
package com.syviria.mal;

import android.content.Context;

public class AccessControl {

    public AccessControl(Context context, String appKey) {
    }

    public static void setTimeStamp(long stamp) {
    }

    public static void enableDebug(boolean enable) {
    }

    public void setOnAuthorityListener(IAuthorityListener listener) {
    }

    /**
     * The licence server cannot be reached here, so no authority is ever granted.
     */
    public void startVerify() {
    }

    public interface IAuthorityListener {
    }
}
