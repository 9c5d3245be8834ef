/*
 * The service stand-in's actions for users of a home and their permissions ([permission]). Part of the stand-in, not the real server.
 */
package stub.service;

class AuthorityActions {

	static void register(final ServiceStandIn service) {
	}
}
