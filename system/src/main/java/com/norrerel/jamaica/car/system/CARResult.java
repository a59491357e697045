package com.norrerel.jamaica.car.system;

/**
 * Result class. Application manager may be able to return
 * additional result information.
 * 
 */

//Marker
public interface CARResult {

}
