/*
 * Stand-in for the SuperNova emoji library, which no registry here serves: the message field
 * that its emoji panel (Actions.EmojIconActions) writes into.
 */
package hani.momanii.supernova_emoji_library.Helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Draws system emoji, not the library's emoji images.
 */
public class EmojiconEditText extends EditText {

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
