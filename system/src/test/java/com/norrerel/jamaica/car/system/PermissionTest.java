/*
 * Tests the six CAR permission classes: how each one parses a comma-separated action string,
 * equality and hashCode, implies, and toString. toString prints the class name, the application id
 * where there is one, and the actions in canonical order. Each class goes through checkActions via
 * a one-argument factory, and the per-application classes have their id fixed to "app1" for it.
 * checkIds then tests the "*" wildcard on the id.
 */
package com.norrerel.jamaica.car.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

/**
 * Action parsing, implies, equality and printing of the CAR permissions.
 */
class PermissionTest {

	@Test
	void carPermission() {
		checkActions(CARPermission::new,
			"getExecutionManager", "getInstallationManager", "getLoggerManager");
		// Prints one quoted field per part: class name, then actions, with no id field for this
		// class.
		assertEquals("(\"" + CARPermission.class.getName() + "\" \"getLoggerManager\")",
			new CARPermission("getLoggerManager").toString());
	}

	@Test
	void executionManagerPermission() {
		checkActions(a -> new ExecutionManagerPermission("app1", a), "start", "pause", "stop");
		checkIds(ExecutionManagerPermission::new);
		// "stop,pause" prints as "pause,stop", the order of the names passed to checkActions.
		assertEquals("(\"" + ExecutionManagerPermission.class.getName() + "\" \"app1\" \"pause,stop\")",
			new ExecutionManagerPermission("app1", "stop,pause").toString());
	}

	@Test
	void executionManagerExtendedPermission() {
		checkActions(ExecutionManagerExtendedPermission::new, "getCurrentAppHandle");
		// Null actions print as an empty quoted field.
		assertEquals("(\"" + ExecutionManagerExtendedPermission.class.getName() + "\" \"\")",
			new ExecutionManagerExtendedPermission(null).toString());
	}

	@Test
	void executionManagerListenerPermission() {
		checkActions(ExecutionManagerListenerPermission::new, "registerListener", "unregisterListener");
		// "*" prints as every action spelled out.
		assertEquals("(\"" + ExecutionManagerListenerPermission.class.getName()
			+ "\" \"registerListener,unregisterListener\")",
			new ExecutionManagerListenerPermission("*").toString());
	}

	@Test
	void installationManagerPermission() {
		checkActions(a -> new InstallationManagerPermission("app1", a),
			"install", "upgrade", "uninstall", "getAppHandle");
		checkIds(InstallationManagerPermission::new);
		assertEquals("(\"" + InstallationManagerPermission.class.getName() + "\" \"*\" \"install,getAppHandle\")",
			new InstallationManagerPermission("*", "getAppHandle,install").toString());
	}

	@Test
	void installationManagerExtendedPermission() {
		checkActions(InstallationManagerExtendedPermission::new, "addListener", "removeListener", "walkApps");
		// Upper-case input prints in canonical case.
		assertEquals("(\"" + InstallationManagerExtendedPermission.class.getName() + "\" \"removeListener\")",
			new InstallationManagerExtendedPermission("REMOVELISTENER").toString());
	}

	/**
	 * Checks a permission whose action names, in the order getActions lists them, are names.
	 */
	private static void checkActions(Function<String, Permission> make, String... names) {
		// For start, pause, stop the expected list is "start,pause,stop".
		String all = String.join(",", names);
		List<String> odd = new ArrayList<>(List.of(names));
		Collections.reverse(odd);
		odd.replaceAll(String::toUpperCase);
		// Built from "bogus,STOP,PAUSE,START", which must still give every action, so case, order
		// and the unknown "bogus" do not matter.
		Permission full = make.apply("bogus," + String.join(",", odd));
		Permission star = make.apply("*");
		// The padded tokens and a "*" that is not the whole string must give no action at all.
		Permission none = make.apply(" " + names[0] + " , * ,");
		Permission first = make.apply(names[0].toLowerCase());
		assertEquals(all, full.getActions());
		assertEquals(all, star.getActions());
		assertEquals("", none.getActions());
		assertEquals(full, star);
		assertEquals(full.hashCode(), star.hashCode());
		// Null actions count as the empty set.
		assertEquals(none, make.apply(null));
		assertEquals(none.hashCode(), make.apply(null).hashCode());
		assertNotEquals(full, none);
		assertTrue(star.implies(first));
		assertTrue(first.implies(none));
		assertFalse(none.implies(first));
		// A single action can imply "*" only when the class has just that one, as with
		// getCurrentAppHandle.
		assertEquals(names.length == 1, first.implies(star));
		// A permission of another class with the same name is never implied.
		assertFalse(star.implies(new RuntimePermission("*")));
	}

	/**
	 * Checks the application id of a per-application permission: "*" implies every id.
	 */
	private static void checkIds(BiFunction<String, String, Permission> make) {
		// "*" as the id must imply any concrete id, but "app1" must not imply "app2" or "*".
		Permission any = make.apply("*", "*");
		Permission app1 = make.apply("app1", "*");
		assertTrue(any.implies(make.apply("app2", "*")));
		assertFalse(app1.implies(make.apply("app2", "*")));
		assertFalse(app1.implies(any));
		assertNotEquals(any, app1);
	}
}
