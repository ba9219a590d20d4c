/* Stand-in for the Facebook SDK's GraphResponse: the answer to a GraphRequest (the app reads only its JSON). */
package com.facebook;

public final class GraphResponse {

    GraphResponse() {
    }
}
