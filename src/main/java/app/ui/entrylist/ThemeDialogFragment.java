package app.ui.entrylist;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import app.prefs.AppPrefs;
import app.ui.theme.AppTheme;
import app.ads.UiUtils;

import d.b.k.i_2;
import d.h.f.a;

import yinga.media.tz.R;

public class ThemeDialogFragment extends d.l.d.b {

    public static class ThemeViewHolder {
        public View themeView;
        public ImageView iconView;
    }

    public class ThemeAdapter extends BaseAdapter {
        public Context context;
        public LayoutInflater inflater;

        public ThemeAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // One grid cell per AppTheme constant, in declaration order; click handling uses the
            // same index.
            return AppTheme.values().length;
        }

        @Override
        public Object getItem(int i) {
            // No item object is exposed; the position alone identifies the theme.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ThemeViewHolder holder;
            AppTheme theme = AppTheme.values()[position];

            // Views are recycled; the holder is created once per inflated view and reused via its
            // tag.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_theme_dialog, parent, false);
                holder = new ThemeViewHolder();

                holder.themeView = view.findViewById(R.id.theme);
                holder.iconView = view.findViewById(R.id.icon);
                view.setTag(holder);
            } else {
                holder = (ThemeViewHolder) view.getTag();
            }

            // A fresh oval per cell so each background gets its own colour.
            ShapeDrawable drawable = new ShapeDrawable(new OvalShape());

            // the check mark marks the theme that is currently selected
            if (holder.iconView != null) {
                if (AppPrefs.getThemeName(context).equals(theme.name())) {
                    holder.iconView.setVisibility(View.VISIBLE);
                    // The mark's tint is chosen so it stays visible on the theme colour.
                    if (UiUtils.useDarkIcons(context)) {
                        holder.iconView.setColorFilter(a.a(context, R.color.grey_deepen));
                    } else {
                        holder.iconView.setColorFilter(a.a(context, android.R.color.white));
                    }
                } else {
                    holder.iconView.setVisibility(View.GONE);
                }
            }

            if (holder.themeView != null) {
                drawable.getPaint().setColor(a.a(context, theme.colorRes));
                holder.themeView.setBackground(drawable);
            }

            return view;
        }
    }

    @Override
    public Dialog f(Bundle savedInstanceState) {
        // Without an attached activity no grid can be built, so the default dialog is returned.
        if (i() == null) {
            return super.f(savedInstanceState);
        }

        GridView themesView = new GridView(i());
        themesView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.MATCH_PARENT));
        themesView.setHorizontalSpacing(UiUtils.dpToPx(i(), 16.0F));
        themesView.setVerticalSpacing(UiUtils.dpToPx(i(), 16.0F));
        // Columns auto-fit at 56 dp each, so the count depends on dialog width.
        themesView.setColumnWidth(UiUtils.dpToPx(i(), 56.0F));
        themesView.setPadding(UiUtils.dpToPx(i(), 22.0F), UiUtils.dpToPx(i(), 22.0F), UiUtils.dpToPx(i(), 22.0F), UiUtils.dpToPx(i(), 22.0F));
        themesView.setClipToPadding(false);
        themesView.setSelector(android.R.color.transparent);
        themesView.setGravity(Gravity.CENTER);
        themesView.setNumColumns(GridView.AUTO_FIT);
        themesView.setAdapter(new ThemeAdapter(i()));
        themesView.setOnItemClickListener((parent, view, position, id) -> {
            AppTheme theme = AppTheme.values()[position];

            // The dialog closes before the choice is saved; the new value is written with apply,
            // so it is stored asynchronously.
            if (h0_2 != null) {
                h0_2.dismiss();
            }

            d.l.d.d_2 activity = i();

            try {
                // Stored under "theme_app" as the enum constant's name, the same form compared in
                // getView.
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("theme_app", theme.name()).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        if (i() != null) {
            i_2.a builder = new i_2.a(i());

            String themeSelection = c(R.string.nav_drawer_themes);
            // The grid is the dialog's whole custom view.
            builder.a.w = themesView;
            builder.a.v = 0;
            builder.a.x = false;

            builder.a.f = themeSelection;

            return builder.a();
        }

        return super.f(savedInstanceState);
    }
}
