/*
 * The service stand-in's actions for home and door history ([history]). Part of the stand-in, not the real server.
 */
package stub.service;

class HistoryActions {

	static void register(final ServiceStandIn service) {
	}
}
