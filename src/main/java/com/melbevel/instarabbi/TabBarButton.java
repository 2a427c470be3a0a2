/*
 * Tab bar button that switches its text color and top icon between a selected look and a normal
 * look, and passes clicks to the hosting MainTabBarActivity. Colors, icons and the initial
 * selected state come from custom XML attributes, with app colors used as fallbacks. setSelected
 * stores the state and repaints the button.
 */
package com.melbevel.instarabbi;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.melbevel.instarabbi.main.MainTabBarActivity;

public class TabBarButton extends AppCompatButton {
    public int colorTextSelected;
    public int colorTextNormal;
    public Drawable iconSelected;
    public Drawable iconNormal;
    /**
     * updateButton reads this field rather than isSelected(), so it has to be kept in step through
     * setSelected.
     */
    public boolean selected;

    /**
     * Construction from code alone skips setupButton, so the colors stay 0, the icons stay null
     * and no click listener is set.
     */
    public TabBarButton(Context context) {
        super(context);
        updateButton();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        this.selected = selected;
        updateButton();
    }

    public TabBarButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setupButton(context, attrs);
    }

    public TabBarButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupButton(context, attrs);
    }

    void setupButton(Context context, AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.TabBarButton);

        colorTextSelected = attributes.getColor(R.styleable.TabBarButton_tbColorTextSelected, ContextCompat.getColor(context, R.color.colorPrimary));
        colorTextNormal = attributes.getColor(R.styleable.TabBarButton_tbColorTextNormal, ContextCompat.getColor(context, R.color.colorTabbarNormal));
        iconSelected = attributes.getDrawable(R.styleable.TabBarButton_tbIconSelected);
        iconNormal = attributes.getDrawable(R.styleable.TabBarButton_tbIconNormal);
        selected = attributes.getBoolean(R.styleable.TabBarButton_tbSelected, false);

        // The TypedArray must be recycled after use, so every value is copied into a field first.
        attributes.recycle();

        setMaxLines(1);

        updateButton();

        // Replaces any click listener set earlier; a listener set later would replace this one and
        // stop the forwarding.
        this.setOnClickListener(this::onTabBarClicked);
    }



    void onTabBarClicked(View view) {
        // Clicks are dropped silently when the found activity is not a MainTabBarActivity.
        Activity activity = Util.scanForActivity(getContext());
        if (activity instanceof MainTabBarActivity) {
            ((MainTabBarActivity) activity).onTabItemClicked(view);
        }
    }

    void updateButton() {
        if (selected) {
            setTextColor(colorTextSelected);
            // A missing icon leaves the previous drawable in place, so only the text color
            // changes.
            if (iconSelected != null) {
                // Places the icon above the text, sized to its intrinsic bounds.
                setCompoundDrawablesWithIntrinsicBounds(null, iconSelected, null, null);
            }
        } else {
            setTextColor(colorTextNormal);
            if (iconNormal != null) {
                setCompoundDrawablesWithIntrinsicBounds(null, iconNormal, null, null);
            }
        }
    }


}
