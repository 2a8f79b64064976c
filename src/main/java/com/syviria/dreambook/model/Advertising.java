/*
 * Holds one advertisement's display and link strings plus a parsed ad type. The setters store
 * values as given, and only setAdvertisingType converts its input, turning a numeric code string
 * into an AD_TYPE.
 */
package com.syviria.dreambook.model;

import android.text.TextUtils;

import com.syviria.dreambook.constant.MXRConstant;

public class Advertising {
	private String mAdvertisingID;
	private String mAdvertisingTitle;
	private String mAdvertisingIcon;
	private String mAdvertisingBackground;
	private String mAdvertisingIntroduction;
	private String mAdvertisingLinkData;
	/**
	 * Stays UN_KNOW until setAdvertisingType receives a code it recognises.
	 */
	private MXRConstant.AD_TYPE mAdType = MXRConstant.AD_TYPE.UN_KNOW;

    public String getAdvertisingBackground() {
        return mAdvertisingBackground;
    }

    public String getAdvertisingIcon() {
        return mAdvertisingIcon;
    }

    public String getAdvertisingIntroduction() {
        return mAdvertisingIntroduction;
    }

    public String getAdvertisingLinkData() {
        return mAdvertisingLinkData;
    }

    public String getAdvertisingTitle() {
        return mAdvertisingTitle;
    }

    public MXRConstant.AD_TYPE getAdvertisingType() {
        return mAdType;
    }

    public void setAdvertisingBackground(String mAdvertisingBackground) {
        this.mAdvertisingBackground = mAdvertisingBackground;
    }

    public void setAdvertisingIcon(String mAdvertisingIcon) {
        this.mAdvertisingIcon = mAdvertisingIcon;
    }

    public void setAdvertisingId(String mAdvertisingID) {
        this.mAdvertisingID = mAdvertisingID;
    }

    public void setAdvertisingIntroduction(String mAdvertisingIntroduction) {
        this.mAdvertisingIntroduction = mAdvertisingIntroduction;
    }

    public void setAdvertisingLinkData(String mAdvertisingLinkData) {
        this.mAdvertisingLinkData = mAdvertisingLinkData;
    }

    public void setAdvertisingTitle(String mAdvertisingTitle) {
        this.mAdvertisingTitle = mAdvertisingTitle;
    }

    /**
     * Maps "1" to WEBSITE and "2" to APP. Any other digit string, such as "3", returns early and
     * keeps the previous type, and non-digit text like "1a" fails the isDigitsOnly check and is
     * ignored.
     */
    public void setAdvertisingType(String type) {
        if (TextUtils.isDigitsOnly(type)) {
            // A digit string too large for an int, for example "99999999999", or an empty one
            // makes parseInt throw. The empty catch then leaves the type unchanged.
            try {
                int t = Integer.parseInt(type);
                MXRConstant.AD_TYPE value;
                switch (t) {
                    case 1:
                        value = MXRConstant.AD_TYPE.WEBSITE;
                        break;
                    case 2:
                        value = MXRConstant.AD_TYPE.APP;
                        break;
                    default:
                        return;
                }
                mAdType = value;
            } catch (Exception e) {

            }

        }
    }
}
