// Stand-in for the TabBar library's bottom tab bar, which is not served here: a small working
// replacement, a row of equal-width text tabs with the selected one highlighted.
package sun.bob.tabbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TabBar extends LinearLayout {
    public interface OnTabClickListener {
        void onTabClick(int index);
    }

    private static final int NORMAL = Color.LTGRAY, SELECTED = Color.rgb(255, 170, 0);
    private OnTabClickListener listener;
    private int selected = -1;

    public TabBar(Context context) {
        this(context, null);
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setBackgroundColor(Color.rgb(40, 40, 40));
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.listener = listener;
    }

    public void addTab(CharSequence title, Drawable icon) {
        final int index = getChildCount();
        TextView tab = new TextView(getContext());
        tab.setText(title);
        tab.setGravity(Gravity.CENTER);
        tab.setTextColor(NORMAL);
        tab.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        tab.setOnClickListener(v -> {
            selectTab(index);
            if (listener != null) listener.onTabClick(index);
        });
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        if (selected < 0) selectTab(0);
    }

    /** Highlights tab index; does not call the listener. */
    public void selectTab(int index) {
        if (index < 0 || index >= getChildCount()) return;
        selected = index;
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == index ? SELECTED : NORMAL);
        }
    }

    public int getSelectedTab() {
        return selected;
    }
}
