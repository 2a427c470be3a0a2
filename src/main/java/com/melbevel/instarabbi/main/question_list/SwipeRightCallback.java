/*
 * Lets question rows be swiped right, but not dragged, through ItemTouchHelper, and draws a
 * colored strip, a fading icon and a read or unread label over the uncovered area while the row
 * moves. Other holder types get no swipe directions, so only question cells can start a swipe.
 * What happens when a swipe finishes is left to subclasses through onSwiped.
 */
package com.melbevel.instarabbi.main.question_list;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.melbevel.instarabbi.R;
import com.melbevel.instarabbi.Util;

public abstract class SwipeRightCallback extends ItemTouchHelper.SimpleCallback {
    private final ColorDrawable background = new ColorDrawable();
    private final int swipeRightColor;
    private final float textSizePx;
    private final Drawable swipeRightIcon;
    private final int intrinsicWidth;
    private final int intrinsicHeight;
    /**
     * A paint in CLEAR transfer mode; a rectangle drawn with it erases that area of the canvas to
     * transparent.
     */
    private final Paint clearPaint = new Paint();

    /**
     * The icon is loaded once and its intrinsic size cached for every frame; a missing drawable
     * throws here, at construction, rather than while drawing. The label size is 16 sp converted
     * to pixels.
     */
    public SwipeRightCallback(int swipeRightColor, int swipeRightIconId, Context context) {
        // No drag directions; RIGHT is the only swipe direction.
        super(0, ItemTouchHelper.RIGHT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.swipeRightColor = swipeRightColor;
        swipeRightIcon = ContextCompat.getDrawable(context, swipeRightIconId);
        textSizePx = Util.convertSpToPixels(context, 16f);
        if (swipeRightIcon == null) {
            throw new Resources.NotFoundException("There was an error trying to load the drawables");
        }
        intrinsicWidth = swipeRightIcon.getIntrinsicWidth();
        intrinsicHeight = swipeRightIcon.getIntrinsicHeight();
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        if (viewHolder instanceof QuestionCell) {
            return super.getSwipeDirs(recyclerView, viewHolder);
        }
        return 0;
    }

    @Override
    public void onChildDrawOver(@NonNull Canvas c, @NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        int itemHeight = itemView.getBottom() - itemView.getTop();
        // A row back at dX 0 that is no longer being touched counts as cancelled.
        boolean isCanceled = dX == 0f && !isCurrentlyActive;

        if (isCanceled || !(viewHolder instanceof QuestionCell)) {
            // Cancelled swipes and non-question rows only get the overlay area erased, and the
            // base drawing runs with isCurrentlyActive false.
            clearCanvas(c, itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, false);
            return;
        }

        // Draw the background
        background.setColor(swipeRightColor);
        // dX is positive for a right swipe, so the strip runs from the row's left edge to left + dX,
        // the space the row has uncovered.
        background.setBounds(itemView.getLeft(), itemView.getTop(), (int) (itemView.getLeft() + dX), itemView.getBottom());
        background.draw(c);

        // Calculate position of the icon
        int iconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
        // The left margin equals the top gap, so the icon is inset by the same amount on both
        // sides; for a 100 px row and a 48 px icon the margin is 26 px.
        int iconMargin = (itemHeight - intrinsicHeight) / 2;
        int iconLeft = itemView.getLeft() + iconMargin;
        int iconRight = itemView.getLeft() + iconMargin + intrinsicWidth;
        int iconBottom = iconTop + intrinsicHeight;

        // Draw the icon, fading in as the item is swiped
        int colorAlpha = (int) (510 * (itemView.getTranslationX() / itemView.getWidth()));
        if(colorAlpha > 255){
            colorAlpha = 255;
        }
        swipeRightIcon.setAlpha(colorAlpha);
        swipeRightIcon.setBounds(iconLeft, iconTop, iconRight, iconBottom);
        swipeRightIcon.draw(c);

        // Draw Text
        Paint textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(textSizePx);
        // The label is "unread" when the cell's currentlyIsRead flag is true, otherwise "read".
        int textId = ((QuestionCell) viewHolder).currentlyIsRead ? R.string.unread : R.string.read;
        String text = itemView.getContext().getString(textId);
        // Centers the text vertically: ascent is negative, so subtracting half of descent plus
        // ascent moves the baseline below the row's midpoint.
        float y = itemView.getTop() + itemHeight / 2f - (textPaint.descent() + textPaint.ascent()) / 2f;
        // The text starts 23 px to the right of the icon's right edge.
        c.drawText(text, (iconRight + 23), y, textPaint);

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    private void clearCanvas(Canvas c, float left, float top, float right, float bottom) {
        // A null canvas is skipped.
        if (c != null) {
            c.drawRect(left, top, right, bottom, clearPaint);
        }
    }
}
