/*
 * Exposes the XML text of a VAST tag belonging to an ad.
 */
package com.privito.sdk.nativead.model;

public interface VastTag {

    String getXml();

}
