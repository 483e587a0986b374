// Stand-in for Google Play services' Api: names an API for GoogleApiClient.Builder.addApi. The
// in-process stand-in serves every API on every client, so it carries nothing.
package com.google.android.gms.common.api;

public final class Api<O> {
}
