/*
 * The service stand-in's actions for smart-home gateway and devices ([smarthome]). Part of the stand-in, not the real server.
 */
package stub.service;

class SmartHomeActions {

	static void register(final ServiceStandIn service) {
	}
}
