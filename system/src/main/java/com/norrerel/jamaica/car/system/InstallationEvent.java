package com.norrerel.jamaica.car.system;

/**
 * Interface for all installation specific events.
 * 
 */

//Marker
public interface InstallationEvent extends CAREvent {

}
