/*
 * Stand-in for the SuperNova emoji library, which no registry here serves: its button opens a
 * small emoji panel in place of the soft keyboard, and a picked emoji goes into the field.
 */
package hani.momanii.supernova_emoji_library.Actions;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

public class EmojIconActions {

    /**
     * The panel offers just these eight emoji, where the library's popup shows full emoji
     * categories.
     */
    private static final String[] EMOJI = {"😀", "😂", "😍", "😘", "😉", "😢", "👍", "❤"};

    private final View rootView;
    private final EmojiconEditText editText;
    private final ImageView emojiButton;
    private final InputMethodManager inputMethodManager;
    private final PopupWindow panel;
    private int keyboardIcon;
    private int smileyIcon;

    public EmojIconActions(Context context, View rootView, EmojiconEditText editText, ImageView emojiButton) {
        this.rootView = rootView;
        this.editText = editText;
        this.emojiButton = emojiButton;
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        LinearLayout keys = new LinearLayout(context);
        for (String emoji : EMOJI) {
            TextView key = new TextView(context);
            key.setText(emoji);
            key.setTextSize(28);
            key.setPadding(12, 12, 12, 12);
            key.setOnClickListener(v -> insert(emoji));
            keys.addView(key);
        }
        panel = new PopupWindow(keys, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void ShowEmojIcon() {
        emojiButton.setOnClickListener(v -> {
            if (panel.isShowing()) {
                panel.dismiss();
                editText.requestFocus();
                inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                emojiButton.setImageResource(smileyIcon);
            } else {
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                panel.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
                emojiButton.setImageResource(keyboardIcon);
            }
        });
    }

    public void setIconsIds(int keyboardIcon, int smileyIcon) {
        this.keyboardIcon = keyboardIcon;
        this.smileyIcon = smileyIcon;
        emojiButton.setImageResource(panel.isShowing() ? keyboardIcon : smileyIcon);
    }

    private void insert(String emoji) {
        int start = Math.max(editText.getSelectionStart(), 0);
        int end = Math.max(editText.getSelectionEnd(), 0);
        editText.getText().replace(Math.min(start, end), Math.max(start, end), emoji);
    }
}
