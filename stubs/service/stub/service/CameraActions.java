/*
 * The service stand-in's actions for video monitor cameras ([video]). Part of the stand-in, not the real server.
 */
package stub.service;

class CameraActions {

	static void register(final ServiceStandIn service) {
	}
}
