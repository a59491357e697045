package com.norrerel.jamaica.car.system;

/**
 * AMS common protocol for events.
 * 
 */

//Marker
public interface CAREvent {

}
