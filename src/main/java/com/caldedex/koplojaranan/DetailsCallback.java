package com.caldedex.koplojaranan;

/**
 * Takes a track's details, null when there are none.
 */
interface DetailsCallback {
    void onDetails(TrackDetails details);
}
