// Stand-in for the YouTube Android Player API's YouTubePlayer (YouTubeAndroidPlayerApi.jar), which
// no registry here serves. Only the types and calls the app names; no provider exists, so nothing
// ever initializes a player or calls an OnInitializedListener.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    enum PlayerStyle {
        MINIMAL
    }

    interface Provider {
    }

    interface OnInitializedListener {

        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }

    void addFullscreenControlFlag(int controlFlag);

    void setPlayerStyle(PlayerStyle style);

    void cueVideo(String videoId);
}
