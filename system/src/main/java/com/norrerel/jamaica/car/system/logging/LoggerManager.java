package com.norrerel.jamaica.car.system.logging;

/**
 * Logger manager of the CAR implementation.
 * 
 */

//Marker
public interface LoggerManager {

}
