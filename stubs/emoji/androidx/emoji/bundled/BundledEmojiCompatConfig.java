/*
 * Stand-in for androidx.emoji's BundledEmojiCompatConfig, which no registry here serves.
 * There is no bundled emoji font here: the config only lets EmojiCompat.init run.
 */
package androidx.emoji.bundled;

import android.content.Context;

import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {

    public BundledEmojiCompatConfig(Context context) {
    }
}
