/*
 * The service stand-in's actions for houses and binding hardware ([houses]). Part of the stand-in, not the real server.
 */
package stub.service;

class HouseActions {

	static void register(final ServiceStandIn service) {
	}
}
