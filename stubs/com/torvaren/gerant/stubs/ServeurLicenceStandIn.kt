// STAND-IN: the licence server is outside code that can't be had here. This small NanoHTTPD
// server answers the two calls that LicenceManager makes (GET /licence/verifier, POST
// /licence/activer) and always refuses. It grants nothing: no key, date or setting makes it
// answer ACTIVE. Tests and the start run it on this machine, where licence_serveur_url points.
package com.torvaren.gerant.stubs

import fi.iki.elonen.NanoHTTPD
import org.json.JSONObject

class ServeurLicenceStandIn(port: Int = 8090) : NanoHTTPD("127.0.0.1", port) {
    override fun serve(session: IHTTPSession): Response {
        if (!session.uri.startsWith("/licence/")) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "application/json", JSONObject().put("statut", "INCONNU").toString())
        }
        val reponse = JSONObject()
            .put("statut", "REFUSEE")
            .put("message", "Aucune licence n'est attribuée à cette installation.")
        return newFixedLengthResponse(Response.Status.FORBIDDEN, "application/json", reponse.toString())
    }
}
