package com.privito.sdk.mediation.unityads;

/**
 * Holds the parsed Unity Ads game id and placement id.
 */
class UnityAdsVideoMediationAdapter$1
{
    final String gameId;
    final String placementId;

    private UnityAdsVideoMediationAdapter$1(String gameId, String placementId)
    {
        this.gameId = gameId;
        this.placementId = placementId;
    }

    /**
     * The byte argument is ignored; it only gives a constructor that other classes in the package
     * can reach.
     */
    UnityAdsVideoMediationAdapter$1(String gameId, String placementId, byte unused)
    {
        this(gameId, placementId);
    }

}
