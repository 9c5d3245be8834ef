/*
 * The service stand-in's actions for security alarm modes ([alarm]). Part of the stand-in, not the real server.
 */
package stub.service;

class AlarmActions {

	static void register(final ServiceStandIn service) {
	}
}
