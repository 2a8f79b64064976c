package com.syviria.dreambook.model;

import com.syviria.dreambook.constant.MXRConstant;

/**
 * Told how a screen's requests ended (book requests and tag requests).
 */
public interface HttpCallbackInterface {

	void setHttpState(MXRConstant.HTTP_STATE_TYPE stateCode);

	void setTagHttpState(MXRConstant.HTTP_STATE_TYPE stateCode);
}
