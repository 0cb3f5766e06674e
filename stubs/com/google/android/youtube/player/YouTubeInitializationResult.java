// Stand-in for the YouTube Android Player API's YouTubeInitializationResult (see YouTubePlayer).
// Nothing initializes a player here, so no result value is ever reported.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
