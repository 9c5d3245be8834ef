/*
 * The service stand-in's actions for doors, fortify times, keys and the door camera ([door]). Part of the stand-in, not the real server.
 */
package stub.service;

class DoorActions {

	static void register(final ServiceStandIn service) {
	}
}
