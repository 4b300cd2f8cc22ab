/*
 * Renders a list of OverflowItem objects as overflow menu rows in a BaseAdapter. Each item's type
 * picks a layout: 1 is a separator, 3 the buy-unlimited row, and 0, 4 and any other type the
 * regular menu row. A row handed back for reuse is kept as it is, and a new row is inflated only
 * when none is given. For types 0, 3 and 4, getView fills in the title, summary, colours, bold
 * text, ad mark and either an icon or an emoji. Separator rows are returned unchanged.
 */
package app.ui;

import overflow.OverflowItem;

import i18n.Localizer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import icons.IconTint;

import theme.Colors;

import logging.Logger;

import yo.app.R;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.ui.AndroidImages;

public class OverflowMenuAdapter extends BaseAdapter {
    private final List items;
    private final Activity activity;
    /**
     * Obtained once from the activity and used by inflateRow for every new row.
     */
    private LayoutInflater inflater;

    public OverflowMenuAdapter(Activity activity, List items) {
        this.activity = activity;
        this.items = items;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int i) {
        return items.get(i);
    }

    public long getItemId(int i) {
        // The position is the id, so ids change when the list order changes.
        return i;
    }

    public int getItemViewType(int i) {
        OverflowItem item = (OverflowItem) items.get(i);
        // Types must stay below getViewTypeCount().
        return item.type;
    }

    /**
     * Types 0 to 4 (type 2 is unused): regular row, separator, buy "unlimited", iconed menu item
     */
    public int getViewTypeCount() {
        return 5;
    }

    public View getView(int position, View row, ViewGroup parent) {
        TextView titleView;
        TextView summaryView;
        ImageView iconView;
        OverflowItem overflowItem = (OverflowItem) items.get(position);
        // A reused row matches this item's view type, so only a missing row needs inflating.
        if (row == null) {
            row = inflateRow(parent, overflowItem.type);
        }
        Activity activity = this.activity;
        // The row is still returned so the list gets a view, but it stays unfilled.
        if (activity == null) {
            Logger.instance.exception(new RuntimeException("Activity null"));
            return row;
        }
        if (overflowItem.type == 0 || overflowItem.type == 3 ||
                overflowItem.type == 4) {
            titleView = (TextView) row.findViewById(R.id.title);
            summaryView = (TextView) row.findViewById(R.id.summary);
            iconView = (ImageView) row.findViewById(R.id.icon);
            TextView emojiView = (TextView) row.findViewById(R.id.emoji);
            // -1L means no colour is set; other values are cast to an int ARGB colour, so
            // 0xFF000000L becomes opaque black.
            if (overflowItem.getBackgroundColor() != -1L) {
                row.setBackgroundColor((int) overflowItem.getBackgroundColor());
            }
            if (overflowItem.getTextColor() != -1L) {
                titleView.setTextColor((int) overflowItem.getTextColor());
            }
            if (overflowItem.bold) {
                titleView.setTypeface(null, Typeface.BOLD);
            }
            titleView.setText(overflowItem.title);
            if (summaryView != null) {
                summaryView.setText(overflowItem.summary);
            }
            // True when the key is the literal "notification", compared with ==, and the remote
            // flag overflow_notification_not_ad is false.
            boolean adNotification = (overflowItem.key == "notification" && !YoModel.remoteConfig.getBoolean("overflow_notification_not_ad"));
            if (overflowItem.type == 3 || adNotification) {
                // Buy-unlimited rows and ad notification rows get an ad label when their layout
                // has one.
                TextView adMarkView = (TextView) row.findViewById(R.id.ad_mark);
                if (adMarkView != null) {
                    String ads = Localizer.get("Advertising");
                    // When Localizer returns exactly "Advertising", the shorter "Ad" is shown
                    // instead.
                    if ("Advertising".equals(ads)) {
                        ads = "Ad";
                    }
                    adMarkView.setText(ads);
                }
            }
            // Icon and emoji views are shown one at a time, chosen by whether the item has an
            // emoji.
            iconView.setVisibility(overflowItem.emoji != null? View.GONE: View.VISIBLE);
            if (emojiView != null) {
                emojiView.setVisibility(overflowItem.emoji != null? View.VISIBLE: View.GONE);
            }

            String iconName = overflowItem.iconName;
            if (iconName != null) {
                // Maps the icon name to a drawable resource id through AndroidImages.
                int iconRes = AndroidImages.INSTANCE.get(iconName);
                // Icons go in untinted when tintIcon is set, the type is not 0, or the key is
                // "test" or "notification"; only other type-0 rows get Colors.iconTint.
                if ((overflowItem.tintIcon || overflowItem.type != 0) ||
                        overflowItem.key == "test" ||
                        overflowItem.key == "notification") {
                    iconView.setImageResource(iconRes);
                }
                else {
                    Drawable tintDrawable = IconTint.tint(activity, iconRes, Colors.iconTint);
                    iconView.setImageDrawable(tintDrawable);
                }
            } else if (overflowItem.emoji != null && emojiView != null) {
                emojiView.setText(overflowItem.emoji);
            } else {
                // With no icon and no emoji, the image is cleared so a reused row does not keep an
                // old icon.
                iconView.setImageDrawable(null);
            }
        }
        return row;
    }

    /**
     * Type 4 shares the regular layout, and unknown types fall back to it; rows are not attached
     * so the list can add them itself.
     */
    private View inflateRow(ViewGroup parent, int type) {
        switch (type) {
            case 3:
                return inflater.inflate(R.layout.buy_unlimited_menu_list_item, parent, false);
            case 4:
                return inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
            case 1:
                return inflater.inflate(R.layout.overflow_menu_list_separator, parent, false);
            default:
                return inflater.inflate(R.layout.overflow_menu_list_item, parent, false);
        }

    }
}
