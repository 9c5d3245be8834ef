/*
 * The service stand-in's actions for environment readings and automatic settings ([env]). Part of the stand-in, not the real server.
 */
package stub.service;

class EnvActions {

	static void register(final ServiceStandIn service) {
	}
}
