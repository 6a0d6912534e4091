package com.fensabex.ime;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fensabex.anacode.AnacodeActivity;
import com.fensabex.anacode.R;
import com.fensabex.controls.text.SyntaxEditor;
import com.fensabex.editor.FileUtils;

/**
 * Popup with up to two help menu items. Each item opens its URL
 * with the header word formatted into it.
 * */
public class HelpPopup {

    private Context context;

    private PopupWindow popupWindow;
    private View popupContainer;
    private View anchorView;
    private View popupView;

    private TextView menuItemOne;
    private TextView menuItemTwo;
    private TextView headerText;

    private int helpItemCount;

    public HelpPopup(Context ctx) {
        this.context = ctx;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.help_popup_window, null);

        popupContainer = popupView.findViewById(R.id.helpPopupContainer);
        menuItemOne = (TextView) popupView.findViewById(R.id.helpMenuTV1);
        menuItemTwo = (TextView) popupView.findViewById(R.id.helpMenuTV2);
        headerText = (TextView) popupView.findViewById(R.id.helpHeaderTV);

        menuItemOne.setOnClickListener(tagClickListener);
        menuItemTwo.setOnClickListener(tagClickListener);
    }

    /**
     * Loads the menu items for the given language.
     * @param language language to load help
     * */
    public void loadMenu(SyntaxEditor.SyntaxLanguage language) {

        String [] menuVals = null;
        // Languages other than JAVA, CPP and PHP leave the menu null, so the items keep their old
        // text and the count becomes 0.
        switch(language) {
            case JAVA:
                menuVals = AnacodeActivity.getInstance().getResources().getStringArray(R.array.help_menu_android);
                break;
            case CPP:
                menuVals = AnacodeActivity.getInstance().getResources().getStringArray(R.array.help_menu_cpp);
                break;
            case PHP:
                menuVals = AnacodeActivity.getInstance().getResources().getStringArray(R.array.help_menu_php);
                break;
        }

        if (menuVals != null) {
            // each entry is split at the tab into label and URL tag
            int tabIndex = menuVals[0].indexOf('\t');
            menuItemOne.setText(menuVals[0].substring(0, tabIndex));
            menuItemOne.setTag(menuVals[0].substring(tabIndex + 1));

            if (menuVals.length > 1) {
                tabIndex = menuVals[1].indexOf('\t');
                menuItemTwo.setText(menuVals[1].substring(0, tabIndex));
                menuItemTwo.setTag(menuVals[1].substring(tabIndex + 1));

                menuItemTwo.setVisibility(View.VISIBLE);
            }
            else
                menuItemTwo.setVisibility(View.GONE);
        }

        // Counts every array entry even though only two items are shown, and the count sets the
        // popup height.
        helpItemCount = menuVals != null ? menuVals.length : 0;
    }

    // open browser with web page
    View.OnClickListener tagClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String url = (String) view.getTag();
            FileUtils.openInBrowser(AnacodeActivity.getInstance(),
                    String.format(url,headerText.getText()), false);
            dismiss();
        }
    };

    /**
     * Shows popup menu at the bottom of the content view.
     *
     * @param verticalOffset vertical offset of the popup
     * @param keyword word to display and resolve on button press
     * */
    public void show(int verticalOffset, String keyword) {

        headerText.setText(keyword);

        // the first call also looks up the anchor view
        if (anchorView == null) {
            anchorView = AnacodeActivity.getInstance().findViewById(R.id.content);
            popupContainer = popupView.findViewById(R.id.helpPopupContainer);
        }
        { // initialize popup menu
            // Height grows with the item count, e.g. two items give 2 x 50 + 40 = 140 dip,
            // converted to pixels.
            popupWindow = new PopupWindow(popupView,
                    FileUtils.dipToPixels(250),
                    helpItemCount * FileUtils.dipToPixels(50) + FileUtils.dipToPixels(40));
            popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            // The x offset is the screen width minus 200 dip, and the y offset is the caller's
            // vertical offset.
            popupWindow.showAtLocation(anchorView,
                    Gravity.BOTTOM,
                    context.getResources().getDisplayMetrics().widthPixels
                            - FileUtils.dipToPixels(200),
                    verticalOffset);

            // The animation style is set after showing, and the update call applies it to the
            // popup already on screen.
            popupWindow.setAnimationStyle(R.style.help_popup_scale_animation);
            popupWindow.update();
        }
    }

    /** @see android.widget.PopupWindow#dismiss() */
    public void dismiss() {
        // Does nothing before the first popup window has been created.
        if (popupWindow != null)
            popupWindow.dismiss();
    }

    /**
     * Returns whether popup window is showing or not.
     * @return true if the popup window exists and is showing
     * */
    public boolean isShowing () {
        return popupWindow != null ? popupWindow.isShowing() : false;
    }
}
