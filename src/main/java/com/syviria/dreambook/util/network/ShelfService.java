package com.syviria.dreambook.util.network;

/**
 * Shelf service slot of DataServiceFacade; the facade builds it but calls nothing on it.
 */
public class ShelfService {
}
