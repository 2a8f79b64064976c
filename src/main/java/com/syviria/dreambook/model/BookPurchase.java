package com.syviria.dreambook.model;

/**
 * The ways a book can be bought; a purchase mode implements those it offers.
 */
public class BookPurchase {

	/** Unlock with an activation code. */
	public interface ActivateCodePurchase {
	}

	/** Pay with coins (mxb). */
	public interface MxbPurchase {
	}

	/** Pay with diamonds (mxz). */
	public interface MxzPurchase {
	}
}
