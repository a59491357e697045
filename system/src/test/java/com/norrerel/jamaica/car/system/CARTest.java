/*
 * Tests that the static getters of CAR throw IllegalStateException while no implementation is
 * installed, and otherwise return exactly the managers of the installed one. Since CAR keeps this
 * in static state shared by every test, the test ends by calling initialize(null) and checking
 * that the facade is back to its uninitialized state.
 */
package com.norrerel.jamaica.car.system;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;

import com.norrerel.jamaica.car.system.logging.LoggerManager;

/**
 * The CAR facade hands on the managers of the implementation given to initialize.
 */
class CARTest {

	@Test
	void gettersNeedAnImplementationAndHandOnItsManagers() {
		assertUninitialized();
		// Two distinct proxies stand in for the execution and installation managers, so that
		// assertSame can tell each getter's result apart.
		ExecutionManager em = manager(ExecutionManager.class);
		InstallationManager im = manager(InstallationManager.class);
		LoggerManager lm = new LoggerManager() { };
		CAR.initialize(new CARImplementation() {
			public ExecutionManager getExecutionManager() { return em; }
			public InstallationManager getInstallationManager() { return im; }
			public LoggerManager getLoggerManager() { return lm; }
		});
		assertSame(em, CAR.getExecutionManager());
		assertSame(im, CAR.getInstallationManager());
		assertSame(lm, CAR.getLoggerManager());
		// Passing null removes the installed implementation, so the getters throw again.
		CAR.initialize(null);
		assertUninitialized();
	}

	private static void assertUninitialized() {
		assertThrows(IllegalStateException.class, CAR::getExecutionManager);
		assertThrows(IllegalStateException.class, CAR::getInstallationManager);
		assertThrows(IllegalStateException.class, CAR::getLoggerManager);
	}

	/** A manager of its own identity whose methods are never called. */
	private static <T> T manager(Class<T> type) {
		// The handler answers null to any call, which is enough because assertSame compares only
		// references.
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(),
			new Class<?>[] { type }, (proxy, method, args) -> null));
	}
}
