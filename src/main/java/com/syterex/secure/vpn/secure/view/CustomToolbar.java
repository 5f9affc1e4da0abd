/*
 * Toolbar view that inflates a layout with a left icon, a title and a right icon. Its initial
 * icons, title, right-icon visibility and background come from XML attributes. A click on the left
 * icon goes to a BackPressListener and one on the right icon to a ToolbarCloseListener, both given
 * this view. The setters change each part after construction.
 */
package com.syterex.secure.vpn.secure.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.syterex.secure.vpn.R;

import app.ui.BackPressListener;
import app.ui.ToolbarCloseListener;

public class CustomToolbar extends FrameLayout {

    public View rootView;
    public ImageView leftIcon;
    public TextView titleView;
    public ImageView rightIcon;

    public OnTabClickListener tabClickListener;

    public interface OnTabClickListener {

    }

    public void setOnTabClicklistener(OnTabClickListener listener) {
        tabClickListener = listener;
    }

    public CustomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated into this view itself, so the findViewById calls below must come
        // after it or they return null.
        LayoutInflater.from(context).inflate(R.layout.custome_toolbar, this);
        rootView = this.findViewById(R.id.tb_root);
        leftIcon = (ImageView) this.findViewById(R.id.tb_left_icon);
        rightIcon = (ImageView) this.findViewById(R.id.tb_right_icon);
        titleView = (TextView) this.findViewById(R.id.tb_title);
        leftIcon.setOnClickListener(new BackPressListener(this));
        rightIcon.setOnClickListener(new ToolbarCloseListener(this));

        // A resource id of 0 means unset, so the layout's default is kept.
        if (null != attrs) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomToolbar);
            int resId = a.getResourceId(R.styleable.CustomToolbar_ctbIconLeft, 0);
            if (resId != 0) {
                this.setIconLeft(resId);
            }
            String title = a.getString(R.styleable.CustomToolbar_ctbLabel);
            // The title is set even when ctbLabel is absent; the null it then reads clears any
            // text the layout gave.
            this.setTitle(title);
            // The right icon is hidden unless ctbShowIconRight is true, since the default passed
            // here is false.
            boolean visibility = a.getBoolean(R.styleable.CustomToolbar_ctbShowIconRight, false);
            this.setIconRightVisibility(visibility);

            resId = a.getResourceId(R.styleable.CustomToolbar_ctbIconRight, 0);
            if (resId != 0) {
                this.setIconRight(resId);
            }

            resId = a.getResourceId(R.styleable.CustomToolbar_ctbToolbarBackground, 0);
            if (resId != 0) {
                rootView.setBackgroundResource(resId);
            }
            // recycle returns the TypedArray for reuse, so it must not be read after this.
            a.recycle();
        }
    }

    public void setIconLeft(int resId) {
        leftIcon.setImageResource(resId);
    }

    public void setIconRight(int resId) {
        rightIcon.setImageResource(resId);
    }

    /**
     * GONE rather than INVISIBLE, so a hidden icon takes no room in the layout.
     */
    public void setIconRightVisibility(boolean isShow) {
        if (isShow) {
            rightIcon.setVisibility(VISIBLE);
        } else {
            rightIcon.setVisibility(GONE);
        }
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

}
