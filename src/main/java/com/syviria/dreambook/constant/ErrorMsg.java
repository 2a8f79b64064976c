/*
 * Holds two error message strings that are read from resources once, when the class is first
 * loaded, so AppContextHolder must already hold a context at that moment.
 */
package com.syviria.dreambook.constant;

import com.syviria.dreambook.R;
import com.syviria.dreambook.util.AppContextHolder;

public class ErrorMsg {
    public static final String MSG_INVALID_PARAMETER = AppContextHolder.getContext().getString(R.string.wu_xiao_parameter);
    public static final String MSG_NOT_FOUND_DATA = AppContextHolder.getContext().getString(R.string.not_found_resources);
}
