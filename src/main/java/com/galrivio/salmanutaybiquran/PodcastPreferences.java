package com.galrivio.salmanutaybiquran;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The podcast settings: whether Play streams an episode or downloads it first. Both the list
 * screen and the episode screen read the choice through getPlayMode on every onStart.
 */
public class PodcastPreferences extends PreferenceActivity {

    /** Key of the play-mode list; its values are PlayMode names. */
    static final String KEY_PLAY_MODE = "podcast_play_mode";

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    /** @return the chosen play mode, STREAM until one is chosen */
    static PlayMode getPlayMode(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAY_MODE, PlayMode.STREAM.name());
        return PlayMode.valueOf(name);
    }
}
