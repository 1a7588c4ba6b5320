/*
 * Shows a grid dialog of round colour swatches, one per AppTheme value, marks the saved theme with
 * a check icon, and stores the tapped theme's name under "theme_app" in default shared
 * preferences. ThemeAdapter maps grid positions to the order of AppTheme.values(), so the count,
 * each cell and the click handler all index the same array. onCreateDialog builds and styles the
 * GridView in code and wraps it in an AlertDialog titled with the themes string.
 */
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

import app.core.AppPrefs;
import app.ui.theme.AppTheme;
import app.ads.UiUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import yinga.media.tz.R;

public class ThemeDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Stored as the row view's tag so recycled cells reuse their child views without calling
     * findViewById again.
     */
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
            // One cell per enum constant, in declaration order.
            return AppTheme.values().length;
        }

        @Override
        public Object getItem(int i) {
            // The click handler looks the theme up by position, so no item object is returned
            // here.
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

            // A fresh view is inflated and tagged with a new holder; a recycled view gives its
            // holder back from the tag.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_theme_dialog, parent, false);
                holder = new ThemeViewHolder();

                holder.themeView = view.findViewById(R.id.theme);
                holder.iconView = view.findViewById(R.id.icon);
                view.setTag(holder);
            } else {
                holder = (ThemeViewHolder) view.getTag();
            }

            // A new oval is made for each call, painted with the theme's colorRes, and set as the
            // swatch background.
            ShapeDrawable drawable = new ShapeDrawable(new OvalShape());

            // the check mark marks the theme that is currently selected
            if (holder.iconView != null) {
                // The saved theme name is compared with the enum name. The check mark is tinted
                // grey_deepen when dark icons are wanted and white otherwise.
                if (AppPrefs.getThemeName(context).equals(theme.name())) {
                    holder.iconView.setVisibility(View.VISIBLE);
                    if (UiUtils.useDarkIcons(context)) {
                        holder.iconView.setColorFilter(ContextCompat.getColor(context, R.color.grey_deepen));
                    } else {
                        holder.iconView.setColorFilter(ContextCompat.getColor(context, android.R.color.white));
                    }
                } else {
                    holder.iconView.setVisibility(View.GONE);
                }
            }

            if (holder.themeView != null) {
                drawable.getPaint().setColor(ContextCompat.getColor(context, theme.colorRes));
                holder.themeView.setBackground(drawable);
            }

            return view;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no activity attached, the default dialog is returned instead of the grid.
        if (getActivity() == null) {
            return super.onCreateDialog(savedInstanceState);
        }

        GridView themesView = new GridView(getActivity());
        themesView.setLayoutParams(new GridView.LayoutParams(GridView.LayoutParams.MATCH_PARENT, GridView.LayoutParams.MATCH_PARENT));
        // Sizes are given in dp and converted to pixels: 16 dp gaps, 56 dp columns and 22 dp
        // padding. AUTO_FIT lets the column count follow the dialog's width.
        themesView.setHorizontalSpacing(UiUtils.dpToPx(getActivity(), 16.0F));
        themesView.setVerticalSpacing(UiUtils.dpToPx(getActivity(), 16.0F));
        themesView.setColumnWidth(UiUtils.dpToPx(getActivity(), 56.0F));
        themesView.setPadding(UiUtils.dpToPx(getActivity(), 22.0F), UiUtils.dpToPx(getActivity(), 22.0F), UiUtils.dpToPx(getActivity(), 22.0F), UiUtils.dpToPx(getActivity(), 22.0F));
        // Lets the cells draw into the padding area instead of being cut at its edge.
        themesView.setClipToPadding(false);
        themesView.setSelector(android.R.color.transparent);
        themesView.setGravity(Gravity.CENTER);
        themesView.setNumColumns(GridView.AUTO_FIT);
        themesView.setAdapter(new ThemeAdapter(getActivity()));
        // The position indexes AppTheme.values() exactly as the adapter does. The dialog is
        // dismissed before the name is saved, and a failed write is only printed.
        themesView.setOnItemClickListener((parent, view, position, id) -> {
            AppTheme theme = AppTheme.values()[position];

            if (getDialog() != null) {
                getDialog().dismiss();
            }

            androidx.fragment.app.FragmentActivity activity = getActivity();

            try {
                PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("theme_app", theme.name()).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            String themeSelection = getString(R.string.nav_drawer_themes);
            builder.setView(themesView);

            builder.setTitle(themeSelection);

            return builder.create();
        }

        return super.onCreateDialog(savedInstanceState);
    }
}
