package com.syviria.dreambook.model;

/**
 * A book entry read from the old SOAP-like book services.
 */
public class LoadObject extends Book {

	private static final long serialVersionUID = 6915378562126404271L;
}
