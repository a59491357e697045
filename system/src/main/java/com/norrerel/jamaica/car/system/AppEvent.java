package com.norrerel.jamaica.car.system;

/**
 * Interface for all application specific events.
 * 
 */

public interface AppEvent extends CAREvent {

}
