package com.norrerel.jamaica.car.system;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Execution and installation exceptions build their message from the error code.
 */
class CARExceptionTest {

	@Test
	void messageIsTheCodeDescriptionThenTheDetail() {
		// Both exception types format the message the same way: the error code's description, then
		// ": ", then the detail.
		assertEquals("another application is already running: app1",
			new ExecutionException(ErrorCode.APP_ALREADY_RUNNING, "app1").getMessage());
		assertEquals("invalid jar file: x.jar",
			new InstallationException(ErrorCode.INVALID_JAR, "x.jar").getMessage());
	}
}
