package com.draterix.aixiaoling;

import androidx.emoji.text.EmojiCompat;

/**
 * Passes text through EmojiCompat once App has initialised it, else hands it back as given.
 */
public class EmojiHelper {

    public static CharSequence process(CharSequence text) {
        try {
            return EmojiCompat.get().process(text);
        } catch (IllegalStateException e) {
            // EmojiCompat was not initialised
            return text;
        }
    }
}
