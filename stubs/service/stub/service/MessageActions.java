/*
 * The service stand-in's actions for push messages and message settings ([push]). Part of the stand-in, not the real server.
 */
package stub.service;

class MessageActions {

	static void register(final ServiceStandIn service) {
	}
}
